package com.galmetra.android.defaults.app.business.domain

/** A failed request, as the presenter hands it to the view. */
class AppErrorInfo(val message: String?)
