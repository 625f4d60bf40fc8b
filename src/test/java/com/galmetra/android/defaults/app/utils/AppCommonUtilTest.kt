/*
 * Robolectric tests of AppCommonUtil's logout and of its FLAG_SECURE handling, run against
 * StandInServer. The GlobalData singleton is reset before each test. The logout tests expect the
 * screen to go to LoginActivity and finish, the database to close and the keep-alive coroutine to
 * be cancelled. Only the deregister and logout requests may reach the server, none at all without
 * a user, and a failing server must leave no undelivered Rx errors.
 */
package com.galmetra.android.defaults.app.utils

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.galmetra.android.defaults.app.core.db.DaoSessionUtil
import com.galmetra.android.defaults.uc.service.MaintainSessionCoroutine
import com.galmetra.android.defaults.uc.ui.LoginActivity
import com.galmetra.lib.base.GlobalData
import com.galmetra.stubs.StandInServer
import com.galmetra.stubs.idleUntil
import com.galmetra.stubs.openCourse
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppCommonUtilTest {

    private val global = GlobalData.getInstance()

    @Before
    fun setUp() {
        StandInServer.load()
        global.userInfo = GlobalData.UserInfo("corp1", "u1")
        // Cleared so that no test inherits another test's snapshot map from the shared singleton.
        global.appBaseInfo.snapshotForbidMap = null
    }

    @Test
    fun logsOutLocallyAndOnTheServer() {
        val screen = openCourse("c1")
        val database = DaoSessionUtil.database
        // This coroutine ends only when cancelled, so its cancellation shows that logout stopped
        // MaintainSessionCoroutine.
        val keepAlive = MaintainSessionCoroutine.scope.launch { awaitCancellation() }

        AppCommonUtil.logoutApp(screen)
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        assertFalse(database.isOpen)
        // Three calls are expected: the course load made by openCourse plus the two logout
        // requests, which arrive off the main thread.
        idleUntil { keepAlive.isCancelled && StandInServer.calls.size == 3 }
        // Sorted, because the two logout requests may reach the server in either order.
        assertEquals(
            listOf(
                "POST /mobile/deregisterMobileAppRel.do {\"appId\":\"CloudStudy\",\"corpCode\":\"corp1\",\"userId\":\"u1\"}",
                "POST /user/logoutV2.do {\"mSessionId\":\"\"}"
            ),
            StandInServer.calls.drop(1).sorted()
        )
    }

    @Test
    fun logsOutWithoutUserSendingNothing() {
        global.userInfo = null
        val screen = openCourse("c1")
        AppCommonUtil.logoutApp(screen)
        // The fixed wait gives any stray request time to arrive; only the course load may be
        // recorded.
        Thread.sleep(300)
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(1, StandInServer.calls.size)
    }

    @Test
    fun logsOutWhenTheServerFails() {
        val errors = mutableListOf<Throwable>()
        // Collects errors that RxJava 3 could not deliver to any subscriber.
        RxJavaPlugins.setErrorHandler { synchronized(errors) { errors += it } }
        val screen = openCourse("c1")
        StandInServer.failing = true
        AppCommonUtil.logoutApp(screen)
        idleUntil { StandInServer.calls.size > 1 }
        Thread.sleep(300)
        RxJavaPlugins.reset()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(listOf<Throwable>(), synchronized(errors) { errors.toList() })
    }

    @Test
    fun securesWindowAsTheSnapshotMapSays() {
        val window = openCourse("c1").window
        fun secured(appCode: String): Boolean {
            AppCommonUtil.addWindowFlagSecure(window, appCode)
            return window.attributes.flags and FLAG_SECURE != 0
        }
        // The flag is set beforehand, so the first check shows that a null map leaves it alone.
        window.addFlags(FLAG_SECURE)
        assertTrue(secured("km_user"))
        global.appBaseInfo.snapshotForbidMap = GlobalData.SnapshotForbidMap(els_course_center = true, my_exam = true)
        assertFalse(secured("km_user"))
        assertTrue(secured("up_my_course"))
        assertTrue(secured("ems_my_exam"))
        assertFalse(secured("unknown"))

        // Set again, so the admin case shows the flag kept for km_user, the code that cleared it
        // for a non-admin user.
        window.addFlags(FLAG_SECURE)
        global.userInfo = GlobalData.UserInfo("corp1", "admin", adminRole = true)
        assertTrue(secured("km_user"))
    }
}
