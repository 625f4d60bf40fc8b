/*
 * Declares the course screen's server calls as Retrofit endpoints. Each returns an RxJava 1
 * Observable of the BaseResponse envelope, which RxJavaUtil unwraps. Nearly every call is keyed by
 * the course id; commitSelective uses the course code instead, and saveTicket sends a body map.
 */
package com.galmetra.android.defaults.els.api

import com.galmetra.android.defaults.app.mapper.ElsCourseInfo
import com.galmetra.android.defaults.els.domain.ElsPlayerResult
import com.galmetra.lib.base.net.BaseResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable

interface ElsService {

    /**
     * Returns the whole course, including the scoList that the screen uses as its chapters.
     */
    @GET("els/getCourseInfo.do")
    fun getCourseInfoById(@Query("courseId") courseId: String): Observable<BaseResponse<ElsCourseInfo>>

    /** Fails when the course is full. */
    @POST("els/checkCourseIfLimited.do")
    fun checkCourseIfLimited(@Query("courseId") courseId: String): Observable<BaseResponse<Boolean>>

    @POST("els/selectCourse.do")
    fun selectCourse(@Query("courseId") courseId: String): Observable<BaseResponse<ElsCourseInfo>>

    @POST("els/applyCourse.do")
    fun applyCourse(@Query("courseId") courseId: String): Observable<BaseResponse<ElsCourseInfo>>

    @POST("els/removeSelectedCourse.do")
    fun removeSelectedCourse(@Query("courseId") courseId: String): Observable<BaseResponse<ElsCourseInfo>>

    /** Answers whether the course is praised now. */
    @POST("els/praiseOrCancelCourse.do")
    fun praiseOrCancelCourse(@Query("courseId") courseId: String): Observable<BaseResponse<Boolean>>

    /** Answers whether the course is collected now. */
    @POST("els/collectionOrCancelCourse.do")
    fun collectionOrCancelCourse(
        @Query("courseId") courseId: String,
        @Query("eventType") eventType: String
    ): Observable<BaseResponse<Boolean>>

    /**
     * scoId is null for a course without chapters, and startTime may be null. Retrofit omits null
     * query parameters from the URL.
     */
    @GET("els/getElsScoPlayerResult.do")
    fun getElsScoPlayerResult(
        @Query("courseId") courseId: String,
        @Query("scoId") scoId: String?,
        @Query("startTime") startTime: Double?
    ): Observable<BaseResponse<ElsPlayerResult>>

    /**
     * clickType comes straight from the screen: 1 for the previous chapter, 2 for the next.
     */
    @POST("els/syncSingleCourseStudyRecord.do")
    fun syncSingleCourseStudyRecord(
        @Query("courseId") courseId: String,
        @Query("clickType") clickType: Int
    ): Observable<BaseResponse<Boolean>>

    /**
     * type carries the course standard, and the answer is a URL that the screen opens.
     */
    @GET("els/getSourseUrl.do")
    fun getSourceUrl(
        @Query("courseId") courseId: String,
        @Query("scoId") scoId: String?,
        @Query("type") type: String?
    ): Observable<BaseResponse<String>>

    /** Without a ticket it only checks that the course may be committed; with one it commits. */
    @POST("els/commitSelective.do")
    fun commitSelective(
        @Query("courseCode") courseCode: String,
        @Query("selectType") selectType: Int?,
        @Query("operateType") operateType: Int,
        @Query("timestamp") timestamp: Long,
        @Query("ticketNo") ticketNo: String?,
        @Query("checkOnly") checkOnly: Int?
    ): Observable<BaseResponse<Boolean>>

    /**
     * The parameters go out as the request body. Suppressing wildcards keeps the value type as
     * plain Object in the Java signature that Retrofit reads.
     */
    @POST("els/saveTicket.do")
    fun saveTicket(@Body params: Map<String, @JvmSuppressWildcards Any>): Observable<BaseResponse<Void>>
}
