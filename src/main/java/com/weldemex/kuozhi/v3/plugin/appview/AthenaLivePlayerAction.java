/*
 * Starts the live room activity through its intent action, with a LiveTicket built from the ticket
 * map, the course title and the mobile network permission as extras.
 */
package com.weldemex.kuozhi.v3.plugin.appview;

import android.app.Activity;
import android.content.Intent;

import com.weldemex.eslive.athena.entity.LiveTicket;

import java.util.HashMap;

/**
 * The plug-in action through which the host app opens a live room.
 */
public class AthenaLivePlayerAction {
    protected Activity mActivity;

    public AthenaLivePlayerAction(Activity activity) {
        mActivity = activity;
    }

    public void startLive(HashMap<String, String> liveTicket, String title, boolean canPlayInMobileNetwork) {
        // Resolved by action name, so the target activity must declare this action in an intent
        // filter.
        Intent intent = new Intent("athena.ui.AthenaLivePlayerActivity");
        intent.putExtra("live_ticket", new LiveTicket(liveTicket));
        intent.putExtra("course_title", title);
        intent.putExtra("is_mobile_network", canPlayInMobileNetwork);
        mActivity.startActivity(intent);
    }
}
