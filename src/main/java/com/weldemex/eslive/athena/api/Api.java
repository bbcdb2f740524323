/*
 * Declares the Retrofit endpoints of the live room service. Each one returns an RxJava Observable,
 * which performs the request when it is subscribed. Room number and media id go into the URL path,
 * while the entry-params call sends role, client name and avatar as query parameters.
 */
package com.weldemex.eslive.athena.api;

import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.CoursewarePath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.LiveMembers;
import com.weldemex.eslive.athena.entity.MediaDocument;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface Api {

    @GET("lives/{roomNo}/members")
    Observable<LiveMembers> getLiveRoomMembers(@Path("roomNo") String roomNo);

    @GET("lives/{roomNo}/blackboard")
    Observable<List<BlackboardPath>> getBlackboardPaths(@Path("roomNo") String roomNo);

    @GET("lives/{roomNo}/coursewares/{mediaId}")
    Observable<List<CoursewarePath>> getCoursewarePaths(@Path("roomNo") String roomNo, @Path("mediaId") String mediaId);

    @GET("lives/{roomNo}/cloud_resources/{mediaId}")
    Observable<MediaDocument> getMedia(@Path("roomNo") String roomNo, @Path("mediaId") String mediaId);

    /**
     * The room segment of this path is a literal, so only the three query values change between
     * calls.
     */
    @GET("lives/1024/entry_params")
    Observable<EntryParams> getLiveRoomParams(@Query("role") String role, @Query("clientName") String clientName, @Query("avatar") String avatar);
}
