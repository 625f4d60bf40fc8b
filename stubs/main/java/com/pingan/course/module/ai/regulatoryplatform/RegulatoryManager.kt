// Stand-in (stubs/) for the supervision platform's SDK, which no registry serves. It answers from its
// input: it refuses when not initialised, without a configured user or without a course code, and
// otherwise answers 0 with a token made from the course code, timestamp and nonce.
package com.pingan.course.module.ai.regulatoryplatform

import android.content.Context

fun interface RegulatoryListener {
    fun onResult(resultCode: Int, message: String, token: String)
}

class RegulatoryManager private constructor() {

    private var appId: String? = null
    private var username: String? = null
    private var idCard: String? = null

    fun initSdkWithEnvironment(context: Context, environment: Int, appId: String) {
        this.appId = appId
    }

    fun configUserInfo(idCardType: Int, username: String, idCard: String) {
        this.username = username
        this.idCard = idCard
    }

    fun checkBeforeTraining(
        context: Context, courseCode: String, timestamp: String, nonce: String, sign: String?,
        listener: RegulatoryListener
    ) = when {
        appId == null -> listener.onResult(1, "SDK not initialised", "")
        username.isNullOrEmpty() || idCard.isNullOrEmpty() -> listener.onResult(2, "no user configured", "")
        courseCode.isEmpty() -> listener.onResult(3, "no course code", "")
        else -> listener.onResult(0, "checked", "$courseCode-$timestamp-$nonce")
    }

    fun release() {
        appId = null
        username = null
        idCard = null
    }

    companion object {
        private val instance = RegulatoryManager()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getVersion() = "1.0.0"
    }
}
