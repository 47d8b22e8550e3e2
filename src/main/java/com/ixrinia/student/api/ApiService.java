package com.ixrinia.student.api;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The running server's account and school calls. Each answers {status, message, data}, which Http
 * hands to HttpCallBack.
 */
public interface ApiService {

    /** The newest release: data versionCode, versionName, downLoadUrl, instruction (empty if none). */
    @GET("app/getVersion")
    Observable<Map<String, Object>> getVersion();

    /** The school's settings: data schName, urlSite, openId, sysType, isOpenKeep. */
    @GET("school/getSchoolTags")
    Observable<Map<String, Object>> getSchoolTags(@Query("schoolId") String schoolId);

    /** Whether this phone may be bound (not bound to another account). */
    @GET("user/getBindCode")
    Observable<Map<String, Object>> getBindCode(@Query("phone") String phone);

    /** Binds the phone to the user. */
    @FormUrlEncoded
    @POST("user/bindPhone")
    Observable<Map<String, Object>> bindPhone(@Field("userId") String userId, @Field("phone") String phone);

    /** The account of a bound phone: data userNum, name. */
    @GET("user/getResetCode")
    Observable<Map<String, Object>> getResetCode(@Query("phone") String phone);

    /** Sets the account's new password. */
    @FormUrlEncoded
    @POST("user/resetPassword")
    Observable<Map<String, Object>> resetPassword(@Field("userNum") String userNum, @Field("password") String password);
}
