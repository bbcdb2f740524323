/*
 * Starts the harness on the chosen ports and puts a stream address and a blackboard stroke into
 * the room state before the student joins. It then polls the screen about every 200 ms and prints
 * a text summary only when it differs from the last one.
 */
package com.weldemex.v3.eslive

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.player.IjkVideoView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Start of the v3 live room for a person (not a test: the normal run skips it):
 * mvn -B -ntp test -Dtest=LiveRoomStart [-Dlive.seconds=20] [-Dlive.port=0] [-Dlive.brokerPort=0]
 * Starts the broker and the stand-in live server, opens the room the way the host app does, keeps it
 * open, prints what it shows whenever that changes and saves a screenshot to target/live-room.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveRoomStart {

    @Test
    fun run() {
        // A live.brokerPort that is unset or 0 falls back to a free port.
        val brokerPort = Integer.getInteger("live.brokerPort", 0).let { if (it == 0) LiveRoomHarness.freePort() else it }
        val room = LiveRoomHarness(brokerPort, Integer.getInteger("live.port", 0)).start()
        // The port is read back from httpUrl, so the printed curl line names the real port even
        // when live.port is 0.
        val httpPort = java.net.URI(room.server.httpUrl).port
        // Added to the room state before open(), so the join already sees the stream address.
        room.server.roomState.getAsJsonObject("state").add("stream", JsonParser.parseString("""{"url":"rtmp://127.0.0.1/live/1024"}"""))
        println("broker: tcp://127.0.0.1:$brokerPort, stand-in live server: ${room.server.httpUrl}")
        println("a teacher's event: curl -X POST 'http://127.0.0.1:$httpPort/teacher?op=room.changeScreen' -d '{\"primary\":\"share\",\"secondary\":\"camera\"}'")

        // drawn before the student joins: it comes with the room's history
        room.teacher("wall.draw", json("""{"act":"bb","page":0,"shapeType":1,"thick":0.02,"color":"#FFEB3B","points":[{"x":0.1,"y":0.2},{"x":0.4,"y":0.8},{"x":0.7,"y":0.2}]}"""))
        val activity = room.open()
        room.otherClientChat("王老师", "teacher", "欢迎来到直播课")
        // With the default of 20 seconds, the loop ends 20000 ms later, or earlier if the activity
        // finishes.
        val end = System.currentTimeMillis() + java.lang.Long.getLong("live.seconds", 20) * 1000
        var shown = ""
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            room.run(200)
            val now = describe(activity)
            // Compares the whole summary, so any changed line, including the latest toast, prints
            // it again.
            if (now != shown) {
                println("---- the screen shows:\n$now")
                shown = now
            }
        }
        val file = File("target/live-room.png")
        // Saved after the loop, so it shows the final screen.
        LiveRoomHarness.save(activity.window.decorView, file)
        println("screenshot: ${file.absolutePath}")
        room.stop()
    }

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    private fun describe(activity: LiveActivity): String {
        // Only VISIBLE counts; both INVISIBLE and GONE give false.
        fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val video = activity.findViewById<IjkVideoView>(R.id.video_view)
        val status = activity.findViewById<TextView>(R.id.tv_video_status)
        val text = StringBuilder()
        text.append("title: ${activity.findViewById<TextView>(R.id.tv_live_title).text}\n")
        // Checked in order: desktop loading wins over courseware, and blackboard is what remains.
        text.append("main view: ${when {
            visible(R.id.ll_desktop_loading) -> "desktop share"
            visible(R.id.resource_player) -> "courseware"
            else -> "blackboard"
        }}\n")
        // The status text wins over the player state, and "-" means neither is shown nor playing.
        text.append("video: ${if (status.visibility == View.VISIBLE) status.text else if (video.isPlaying) "playing" else "-"}\n")
        // When the list is absent, both the chat lines and the input line are left out.
        activity.findViewById<RecyclerView>(R.id.rv_message_list)?.let { list ->
            for (i in 0 until list.childCount) {
                // A row that is not a TextView is described by all the texts inside it.
                text.append("chat: ${(list.getChildAt(i) as? TextView)?.text ?: describeItem(list.getChildAt(i))}\n")
            }
            val input = activity.findViewById<EditText>(R.id.et_send_content)
            text.append("chat input: ${if (input.isEnabled) "open" else "locked"} (${input.hint})\n")
        }
        // The latest toast stays the latest until another is shown, so it appears in every later
        // summary.
        ShadowToast.getTextOfLatestToast()?.let { text.append("toast: $it\n") }
        return text.toString()
    }

    private fun describeItem(item: View): String {
        val texts = mutableListOf<String>()
        // Walks depth-first in child order, and the texts are joined with spaces.
        fun collect(view: View) {
            if (view is TextView) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(item)
        return texts.joinToString(" ")
    }
}
