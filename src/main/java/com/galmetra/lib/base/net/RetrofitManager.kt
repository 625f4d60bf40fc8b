package com.galmetra.lib.base.net

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {

    /** Base URL of the app's server, from the setting of this name. */
    const val SERVER_URL_SETTING = "galmetra.server.url"

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty(SERVER_URL_SETTING) ?: error("$SERVER_URL_SETTING is not set"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            // RxJava 3 calls are sent asynchronously, off the caller's thread.
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    @JvmStatic
    fun <T> createApiService(service: Class<T>): T = retrofit.create(service)
}
