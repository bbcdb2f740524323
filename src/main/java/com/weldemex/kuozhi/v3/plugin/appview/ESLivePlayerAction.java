/*
 * Opens a live-lesson screen through an implicit action intent, handing it the ticket map, course
 * title and mobile-network flag as extras.
 */
package com.weldemex.kuozhi.v3.plugin.appview;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class ESLivePlayerAction extends AthenaLivePlayerAction {

    public ESLivePlayerAction(Activity activity) {
        super(activity);
    }

    @Override
    public void startLive(HashMap<String, String> liveTicket, String title, boolean canPlayInMobileNetwork) {
        // No component is set, so Android resolves this action string through intent filters and
        // throws ActivityNotFoundException when none matches.
        Intent intent = new Intent("athena.ui.v3.LiveActivity");
        // HashMap is Serializable, so it goes in as a serializable extra.
        intent.putExtra("live_ticket", liveTicket);
        intent.putExtra("course_title", title);
        intent.putExtra("is_mobile_network", canPlayInMobileNetwork);
        mActivity.startActivity(intent);
    }
}
