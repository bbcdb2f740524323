package com.weldemex.eslive.athena.ui;

import android.content.Intent;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.weldemex.stub.v1.V1LiveServer.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AthenaLiveRoomTest {
    private V1Room room;

    @After
    public void tearDown() {
        room.stop();
    }

    private String chat(int index) {
        RecyclerView list = room.activity.findViewById(R.id.rv_chat_messages);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView).getText().toString();
    }

    private int chatCount() {
        return ((RecyclerView) room.activity.findViewById(R.id.rv_chat_messages)).getAdapter().getItemCount();
    }

    @Test
    public void hostOpensTheRoomWhichJoinsPlaysTheMainVideoAndChats() throws Exception {
        room = new V1Room();
        room.teacher(CLASS_STATUS, "{\"classStatus\":1}");
        room.teacher(STREAM, "{\"playUrl\":\"http://127.0.0.1:" + room.server.port() + "/live/\",\"playStream\":\"s1\",\"useFor\":\"main-video\",\"time\":\"1\"}");
        Intent intent = room.startLive("第一课");
        assertEquals(AthenaLivePlayerActivity.ACTION, intent.getAction());
        AthenaLivePlayerActivity activity = room.open(intent);
        assertEquals("第一课", room.text(R.id.tv_live_title));

        room.waitUntil(() -> V1Room.<PLMediaPlayer>field(activity, "mMediaPlayer") != null
                && V1Room.<PLMediaPlayer>field(activity, "mMediaPlayer").isPlaying()
                && room.visibility(R.id.vg_live_loadingView) == View.GONE);
        assertEquals(View.INVISIBLE, room.visibility(R.id.pb_chat_load));
        assertTrue(room.server.received().get(0).contains(JOIN));

        room.teacher(CHAT, "{\"text\":\"大家好\"}");
        room.waitUntil(() -> chatCount() == 1);
        assertEquals("[老师]王老师: 大家好", chat(0));

        EditText input = activity.findViewById(R.id.et_chat_input);
        input.setText("老师好");
        activity.findViewById(R.id.btn_chat_send).performClick();
        room.waitUntil(() -> room.server.received().stream().anyMatch(f -> f.contains("老师好") && f.contains(CHAT_CONVERSATION_NO)));
        room.settle();
        assertEquals(2, chatCount());
        assertEquals("小明: 老师好", chat(1));

        input.setText("  ");
        activity.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(activity.getString(R.string.chat_empty_hint), ShadowToast.getTextOfLatestToast());

        // a message of another room's conversation changes nothing
        activity.receiverMessage(GsonUtil.parseJson("{\"cmd\":\"message\",\"convNo\":\"9999\",\"fromId\":\"1\",\"msg\":"
                + "\"{\\\"type\\\":\\\"0102000100001\\\",\\\"data\\\":{\\\"classStatus\\\":3}}\"}", MessageEntity.class));
        assertEquals(1, activity.getLiveStatus());
    }
}
