/*
 * Robolectric tests that drive AthenaLivePlayerActivity through a V1Room, which runs the v1 live
 * server on a local port, opens the room the way the host app does and reads private fields by
 * reflection. Each test first assigns its own room, and tearDown stops it. The tests cover several
 * areas: buffering, playback and resync with the room clock; load errors, retries and closing; the
 * status screens; the blackboard, checked pixel by pixel in the bitmap and on screen; and the
 * controller's toggles, rotation, view swap and curtain. Listeners are taken from private fields
 * and called directly so that player events can be injected.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;
import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.util.BizTool;
import com.weldemex.eslive.athena.util.GsonUtil;
import com.weldemex.stub.v1.V1LiveServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PLMediaPlayerActivityTest {
    /**
     * One room per test, assigned as each test's first step so that tearDown has something to
     * stop.
     */
    private V1Room room;

    @After
    public void tearDown() {
        // Destroys the activity if it is still alive and stops the server, so no player or socket
        // outlives the test.
        room.stop();
    }

    private PLMediaPlayer player() {
        // Read by reflection on each call, so it reflects the current player; it is null while the
        // activity holds none, as after a load error or on the end screens.
        return V1Room.field(room.activity, "mMediaPlayer");
    }

    private String title() {
        return room.text(R.id.tv_live_loadtitle);
    }

    @Test
    public void videoBuffersPlaysCompletesAndResyncsWithTheOptionsGiven() throws Exception {
        room = new V1Room();
        // The extras are added to the intent the host's action started; the check below reads
        // mediacodec with default 1, so a missing option would also fail.
        Intent intent = room.startLive("第一课").putExtra("liveStreaming", 0).putExtra("mediaCodec", 0);
        AthenaLivePlayerActivity activity = room.openJoined(intent);
        // The stream address uses the port the server was given, since V1Room starts it on port 0.
        activity.play("rtmp://127.0.0.1:" + room.server.port() + "/live/s1");
        // Checked right after play and before the looper runs, so the buffering title and loading
        // view appear synchronously.
        assertEquals(activity.getString(R.string.live_buffering), title());
        assertEquals(View.VISIBLE, room.visibility(R.id.vg_live_loadingView));
        // waitUntil idles the main looper in 20 ms steps with real sleeps between them, and fails
        // after 15 s.
        room.waitUntil(() -> player().isPlaying() && room.visibility(R.id.vg_live_loadingView) == View.GONE);
        assertEquals(0, player().getOptions().getInteger("mediacodec", 1));

        // Buffering start and end are injected through the activity's own listener; each one
        // toggles the loading view at once, with no looper run.
        PLMediaPlayer.OnInfoListener info = V1Room.field(activity, "mOnInfoListener");
        info.onInfo(player(), PLMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, room.visibility(R.id.vg_live_loadingView));
        info.onInfo(player(), PLMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, room.visibility(R.id.vg_live_loadingView));

        // 4 s played: 2 s ahead of the room time is within 3 s; 3.5 s ahead restarts the player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After about 4 s of play, a room time of 2000 leaves the player 2 s ahead, so it keeps
        // running and its timestamp stays above 3000.
        activity.syncLive(2000);
        assertTrue(player().getRtmpVideoTimestamp() > 3000);
        // A room time of 500 puts the player 3.5 s ahead, so it restarts; once it plays again, its
        // timestamp is back under 1000.
        activity.syncLive(500);
        room.waitUntil(() -> player().isPlaying());
        assertTrue(player().getRtmpVideoTimestamp() < 1000);

        // Completion is injected the same way; idling lets the toast be posted before it is read.
        V1Room.<PLMediaPlayer.OnCompletionListener>field(activity, "mOnCompletionListener").onCompletion(player());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("直播完成", ShadowToast.getTextOfLatestToast());
        // An empty address is refused with the URI error toast rather than starting a player.
        activity.play("");
        assertEquals(activity.getString(R.string.live_uri_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorsShowTheErrorRetryOrClose() throws Exception {
        room = new V1Room();
        AthenaLivePlayerActivity activity = room.open();
        // no such stream: the source answers 404 (-2)
        activity.play("http://127.0.0.1:" + room.server.port() + "/live/none");
        // A 404 from the source ends in the load error title, and the player is released, so
        // player() is null.
        room.waitUntil(() -> activity.getString(R.string.live_load_error).equals(title()));
        assertNull(player());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo up = connectivity.getActiveNetworkInfo();
        // With no active network, the tap on the loading view only toasts the network error; once
        // the old network info is restored, the same tap starts a new player and shows the
        // buffering title synchronously.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.vg_live_loadingView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(up);
        activity.findViewById(R.id.vg_live_loadingView).performClick();
        assertEquals(activity.getString(R.string.live_buffering), title());
        assertNotNull(player());

        // an address the player can't take shows the error at once
        activity.setStatus(3);
        // Status 3 is the end screen, which releases the current player (see statusScreens), so
        // this attempt starts with no player; the space in the path makes it fail during play
        // itself.
        activity.play("rtmp://127.0.0.1:" + room.server.port() + "/live/a b");
        assertEquals(activity.getString(R.string.live_load_error), title());
        assertNull(player());

        // nothing listens: each attempt fails (-3); a failure 10 s after the first one shows the error
        int closedPort;
        // Binding port 0 and closing the socket gives a port on which nothing listens until it is
        // bound again below.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        activity.setStatus(3);
        activity.play("rtmp://127.0.0.1:" + closedPort + "/live/s1");
        // A nonzero mTimeoutDuration marks that the first failure was recorded; the title stays on
        // buffering until the later failure switches it to the load error.
        room.waitUntil(() -> V1Room.<Long>field(activity, "mTimeoutDuration") != 0);
        assertEquals(activity.getString(R.string.live_buffering), title());
        room.waitUntil(() -> activity.getString(R.string.live_load_error).equals(title()));
        assertNull(player());
        // the source is up again: a tap plays it
        try (ServerSocket source = new ServerSocket(closedPort)) {
            activity.findViewById(R.id.vg_live_loadingView).performClick();
            assertEquals(activity.getString(R.string.live_buffering), title());
            room.waitUntil(() -> player() != null && player().isPlaying());
        }
        PLMediaPlayer.OnErrorListener error = V1Room.field(activity, "mOnErrorListener");
        // Error code -1 is handled (returns true) by finishing the activity.
        assertTrue(error.onError(player(), -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusScreens() throws Exception {
        room = new V1Room();
        AthenaLivePlayerActivity activity = room.open();
        // The titles are indexed by status: for example, status 1 expects live_buffering and
        // status 3 live_end. Each round plays first so that a player exists, then switches the
        // status.
        int[] titles = {R.string.live_no_start, R.string.live_buffering, R.string.live_no_pause,
                R.string.live_end, R.string.live_load_leave, R.string.live_load_elevate};
        for (int status = 0; status < titles.length; status++) {
            activity.play("rtmp://127.0.0.1:" + room.server.port() + "/live/s1");
            activity.setStatus(status);
            assertEquals(activity.getString(titles[status]), title());
            assertEquals(View.VISIBLE, room.visibility(R.id.vg_live_loadingView));
            // the end, leave and elevate screens release the player
            assertEquals(status >= 3, player() == null);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blackboardDrawsEachShapeClearsSlidesAndSwapsWithTheDocument() throws Exception {
        room = new V1Room();
        AthenaLivePlayerActivity activity = room.open();
        activity.initBlackboard();
        // The five paths are a red shape at y 0.1 from x 0.01 to 0.1, a green shape between
        // (0.2,0.2) and (0.3,0.4), a wide yellow shape across the board, a blue shape with externs
        // at (0.5,0.5), and a type 0 path crossing the red one at x 0.05.
        List<BlackboardPath> paths = Arrays.asList(GsonUtil.parseJson("["
                + "{'shapeType':1,'color':'#ff0000','thick':0.01,'points':[{'x':0.01,'y':0.1},{'x':0.1,'y':0.1}]},"
                + "{'shapeType':2,'color':'#0f0','thick':0.01,'points':[{'x':0.2,'y':0.2},{'x':0.3,'y':0.4}]},"
                + "{'shapeType':3,'color':'#ffff00','thick':0.5,'points':[{'x':0,'y':0},{'x':1,'y':1}]},"
                + "{'shapeType':4,'color':'#0000ff','thick':0.2,'externs':'█','points':[{'x':0.5,'y':0.5}]},"
                + "{'shapeType':0,'color':'#ff0000','thick':0.05,'points':[{'x':0.05,'y':0.05},{'x':0.05,'y':0.15}]}]",
                BlackboardPath[].class));
        activity.draw(paths);
        Bitmap board = V1Room.field(activity, "mBlackboardBitmap");
        // The probes at (0.08,0.1) and (0.25,0.2) lie on the red and green shapes, and the blue
        // one is probed 3 and 30 pixels off the anchor point.
        assertEquals(0xFFFF0000, board.getPixel((int) BizTool.getRealX(0.08f), (int) BizTool.getRealY(0.1f)));
        assertEquals(0xFF00FF00, board.getPixel((int) BizTool.getRealX(0.25f), (int) BizTool.getRealY(0.2f)));
        // (0.25,0.3) lies between the green shape's two points yet stays fully transparent.
        assertEquals(0, board.getPixel((int) BizTool.getRealX(0.25f), (int) BizTool.getRealY(0.3f))); // no circle
        assertEquals(0xFF0000FF, board.getPixel((int) BizTool.getRealX(0.5f) + 3, (int) BizTool.getRealY(0.5f) + 30));
        // (0.05,0.1) lies on both the red shape and the later type 0 path, which leaves 0xFF202123
        // there.
        assertEquals(0xFF202123, board.getPixel((int) BizTool.getRealX(0.05f), (int) BizTool.getRealY(0.1f))); // erased

        activity.clearBlackboard();
        // After clearing, the probe that was red holds the board's background color.
        assertEquals(activity.getResources().getColor(R.color.blackboard_color), board.getPixel((int) BizTool.getRealX(0.08f), (int) BizTool.getRealY(0.1f)));

        // on screen the board is as high as its frame and slides across it: portrait, full screen, floating window
        room.teacher(V1LiveServer.MAIN_VIEW, "{\"mainView\":0}");
        room.teacher(V1LiveServer.BOARD_DRAW, stroke("#ff0000", 0.05f));
        room.teacher(V1LiveServer.BOARD_DRAW, stroke("#0000ff", 0.95f));
        View frame = activity.findViewById(R.id.fl_live_container);
        // Slide 0 shows the board's left end, where the red stroke at board x 0.05 lies. After
        // slide 1, the blue stroke at 0.95 is looked for from the frame's right edge.
        room.waitUntil(() -> screenPixel(frame, 0.25f) == 0xFFFF0000);
        slide(1);
        assertEquals(0xFF0000FF, screenPixel(frame, -0.25f));
        slide(0);
        assertEquals(0xFFFF0000, screenPixel(frame, 0.25f));

        // The full-screen tap only requests landscape, so the rotation itself is applied by
        // setting the qualifier and sending the configuration change.
        activity.findViewById(R.id.media_controller_full_screen).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        room.controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        room.settle();
        assertEquals(0xFFFF0000, screenPixel(frame, 0.25f));
        slide(1);
        assertEquals(0xFF0000FF, screenPixel(frame, -0.25f));
        // Back leaves full screen, and the change back to portrait is applied the same way by
        // hand.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        RuntimeEnvironment.setQualifiers("+port");
        room.controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));

        // The switch moves the main view container out of the frame (see the controller test), so
        // the board is probed in that floating view; the second click moves it back.
        activity.findViewById(R.id.media_controller_screen_switch).performClick();
        View floating = activity.findViewById(R.id.container_main_view);
        slide(0);
        assertEquals(0xFFFF0000, screenPixel(floating, 0.25f));
        slide(1);
        assertEquals(0xFF0000FF, screenPixel(floating, -0.25f));
        activity.findViewById(R.id.media_controller_screen_switch).performClick();

        // Mode 0 shows the board and hides the resource player, and mode 1 does the reverse; both
        // use INVISIBLE, not GONE.
        activity.setMainViewMode(0);
        assertEquals(View.VISIBLE, room.visibility(R.id.bv_blackboard));
        assertEquals(View.INVISIBLE, room.visibility(R.id.resource_player));
        activity.setMainViewMode(1);
        assertEquals(View.INVISIBLE, room.visibility(R.id.bv_blackboard));
        assertEquals(View.VISIBLE, room.visibility(R.id.resource_player));
    }

    /** A vertical stroke across the middle of the board at x. */
    private static String stroke(String color, float x) {
        // The y range 0.3 to 0.7 holds the board's middle height, where screenPixel samples.
        return "{'shapeType':1,'color':'" + color + "','thick':0.02,'points':[{'x':" + x + ",'y':0.3},{'x':" + x + ",'y':0.7}]}";
    }

    private void slide(int pos) {
        // pos is sent as a JSON string. Settling lets the frame arrive, and the one second of
        // looper clock lets timed work such as the slide run before the next screenshot.
        room.teacher(V1LiveServer.BOARD_SLIDE, "{\"pos\":\"" + pos + "\"}");
        room.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The window's pixel at the view's middle height, x frame heights from its left edge (from its right edge when negative). */
    private int screenPixel(View view, float x) {
        // Each call draws the whole decor view again, so it reflects the layout at that moment.
        Bitmap shot = room.screenshot();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int h = view.getHeight();
        // For a view at window x 0 that is 1000 px wide and 400 px high, x 0.25 samples column 100
        // and x -0.25 samples column 1000 - 100 = 900, both at row 200.
        return shot.getPixel(at[0] + (int) (x < 0 ? view.getWidth() + x * h : x * h), at[1] + h / 2);
    }

    @Test
    public void controllerTogglesTurnsTheScreenSwitchesViewsAndDrawsTheCurtain() throws Exception {
        room = new V1Room();
        AthenaLivePlayerActivity activity = room.open();
        View bar = activity.findViewById(R.id.media_controller_full_screen);
        assertTrue(bar.isShown());
        // A tap on the frame hides the controller bar, and a second tap shows it again.
        activity.findViewById(R.id.fl_live_container).performClick();
        assertFalse(bar.isShown());
        activity.findViewById(R.id.fl_live_container).performClick();
        assertTrue(bar.isShown());

        bar.performClick();
        // Full screen requests landscape and hides the chat at once; back then requests portrait
        // and shows the chat again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, room.visibility(R.id.chat_content));
        RuntimeEnvironment.setQualifiers("+land");
        room.controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, room.visibility(R.id.chat_content));

        View video = activity.findViewById(R.id.container_sub_view);
        View main = activity.findViewById(R.id.container_main_view);
        View switchButton = activity.findViewById(R.id.media_controller_screen_switch);
        // The switch swaps the containers: the video moves into the frame, and the main view moves
        // to the root layout.
        switchButton.performClick();
        assertEquals(R.id.fl_live_container, ((View) video.getParent()).getId());
        assertEquals(R.id.rl_live_root, ((View) main.getParent()).getId());

        // the curtain puts the document back in the main view and hides the video
        activity.findViewById(R.id.media_controller_video_curtain).performClick();
        // While the curtain is on, the switch is disabled; the second tap shows the video again
        // and enables the switch.
        assertEquals(R.id.fl_live_container, ((View) main.getParent()).getId());
        assertEquals(View.INVISIBLE, video.getVisibility());
        assertFalse(switchButton.isEnabled());
        activity.findViewById(R.id.media_controller_video_curtain).performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(switchButton.isEnabled());
    }
}
