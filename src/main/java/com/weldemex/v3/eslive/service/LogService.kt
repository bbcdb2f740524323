/*
 * Builds monitoring log entries and posts each one as JSON to a remote log endpoint. At
 * construction an Api is created through HttpUtils, with a base URL built from
 * LiveDataManager.connectParams.logReportUrl, a JWT token header and a user agent that carries the
 * version. Each public method wraps a tag, a level and an optional JsonObject payload in a LogData
 * stamped with LiveDataManager.currentTimeBasedOnServerTime, then passes it to the private report.
 * That method subscribes to the POST through applySchedulerAndLifecycle, using the activity
 * lifecycle provider and Schedulers.io(). Outcomes are only written to Logcat, and callers get
 * nothing back.
 */
package com.weldemex.v3.eslive.service

import android.os.Build
import android.util.Log

import com.weldemex.eslive.athena.http.HttpUtils
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.applySchedulerAndLifecycle
import com.weldemex.v3.eslive.entity.LogData
import com.google.gson.JsonObject
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers

class LogService(token: String, version: String, private val activityLifeProvider: LifecycleProvider<ActivityEvent>) {

    /**
     * Built once per instance, so logReportUrl is read at construction time: connectParams must
     * already be filled in, and later changes to it do not reach this instance.
     */
    private var api : Api = HttpUtils.getInstance()
            .setBaseUrl("https://${LiveDataManager.connectParams.logReportUrl}/")
            .addHeader("X-JWT-Token", token)
            .addHeader("User-Agent", "ESLive Android SDK/$version")
            .createApi(Api::class.java)

    fun reportClientInfo() {
        // run returns its last expression, the LogData, so also receives the log entry and not the
        // JsonObject.
        JsonObject().run {
            this.addProperty("client_type", "Android")
            this.addProperty("client_version", Build.VERSION.RELEASE)
            this.addProperty("client_sdk_version", Build.VERSION.SDK_INT)
            this.addProperty("client_brand", Build.BRAND)
            this.addProperty("client_brand_model", Build.MODEL)
            LogData(
                    time = LiveDataManager.currentTimeBasedOnServerTime,
                    level = "INFO",
                    logTag = "client.info",
                    content = this
            )
        }.also {
            report(it)
        }
    }

    fun reportLoginSuccess() {
        LogData(
                time = LiveDataManager.currentTimeBasedOnServerTime,
                level = "INFO",
                logTag = "login.success"
        ).also {
            report(it)
        }
    }

    fun reportLoginFail(body: JsonObject) {
        LogData(
                time = LiveDataManager.currentTimeBasedOnServerTime,
                level = "INFO",
                logTag = "login.failed",
                content = body
        ).also {
            report(it)
        }
    }

    fun reportLoginRequest() {
        LogData(
                time = LiveDataManager.currentTimeBasedOnServerTime,
                level = "INFO",
                logTag = "login.request"
        ).also {
            report(it)
        }
    }

    fun reportLoadCourseWarePaintDataError(body: JsonObject) {
        LogData(
                time = LiveDataManager.currentTimeBasedOnServerTime,
                level = "ERROR",
                logTag = "wall.doc_load_data_error",
                content = body
        ).also {
            report(it)
        }
    }

    fun reportLoadBlackboardPaintDataError(body: JsonObject) {
        LogData(
                time = LiveDataManager.currentTimeBasedOnServerTime,
                level = "ERROR",
                logTag = "wall.bb_load_data_error",
                content = body
        ).also {
            report(it)
        }
    }

    fun reportTimeDelay(localTime: Long, serverTime: Long, intervalTime: Long) {
        JsonObject().run {
            this.addProperty("local_time", localTime)
            this.addProperty("server_time", serverTime)
            // The difference is local minus server, so local 1000 and server 950 give 50; a
            // positive value means the local clock is ahead.
            this.addProperty("difference", localTime - serverTime)
            this.addProperty("interval_time", intervalTime)
            LogData(
                    time = LiveDataManager.currentTimeBasedOnServerTime,
                    level = "INFO",
                    logTag = "timestamp.diff",
                    content = this
            )
        }.also {
            report(it)
        }
    }

    /**
     * Fire-and-forget: each call starts its own request, and a failure is printed and logged but
     * never rethrown or retried.
     */
    private fun report(logData: LogData) {
        api.reportLog(logData.toJsonObject())
                .compose(applySchedulerAndLifecycle(activityLifeProvider, Schedulers.io(), Schedulers.io()))
                .subscribe(
                        Action1<ResponseBody> {
                            // The message embeds logData's string form, so the entry being
                            // reported shows up in Logcat.
                            Log.d(TAG, "上报监控日志成功: $logData")
                        },
                        Action1<Throwable> {
                            it.printStackTrace()
                            Log.d(TAG, "上报监控日志失败: $logData")
                        })

    }

    interface Api {

        @Headers("Content-Type: application/json")
        @POST("logs")
        fun reportLog(@Body body: JsonObject): Observable<ResponseBody>
    }

    companion object {
        const val TAG = "LogService"
    }
}
