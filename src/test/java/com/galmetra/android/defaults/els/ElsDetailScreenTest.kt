/*
 * Robolectric tests that drive ElsDetailNewActivity against StandInServer. They cover loading a
 * course, server errors, selecting, applying, praising, collecting, each kind of playback, the
 * supervision check and its ticket, chapter moves and the source link. The requests answer
 * asynchronously, so the helpers poll. click waits for the progress indicator to hide, and viewed
 * waits for an activity start. lastStudyLog reads the newest study_log row directly from
 * DaoSessionUtil's database.
 */
package com.galmetra.android.defaults.els

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.galmetra.android.defaults.R
import com.galmetra.android.defaults.app.core.db.DaoSessionUtil
import com.galmetra.android.defaults.els.presenter.ElsDetailNewPresenter
import com.galmetra.android.defaults.els.ui.ElsDetailNewActivity
import com.galmetra.android.defaults.els.util.RegulatoryUtil
import com.galmetra.lib.base.GlobalData
import com.galmetra.stubs.StandInServer
import com.galmetra.stubs.idleUntil
import com.galmetra.stubs.openCourse
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ElsDetailScreenTest {

    @Before
    fun setUp() {
        StandInServer.load()
        // A full identity lets the supervision check pass; supervisedVideoRefusedPlaysNothing
        // replaces it with a user lacking these details.
        GlobalData.getInstance().userInfo = GlobalData.UserInfo("corp1", "u1", false, 1, "Li Lei", "110101199001011234")
    }

    private fun ElsDetailNewActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun ElsDetailNewActivity.enabled(id: Int) = findViewById<View>(id)!!.isEnabled

    /** Clicks the control and waits until the request it started has been answered. */
    private fun ElsDetailNewActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        idleUntil { findViewById<View>(R.id.progress)!!.visibility == View.GONE }
    }

    /** The content handed to the system's viewer, once there is one. */
    private fun ElsDetailNewActivity.viewed(): Intent {
        idleUntil { shadowOf(this).peekNextStartedActivity() != null }
        // Takes the started intent off the queue, so a second call waits for the next one.
        return shadowOf(this).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    private fun lastStudyLog() = DaoSessionUtil.database.rawQuery(
        "SELECT event, course_item_id, course_item_name, min_study_time FROM study_log ORDER BY rowid DESC LIMIT 1", null
    ).use { it.moveToFirst(); listOf(it.getString(0), it.getString(1), it.getString(2), it.getLong(3).toString()) }

    @Test
    fun opensCourseOrShowsTheServersError() {
        val screen = openCourse("c1")
        assertEquals("Safe driving", screen.text(R.id.title))
        assertEquals("12 learners", screen.text(R.id.info))
        assertEquals("Three short videos on safe driving.", screen.text(R.id.body))
        assertEquals("Select", screen.text(R.id.select))
        // Null results handed straight to the presenter must leave the select label unchanged.
        ElsDetailNewPresenter(screen).run {
            getCourseInfoSuccess(null); selectCourseSuccess(null); applyCourseSuccess(null); removeSelectedCourseSuccess(null)
        }
        assertEquals("Select", screen.text(R.id.select))

        // An unknown id gets an answer with success false, and its msg reaches the toast through
        // showErrorMessage.
        openCourse("nope")
        assertEquals("No such course", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectsAndRemovesCourseUnlessItIsFull() {
        val screen = openCourse("c1")
        screen.click(R.id.select)
        assertEquals("Remove", screen.text(R.id.select))
        // The learner count moves from 12 to 13, showing that the course was reloaded after
        // selecting.
        assertEquals("13 learners", screen.text(R.id.info))
        assertTrue(ShadowToast.showedToast("Course selected") && ShadowToast.showedToast("Newbie task completed"))
        assertEquals("CHECKED", StandInServer.course("c1")["courseStatus"].asString)

        screen.click(R.id.select)
        assertEquals("Select", screen.text(R.id.select))
        assertEquals("Course removed", ShadowToast.getTextOfLatestToast())
        assertEquals("UNCHECKED", StandInServer.course("c1")["courseStatus"].asString)

        // c8 is full, so the capacity check fails, its message is toasted and the label stays
        // Select.
        val full = openCourse("c8")
        full.click(R.id.select)
        assertEquals("The course is full", ShadowToast.getTextOfLatestToast())
        assertEquals("Select", full.text(R.id.select))
    }

    @Test
    fun appliesForCourseThatNeedsApproval() {
        val screen = openCourse("c7")
        assertEquals("Apply", screen.text(R.id.select))
        screen.click(R.id.select)
        // After applying, the label shows the server's apply status and the button is disabled, as
        // updateSelectState does for an unselected course with a status.
        assertEquals("Apply status: APPLYING", screen.text(R.id.select))
        assertFalse(screen.enabled(R.id.select))
        assertTrue(ShadowToast.showedToast("Application sent"))
    }

    @Test
    fun praisesAndCollectsCourse() {
        val screen = openCourse("c1")
        screen.click(R.id.praise)
        assertEquals("Praised", screen.text(R.id.praise))
        assertTrue(StandInServer.course("c1")["praised"].asBoolean)

        // The first click sends COLLECT, and the toggled collected flag makes the second click
        // send CANCEL_COLLECT.
        screen.click(R.id.collect)
        assertEquals("Collected", screen.text(R.id.collect))
        assertEquals("Course collected", ShadowToast.getTextOfLatestToast())
        screen.click(R.id.collect)
        assertEquals("Collect", screen.text(R.id.collect))
        assertEquals("Collect cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playsChapterVideoAndLogsIt() {
        val screen = openCourse("c1")
        screen.click(R.id.play)
        val video = screen.viewed()
        assertEquals("https://example.com/video/s1.mp4" to "video/*", video.dataString to video.type)
        // Entering a chapter logs the chapter's id, its name and its minimum study time, 10 here.
        assertEquals(listOf("ENTER_COURSE_ITEM", "s1", "Part 1", "10"), lastStudyLog())
    }

    @Test
    fun playsEachCourseStandardItsOwnWay() {
        // c3 to c6 each take a different playback path: a document URL, an audio intent,
        // micro-course text with no activity started, and a plain URL.
        openCourse("c3").run {
            click(R.id.play)
            assertEquals("https://example.com/doc/c3.pdf", viewed().dataString)
            // A course without chapters logs its own id and name, with a minimum time of 0.
            assertEquals(listOf("ENTER_COURSE_ITEM", "c3", "Handbook", "0"), lastStudyLog())
        }
        openCourse("c4").run {
            click(R.id.play)
            assertEquals("audio/*", viewed().type)
        }
        openCourse("c5").run {
            click(R.id.play)
            assertEquals("https://example.com/micro/c5", text(R.id.body))
            assertNull(shadowOf(this).nextStartedActivity)
        }
        openCourse("c6").run {
            click(R.id.play)
            assertEquals("https://example.com/face/c6", viewed().dataString)
        }
    }

    @Test
    fun supervisedVideoPlaysAfterTheCheckAndSavesItsTicket() {
        val screen = openCourse("c2")
        screen.click(R.id.play)
        assertEquals("https://example.com/video/c2.mp4", screen.viewed().dataString)
        val course = StandInServer.course("c2")
        // The ticket is saved by a later request, so its arrival is polled after the video has
        // opened.
        idleUntil { course["ticketNo"] != null }
        // The saved ticket must match the one the check issued. commitSelective runs twice, once
        // to check and once to commit.
        assertEquals(course["selectiveTicket"].asString, course["ticketNo"].asString)
        assertEquals(2, StandInServer.calls.count { it.contains("/els/commitSelective.do") })
    }

    @Test
    fun supervisedVideoRefusedPlaysNothing() {
        // A user without identity details makes the check refuse, so nothing plays and no commit
        // is sent.
        GlobalData.getInstance().userInfo = GlobalData.UserInfo("corp1", "u1")
        val screen = openCourse("c2")
        screen.click(R.id.play)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(StandInServer.calls.none { it.contains("/els/commitSelective.do") })
    }

    @Test
    fun failedSelectiveCheckSendsNoCommit() {
        var result: Boolean? = null
        // Calls the presenter directly with a course code that the server refuses at the check.
        // Only one commitSelective request should go out, and the result should be false.
        ElsDetailNewPresenter(openCourse("c1")).commitSelective("VID01", 2, "ticket",
            object : RegulatoryUtil.CommitSelectiveResult {
                override fun onCommitSelectiveResult(success: Boolean?) {
                    result = success
                }
            })
        idleUntil { result != null }
        assertEquals(false, result)
        assertEquals(1, StandInServer.calls.count { it.contains("/els/commitSelective.do") })
    }

    @Test
    fun movesBetweenChapters() {
        val screen = openCourse("c1")
        assertFalse(screen.enabled(R.id.prev))
        screen.click(R.id.next)
        // The chapter buttons change only after syncSingleCourseStudyRecord succeeds, which is why
        // the test polls.
        idleUntil { screen.enabled(R.id.prev) }
        assertTrue(screen.enabled(R.id.next))
        screen.click(R.id.next)
        idleUntil { !screen.enabled(R.id.next) }
        // Each chapter move records one study on the server, two in all.
        assertEquals(2, StandInServer.course("c1")["studyRecords"].asInt)
    }

    @Test
    fun opensCourseSource() {
        val screen = openCourse("c1")
        screen.click(R.id.source)
        assertEquals("https://example.com/source/c1", screen.viewed().dataString)
    }
}
