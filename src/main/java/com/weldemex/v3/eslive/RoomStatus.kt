/*
 * String values for a room's state: live, paused, closed or not started.
 */
package com.weldemex.v3.eslive

object RoomStatus {
    const val LIVE = "live"
    const val PAUSE = "pause"
    const val CLOSED = "closed"
    const val UN_START = "unstart"
}
