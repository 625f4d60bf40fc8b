package com.galmetra.lib.base.net

/**
 * The envelope of every answer of the app's server.
 */
class BaseResponse<T>(val success: Boolean = false, val msg: String? = null, val data: T? = null)
