// Stand-in (stubs/) for the app's server and the OSS storage server, which can't be had here. It runs on
// 127.0.0.1 at a free port, points the settings galmetra.server.url and galmetra.oss.endpoint at itself,
// keeps the courses of stubs/courses.json in memory and changes them as the requests ask, records every
// request in [calls] and keeps what is PUT in [uploads].
package com.galmetra.stubs

import com.galmetra.lib.base.net.RetrofitManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonArray
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

object StandInServer {

    private val gson = Gson()
    private val courses = LinkedHashMap<String, JsonObject>()

    /** Each request but the uploads, as "METHOD path?query body". */
    val calls = CopyOnWriteArrayList<String>()

    /** What was PUT, by "bucket/key". */
    val uploads = ConcurrentHashMap<String, ByteArray>()

    /** When set, each request but the uploads answers 500, as a server that fails. */
    @Volatile var failing = false

    private val server = MockWebServer().apply {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val url = "http://127.0.0.1:${server.port}"

    init {
        System.setProperty(RetrofitManager.SERVER_URL_SETTING, "$url/")
        System.setProperty("galmetra.oss.endpoint", url)
    }

    /** Starts afresh with the courses of the data file and no calls or uploads; answers the first course's id. */
    @Synchronized
    fun load(): String {
        failing = false
        courses.clear()
        calls.clear()
        uploads.clear()
        gson.fromJson(File("stubs/courses.json").readText(), JsonArray::class.java).forEach {
            courses[it.asJsonObject["id"].asString] = it.asJsonObject
        }
        return courses.keys.first()
    }

    @Synchronized
    fun course(id: String): JsonObject = courses.getValue(id)

    private fun ok(data: Any?) = MockResponse().setBody(gson.toJson(mapOf("success" to true, "data" to data)))

    private fun fail(msg: String) = MockResponse().setBody(gson.toJson(mapOf("success" to false, "msg" to msg)))

    private fun JsonObject.flag(name: String) = get(name)?.asBoolean == true

    private fun JsonObject.add(name: String, delta: Int) = addProperty(name, (get(name)?.asInt ?: 0) + delta)

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url.encodedPath()
        if (request.method == "PUT") {
            uploads[path.removePrefix("/")] = request.body.readByteArray()
            return MockResponse().setHeader("ETag", "\"${uploads.size}\"")
        }
        val body = request.body.readUtf8()
        calls += "${request.method} ${request.path} $body"
        if (failing) return MockResponse().setResponseCode(500)
        val json = body.takeIf { it.startsWith("{") }?.let { gson.fromJson(it, JsonObject::class.java) }
        val code = url.queryParameter("courseCode") ?: json?.get("courseCode")?.asString
        val c = url.queryParameter("courseId")?.let { courses[it] }
            ?: courses.values.find { code != null && it["courseCode"]?.asString == code }
        val ticket = url.queryParameter("ticketNo")
        if (path == "/mobile/deregisterMobileAppRel.do" || path == "/user/logoutV2.do") return ok(true)
        if (path == "/els/commitSelective.do" && ticket == null) return ok(c?.flag("needRegulatory") == true)
        if (c == null) return fail("No such course")
        return when (path) {
            "/els/commitSelective.do" -> ok(true).also { c.addProperty("selectiveTicket", ticket) }
            "/els/saveTicket.do" -> ok(null).also { c.addProperty("ticketNo", json?.get("ticketNo")?.asString) }
            "/els/getCourseInfo.do" -> ok(c)
            "/els/checkCourseIfLimited.do" ->
                if ((c["limitNum"]?.asInt ?: 0) in 1..(c["studentNum"]?.asInt ?: 0)) fail("The course is full") else ok(true)
            "/els/selectCourse.do" -> ok(c.apply { addProperty("courseStatus", "CHECKED"); add("studentNum", 1) })
            "/els/applyCourse.do" -> ok(c.apply { addProperty("applyStatus", "APPLYING") })
            "/els/removeSelectedCourse.do" -> ok(c.apply {
                addProperty("courseStatus", "UNCHECKED"); add("studentNum", -1); remove("applyStatus")
            })
            "/els/praiseOrCancelCourse.do" -> ok((!c.flag("praised")).also { c.addProperty("praised", it) })
            "/els/collectionOrCancelCourse.do" ->
                ok((url.queryParameter("eventType") == "COLLECT").also { c.addProperty("collected", it) })
            "/els/getElsScoPlayerResult.do" -> ok(mapOf("elsCourseInfo" to c, "elsScoInfo" to
                c["scoList"]?.asJsonArray?.find { it.asJsonObject["scoId"].asString == url.queryParameter("scoId") }))
            "/els/syncSingleCourseStudyRecord.do" -> ok(true).also { c.add("studyRecords", 1) }
            "/els/getSourseUrl.do" -> ok(c["sourceUrl"]?.asString)
            else -> MockResponse().setResponseCode(404)
        }
    }
}
