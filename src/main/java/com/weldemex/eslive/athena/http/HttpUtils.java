/*
 * Each getInstance call returns a new, separate builder. The base url and headers are set through
 * chained calls, and createApi turns them into a Retrofit proxy. That proxy sends through its own
 * OkHttp client, converts JSON with Gson and returns RxJava observables.
 */
package com.weldemex.eslive.athena.http;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit APIs: a base url and the headers every request of the API carries.
 */
public class HttpUtils {
    private String mBaseUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    public static HttpUtils getInstance() {
        return new HttpUtils();
    }

    public HttpUtils baseOnLiveApi(String url) {
        return setBaseUrl(url + "/");
    }

    public HttpUtils baseOnLiveApi(String url, String version) {
        return setBaseUrl(url + "/v" + version + "/");
    }

    public HttpUtils setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public HttpUtils addHeader(String name, String value) {
        // A second value for the same name replaces the first one. The LinkedHashMap keeps the
        // order in which names were first added.
        mHeaders.put(name, value);
        return this;
    }

    public <T> T createApi(Class<T> api) {
        // Copied, so headers added to this builder after createApi do not reach an API that was
        // already made.
        final Map<String, String> headers = new LinkedHashMap<>(mHeaders);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder builder = chain.request().newBuilder();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        // header() replaces any value the request already holds under that name,
                        // so these headers override ones set on an API method.
                        builder.header(header.getKey(), header.getValue());
                    }
                    return chain.proceed(builder.build());
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(api);
    }
}
