/*
 * On each broadcast it asks ConnectivityManager for the active network. It calls the listener only
 * when that network is connected and mobile; a switch to Wi-Fi or a lost network calls nothing.
 */
package com.weldemex.eslive.athena.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the live room when the device's active network becomes a mobile one.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    private final MobileConnectListener mListener;

    public NetworkChangeBroadcastReceiver(MobileConnectListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the result is null, so that is checked first. A mobile network
        // that is still connecting is ignored until a later broadcast finds it connected.
        if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mListener.invokeMobileNetwork();
        }
    }

    public interface MobileConnectListener {
        void invokeMobileNetwork();
    }
}
