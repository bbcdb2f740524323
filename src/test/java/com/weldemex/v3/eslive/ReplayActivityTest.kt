/*
 * Opens the replay screen by its intent action and checks two things: that the m3u8 is fetched
 * once and played, and that a failed load shows a toast. The m3u8 comes from a RecordingServer
 * reached through the HTTP proxy setting. setUp starts the server, and tearDown closes whatever
 * activity openReplay last built, then stops the server. The companion holds the URL, its path as
 * the server's file key, and playerOf, which LiveVideoTest also uses.
 */
package com.weldemex.v3.eslive

import android.app.Activity
import android.content.Intent
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.player.IjkVideoView
import com.weldemex.stub.RecordingServer
import com.weldemex.v3.eslive.LiveRoomHarness.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ReplayActivityTest {
    private val server = RecordingServer()
    /**
     * Nullable so that tearDown's safe calls also work for a test that never opened a screen.
     */
    private var controller: ActivityController<out Activity>? = null

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun replayFetchesTheM3u8ThroughTheProxyAndPlaysIt() {
        // Files are keyed by path, while requests are recorded as the full URL, as the assertion
        // below expects.
        server.files[PATH] = RecordingServer.playlist("seg0.ts", "seg1.ts")
        val videoView = openReplay().findViewById<IjkVideoView>(R.id.video_view)

        waitUntil { videoView.isPlaying }
        // Exactly one request: the playlist itself and nothing else.
        assertEquals(listOf(URL), server.requests)
        assertEquals(URL, playerOf(videoView)?.dataSource)
        // the timer logs the player's position (first after 2 s)
        waitUntil(4000) { ShadowLog.getLogsForTag("AdjustPlayerTimeTask").any { it.msg.startsWith("当前播放器时间") } }
    }

    @Test
    fun failedOrMissingAnswerShowsToast() {
        // No file is registered for the path, so the load fails and the error toast is shown.
        openReplay()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("m3u8 加载失败", ShadowToast.getTextOfLatestToast())
        // The first screen is closed and the toast cleared so that the second check cannot pass on
        // the old toast.
        controller?.pause()?.stop()?.destroy()
        ShadowToast.reset()

        // nothing answers at all
        System.setProperty("http.proxyPort", LiveRoomHarness.freePort().toString())
        openReplay()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("m3u8 加载失败", ShadowToast.getTextOfLatestToast())
    }

    private fun openReplay(): Activity {
        // as the host app does: by the screen's action
        val intent = Intent(ReplayActivity.ACTION)
        // Resolves the activity the manifest declares for the action; the !! fails the test if no
        // activity answers it.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out Activity>
        // setup() runs the activity through to resumed; the controller is kept for tearDown.
        return Robolectric.buildActivity(activityClass, intent).setup().also { controller = it }.get()
    }

    /**
     * PATH is URL's path part and the key RecordingServer.files is looked up by. playerOf reads
     * IjkVideoView's private mMediaPlayer field by reflection and returns null when no player is
     * set.
     */
    companion object {
        const val URL = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8"
        const val PATH = "/iphone/samples/bipbop/bipbopall.m3u8"

        /** The stand-in player behind a video view, to read what it plays. */
        fun playerOf(videoView: IjkVideoView): IjkMediaPlayer? =
            IjkVideoView::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }
                .get(videoView) as IjkMediaPlayer?
    }
}
