package com.galmetra.android.defaults.app

import android.app.Application
import com.blankj.utilcode.util.Utils

/** Registers the app with utilcode, whose ActivityUtils then track the open activities. */
class DefaultsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
    }
}
