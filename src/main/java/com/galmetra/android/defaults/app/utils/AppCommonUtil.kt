/*
 * Handles two session-wide chores: ending a signed-in session and switching the screenshot block
 * on a window. logoutApp first clears local state and the screen stack, sending the user to
 * LoginActivity. Then, only if GlobalData still holds user info, it fires two server calls through
 * LogoutApiService without waiting for them. addWindowFlagSecure reads the same GlobalData
 * singleton to decide, per app code, whether FLAG_SECURE is set on the window.
 */
package com.galmetra.android.defaults.app.utils

import android.content.Context
import android.content.Intent
import android.view.Window
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.galmetra.android.defaults.app.core.db.DaoSessionUtil
import com.galmetra.android.defaults.uc.service.MaintainSessionCoroutine
import com.galmetra.android.defaults.uc.ui.LoginActivity
import com.galmetra.lib.base.GlobalData
import com.galmetra.lib.base.net.BaseResponse
import com.galmetra.lib.base.net.RetrofitManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import retrofit2.http.Body
import retrofit2.http.POST

object AppCommonUtil {

    /**
     * App退出登录
     * @param context Context
     */
    @JvmStatic
    fun logoutApp(context: Context): Unit = synchronized(AppCommonUtil::class.java) {
        // The whole body holds the AppCommonUtil class lock, so two logouts run one after the
        // other; the inner synchronized on the same lock is reentrant and does not block.
        DaoSessionUtil.releaseDaoSession()
        MaintainSessionCoroutine.stop()
        val intent = Intent(context, LoginActivity::class.java)
        // NEW_TASK lets the login screen start even when context is not an Activity, such as the
        // application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        ActivityUtils.finishAllActivities()
        //注销登录状态
        synchronized(AppCommonUtil::class.java) {
            with(GlobalData.getInstance()) {
                // When userInfo is null the server is not told of the logout; only the local
                // teardown above happens.
                userInfo?.let {
                    RetrofitManager.createApiService(LogoutApiService::class.java)
                        .run {
                            // zip subscribes to both requests, but the combiner and both subscribe
                            // handlers are empty, so responses and errors are dropped and logout
                            // never waits on the network.
                            Observable.zip(
                                deregisterMobileAppRel(
                                    mapOf(
                                        "appId" to "CloudStudy",
                                        "corpCode" to it.corpCode,
                                        "userId" to it.userId
                                    )
                                ),
                                logoutV2(mapOf("mSessionId" to "")),
                                BiFunction<BaseResponse<Boolean?>, BaseResponse<Boolean?>, Unit> { _, _ -> }
                            ).doFinally { }.subscribe({ }, { })
                        }
                }
            }
        }
    }

    /**
     * 添加不可截屏截图的状态
     */
    @JvmStatic
    fun addWindowFlagSecure(window: Window, appCode: String) {
        // The window is left unchanged unless userInfo exists, adminRole is exactly false and
        // snapshotForbidMap is non-null, so admins keep whatever flags the window already has.
        with(GlobalData.getInstance()) {
            //设置可截屏不可截屏功能
            if (userInfo?.adminRole == false) {
                appBaseInfo.snapshotForbidMap?.run {
                    // Each known app code picks its own switch. For example, "km_user" with
                    // km_user true adds FLAG_SECURE, which blocks screenshots of that window,
                    // while an unlisted code yields false and clears the flag.
                    val forbidSnapshot = when (appCode) {
                        "up_my_course" -> {
                            //课程中心
                            els_course_center
                        }
                        "km_user" -> {
                            //知识管理
                            km_user
                        }
                        "els_mobile_my_course" -> {
                            //我的课程
                            my_course
                        }
                        "ems_my_exam" -> {
                            //我的考试
                            my_exam
                        }
                        else -> false
                    }
                    if (forbidSnapshot) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
            }
        }
    }

    /**
     * 退出登录接口调用
     */
    interface LogoutApiService {

        /**
         * 注销推送设备
         */
        @POST("mobile/deregisterMobileAppRel.do")
        fun deregisterMobileAppRel(@Body params: Map<String, String>): Observable<BaseResponse<Boolean?>>

        /**
         * 注销session
         */
        @POST("user/logoutV2.do")
        fun logoutV2(@Body params: Map<String, String>): Observable<BaseResponse<Boolean?>>
    }

}
