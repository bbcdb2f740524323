/*
 * Process-wide holder of live-session state: connect parameters, room data, a server-aligned
 * clock, display mode, network state, and display metrics filled by ReplayActivity. connectParams
 * and roomData are lateinit and throw if read before they are assigned. restore resets only the
 * display mode and network state.
 */
package com.weldemex.v3.eslive

import android.util.DisplayMetrics
import com.weldemex.v3.eslive.entity.ConnectParams
import com.weldemex.v3.eslive.entity.RoomData

object LiveDataManager {

    lateinit var connectParams: ConnectParams
    lateinit var roomData: RoomData
    private var initTime: Long = 0L
    private var serverTime: Long = 0L
    /**
     * The setter stores the server time and the local time at that moment, and the getter adds the
     * local time elapsed since then. Example: set to 1000000 at local 500; at local 2500 it reads
     * 1002000. Before any set it returns plain local time.
     */
    var currentTimeBasedOnServerTime: Long
        set(value) {
            serverTime = value
            initTime = System.currentTimeMillis()
        }
        get() {
            return System.currentTimeMillis() - initTime + serverTime
        }

    var desktopSharing: Boolean = false
    var networkState = NetworkState.DISCONNECTED
    val realDisplayMetrics = DisplayMetrics()
    private var _currentDisplayMode = DisplayMode.DOC_MODE

    /**
     * Only these accessors are synchronized, on the LiveDataManager object. The other fields have
     * no locking.
     */
    @get:Synchronized @set:Synchronized var currentDisplayMode: DisplayMode
        get() {
            return _currentDisplayMode
        }
        set(value) {
            _currentDisplayMode = value
        }

    fun restore() {
        currentDisplayMode = DisplayMode.DOC_MODE
        networkState = NetworkState.DISCONNECTED
    }
}
