/*
 * Handles the room-info request result: success stores the connection parameters in
 * LiveDataManager, tells the activity, then reports timing; failure logs and shows a toast.
 */
package com.weldemex.v3.eslive

import android.util.Log
import android.widget.Toast
import com.weldemex.eslive.athena.http.SubscriberProcessor
import com.weldemex.v3.eslive.entity.ConnectParams
import kotlin.jvm.internal.Ref

class InitRoomInfoSubscriber(val activity: LiveActivity, val localTime: Ref.LongRef,val serverTime: Ref.LongRef,val intervalInMilliseconds: Ref.LongRef): SubscriberProcessor<ConnectParams>() {
    override fun onNext(t: ConnectParams) {
        LiveDataManager.connectParams = t
        activity.onRoomInfoInited()
        // The Ref holders are read only now, so values set after this subscriber was created are
        // the ones reported.
        activity.logService?.reportTimeDelay(localTime.element, serverTime.element, intervalInMilliseconds.element)
    }

    override fun onError(message: String) {
        Log.d(LiveActivity.TAG, message)
        activity.runOnUiThread {
            Toast.makeText(activity, "初始化房间信息失败", Toast.LENGTH_LONG).show()
        }
    }
}
