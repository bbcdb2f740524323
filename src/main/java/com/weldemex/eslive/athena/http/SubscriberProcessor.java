package com.weldemex.eslive.athena.http;

import android.util.Log;

import rx.Subscriber;

/**
 * A subscriber for API calls: errors arrive as their message, completion needs no handling.
 */
public abstract class SubscriberProcessor<T> extends Subscriber<T> {
    private static final String TAG = "SubscriberProcessor";

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        onError(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public void onError(String message) {
        Log.d(TAG, "onError: " + message);
    }
}
