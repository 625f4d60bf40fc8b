/*
 * Hands out Retrofit implementations of API interfaces, built by RetrofitManager.
 */
package com.galmetra.android.defaults.app.core.net.util

import com.galmetra.lib.base.net.RetrofitManager

object ServiceManager {

    @JvmStatic
    fun <T> getService(service: Class<T>): T = RetrofitManager.createApiService(service)
}
