package com.weldemex.v3.eslive

import android.widget.TextView
import com.weldemex.eslive.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRoomTest {
    private val room = LiveRoomHarness()

    @Before
    fun setUp() {
        room.start()
    }

    @After
    fun tearDown() {
        room.stop()
    }

    @Test
    fun pluginStartLogsIntoTheRoom() {
        val activity = room.open()
        assertEquals(LiveRoomHarness.TITLE, activity.findViewById<TextView>(R.id.tv_live_title).text.toString())
        assertEquals(NetworkState.CONNECTED, LiveDataManager.networkState)
        assertEquals("Ann", LiveDataManager.roomData.client.name)
        assertTrue(room.server.received.any { it.contains("|user.login|") })
    }
}
