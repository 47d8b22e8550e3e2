package com.ixrinia.student.api;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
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
}
