// Stand-in (stubs/) for the app framework's logger, which no registry serves: it writes to android.util.Log.
package com.pingan.common.core.log

import android.util.Log

object ZNLog {

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun printStacktrace(e: Throwable) {
        Log.e("ZNLog", Log.getStackTraceString(e))
    }
}
