package com.ixrinia.student.run.app;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The running server's calls. Each answers {status, message, data}, which Http hands to HttpCallBack.
 */
public interface RunApi {

    /** data: avgspeed, speed, sportTime, sportRange, gitudeLatitude, okPointList, bgCutImg, userImg. */
    @GET("run/getSportRecordDetail")
    Observable<Map<String, Object>> getSportRecordDetail(@Query("sportRecordId") String sportRecordId);

    /** The student's run settings; data: context, surplusNum, identify, runType, geofence. */
    @GET("run/getRunRoleSet")
    Observable<Map<String, Object>> getRunRoleSet(@Query("userId") String userId);

    /** Stores a finished run; data: sportRecordId. */
    @FormUrlEncoded
    @POST("run/uploadRunData")
    Observable<Map<String, Object>> uploadRunData(@Field("userId") String userId,
                                                  @Field("runType") int runType,
                                                  @Field("startTime") long startTime,
                                                  @Field("endTime") long endTime,
                                                  @Field("latLngList") String latLngList,
                                                  @Field("identify") String identify,
                                                  @Field("formatSportTime") String formatSportTime,
                                                  @Field("formatSportRange") String formatSportRange,
                                                  @Field("avgSpeed") String avgSpeed,
                                                  @Field("speed") String speed,
                                                  @Field("okPointList") String okPointList,
                                                  @Field("brand") String brand,
                                                  @Field("model") String model,
                                                  @Field("system") String system,
                                                  @Field("version") String version,
                                                  @Field("appVersion") String appVersion,
                                                  @Field("stepNumbers") String stepNumbers,
                                                  @Field("isFaceStatus") String isFaceStatus,
                                                  @Field("uploadType") Integer uploadType);

    /**
     * The sports home: data menuSet {isShowMorningRun, isShowSunRun, isShowFreedom} and
     * morningRecord / sunshineRecord / freedomRecord {runNum, sportRange} of the user's runs.
     */
    @GET("run/getSportsHome")
    Observable<Map<String, Object>> getSportsHome(@Query("userId") String userId);

    /** Settings of a new run of this type: identify, runType, isStartFace, isEndFace, context, list, ... */
    @GET("run/getSportsSet")
    Observable<Map<String, Object>> getSportsSet(@Query("userId") String userId, @Query("runType") int runType);
}
