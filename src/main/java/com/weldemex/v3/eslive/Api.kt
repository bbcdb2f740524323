package com.weldemex.v3.eslive

import com.weldemex.v3.eslive.entity.ConnectParams
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

interface Api {

    // JSONP: a callback name wrapping the server time in seconds
    @get:GET("server_time")
    val serverTime: Observable<ResponseBody>

    @GET("connect_params")
    fun getConnectParams(@Query("token") token: String): Observable<ConnectParams>
}
