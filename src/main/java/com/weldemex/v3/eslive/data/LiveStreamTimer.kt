package com.weldemex.v3.eslive.data

/**
 * The live stream's current time, as the server reports it; held events wait for it.
 */
object LiveStreamTimer {
    @Volatile
    var time: Long = 0
}
