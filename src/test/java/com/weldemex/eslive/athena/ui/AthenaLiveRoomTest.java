/*
 * Runs Robolectric tests of the v1 live room against V1LiveServer. Each test builds a fresh
 * V1Room, queues teacher messages, opens AthenaLivePlayerActivity and waits on what the screen
 * shows. The tests cover joining, playing and chat; the board and courseware from the room state
 * and their later changes; bans, elevation, a teacher leaving and the same account entering
 * elsewhere; and bad input, a closed room and a mobile network.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pili.pldroid.player.PLMediaPlayer;
import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.util.GsonUtil;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import android.webkit.WebView;

import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.util.BizTool;
import com.weldemex.eslive.athena.util.Constants;
import com.weldemex.eslive.athena.widget.ResourcePlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static com.weldemex.stub.v1.V1LiveServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AthenaLiveRoomTest {
    /**
     * Each test assigns this first, because tearDown calls stop on it and would fail on null.
     */
    private V1Room room;

    @After
    public void tearDown() {
        room.stop();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that isn't laid out, so index must
     * name a visible row.
     */
    private String chat(int index) {
        RecyclerView list = room.activity.findViewById(R.id.rv_chat_messages);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView).getText().toString();
    }

    /**
     * This counts all adapter items, including rows not laid out, unlike chat.
     */
    private int chatCount() {
        return ((RecyclerView) room.activity.findViewById(R.id.rv_chat_messages)).getAdapter().getItemCount();
    }

    @Test
    public void hostOpensTheRoomWhichJoinsPlaysTheMainVideoAndChats() throws Exception {
        room = new V1Room();
        room.teacher(CLASS_STATUS, "{\"classStatus\":1}");
        room.teacher(STREAM, "{\"playUrl\":\"http://127.0.0.1:" + room.server.port() + "/live/\",\"playStream\":\"s1\",\"useFor\":\"main-video\",\"time\":\"1\"}");
        // startLive returns the intent the host app uses; its action must be
        // AthenaLivePlayerActivity.ACTION.
        Intent intent = room.startLive("第一课");
        assertEquals(AthenaLivePlayerActivity.ACTION, intent.getAction());
        AthenaLivePlayerActivity activity = room.open(intent);
        assertEquals("第一课", room.text(R.id.tv_live_title));

        // Playing means the media player exists and reports playing, and the loading view is GONE;
        // the test waits until all three hold.
        room.waitUntil(() -> V1Room.<PLMediaPlayer>field(activity, "mMediaPlayer") != null
                && V1Room.<PLMediaPlayer>field(activity, "mMediaPlayer").isPlaying()
                && room.visibility(R.id.vg_live_loadingView) == View.GONE);
        assertEquals(View.INVISIBLE, room.visibility(R.id.pb_chat_load));
        // The first message the server received must carry JOIN.
        assertTrue(room.server.received().get(0).contains(JOIN));

        room.teacher(CHAT, "{\"text\":\"大家好\"}");
        room.waitUntil(() -> chatCount() == 1);
        // A teacher's message shows with the [老师] prefix and the sender's name.
        assertEquals("[老师]王老师: 大家好", chat(0));

        EditText input = activity.findViewById(R.id.et_chat_input);
        input.setText("老师好");
        activity.findViewById(R.id.btn_chat_send).performClick();
        // The sent text must reach the server under CHAT_CONVERSATION_NO. settle then lets the
        // list update before the count.
        room.waitUntil(() -> room.server.received().stream().anyMatch(f -> f.contains("老师好") && f.contains(CHAT_CONVERSATION_NO)));
        room.settle();
        assertEquals(2, chatCount());
        // This client's own message is the second row and has no role prefix.
        assertEquals("小明: 老师好", chat(1));

        // Whitespace-only input produces the chat_empty_hint toast.
        input.setText("  ");
        activity.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(activity.getString(R.string.chat_empty_hint), ShadowToast.getTextOfLatestToast());

        // a message of another room's conversation changes nothing
        activity.receiverMessage(GsonUtil.parseJson("{\"cmd\":\"message\",\"convNo\":\"9999\",\"fromId\":\"1\",\"msg\":"
                + "\"{\\\"type\\\":\\\"0102000100001\\\",\\\"data\\\":{\\\"classStatus\\\":3}}\"}", MessageEntity.class));
        // The status is still 1, set by the earlier CLASS_STATUS message, although the ignored
        // message carried classStatus 3.
        assertEquals(1, activity.getLiveStatus());
    }

    /**
     * A red horizontal line from x 0.01 to 0.1 at y 0.05; the pixel sampled at x 0.05, y 0.05 lies
     * on it.
     */
    private static final String LINE = "{\"color\":\"#ff0000\",\"shapeType\":1,\"thick\":0.01,\"points\":[{\"x\":0.01,\"y\":0.05},{\"x\":0.1,\"y\":0.05}]}";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roomStateBringsTheBoardAndTheOpenCoursewareThenTeacherMessagesChangeThem() throws Exception {
        room = new V1Room();
        room.server.addDocument("m1", "http://127.0.0.1/doc/m1.png");
        // The stroke, the open document and its path are queued before open, so the room gets them
        // with its starting state.
        room.teacher(BOARD_DRAW, LINE);
        room.teacher(COURSEWARE_OPEN, "{\"mediaId\":\"m1\"}");
        room.teacher(COURSEWARE_PATH, "{\"mediaId\":\"m1\",\"pageNum\":\"1\",\"options\":{\"color\":\"#0000ff\"}}");
        AthenaLivePlayerActivity activity = room.open();
        // This test sent no CLASS_STATUS, and the loading title reads live_no_start.
        assertEquals(activity.getString(R.string.live_no_start), room.text(R.id.tv_live_loadtitle));

        // strokes: x 0.05 of the board is 1000 * 0.05 * RATIO_WIDTH pixels
        int x = (int) (BizTool.getRealX(0.05f)), y = (int) BizTool.getRealY(0.05f);
        // 0xFFFF0000 is #ff0000 at full alpha; the sampled pixel turns red once the queued line is
        // drawn.
        room.waitUntil(() -> V1Room.<Bitmap>field(activity, "mBlackboardBitmap").getPixel(x, y) == 0xFFFF0000);

        ResourcePlayer player = activity.findViewById(R.id.resource_player);
        // The courseware shows in a WebView, the player's first child, loaded with
        // Constants.DOC_HTML.
        WebView web = (WebView) player.getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(Constants.DOC_HTML, shadowWeb.getLastLoadedUrl());
        // String.valueOf turns a not-yet-evaluated null into "null", so the check doesn't throw
        // while waiting.
        room.waitUntil(() -> String.valueOf(shadowWeb.getLastEvaluatedJavascript()).startsWith("javascript:initView("));
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("\"mediaId\":\"m1\""));
        // Until the page reports ready, the spinner shows and the web view stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doc_player_loading).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // the page calls control.postMessage("ready") once initView ran
        ((AthenaLivePlayerActivity.JSInteraction) shadowWeb.getJavascriptInterface("control")).postMessage("ready");
        // "ready" swaps them: the web view shows and the spinner goes.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.doc_player_loading).getVisibility());
        // The path queued before open, colored #0000ff, is then sent to the page through draw([.
        room.waitUntil(() -> shadowWeb.getLastEvaluatedJavascript().startsWith("javascript:draw(["));
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("#0000ff"));

        // A live message of type 0102000300021 for m1 with color #00ff00 must reach the page.
        room.teacher("0102000300021", "{\"mediaId\":\"m1\",\"options\":{\"color\":\"#00ff00\"}}");
        room.waitUntil(() -> shadowWeb.getLastEvaluatedJavascript().contains("#00ff00"));

        // A live clear turns the sampled pixel back to blackboard_color, and a new LINE turns it
        // red again, so clear and draw both act after open.
        room.teacher(BOARD_CLEAR, "{}");
        int board = activity.getResources().getColor(R.color.blackboard_color);
        room.waitUntil(() -> V1Room.<Bitmap>field(activity, "mBlackboardBitmap").getPixel(x, y) == board);
        room.teacher(BOARD_DRAW, LINE);
        room.waitUntil(() -> V1Room.<Bitmap>field(activity, "mBlackboardBitmap").getPixel(x, y) == 0xFFFF0000);

        // mainView 0 shows the blackboard and makes the resource player INVISIBLE.
        room.teacher(MAIN_VIEW, "{\"mainView\":0}");
        room.waitUntil(() -> room.visibility(R.id.bv_blackboard) == View.VISIBLE);
        assertEquals(View.INVISIBLE, room.visibility(R.id.resource_player));

        // This runs the activity through pause, stop and destroy; the checks after it are on the
        // player view.
        room.controller.pause().stop().destroy();
        assertNotSame(web, player.getChildAt(0)); // the web view is gone, spinner and text stay
        assertEquals(2, player.getChildCount());
    }

    @Test
    public void banRulesTeacherLeavingElevationAndReplacedAccount() throws Exception {
        room = new V1Room();
        // Adds the assistant client "3", whom ELEVATE and TEACHER_LEAVE name below.
        room.server.addClient("assistant-ticket", "3", "李助教", "assistant");
        AthenaLivePlayerActivity activity = room.open();
        EditText input = activity.findViewById(R.id.et_chat_input);
        assertTrue(input.isEnabled());
        // A ban naming clientId 2 locks this client's input, so this client is 2; the hint becomes
        // chat_student_ban_hint.
        room.teacher(BAN, "{\"clientId\":\"2\",\"ban\":1}");
        room.waitUntil(() -> !input.isEnabled());
        assertEquals(activity.getString(R.string.chat_student_ban_hint), input.getHint().toString());
        // Lifting the all-ban for students re-enables input, although the personal ban of client 2
        // was never lifted.
        room.teacher(ALL_BAN, "{\"roles\":[\"student\"],\"ban\":0}");
        room.waitUntil(input::isEnabled);
        room.teacher(ALL_BAN, "{\"roles\":[\"student\"],\"ban\":1}");
        // Waiting on the hint tells the all-ban apart from the personal ban, since both leave
        // input disabled.
        room.waitUntil(() -> activity.getString(R.string.chat_all_ban_hint).equals(input.getHint().toString()));

        room.teacher(CLASS_STATUS, "{\"classStatus\":1}");
        room.teacher(ELEVATE, "{\"clientId\":\"3\",\"role\":\"teacher\"}");
        // With class status 1, elevating client 3 to teacher gives live status 5; the teacher
        // leaving then gives 4 with live_load_leave.
        room.waitUntil(() -> activity.getLiveStatus() == 5);
        assertEquals(activity.getString(R.string.live_load_elevate), room.text(R.id.tv_live_loadtitle));
        room.teacher(TEACHER_LEAVE, "{\"clientId\":\"3\"}");
        room.waitUntil(() -> activity.getLiveStatus() == 4);
        assertEquals(activity.getString(R.string.live_load_leave), room.text(R.id.tv_live_loadtitle));

        // the same account enters the room from elsewhere
        OkHttpClient http = new OkHttpClient();
        // Fetches entry params for 1024 with the student's ticket, then opens a WebSocket to the
        // first server with that token, giving a second connection for the same account.
        String entry = http.newCall(new Request.Builder().url(room.server.httpUrl() + "/lives/1024/entry_params")
                .header("Auth-Token", "student-ticket").build()).execute().body().string();
        EntryParams params = GsonUtil.parseJson(entry, EntryParams.class);
        WebSocket other = http.newWebSocket(new Request.Builder().url(params.getSocketToken().getServers().get(0)
                + "?token=" + params.getSocketToken().getToken()).build(), new WebSocketListener() {});
        // The room answers with an ESAlertDialog showing account_error_message.
        room.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ESAlertDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ESAlertDialog")).getDialog();
        assertEquals(activity.getString(R.string.account_error_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // the lost connection locks the chat
        room.waitUntil(() -> activity.getString(R.string.chat_disconnected_hint).equals(input.getHint().toString()));
        // Confirming the dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        room.settle();
        assertTrue(activity.isFinishing());
        // 1000 is the WebSocket normal-closure code; it ends the second connection.
        other.close(1000, null);
    }

    @Test
    public void badInputClosedRoomAndMobileNetwork() throws Exception {
        room = new V1Room();
        // startLive(null) gives an intent the room can't start from: the toast appears, but the
        // activity stays open.
        AthenaLivePlayerActivity inert = room.open(room.startLive(null));
        assertEquals("直播数据初始化失败", ShadowToast.getTextOfLatestToast());
        assertFalse(inert.isFinishing());
        // The same V1Room serves all three activities, and each is destroyed before the next
        // opens.
        room.controller.pause().stop().destroy();

        // With roomOpen false, the room ends with live status 3 and the live_end title.
        room.server.roomOpen = false;
        AthenaLivePlayerActivity closed = room.open(room.startLive("第一课"));
        room.waitUntil(() -> closed.getLiveStatus() == 3);
        assertEquals(closed.getString(R.string.live_end), room.text(R.id.tv_live_loadtitle));
        assertEquals(View.INVISIBLE, room.visibility(R.id.pb_chat_load));
        room.controller.pause().stop().destroy();

        room.server.roomOpen = true;
        AthenaLivePlayerActivity activity = room.open();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        room.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ESAlertDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ESAlertDialog")).getDialog();
        assertEquals(activity.getString(R.string.play_with_4g_info), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Choosing the negative button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        room.settle();
        assertTrue(activity.isFinishing());
    }
}
