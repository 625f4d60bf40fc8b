/*
 * Null-tolerant emptiness checks over Kotlin's isNullOrEmpty and isNullOrBlank, callable
 * statically from Java.
 */
package com.galmetra.android.mc.character

object StringUtils {

    @JvmStatic
    fun isNotEmpty(text: CharSequence?) = !text.isNullOrEmpty()

    @JvmStatic
    fun isNotBlank(text: CharSequence?) = !text.isNullOrBlank()
}
