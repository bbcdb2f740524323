/*
 * Tests LiveActivity's chat panel against a LiveRoomHarness: sending, dropping its own echo,
 * showing messages from other clients, mute states and keyboard hiding. Each test opens the room
 * and drives the input and send button or sends teacher events. It then checks both the laid-out
 * RecyclerView rows and the lines the server received. input and list are getters, so they find
 * the views in the current activity on every use.
 */
package com.weldemex.v3.eslive.ui

import android.content.Context
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.weldemex.eslive.R
import com.weldemex.v3.eslive.LiveActivity
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.LiveRoomHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val room = LiveRoomHarness()
    private lateinit var activity: LiveActivity
    private val input get() = activity.findViewById<EditText>(R.id.et_send_content)
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_message_list)

    @Before
    fun setUp() {
        room.start()
    }

    @After
    fun tearDown() {
        room.stop()
    }

    /**
     * Clicks btn_send directly, so the button must be visible and enabled for the message to go
     * out.
     */
    private fun send(text: String) {
        input.setText(text)
        activity.findViewById<View>(R.id.btn_send).performClick()
        room.waitUntil { true }
    }

    /** The lines the list shows now: "name role: text". */
    private fun shownLines(): List<String> {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the list's delayed scroll
        // Measures and lays out the list at its current size so that RecyclerView creates child
        // views; childCount covers only laid-out rows, so rows out of view are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            fun text(id: Int) = it.findViewById<TextView>(id).text
            "${text(R.id.tv_chat_name)} ${text(R.id.tv_chat_role)}: ${text(R.id.tv_chat_content)}"
        }
    }

    /**
     * Builds a one-property event body, such as the clientId of a user.mute.
     */
    private fun event(key: String, value: String) = JsonObject().apply { addProperty(key, value) }

    /**
     * When enabled, the send button shows and iv_unsend is gone; when disabled, the reverse. The
     * hint names the reason.
     */
    private fun assertInput(enabled: Boolean, hint: Int) {
        assertEquals(enabled, input.isEnabled)
        assertEquals(activity.getString(hint), input.hint.toString())
        assertEquals(if (enabled) View.GONE else View.VISIBLE, activity.findViewById<View>(R.id.iv_unsend).visibility)
        assertEquals(if (enabled) View.VISIBLE else View.GONE, activity.findViewById<View>(R.id.btn_send).visibility)
    }

    @Test
    fun sendShowsTheMessageAtOnceAndPublishesItOnTheChatTopic() {
        activity = room.open()
        send("大家好")
        // The row appears from the local send, before any echo from the server.
        assertEquals(listOf("Ann student: 大家好"), shownLines())
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty_text).visibility)
        room.waitUntil { room.server.received.any { it.contains("|chat.send|") } }
        // The limit of 7 keeps any '|' in the JSON payload inside the last field. Field 2 is the
        // sender's client id and field 6 the payload, as in "3|0|teacher|time|0|op|data".
        val wire = room.server.received.first { it.contains("|chat.send|") }.split("|", limit = 7)
        assertEquals(LiveDataManager.connectParams.clientId, wire[2])
        assertEquals("""{"name":"Ann","role":"student","content":"大家好"}""", wire[6])
        // our own event comes back on the chat topic and is dropped
        room.run(300)
        // Still one item after the echo has had time to arrive, so the echo was not added.
        assertEquals(1, list.adapter!!.itemCount)
        // a long list keeps to the bottom
        repeat(10) { send("第${it}条") }
        // Eleven messages in all; the last laid-out row is the tenth extra one, and the list can
        // scroll up, so it sits at the bottom.
        assertEquals("Ann student: 第9条", shownLines().last())
        assertTrue(list.canScrollVertically(-1))
    }

    @Test
    fun blankTextOrALostConnectionSendsNothing() {
        activity = room.open()
        // Whitespace only counts as empty and is refused with a toast.
        send("   ")
        assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast())
        // Reports a lost connection through the service binder, with a null cause.
        activity.eventServiceBinder!!.onConnectionLost(null)
        room.waitUntil { ShadowToast.getTextOfLatestToast() == "网络连接不可用或连接中断" }
        send("还在吗")
        assertEquals("网络尚未连接", ShadowToast.getTextOfLatestToast())
        // A refused send keeps the text in the input.
        assertEquals("还在吗", input.text.toString())
        room.run(300)
        assertEquals(0, list.adapter!!.itemCount)
        // Neither a local row nor a published chat.send line.
        assertFalse(room.server.received.any { it.contains("|chat.send|") })
    }

    @Test
    fun chatFromAnotherClientShowsNameAndRole() {
        activity = room.open()
        // Before any message, the empty-list text is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty_text).visibility)
        room.otherClientChat("Li Lei", "teacher", "上课了")
        room.waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Li Lei teacher: 上课了"), shownLines())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty_text).visibility)
    }

    @Test
    fun roomAndUserMuteTurnTheInputOffAndOn() {
        // The room is muted at login, so the input starts off with the all-ban hint.
        room.server.roomState.getAsJsonObject("state").addProperty("mute", true)
        activity = room.open()
        assertInput(false, R.string.chat_all_ban_hint)
        // A body that names this client, taken from the room data received at login.
        val self = event("clientId", LiveDataManager.roomData.client.id)
        // each event is handled on its own, so every step waits for what it shows
        fun step(op: String, data: JsonObject, enabled: Boolean, hint: Int) {
            room.teacher(op, data)
            room.waitUntil { input.hint.toString() == activity.getString(hint) }
            assertInput(enabled, hint)
        }
        step("room.unmute", JsonObject(), true, R.string.chat_input_hint)
        step("user.mute", self, false, R.string.chat_student_ban_hint)
        step("room.mute", JsonObject(), false, R.string.chat_all_ban_hint)
        // our own mute outlasts the room's
        step("room.unmute", JsonObject(), false, R.string.chat_student_ban_hint)
        step("user.unmute", self, true, R.string.chat_input_hint)
        // another client's mute is not ours
        room.teacher("user.mute", event("clientId", "client-other"))
        // No visible change to wait for, so it runs 300 ms and then checks that nothing changed.
        room.run(300)
        assertInput(true, R.string.chat_input_hint)
    }

    @Test
    fun tapOutsideTheInputHidesTheKeyboardButNotOnSend() {
        activity = room.open()
        // The shadow tracks whether the soft keyboard is shown.
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        input.requestFocus()
        // Robolectric's activity reports the focus it is told, not the window's
        shadowOf(activity).setCurrentFocus(input)
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, 0)
        // A tap on the send button must leave the keyboard up, so that sending does not close it.
        tapOn(activity.findViewById(R.id.btn_send))
        assertTrue(imm.isSoftInputVisible)
        tapOn(list)
        assertFalse(imm.isSoftInputVisible)
    }

    /**
     * Sends only an ACTION_UP at the view's centre in screen coordinates, with no ACTION_DOWN.
     * That is enough for the activity's dispatchTouchEvent to decide what was tapped.
     */
    private fun tapOn(view: View) {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val time = SystemClock.uptimeMillis()
        val up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP,
            at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
        activity.dispatchTouchEvent(up)
        room.waitUntil { true }
    }
}
