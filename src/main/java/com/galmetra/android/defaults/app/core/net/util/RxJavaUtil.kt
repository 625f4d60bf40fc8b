package com.galmetra.android.defaults.app.core.net.util

import com.galmetra.lib.base.net.BaseResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object RxJavaUtil {

    /**
     * Runs the request on io and delivers on the main thread, unwrapping the response's data; a
     * failed response becomes an error carrying the server's message.
     */
    @JvmStatic
    fun <T> applySchedulersAndHandleError(): Observable.Transformer<BaseResponse<T>, T> =
        Observable.Transformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .map {
                    @Suppress("UNCHECKED_CAST")
                    if (it.success) it.data as T else throw IllegalStateException(it.msg)
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
}
