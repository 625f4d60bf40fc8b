/*
 * Shows one course, turns each button into a presenter call and renders whatever the presenter
 * reports back through ElsDetailNewView. It keeps the last course shown, the select and collect
 * states and the current chapter index. The click handlers read these to choose between opposite
 * requests (select or remove, collect or cancel) and to name the chapter. Playback results go to
 * the system as ACTION_VIEW intents, except micro courses, whose URL is written into the body
 * text.
 */
package com.galmetra.android.defaults.els.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.galmetra.android.defaults.R
import com.galmetra.android.defaults.app.business.domain.AppErrorInfo
import com.galmetra.android.defaults.app.mapper.ElsCourseInfo
import com.galmetra.android.defaults.els.domain.ElsPlayerResult
import com.galmetra.android.defaults.els.presenter.ElsDetailNewPresenter
import com.galmetra.android.defaults.els.util.RegulatoryUtil
import com.galmetra.android.defaults.els.util.StudyLogBean
import com.galmetra.android.defaults.els.util.StudyLogUtils
import com.galmetra.android.defaults.els.view.ElsDetailNewView
import com.galmetra.lib.base.GlobalData

/**
 * A course's detail screen, for the course id given as [EXTRA_COURSE_ID].
 */
class ElsDetailNewActivity : Activity(), ElsDetailNewView {

    private lateinit var presenter: ElsDetailNewPresenter
    private lateinit var courseId: String
    /**
     * Set by showCourseBaseInfo and null until the first successful load. Clicks before then send
     * needApproval false and no course standard.
     */
    private var course: ElsCourseInfo? = null
    private var selected = false
    private var collected = false
    /**
     * Position of the current chapter in scos. scoId() gives null for any position outside the
     * list, e.g. every position when the course has no chapters.
     */
    private var scoIndex = 0

    private val scos get() = course?.scoList.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_els_detail_new)
        // A missing extra becomes an empty id, and that empty id is still sent to the server.
        courseId = intent.getStringExtra(EXTRA_COURSE_ID).orEmpty()
        // Replaces any log bean left behind by a previously opened course.
        StudyLogUtils.logBean = StudyLogBean()
        presenter = ElsDetailNewPresenter(this)
        view(R.id.select).setOnClickListener {
            if (selected) presenter.removeSelectedCourse(courseId)
            else presenter.checkCourseIfLimited(courseId, course?.needApproval == true)
        }
        view(R.id.praise).setOnClickListener { presenter.praisedOrCancelCourse(courseId) }
        view(R.id.collect).setOnClickListener {
            presenter.collectionOrCancelCourse(courseId, if (collected) CANCEL_COLLECT else COLLECT)
        }
        view(R.id.play).setOnClickListener { presenter.loadCoursePlayData(courseId, scoId(), 0.0) }
        // clickType 1 moves back and 2 moves forward. The target position is computed from
        // scoIndex at the moment of the click.
        view(R.id.prev).setOnClickListener { changeChapter(1, scoIndex - 1) }
        view(R.id.next).setOnClickListener { changeChapter(2, scoIndex + 1) }
        view(R.id.source).setOnClickListener { presenter.getSourceUrl(courseId, scoId(), course?.courseStandard) }
        presenter.getCourseInfo(courseId)
    }

    /**
     * The element must exist in the layout and be a TextView or a subclass. Otherwise the lookup
     * fails when the listeners are set up.
     */
    private fun view(id: Int) = findViewById<TextView>(id)!!

    private fun scoId() = scos.getOrNull(scoIndex)?.scoId

    /**
     * Stores the position first, then tells the presenter whether chapters remain on each side.
     * For example, with three chapters and index 1, hasPre is true (1 > 0) and hasNext is true (1
     * < 2).
     */
    private fun changeChapter(clickType: Int, index: Int) {
        scoIndex = index
        presenter.changeChapterView(clickType, this, courseId, index > 0, index < scos.size - 1, course)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Hands the content to the system's viewer or player. */
    private fun open(url: String?, type: String? = null) =
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url.orEmpty()), type))

    override fun showProgress() {
        findViewById<View>(R.id.progress)!!.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.progress)!!.visibility = View.GONE
    }

    override fun showErrorMessage(error: AppErrorInfo?) = toast(error?.message.orEmpty())

    /**
     * updateStudyFragment also calls this with the stored course, so a refresh shows the
     * description again.
     */
    override fun showFragments(courseInfo: ElsCourseInfo?) = view(R.id.body).run {
        text = courseInfo?.courseDesc
        visibility = View.VISIBLE
    }

    override fun showCourseBaseInfo(courseInfo: ElsCourseInfo?) {
        // A null course leaves both the screen and the stored course untouched.
        course = courseInfo ?: return
        view(R.id.title).text = courseInfo.courseTitle
        view(R.id.info).text = getString(R.string.learners, courseInfo.studentNum)
        praisedOrCancelCourseSuccess(courseInfo.praised)
        collectionOrCancelCourse(courseInfo.collected)
        // Recomputes the chapter buttons from the new list. For example, one chapter at index 0
        // disables both buttons.
        changeChapterView(scoIndex > 0, scoIndex < scos.size - 1)
    }

    override fun updateCourseInfo(courseInfo: ElsCourseInfo?) = showCourseBaseInfo(courseInfo)

    override fun updateSelectState(unchecked: Boolean, needApproval: Boolean, applyStatus: String?) {
        selected = !unchecked
        view(R.id.select).run {
            // Order matters. A selected course always reads Remove, and otherwise a pending apply
            // status outranks the plain Apply label.
            text = when {
                selected -> getString(R.string.remove)
                applyStatus != null -> getString(R.string.apply_status, applyStatus)
                needApproval -> getString(R.string.apply)
                else -> getString(R.string.select)
            }
            // Only an unselected course with an apply status disables the button.
            isEnabled = selected || applyStatus == null
        }
    }

    override fun updateStudyFragment(selected: Boolean, refresh: Boolean) {
        if (refresh) showFragments(course)
    }

    override fun showSelectCourseTip(courseInfo: ElsCourseInfo?) = toast(getString(R.string.select_tip))

    override fun showApplyCourseTip(courseInfo: ElsCourseInfo?) = toast(getString(R.string.apply_tip))

    override fun showRemoveCourseTip(courseInfo: ElsCourseInfo?) = toast(getString(R.string.remove_tip))

    override fun completeNewbieTask() = toast(getString(R.string.newbie_task))

    override fun praisedOrCancelCourseSuccess(praised: Boolean?) =
        view(R.id.praise).setText(if (praised == true) R.string.praised else R.string.praise)

    override fun collectionOrCancelCourse(isCollect: Boolean?) {
        // Only an explicit true counts as collected; null resets the state to uncollected.
        collected = isCollect == true
        view(R.id.collect).setText(if (collected) R.string.collected else R.string.collect)
    }

    override fun collectionOrCancelCourseSuccess(eventType: String?) =
        toast(getString(if (eventType == COLLECT) R.string.collect_tip else R.string.cancel_collect_tip))

    override fun playNoVideoUrlCourse(result: ElsPlayerResult, startTime: Double?) = open(result.elsCourseInfo?.courseUrl)

    override fun playAudioCourse(result: ElsPlayerResult) = open(result.elsCourseInfo?.courseUrl, "audio/*")

    /**
     * A blank or missing chapter URL falls back to the course's videoUrl.
     */
    override fun playSco(result: ElsPlayerResult) =
        open(result.elsScoInfo?.videoUrl?.takeIf { it.isNotBlank() } ?: result.elsCourseInfo?.videoUrl, "video/*")

    override fun showMicroCourse(result: ElsPlayerResult) {
        view(R.id.body).text = result.elsCourseInfo?.courseUrl
    }

    override fun playNoVideoUrlScoCourse(result: ElsPlayerResult) = open(result.elsCourseInfo?.courseUrl)

    override fun checkRegulatory(callback: ElsDetailNewView.CheckRegulatoryCallback) {
        val info = course
        // An unknown or unsupervised course is answered at once: no selective needed, not OK, no
        // ticket.
        if (info == null || !info.needRegulatory) return callback.onResult(false, false, null)
        val user = GlobalData.getInstance().userInfo
        // The signed-in user's identity feeds the check, with type 0 and empty strings when nobody
        // is signed in. A token leads to a commit as SELF_SELECTED, and the callback then gets
        // needSelective true, the commit outcome and that token. A refusal gives needSelective
        // true, false and no ticket.
        RegulatoryUtil.start(
            user?.idCardType ?: 0, user?.userName.orEmpty(), user?.idCard.orEmpty(), this, info.courseCode,
            { token ->
                presenter.commitSelective(info.courseCode, SELF_SELECTED, token,
                    object : RegulatoryUtil.CommitSelectiveResult {
                        // A null commit result counts as failure.
                        override fun onCommitSelectiveResult(success: Boolean?) =
                            callback.onResult(true, success == true, token)
                    })
            },
            { callback.onResult(true, false, null) })
    }

    override fun changeChapterView(hasPre: Boolean, hasNext: Boolean) {
        view(R.id.prev).isEnabled = hasPre
        view(R.id.next).isEnabled = hasNext
    }

    override fun showSourceUrl(url: String?) = open(url)

    companion object {
        const val EXTRA_COURSE_ID = "courseId"
        const val COLLECT = "COLLECT"
        const val CANCEL_COLLECT = "CANCEL_COLLECT"

        /** A course the learner chose, as the selective commit and its ticket record it. */
        private const val SELF_SELECTED = 2
    }
}
