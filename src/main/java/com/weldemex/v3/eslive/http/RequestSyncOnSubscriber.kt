package com.weldemex.v3.eslive.http

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import rx.Subscriber

/**
 * Executes the request synchronously on the subscribing thread and emits its Response (whatever
 * its status); a failed call reaches onError.
 */
class RequestSyncOnSubscriber<T>(
    private val okHttpClient: OkHttpClient,
    private val request: Request
) : Observable.OnSubscribe<T> {

    override fun call(subscriber: Subscriber<in T>) {
        try {
            val response = okHttpClient.newCall(request).execute()
            if (subscriber.isUnsubscribed) {
                response.close()
                return
            }
            @Suppress("UNCHECKED_CAST")
            subscriber.onNext(response as T)
            subscriber.onCompleted()
        } catch (e: IOException) {
            subscriber.onError(e)
        }
    }
}
