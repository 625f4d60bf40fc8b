/*
 * Formats the current time with a new SimpleDateFormat on each call, in the default time zone and
 * the US locale.
 */
package com.galmetra.lib.base.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    @JvmStatic
    fun getCurrentDateString(pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date())
}
