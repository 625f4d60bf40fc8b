package com.galmetra.android.defaults.uc.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Keeps the server session alive; its work runs in [scope].
 */
object MaintainSessionCoroutine {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Cancels the keep-alive work; the scope stays usable for a later session. */
    @JvmStatic
    fun stop() = scope.coroutineContext.cancelChildren()
}
