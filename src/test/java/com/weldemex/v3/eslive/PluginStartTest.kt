package com.weldemex.v3.eslive

import android.app.Activity
import com.weldemex.kuozhi.v3.plugin.appview.ESLivePlayerAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginStartTest {
    @Test
    fun startLiveOpensTheV3RoomWithTheTicket() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ticket = hashMapOf("httpUrl" to "http://127.0.0.1:1", "token" to "t")
        ESLivePlayerAction(host).startLive(ticket, "Lesson", true)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals("athena.ui.v3.LiveActivity", intent.action)
        assertEquals(ticket, intent.getSerializableExtra("live_ticket"))
        assertEquals("Lesson", intent.getStringExtra("course_title"))
        assertEquals(true, intent.getBooleanExtra("is_mobile_network", false))
    }
}
