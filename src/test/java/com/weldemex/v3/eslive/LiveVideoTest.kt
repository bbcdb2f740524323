/*
 * Drives LiveActivity's video side through a LiveRoomHarness. Each test writes the login state the
 * server will answer with, opens the activity, then sends teacher events or clicks controller
 * buttons. It checks the player, the status text, which container each view sits in, and
 * LiveDataManager's display fields. setUp zeroes LiveStreamTimer.time and starts the room, and
 * tearDown stops whichever room is current. The view helpers read the activity field, so they only
 * work after open() has set it.
 */
package com.weldemex.v3.eslive

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.player.IjkVideoView
import com.weldemex.v3.eslive.ReplayActivityTest.Companion.playerOf
import com.weldemex.v3.eslive.data.LiveStreamTimer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LiveVideoTest {
    /**
     * A var because newRoom() swaps in a fresh harness partway through a test, and tearDown must
     * stop the one in use at the end.
     */
    private var room = LiveRoomHarness()
    /**
     * Assigned only by open(); any view helper called before that throws, because the property is
     * still uninitialised.
     */
    private lateinit var activity: LiveActivity

    @Before
    fun setUp() {
        // Read through the type name, so its value outlives a test; the first test expects exactly
        // 5000 after one updateTime, which needs a zero start.
        LiveStreamTimer.time = 0
        room.start()
    }

    @After
    fun tearDown() {
        room.stop()
    }

    /**
     * The state object must be edited before room.open(), because the activity reads it at login.
     * A null stream adds no "stream" key; the URL is pasted into JSON text as is, so it must not
     * contain a quote.
     */
    private fun open(status: String = RoomStatus.LIVE, stream: String? = null): LiveActivity {
        room.server.roomState.getAsJsonObject("state").run {
            addProperty("status", status)
            if (stream != null) add("stream", json("""{"url":"$stream"}"""))
        }
        return room.open().also { activity = it }
    }

    /** A fresh room (broker and stand-in) in place of the current one. */
    private fun newRoom() {
        // The old harness is stopped first, then replaced by the new one, which start() returns.
        room.stop()
        room = LiveRoomHarness().start()
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * performClick returns true only when the view has a click listener, so this also asserts that
     * the button is wired.
     */
    private fun click(id: Int) = assertTrue(view<View>(id).performClick())
    /**
     * Tells which container holds a view at the moment; the cast fails if the parent is not a
     * View.
     */
    private fun parentId(id: Int) = (view<View>(id).parent as View).id
    private val videoView get() = view<IjkVideoView>(R.id.video_view)

    /**
     * The qualifier change alone does not reach the activity; configurationChange() delivers the
     * new configuration to it.
     */
    private fun rotate(qualifier: String) {
        RuntimeEnvironment.setQualifiers(qualifier)
        room.controller.configurationChange()
    }

    @Test
    fun statusAtLoginThenStreamCreatePlaysAndUpdateTimeReleasesHeldEvents() {
        // With UN_START and no stream, nothing can play, so only the status text shows.
        open(RoomStatus.UN_START)
        val status = view<TextView>(R.id.tv_video_status)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(activity.getString(R.string.live_no_start), status.text.toString())

        // The stream arrives after login; waitUntil polls because the event is handled off the
        // test's call.
        room.teacher("stream.create", json("""{"url":"rtmp://127.0.0.1/live/lesson"}"""))
        room.waitUntil { videoView.isPlaying }
        assertEquals("rtmp://127.0.0.1/live/lesson", playerOf(videoView)?.dataSource)
        assertEquals(View.GONE, status.visibility)

        // an event synced to stream time 5000 waits for the stream to get there
        room.teacher("room.changeScreen", json("""{"primary":"document","secondary":"camera"}"""), syncTime = 5000)
        // After 400 ms the held screen change has still not applied, which shows it waits for the
        // stream clock rather than for elapsed time.
        room.run(400)
        assertEquals(View.INVISIBLE, view<View>(R.id.resource_player).visibility)
        // Stream time reaching 5000 releases the held event and also sets LiveStreamTimer.time.
        room.teacher("stream.updateTime", json("""{"time":5000}"""))
        room.waitUntil { view<View>(R.id.resource_player).visibility == View.VISIBLE }
        assertEquals(5000L, LiveStreamTimer.time)
    }

    @Test
    fun liveRoomPlaysItsStreamAtLoginAndOtherStatusesShowText() {
        open(RoomStatus.LIVE, "http://127.0.0.1/live/lesson.m3u8")
        room.waitUntil { videoView.isPlaying }
        assertEquals("http://127.0.0.1/live/lesson.m3u8", playerOf(videoView)?.dataSource)
        assertEquals(View.GONE, view<View>(R.id.tv_video_status).visibility)

        // Each pair is a room status and the text it must show. A fresh room per status means each
        // is checked at login, with a stream URL present that must still not play.
        for ((status, text) in listOf(RoomStatus.PAUSE to R.string.live_no_pause, RoomStatus.CLOSED to R.string.live_end)) {
            newRoom()
            open(status, "http://127.0.0.1/live/lesson.m3u8")
            assertEquals(activity.getString(text), view<TextView>(R.id.tv_video_status).text.toString())
            assertFalse(videoView.isPlaying)
        }
    }

    @Test
    fun desktopShareMovesVideoToMainAndBack() {
        // Defaults: LIVE with no stream key.
        open()
        room.teacher("room.changeScreen", json("""{"primary":"share","secondary":"camera"}"""))
        shareThenEndBy("blackboard")
        // a learner who joins during the share gets it too
        newRoom()
        // Same share state, but given at login instead of by an event.
        room.server.roomState.getAsJsonObject("state").addProperty("primaryScreen", "share")
        open()
        shareThenEndBy("document")
    }

    /**
     * Expects a share already under way. It checks the shared layout (document hidden, video in
     * the main frame, switch and curtain disabled, desktopSharing set). It then ends the share
     * with the given primary screen and checks that all of these are reversed.
     */
    private fun shareThenEndBy(primary: String) {
        val switch = view<Button>(R.id.media_controller_screen_switch)
        val curtain = view<Button>(R.id.media_controller_video_curtain)
        // Waits rather than asserts, since the share may arrive by event and be applied later.
        room.waitUntil { view<View>(R.id.container_doc_view).visibility == View.INVISIBLE }
        assertEquals(R.id.fl_main_container, parentId(R.id.container_video_view))
        assertFalse(switch.isEnabled)
        assertFalse(curtain.isEnabled)
        assertTrue(LiveDataManager.desktopSharing)

        room.teacher("room.changeScreen", json("""{"primary":"$primary","secondary":"camera"}"""))
        room.waitUntil { view<View>(R.id.container_doc_view).visibility == View.VISIBLE }
        assertEquals(R.id.fl_main_container, parentId(R.id.container_doc_view))
        assertEquals(R.id.rl_live_root, parentId(R.id.container_video_view))
        assertTrue(switch.isEnabled && curtain.isEnabled)
        assertFalse(LiveDataManager.desktopSharing)
    }

    @Test
    fun tapOnMainFrameTogglesControllerForThreeSeconds() {
        open()
        // The controller bar is taken to be the first child of vg_live_controller.
        val bar = view<ViewGroup>(R.id.vg_live_controller).getChildAt(0)
        // With no tap, the bar and the action bar hide on their own within 3 s of opening.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(activity.supportActionBar!!.isShowing)

        // Each tap toggles the bar and the action bar together.
        click(R.id.fl_main_container)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(activity.supportActionBar!!.isShowing)
        click(R.id.fl_main_container)
        assertEquals(View.GONE, bar.visibility)

        // Timing check: the bar is still visible at 2900 ms after a tap and hidden at 3000 ms.
        click(R.id.fl_main_container)
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, bar.visibility)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun fullScreenGoesLandscapeAndBackOrHomeReturnToPortrait() {
        open()
        val fullScreen = view<Button>(R.id.media_controller_full_screen)
        // A lambda, so each call reads the current layout height rather than the height at this
        // point.
        val mainHeight = { view<View>(R.id.fl_main_container).layoutParams.height }
        // The click alone requests landscape, hides chat and stretches the main frame, before any
        // rotation is reported.
        click(R.id.media_controller_full_screen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, view<View>(R.id.chat_content).visibility)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mainHeight())
        // The button text changes only once the landscape configuration reaches the activity.
        rotate("+land")
        assertEquals(activity.getString(R.string.media_controller_exit_full_screen), fullScreen.text.toString())

        // Back is consumed in full screen: it returns to portrait instead of finishing.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.VISIBLE, view<View>(R.id.chat_content).visibility)
        // Leaving full screen restores the fixed video height from live_video_height.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.live_video_height), mainHeight())
        rotate("+port")
        assertEquals(activity.getString(R.string.media_controller_full_screen), fullScreen.text.toString())

        click(R.id.media_controller_full_screen)
        rotate("+land")
        // Home in full screen behaves like back; isFinishing stays false.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun screenSwitchSwapsVideoAndDocument() {
        open()
        // The first switch puts the video in the main frame (VIDEO_MODE); the second puts the
        // document back (DOC_MODE).
        click(R.id.media_controller_screen_switch)
        assertEquals(DisplayMode.VIDEO_MODE, LiveDataManager.currentDisplayMode)
        assertEquals(R.id.fl_main_container, parentId(R.id.container_video_view))
        assertEquals(R.id.rl_live_root, parentId(R.id.container_doc_view))

        click(R.id.media_controller_screen_switch)
        assertEquals(DisplayMode.DOC_MODE, LiveDataManager.currentDisplayMode)
        assertEquals(R.id.fl_main_container, parentId(R.id.container_doc_view))
        assertEquals(R.id.rl_live_root, parentId(R.id.container_video_view))
    }

    @Test
    fun videoCurtainHidesVideoOutOfMainAndShowsItAgain() {
        open()
        val switch = view<Button>(R.id.media_controller_screen_switch)
        // The video is moved to the main frame first, so the curtain has to move it out again.
        click(R.id.media_controller_screen_switch)
        // The curtain hides the video, returns the document to the main frame and disables the
        // switch until the curtain is lifted.
        click(R.id.media_controller_video_curtain)
        assertEquals(View.INVISIBLE, view<View>(R.id.container_video_view).visibility)
        assertEquals(DisplayMode.DOC_MODE, LiveDataManager.currentDisplayMode)
        assertEquals(R.id.fl_main_container, parentId(R.id.container_doc_view))
        assertFalse(switch.isEnabled)

        click(R.id.media_controller_video_curtain)
        assertEquals(View.VISIBLE, view<View>(R.id.container_video_view).visibility)
        assertTrue(switch.isEnabled)
    }

    @Test
    fun leavingStopsThePlayerUnlessBackgroundPlayIsOn() {
        open(RoomStatus.LIVE, "http://127.0.0.1/live/lesson.m3u8")
        room.waitUntil { videoView.isPlaying }
        // Without background play, pausing and stopping the activity stops playback and empties
        // the player field that playerOf reads.
        room.controller.pause().stop()
        assertFalse(videoView.isPlaying)
        assertNull(playerOf(videoView))
        room.controller.destroy()

        // commit() writes synchronously, so the flag is stored before the next activity reads
        // "config".
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
            .edit().putBoolean("enableBackgroundPlay", true).commit()
        newRoom()
        open(RoomStatus.LIVE, "http://127.0.0.1/live/lesson.m3u8")
        room.waitUntil { videoView.isPlaying }
        room.controller.pause().stop()
        // With enableBackgroundPlay set, the same stop leaves the video playing.
        assertTrue(videoView.isPlaying)
        room.controller.destroy()
    }
}
