/*
 * Each test gets a fresh harness, started in setUp and stopped in tearDown. It opens LiveActivity
 * the way the host does and checks toasts, LiveDataManager state, and the frames and log records
 * the server received. Frames are matched as strings whose operation sits between pipes, as in the
 * frame the own-events test broadcasts.
 */
package com.weldemex.v3.eslive

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.weldemex.eslive.R
import com.weldemex.v3.eslive.receiver.EventReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveRoomTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own broker port.
     */
    private val room = LiveRoomHarness()

    @Before
    fun setUp() {
        room.start()
    }

    @After
    fun tearDown() {
        room.stop()
    }

    /**
     * The pipes around op keep it matching only the operation field of a frame.
     */
    private fun received(op: String) = room.server.received.count { it.contains("|$op|") }

    /**
     * A log record is matched on its logTag field.
     */
    private fun logged(tag: String) = room.server.logs.any { it["logTag"].asString == tag }

    @Test
    fun pluginStartLogsIntoTheRoomAndReports() {
        val activity = room.open()
        assertEquals(LiveRoomHarness.TITLE, activity.findViewById<TextView>(R.id.tv_live_title).text.toString())
        assertEquals(NetworkState.CONNECTED, LiveDataManager.networkState)
        assertEquals("Ann", LiveDataManager.roomData.client.name)
        assertEquals("client-${LiveRoomHarness.STUDENT_TOKEN}", LiveDataManager.connectParams.clientId)
        // the clock follows the server's
        assertTrue(Math.abs(LiveDataManager.currentTimeBasedOnServerTime - System.currentTimeMillis()) < 3000)
        // Waits for all four log tags. Every record must carry the ticket's token.
        room.waitUntil { listOf("client.info", "timestamp.diff", "login.request", "login.success").all(::logged) }
        assertTrue(room.server.logs.all { it["token"].asString == LiveRoomHarness.STUDENT_TOKEN })

        // Destroying the activity sends exactly one user.logout.
        room.controller.pause().stop().destroy()
        room.waitUntil { received("user.logout") == 1 }
    }

    @Test
    fun badInputAndUnreachableServerAreShown() {
        // An ACTION intent without a ticket is refused with the parameter error toast, and the
        // activity finishes.
        val noTicket = Robolectric.buildActivity(LiveActivity::class.java, Intent(LiveActivity.ACTION)).create()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.live_params_error), ShadowToast.getTextOfLatestToast())
        assertTrue(noTicket.get().isFinishing)
        noTicket.destroy()

        // With the server down, room setup fails with a toast. The server is started again before
        // the broker is stopped, so the next open fails only on the broker connection.
        room.server.stop()
        room.open(waitForLogin = false)
        room.waitUntil { ShadowToast.getTextOfLatestToast() == "初始化房间信息失败" }
        room.controller.pause().stop().destroy()
        room.server.start()

        room.broker.stopServer()
        room.open(waitForLogin = false)
        room.waitUntil(10000) { ShadowToast.getTextOfLatestToast() == "网络连接不可用或连接中断" }
    }

    @Test
    fun loginFailureReplaceAndConnectionLoss() {
        // A wrong token gives the login failure toast and a login.failed log before the activity
        // is destroyed.
        val refused = room.open("wrong-token", waitForLogin = false)
        room.waitUntil { ShadowToast.getTextOfLatestToast() == "登录失败：令牌无效" }
        room.waitUntil { logged("login.failed") }
        room.controller.pause().stop().destroy()
        assertTrue(refused.isDestroyed)

        val activity = room.open()
        // A user.replace from the teacher finishes the activity with the replace toast.
        room.teacher("user.replace", JsonObject())
        room.waitUntil { activity.isFinishing }
        assertEquals(activity.getString(R.string.user_replace_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lostConnectionIsToldAndReconnectBindsAgain() {
        val activity = room.open()
        // The reconnect broadcast logs in again, so user.login is received twice: once at open and
        // once here.
        activity.sendBroadcast(Intent(EventReceiver.ACTION_NAME).putExtra(EventReceiver.ACTION, EventReceiver.ACTION_CONNECT)
            .putExtra(EventReceiver.RECONNECT, true))
        room.waitUntil(10000) { received("user.login") == 2 }

        // Stopping the broker under an open room gives the connection-lost toast within 10 s.
        room.broker.stopServer()
        room.waitUntil(10000) { ShadowToast.getTextOfLatestToast() == "网络连接不可用或连接中断" }
    }

    @Test
    fun ownEventsComingBackAreDropped() {
        val activity = room.open()
        val blackboard = activity.findViewById<View>(R.id.bv_blackboard)
        val document = JsonObject().apply { addProperty("primary", "document"); addProperty("secondary", "camera") }
        // A frame carrying the room's own client id is dropped, so the board stays visible; the
        // same event from the teacher then hides it.
        activity.sendBroadcast(Intent(EventReceiver.ACTION_NAME).putExtra(EventReceiver.ACTION, EventReceiver.ACTION_ARRIVED)
            .putExtra(EventReceiver.MESSAGE, "3|0|${LiveDataManager.connectParams.clientId}|0|0|room.changeScreen|$document"))
        room.run(500)
        assertEquals(View.VISIBLE, blackboard.visibility)
        room.teacher("room.changeScreen", document)
        room.waitUntil { blackboard.visibility == View.INVISIBLE }
    }

    @Test
    fun mobileNetworkAsksToGoOnOrLeave() {
        val activity = room.open()
        // A mobile active network plus the connectivity broadcast makes the room ask whether to go
        // on; the negative button finishes the activity.
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        room.waitUntil { activity.supportFragmentManager.findFragmentByTag("ESAlertDialog") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ESAlertDialog") as DialogFragment).dialog as AlertDialog
        assertEquals(activity.getString(R.string.play_with_4g_info), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        room.waitUntil { activity.isFinishing }
        // Passes when the dialog is closed or the activity is finishing.
        assertFalse(dialog.isShowing && !activity.isFinishing)
    }
}
