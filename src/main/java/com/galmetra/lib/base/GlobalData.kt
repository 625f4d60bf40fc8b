package com.galmetra.lib.base

/**
 * The signed-in user and the app's settings from the server, shared by the whole app.
 */
class GlobalData private constructor() {

    var userInfo: UserInfo? = null

    val appBaseInfo = AppBaseInfo()

    class UserInfo(
        val corpCode: String = "",
        val userId: String = "",
        val adminRole: Boolean = false,
        val idCardType: Int = 0,
        val userName: String = "",
        val idCard: String = ""
    )

    class AppBaseInfo {
        var snapshotForbidMap: SnapshotForbidMap? = null
    }

    /** Which modules forbid screenshots. */
    class SnapshotForbidMap(
        val els_course_center: Boolean = false,
        val km_user: Boolean = false,
        val my_course: Boolean = false,
        val my_exam: Boolean = false
    )

    companion object {
        private val instance = GlobalData()

        @JvmStatic
        fun getInstance() = instance
    }
}
