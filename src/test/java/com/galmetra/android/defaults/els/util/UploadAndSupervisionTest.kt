package com.galmetra.android.defaults.els.util

import com.galmetra.lib.base.constant.CommonConstant
import com.galmetra.stubs.StandInServer
import com.galmetra.stubs.idleUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UploadAndSupervisionTest {

    private var result: Pair<Boolean, String?>? = null
    /**
     * Tests set result back to null between calls so that idleUntil waits for the next answer, not
     * the previous one.
     */
    private val callback = { ok: Boolean, url: String? -> result = ok to url }

    @Before
    fun setUp() {
        StandInServer.load()
    }

    /** Checks that the callback's URL names an object on the stand-in holding [bytes]. */
    private fun assertUploaded(bytes: ByteArray) {
        idleUntil { result != null }
        val url = result!!.second!!
        assertTrue(url, url.startsWith("https://tbcmobiledocument.${StandInServer.url.substringAfter("//")}/Android_"))
        assertArrayEquals(bytes, StandInServer.uploads["tbcmobiledocument/" + url.substringAfterLast('/')])
    }

    @Test
    fun uploadsFileToStorage() {
        val file = File.createTempFile("upload", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        OSSUtil.uploadFile(file.path, callback)
        assertUploaded(file.readBytes())

        result = null
        OSSUtil.uploadFile(file.path + ".missing", callback)
        idleUntil { result != null }
        assertEquals(false to null, result)
    }

    @Test
    fun uploadsFaceImageOnlyWhenThereIsOne() {
        val face = File(CommonConstant.TBC_DIR, "face-pic.jpg")
        face.delete()
        RegulatoryUtil.recordRegulatory(callback)
        // This is asserted without idling, so the callback must fire before recordRegulatory
        // returns when there is no face file.
        assertEquals(false to null, result)
        assertTrue(StandInServer.uploads.isEmpty())

        result = null
        face.writeBytes(byteArrayOf(9, 8, 7))
        RegulatoryUtil.recordRegulatory(callback)
        assertUploaded(face.readBytes())
    }

    @Test
    fun signsTheSortedParametersWithTheAppKey() {
        var token: String? = null
        RegulatoryUtil.start(1, "Li Lei", "110101199001011234", RuntimeEnvironment.getApplication(), "SUP01",
            { token = it }, { token = "refused" })
        // The destructuring expects this tag's first log to be the signed string and its second to
        // be the sign.
        val (signed, sign) = ShadowLog.getLogsForTag("RegulatorySignParam sign").map { it.msg }
        val match = Regex("appId=YOUR_REGULATORY_APP_ID&nonce=(\\d{5})&timestamp=(\\d{14})&version=1\\.0\\.0").matchEntire(signed)!!
        // The sign must be the lowercase hex MD5 of the signed string followed by the app key.
        val md5 = MessageDigest.getInstance("MD5").digest((signed + "YOUR_REGULATORY_APP_KEY").toByteArray())
        assertEquals(md5.joinToString("") { "%02x".format(it) }, sign)
        assertEquals("SUP01-${match.groupValues[2]}-${match.groupValues[1]}", token)
    }
}
