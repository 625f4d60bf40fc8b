/*
 * Runs a supervision check before training through an external regulatory SDK, and uploads a
 * stored face picture. recordRegulatory sends that picture through OSSUtil only if the file
 * exists. start initialises and configures RegulatoryManager, builds a signed parameter set with
 * RegulatorySignUtil, then asks the SDK for a pre-training check, reporting a token or a failure
 * and releasing the SDK afterwards. Signing gathers the non-null fields of RegulatorySignParam in
 * name order, joins them as key=value pairs and hashes them with the app key via MD5.
 */
package com.galmetra.android.defaults.els.util

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.orhanobut.logger.Logger
import com.pingan.common.core.log.ZNLog
import com.pingan.course.module.ai.regulatoryplatform.RegulatoryListener
import com.pingan.course.module.ai.regulatoryplatform.RegulatoryManager
import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.lib.base.utils.DateUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.TreeMap

/**
 * @description 网安监管工具类
 */
object RegulatoryUtil {

    /**
     * 录入监管核验信息
     * 1，上传图片信息
     * 2，录入监管核验信息
     */
    fun recordRegulatory(callback: (result: Boolean, bucketObjUrl: String?) -> Unit) {
        // A fixed file under CommonConstant.TBC_DIR; whatever was last written there is what gets
        // uploaded.
        val filePath = "${CommonConstant.TBC_DIR}face-pic.jpg"
        if (FileUtils.isFile(filePath)) {
            OSSUtil.uploadFile(filePath) { result, bucketObjUrl ->
                callback.invoke(result, bucketObjUrl)
            }
        } else {
            // With no picture on disk nothing is uploaded; the caller gets false and a null URL at
            // once, on the calling thread.
            callback.invoke(false, null)
        }
    }

    /**
     * 网安监管启动接口
     */
    fun start(
        idCardType: Int,
        username: String,
        idCard: String,
        context: Context,
        courseCode: String,
        success: ((token: String) -> Unit),
        failed: (() -> Unit)
    ) {
        // 初始化监管平台
        RegulatoryManager.getInstance().initSdkWithEnvironment(context, 2, RegulatorySignUtil.APP_ID)
        //配置用户信息，开始监管
        RegulatoryManager.getInstance().configUserInfo(idCardType, username, idCard)
        //签名参数
        val regulatorySignParam = RegulatorySignUtil.sign()
        // If signing returns null, neither success nor failed is invoked, and the SDK stays
        // initialised without a check.
        if (regulatorySignParam != null) {
            Logger.t("Regulatory").d("RegulatorySignParam = ${GsonUtils.toJson(regulatorySignParam)}")
            // The timestamp, nonce and sign must be the exact values that were hashed, so all
            // three are read from the one object sign() returned.
            RegulatoryManager.getInstance().checkBeforeTraining(
                context,
                courseCode,
                regulatorySignParam.timestamp,
                regulatorySignParam.nonce,
                regulatorySignParam.sign,
                RegulatoryListener { resultCode, message, token ->
                    if (resultCode == 0) {
                        // A resultCode of 0 is the only success; any other code goes to failed,
                        // and message is only logged.
                        success.invoke(token)
                    } else {
                        failed.invoke()
                    }
                    Logger.t("Regulatory").d("message = $message")
                    // The SDK is released after every result, so each later check depends on start
                    // calling initSdkWithEnvironment again.
                    RegulatoryManager.getInstance().release()
                })

        }
    }

    /**
     * sign() is the entry point here; getObjectNotNull and getMD5MessageDigest are its helpers.
     */
    private object RegulatorySignUtil {

        const val APP_ID = "YOUR_REGULATORY_APP_ID"
        const val APP_KEY = "YOUR_REGULATORY_APP_KEY"
        const val SIGN = "sign"

        /**
         * 对字符串MD5加密
         *
         * @param  输入字符串
         * @return 加密后字符串
         */
        fun getMD5MessageDigest(source: String): String {
            // Empty input returns an empty string without hashing.
            if (TextUtils.isEmpty(source)) {
                return ""
            }
            try {
                val instance = MessageDigest.getInstance("MD5")
                instance.update(source.toByteArray())
                val digest = instance.digest()
                val sb = StringBuilder()
                // Kotlin infix calls bind left to right, so each byte gives (b and 0xF0) shr 4,
                // then b and 0xF, as two lowercase hex digits. For example, 0x0A gives "0a",
                // keeping the leading zero, so the result is 32 characters.
                for (b in digest) {
                    sb.apply {
                        append(Integer.toHexString(b.toInt() and 0xF0 shr 4))
                        append(Integer.toHexString(b.toInt() and 0xF))
                    }
                }
                return sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                ZNLog.printStacktrace(e)
            }
            // Reached only when MD5 is unavailable; the unhashed input is then returned as the
            // signature.
            return source
        }

        @Throws(IllegalAccessException::class)
        fun getObjectNotNull(obj: Any): TreeMap<String, Any> {
            val map = TreeMap<String, Any>()
            // Only fields declared on the object's own class are read. The TreeMap sorts keys by
            // name (appId, nonce, timestamp, version), which fixes the order of the signed string.
            val declaredFields = obj.javaClass.declaredFields
            for (field in declaredFields) {
                // Kotlin property backing fields are private, so access has to be opened before
                // they can be read.
                field.setAccessible(true)
                // Null fields are left out, so sign, still null at this point, is not included.
                if (field[obj] != null) {
                    map[field.name] = field[obj]
                }
            }
            return map
        }

        /**
         * 签名
         **/
        fun sign(): RegulatorySignParam? {
            try {
                val regulatorySignParam = RegulatorySignParam()
                val map = getObjectNotNull(regulatorySignParam)
                val paramName = ArrayList(map.keys)
                var signStr = ""
                val fieldSb = StringBuilder()
                for (s in paramName) {
                    // The sign key is skipped in any letter case, so a signature is never hashed
                    // into itself.
                    if (s.equals(SIGN, true)) {
                        continue
                    }
                    if (map[s] != null) {
                        fieldSb.append(s).apply {
                            append("=")
                            append(map[s])
                            append("&")
                        }
                    }
                }
                // Drops the trailing "&" left by the loop; with no pairs, signStr stays empty and
                // sign() returns null.
                if (fieldSb.length > 1) {
                    signStr = fieldSb.substring(0, fieldSb.length - 1)
                }
                if (!TextUtils.isEmpty(signStr)) {
                    // The key is appended with no separator, e.g.
                    // "appId=A&nonce=12345&timestamp=…&version=V" + APP_KEY.
                    val md5Sign = getMD5MessageDigest(signStr + APP_KEY)
                    with(regulatorySignParam) {
                        sign = md5Sign
                        ZNLog.e("RegulatorySignParam sign", signStr)
                        ZNLog.e("RegulatorySignParam sign", md5Sign)
                    }
                    return regulatorySignParam
                }
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
            return null
        }

        class RegulatorySignParam {
            /**
             * Math.random() in [0,1) maps to 10000..99999, so the nonce always has five digits.
             * For example, 0.5 gives (4.5 + 1) * 10000 = 55000.
             */
            val nonce = ((Math.random() * 9 + 1) * 10000).toInt().toString()
            /**
             * The timestamp and the nonce are fixed when the object is created, so one instance
             * must serve both signing and the check call.
             */
            val timestamp: String = DateUtils.getCurrentDateString("yyyyMMddHHmmss")
            val appId = APP_ID
            val version: String = RegulatoryManager.getVersion()
            /**
             * Set by sign() after hashing; it stays null when signing fails.
             */
            var sign: String? = null
        }
    }

    /**
     * 最后步骤监管开关检查的结果回调
     */
    interface ProgressCheckRegulatory {

        fun onCheckResult(success: Boolean)

    }

    /**
     * 提交选修课监管信息后回调
     */
    interface CommitSelectiveResult {

        /**
         * success is nullable, so implementers must handle null as well as true and false.
         */
        fun onCommitSelectiveResult(success: Boolean?)

    }

}
