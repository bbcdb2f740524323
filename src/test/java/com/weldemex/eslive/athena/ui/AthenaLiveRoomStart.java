/*
 * Starts the v1 room by hand against a V1LiveServer. It first registers a document and queues
 * class status, main view, two board strokes and a stream. Then it opens the room, sends one chat
 * message and polls the screen until the time runs out or the activity finishes. The screen text
 * comes from describe and is printed only when it differs from the last print.
 */
package com.weldemex.eslive.athena.ui;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pili.pldroid.player.PLMediaPlayer;
import com.weldemex.eslive.R;
import com.weldemex.stub.v1.V1LiveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start of the v1 live room for a person: mvn -B -ntp test -Dtest=AthenaLiveRoomStart
 * [-Dv1.seconds=20] [-Dv1.port=0]. Starts the v1 stand-in server, opens the room the way the host
 * app does (AthenaLivePlayerAction.startLive), keeps it running, prints what the screen shows when
 * it changes and saves a screenshot to target/v1-live-room.png. While it runs, teacher messages go
 * in with curl -X POST http://127.0.0.1:PORT/teacher/TYPE -d 'DATA-JSON' (the port is printed).
 * Not a test (the normal run skips it: its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AthenaLiveRoomStart {

    @Test
    public void run() throws Exception {
        // The port comes from v1.port and is 0 unless set. URLs below use server.port(), the port
        // the server reports.
        V1Room room = new V1Room(Integer.getInteger("v1.port", 0));
        V1LiveServer server = room.server;
        int port = server.port();
        server.addDocument("doc-1", "http://127.0.0.1:" + port + "/doc/doc-1.png");
        // These are sent before room.open(), so the server already has them when the room joins.
        room.teacher(V1LiveServer.CLASS_STATUS, "{\"classStatus\":1}");
        room.teacher(V1LiveServer.MAIN_VIEW, "{\"mainView\":0}");
        // The first stroke's three points run from x 0.02 to 0.14, with y going 0.2, 0.6, 0.2.
        room.teacher(V1LiveServer.BOARD_DRAW, "{\"color\":\"#ffeb3b\",\"shapeType\":1,\"thick\":0.01,"
                + "\"points\":[{\"x\":0.02,\"y\":0.2},{\"x\":0.08,\"y\":0.6},{\"x\":0.14,\"y\":0.2}]}");
        // The second stroke has one point at x 0.02, y 0.7, with externs text and thick 0.08.
        room.teacher(V1LiveServer.BOARD_DRAW, "{\"color\":\"#ffffff\",\"shapeType\":4,\"thick\":0.08,"
                + "\"externs\":\"v1 live room\",\"points\":[{\"x\":0.02,\"y\":0.7}]}");
        // The play URL points back at this server's /live/ path, with playStream naming the
        // stream.
        room.teacher(V1LiveServer.STREAM, "{\"playUrl\":\"http://127.0.0.1:" + port + "/live/\",\"playStream\":\"room1024\","
                + "\"useFor\":\"main-video\",\"time\":\"1\"}");
        System.out.println("v1 stand-in server: " + server.httpUrl() + " ; a teacher's message: curl -X POST "
                + "http://127.0.0.1:" + port + "/teacher/0102000500011 -d '{\"text\":\"hello\"}'");

        AthenaLivePlayerActivity activity = room.open();
        // This chat is sent after the room is open, so it arrives live.
        room.teacher(V1LiveServer.CHAT, "{\"text\":\"欢迎来到直播课\"}");
        // v1.seconds defaults to 20; for example, -Dv1.seconds=60 keeps the room up for a minute.
        long end = System.currentTimeMillis() + Long.getLong("v1.seconds", 20) * 1000;
        String shown = "";
        // Each pass calls room.settle() and then describes the screen. An unchanged screen is
        // printed only once.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            room.settle();
            String now = describe(room, activity);
            if (!now.equals(shown)) {
                System.out.println("---- the screen shows:\n" + now);
                shown = now;
            }
        }
        // The screenshot is taken after the loop, and target/ is relative to the working
        // directory.
        Bitmap shot = room.screenshot();
        File file = new File("target/v1-live-room.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        room.stop();
    }

    /**
     * The video line shows the loading title while the loading view is visible. Otherwise it shows
     * "playing" with the source, or "-" when mMediaPlayer is null or idle. "courseware" is
     * reported whenever the blackboard view isn't visible.
     */
    private static String describe(V1Room room, AthenaLivePlayerActivity activity) {
        StringBuilder text = new StringBuilder();
        text.append("title: ").append(room.text(R.id.tv_live_title)).append('\n');
        PLMediaPlayer player = V1Room.field(activity, "mMediaPlayer");
        text.append("video: ").append(room.visibility(R.id.vg_live_loadingView) == View.VISIBLE
                ? room.text(R.id.tv_live_loadtitle) : player != null && player.isPlaying() ? "playing " + player.getDataSource() : "-").append('\n');
        text.append("main view: ").append(room.visibility(R.id.bv_blackboard) == View.VISIBLE ? "blackboard" : "courseware").append('\n');
        RecyclerView list = activity.findViewById(R.id.rv_chat_messages);
        if (list != null) {
            // Only rows currently laid out are children, so messages scrolled away are not listed.
            // Each row is cast to TextView.
            for (int i = 0; i < list.getChildCount(); i++) {
                text.append("chat: ").append(((TextView) list.getChildAt(i)).getText()).append('\n');
            }
            EditText input = activity.findViewById(R.id.et_chat_input);
            text.append("chat input: ").append(input.isEnabled() ? "open" : "locked").append(" (").append(input.getHint()).append(")\n");
        }
        return text.toString();
    }
}
