package com.galmetra.android.defaults.els.util

import android.content.ContentValues
import com.galmetra.android.defaults.app.core.db.DaoSessionUtil
import com.galmetra.lib.base.utils.DateUtils

/** The study item that log entries are about. */
class StudyLogBean(var courseItemId: String? = null, var courseItemName: String? = null, var minStudyTime: Long = 0)

object StudyLogUtils {

    /** Created by the course screen when it opens a course. */
    @JvmField
    var logBean: StudyLogBean? = null

    /** Saves one log entry for [event] in the local database. */
    @JvmStatic
    fun saveStudyLog(event: String) {
        DaoSessionUtil.database.insert("study_log", null, ContentValues().apply {
            put("event", event)
            put("time", DateUtils.getCurrentDateString("yyyy-MM-dd HH:mm:ss"))
            put("course_item_id", logBean?.courseItemId.orEmpty())
            put("course_item_name", logBean?.courseItemName.orEmpty())
            put("min_study_time", logBean?.minStudyTime ?: 0)
        })
    }
}
