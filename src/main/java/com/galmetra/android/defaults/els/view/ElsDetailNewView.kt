/*
 * Declares every callback the presenter uses to drive the course screen. These range from progress
 * and error display, through select, praise and collect state, to the different ways a course is
 * played. checkRegulatory is the only member that answers the presenter, which it does through
 * CheckRegulatoryCallback.
 */
package com.galmetra.android.defaults.els.view

import com.galmetra.android.defaults.app.business.domain.AppErrorInfo
import com.galmetra.android.defaults.app.mapper.ElsCourseInfo
import com.galmetra.android.defaults.els.domain.ElsPlayerResult

/** The course detail screen, as its presenter drives it. */
interface ElsDetailNewView {

    fun showProgress()

    fun hideProgress()

    fun showErrorMessage(error: AppErrorInfo?)

    fun showFragments(courseInfo: ElsCourseInfo?)

    fun showCourseBaseInfo(courseInfo: ElsCourseInfo?)

    fun updateCourseInfo(courseInfo: ElsCourseInfo?)

    /**
     * unchecked is true while the learner has not selected the course. A non-null applyStatus is
     * shown in place of the select label.
     */
    fun updateSelectState(unchecked: Boolean, needApproval: Boolean, applyStatus: String?)

    fun updateStudyFragment(selected: Boolean, refresh: Boolean)

    fun showSelectCourseTip(courseInfo: ElsCourseInfo?)

    fun showApplyCourseTip(courseInfo: ElsCourseInfo?)

    fun showRemoveCourseTip(courseInfo: ElsCourseInfo?)

    fun completeNewbieTask()

    fun praisedOrCancelCourseSuccess(praised: Boolean?)

    fun collectionOrCancelCourse(isCollect: Boolean?)

    fun collectionOrCancelCourseSuccess(eventType: String?)

    fun playNoVideoUrlCourse(result: ElsPlayerResult, startTime: Double?)

    fun playAudioCourse(result: ElsPlayerResult)

    fun playSco(result: ElsPlayerResult)

    fun showMicroCourse(result: ElsPlayerResult)

    fun playNoVideoUrlScoCourse(result: ElsPlayerResult)

    /** Runs the supervision check before a video and answers through [callback]. */
    fun checkRegulatory(callback: CheckRegulatoryCallback)

    fun changeChapterView(hasPre: Boolean, hasNext: Boolean)

    fun showSourceUrl(url: String?)

    fun interface CheckRegulatoryCallback {
        // needSelective false means no check was needed. When it is true, selectiveOk tells
        // whether the commit succeeded, and ticket is the check's token, null when the check
        // itself was refused.
        fun onResult(needSelective: Boolean, selectiveOk: Boolean, ticket: String?)
    }
}
