/*
 * Bridges the presenter and ElsService. Each public method starts one request and runs it through
 * RxJavaUtil's transformer, so the call leaves on io and answers on the main thread. The unwrapped
 * data goes to a presenter success callback, and any error goes to a failure callback as an
 * AppErrorInfo. Some methods wrap the success callback so that it also receives values the server
 * does not return, such as the event type or start time that was sent.
 */
package com.galmetra.android.defaults.els.model

import android.app.Activity
import com.galmetra.android.defaults.app.business.domain.AppErrorInfo
import com.galmetra.android.defaults.app.core.net.util.RxJavaUtil
import com.galmetra.android.defaults.app.core.net.util.ServiceManager
import com.galmetra.android.defaults.app.mapper.ElsCourseInfo
import com.galmetra.android.defaults.els.api.ElsService
import com.galmetra.android.defaults.els.presenter.ElsDetailNewPresenter
import com.galmetra.lib.base.net.BaseResponse
import rx.Observable

/**
 * Sends the course screen's requests and reports each result to the presenter.
 */
class ElsDetailNewModel(private val presenter: ElsDetailNewPresenter) {

    /**
     * Created once per model, through ServiceManager.
     */
    private val service = ServiceManager.getService(ElsService::class.java)

    /**
     * A response with success false becomes an IllegalStateException carrying the server's msg.
     * failed therefore sees that msg as AppErrorInfo.message, while network errors bring their own
     * message.
     */
    private fun <T> request(call: Observable<BaseResponse<T>>, success: (T) -> Unit, failed: (AppErrorInfo) -> Unit) {
        call.compose(RxJavaUtil.applySchedulersAndHandleError<T>())
            .subscribe({ success(it) }, { failed(AppErrorInfo(it.message)) })
    }

    fun getCourseInfoById(courseId: String) =
        request(service.getCourseInfoById(courseId), presenter::getCourseInfoSuccess, presenter::getCourseInfoFailed)

    /**
     * The Boolean in the answer is ignored: reaching onNext already means the course is not full.
     * The presenter gets back the courseId and needApproval that were asked about.
     */
    fun checkCourseIfLimited(courseId: String, needApproval: Boolean) = request(
        service.checkCourseIfLimited(courseId),
        { presenter.checkCourseIfLimitedSuccess(courseId, needApproval) },
        presenter::checkCourseIfLimitedFailed
    )

    fun selectCourse(courseId: String) =
        request(service.selectCourse(courseId), presenter::selectCourseSuccess, presenter::selectCourseFailed)

    fun applyCourse(courseId: String) =
        request(service.applyCourse(courseId), presenter::applyCourseSuccess, presenter::applyCourseFailed)

    fun removeSelectedCourse(courseId: String) = request(
        service.removeSelectedCourse(courseId),
        presenter::removeSelectedCourseSuccess,
        presenter::removeSelectedCourseFailed
    )

    fun praiseOrCancelCourse(courseId: String) = request(
        service.praiseOrCancelCourse(courseId),
        presenter::praisedOrCancelCourseSuccess,
        presenter::praisedOrCancelCourseFailed
    )

    /**
     * eventType is echoed to the presenter, so the screen can tell collecting from cancelling in
     * its toast.
     */
    fun collectionOrCancelCourse(courseId: String, eventType: String) = request(
        service.collectionOrCancelCourse(courseId, eventType),
        { presenter.collectionOrCancelCourseSuccess(it, eventType) },
        presenter::collectionOrCancelCourseFailed
    )

    /**
     * The startTime that was sent is handed to the presenter along with the result, since the
     * answer does not carry it.
     */
    fun getElsScoPlayerResult(courseId: String, scoId: String?, startTime: Double?) = request(
        service.getElsScoPlayerResult(courseId, scoId, startTime),
        { presenter.getElsPlayerResultSuccess(it, startTime) },
        presenter::getElsPlayerResultFailed
    )

    /** Records the study of the course on the server, then moves the view to the chosen chapter. */
    fun syncSingleCourseStudyRecord(
        clickType: Int, activity: Activity, courseId: String, hasPre: Boolean, hasNext: Boolean,
        currentElsInfo: ElsCourseInfo?
    ) = request(
        service.syncSingleCourseStudyRecord(courseId, clickType),
        { presenter.changeChapterViewSuccess(hasPre, hasNext) },
        presenter::getElsPlayerResultFailed
    )

    fun getSourceUrl(courseId: String, scoId: String?, type: String?) = request(
        service.getSourceUrl(courseId, scoId, type),
        presenter::getSourceUrlSuccess,
        presenter::getElsPlayerResultFailed
    )
}
