package com.weldemex.eslive.athena.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldemex.eslive.athena.contract.LiveViewContract;
import com.weldemex.eslive.athena.util.LiveImClient;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

/**
 * Hands what LiveImClient broadcasts to the room: a connection state to setNetworkState, a room
 * message (cmd "message") to receiverMessage, any other frame to receiverSignal.
 */
public class AthenaIMBroadcastReceiver extends BroadcastReceiver {

    private LiveViewContract.View mView;

    public AthenaIMBroadcastReceiver(LiveViewContract.View view) {
        mView = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(LiveImClient.EXTRA_STATE)) {
            mView.setNetworkState(intent.getIntExtra(LiveImClient.EXTRA_STATE, 0));
            return;
        }
        MessageEntity message = (MessageEntity) intent.getSerializableExtra(LiveImClient.EXTRA_MESSAGE);
        if (message == null) {
            return;
        }
        if ("message".equals(message.getCmd())) {
            mView.receiverMessage(message);
        } else {
            mView.receiverSignal(message);
        }
    }
}
