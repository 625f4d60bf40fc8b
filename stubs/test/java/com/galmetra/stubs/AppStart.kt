// The app's start (stubs/): under Robolectric it starts the stand-in server (which points the settings at
// itself), opens ElsDetailNewActivity for -Dcourse.id (default: the data file's first course) and prints
// what the screen shows. Run: mvn -q test -Dtest=AppStart [-Dcourse.id=c2]
package com.galmetra.stubs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galmetra.android.defaults.R
import com.galmetra.android.defaults.els.ui.ElsDetailNewActivity
import com.galmetra.lib.base.GlobalData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until [condition] holds, while io threads deliver; fails after about 10 s. */
fun idleUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("the screen did not settle")
}

/** Opens the course screen for [courseId] and waits until its course has loaded. */
fun openCourse(courseId: String): ElsDetailNewActivity =
    Robolectric.buildActivity(ElsDetailNewActivity::class.java,
        Intent().putExtra(ElsDetailNewActivity.EXTRA_COURSE_ID, courseId)).setup().get().also {
        idleUntil { it.findViewById<View>(R.id.progress)!!.visibility == View.GONE }
    }

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val first = StandInServer.load()
        GlobalData.getInstance().userInfo = GlobalData.UserInfo("corp1", "u1", false, 1, "Li Lei", "110101199001011234")
        val activity = openCourse(System.getProperty("course.id") ?: first)
        println("== course screen ==")
        show(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun show(view: View) {
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        if (view is TextView && view.isShown && view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}" + if (view.isEnabled) "" else " (disabled)")
        }
    }
}
