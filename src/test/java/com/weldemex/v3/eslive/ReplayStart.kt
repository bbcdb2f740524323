package com.weldemex.v3.eslive

import android.app.Activity
import android.content.Intent
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.player.IjkVideoView
import com.weldemex.stub.RecordingServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Start command for a person: `mvn -B -ntp test -Dtest=ReplayStart` (-Dreplay.seconds=N keeps the
 * screen open N s, default 12). Serves the m3u8 from a local stand-in reached as the HTTP proxy,
 * opens ReplayActivity by its action as the host app would, prints what the screen shows and saves
 * a screenshot to target/replay-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplayStart {
    @Test
    fun run() {
        val server = RecordingServer()
        server.files[ReplayActivityTest.PATH] = RecordingServer.playlist("seg0.ts", "seg1.ts", "seg2.ts")
        server.start()
        ShadowLog.stream = System.out
        try {
            val intent = Intent(ReplayActivity.ACTION)
            val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
            println("== opening ${info.name} by action ${ReplayActivity.ACTION}; m3u8 served by 127.0.0.1:${server.port} (HTTP proxy)")
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(info.name) as Class<out Activity>, intent).setup()
            val activity = controller.get()
            val videoView = activity.findViewById<IjkVideoView>(R.id.video_view)
            val seconds = System.getProperty("replay.seconds", "12").toLong()
            val end = System.currentTimeMillis() + seconds * 1000
            var lastReport = 0L
            while (System.currentTimeMillis() < end) {
                // the emulated clock follows the real one, so the player's position moves on
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
                if (System.currentTimeMillis() - lastReport >= 2000) {
                    lastReport = System.currentTimeMillis()
                    println("== screen: video_view playing=${videoView.isPlaying} position=${videoView.currentPosition} ms" +
                        " source=${ReplayActivityTest.playerOf(videoView)?.dataSource}" +
                        " toast=${ShadowToast.getTextOfLatestToast()}")
                }
            }
            println("== proxy requests: ${server.requests}")
            val file = File("target/replay-start.png")
            LiveRoomHarness.save(activity.window.decorView, file)
            println("== screenshot: ${file.absolutePath}")
            controller.pause().stop().destroy()
        } finally {
            ShadowLog.stream = null
            server.stop()
        }
    }
}
