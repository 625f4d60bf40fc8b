/*
 * Keeps one SQLite handle to the app's galmetra.db file. The handle is opened on first read, and
 * again whenever the cached one has been closed. Each opening creates the study_log table if it is
 * missing.
 */
package com.galmetra.android.defaults.app.core.db

import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.Utils

/**
 * Owns the app's local database: opened on first use, closed by [releaseDaoSession].
 */
object DaoSessionUtil {

    private var db: SQLiteDatabase? = null

    @JvmStatic
    val database: SQLiteDatabase
        /**
         * Synchronized, so concurrent readers share one handle. A closed handle counts as absent,
         * and a new one is opened.
         */
        @Synchronized get() = db?.takeIf { it.isOpen } ?: SQLiteDatabase.openOrCreateDatabase(
            Utils.getApp().getDatabasePath("galmetra.db").apply { parentFile?.mkdirs() }, null
        ).also {
            it.execSQL(
                "CREATE TABLE IF NOT EXISTS study_log (event TEXT, time TEXT, course_item_id TEXT," +
                        " course_item_name TEXT, min_study_time INTEGER)"
            )
            db = it
        }

    @JvmStatic
    @Synchronized
    fun releaseDaoSession() {
        db?.close()
        // Clearing the field makes the next read of database open a fresh handle.
        db = null
    }
}
