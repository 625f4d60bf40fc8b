/*
 * Uploads a local file to a fixed object storage bucket and reports a public URL back to the
 * caller. The client is built lazily on first upload and signs each request on the device with the
 * configured key pair through a custom signer. uploadFile names the object, sends it
 * asynchronously and, on success, passes the URL built by formatOSSUrl to the callback.
 */
package com.galmetra.android.defaults.els.util

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.OSSUtils
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.blankj.utilcode.util.Utils
import kotlin.random.Random

object OSSUtil {

    /** The OSS endpoint, from the setting galmetra.oss.endpoint: scheme and host. */
    private val ossEndpoint = System.getProperty("galmetra.oss.endpoint", "https://oss-cn-beijing.aliyuncs.com")
    private val scheme = ossEndpoint.substringBefore("//") + "//"
    private val endpoint = ossEndpoint.substringAfter("//")
    private const val bucket = "tbcmobiledocument"
    private const val accessKey = "YOUR_OSS_ACCESS_KEY_ID"
    private const val secretKey = "YOUR_OSS_ACCESS_KEY_SECRET"

    /**
     * Built on first access and then shared by every upload; it needs Utils.getApp() to return the
     * application at that point.
     */
    private val oss: OSS by lazy {
        // 使用自签名凭证提供者
        val ossCredentialProvider = object : OSSCustomSignerCredentialProvider() {
            // The SDK passes in the string to sign for each request, and the signature is computed
            // locally from accessKey and secretKey.
            override fun signContent(content: String): String {
                return OSSUtils.sign(accessKey, secretKey, content)
            }
        }
        OSSClient(Utils.getApp(), "$scheme$endpoint", ossCredentialProvider)
    }

    fun uploadFile(filePath: String, callback: (result: Boolean, bucketObjUrl: String?) -> Unit) {
        // Keys look like Android_<epoch millis>_<1000..9998>.jpg, because nextInt's upper bound is
        // exclusive; the .jpg suffix is used whatever the file holds.
        val fileName =
            "Android" + "_${System.currentTimeMillis()}_${Random.nextInt(1000, 9999)}" + ".jpg"
        val put = PutObjectRequest(bucket, fileName, filePath)
        // Returns at once, and later exactly one of onSuccess or onFailure invokes callback.
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                callback.invoke(true, formatOSSUrl(fileName))
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // The caller hears of the failure before the stack traces print; either exception
                // may be null.
                callback.invoke(false, null)
                clientException?.printStackTrace()
                serviceException?.printStackTrace()
            }

        })
    }

    private fun formatOSSUrl(objectKey: String): String {
        return "https://$bucket.$endpoint/${objectKey}"
    }
}
