/*
 * Runs a KYC workflow holding one "brivebex" video statement module end to end under Robolectric.
 * A MockWebServer answers both the SDK's config fetches and the module's liveness, face match,
 * speech-to-text and log URLs. serve fills the per-path answer lists and presets the face state,
 * recorded audio and config host before each test. run serves the workflow, launches BelraBex,
 * builds the MainActivity it starts and returns the module's data. Tests then drain the recorded
 * requests with requests() to check which check URLs were called, how often, and with what headers
 * and bodies.
 */
package app.brivebex

import android.app.Application
import android.content.Intent
import android.os.Looper
import audio.AudioRecordingManager
import co.belrabex.hyperkyc.data.network.NetworkRepo
import co.belrabex.hyperkyc.ui.MainActivity
import co.belrabex.hypersnapsdk.components.camera.HVFacePreview
import co.belrabex.hypersnapsdk.components.camera.model.FaceStateUIFlow
import game.BelraBex
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The video statement step of a KYC workflow launched through BelraBex, its check servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BriveBexTest {
    private val server = MockWebServer()
    /** Answers by path; a path's answers are given in turn, the last one repeating. */
    private val answers = ConcurrentHashMap<String, MutableList<String>>()

    /**
     * Every path starts with a one-entry list, so its answer repeats for the whole run; a test
     * that needs answers in sequence swaps in a longer list before calling run.
     */
    @Before
    fun serve() {
        val texts = "/audit-portal/prod/workflow-builder/text_ui_configs/appIds/app1/wf1"
        listOf("/sdk-client-config/coresdk/v1/app1.json", "${texts}_en_text_config.json", "${texts}_ui_config.json")
            .forEach { answers[it] = mutableListOf("{}") }
        answers["/gsdk-country-doc-list/countries.json"] = mutableListOf("""[{"id":"ind"}]""")
        answers["/liveness"] = mutableListOf("""{"result":{"details":{"liveFace":{"value":"yes"}}}}""")
        answers["/match"] = mutableListOf("""{"result":{"details":{"match":{"value":"yes"}}}}""")
        answers["/stt"] = mutableListOf("""{"matchResult":{"match":true},"sttOutput":"heard"}""")
        // The first test expects this reply's details.statements as the result's statements, so
        // the result takes them from the log reply rather than from the statements sent.
        answers["/log"] = mutableListOf("""{"details":{"statements":[{"id":"s1"}],"images":{}}}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // An unlisted path gets 404 rather than an empty 200.
                val list = answers[request.path] ?: return MockResponse().setResponseCode(404)
                // The map is concurrent but each list is not, so the list is locked while
                // dispatcher threads read or shrink it. With ["no","yes"], the first request gets
                // "no", the list shrinks to ["yes"], and every later request gets "yes".
                return MockResponse().setBody(synchronized(list) { if (list.size > 1) list.removeAt(0) else list[0] })
            }
        }
        // url("") ends in a slash while the answer paths begin with one; trimming it keeps
        // requests from arriving as "//..." and missing the map.
        NetworkRepo.configHost = server.url("").toString().trimEnd('/')
        // The first test gets these bytes back by decoding the Base64 "audio" field sent to /stt.
        AudioRecordingManager.getInstance().audioRecorder!!.audio = "PCM-1".toByteArray()
        HVFacePreview.face = FaceStateUIFlow.Detected
    }

    @After
    fun stop() = server.shutdown()

    private fun on(sync: Boolean = true) = """{"enable":true,"isSync":$sync}"""

    private fun statement(next: String? = null, checks: String = "") =
        """{"text":"I pay {{amount}}","duration":200${next?.let { ""","next":"$it"""" } ?: ""},"checks":{"restartFrom":"s1"$checks}}"""

    /** Runs a workflow of one video statement step with [statements] and returns the data of its result. */
    private fun run(statements: String, maxRetries: Int = 0): JSONObject {
        val picture = File.createTempFile("face", ".jpg").apply { writeText("JPEG-1") }
        HVFacePreview.picture = picture.path
        val module = """{"type":"brivebex","id":"v1","firstStatementId":"s1","maxRetries":$maxRetries,"variables":{"amount":"500"},""" +
            """"headers":{"x-module":"vs"},"statements":{$statements},""" +
            """"livenessUrl":"${server.url("/liveness")}","faceMatchUrl":"${server.url("/match")}",""" +
            """"speechToTextUrl":"${server.url("/stt")}","logUrl":"${server.url("/log")}"}"""
        answers["/audit-portal/prod/workflow-builder/workflows/appIds/app1/wf1.json"] = mutableListOf("""{"modules":[$module]}""")
        val args = """{"appId":"app1","appKey":"key1","workflowId":"wf1","transactionId":"t1"}"""
        // BelraBex starts the KYC screen for a result; Robolectric only records that start, so the
        // test waits for it and builds MainActivity from the same intent.
        val belraBex = Robolectric.buildActivity(BelraBex::class.java, Intent().putExtra("args", args)).setup().get()
        waitFor { shadowOf(belraBex).peekNextStartedActivityForResult() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(belraBex).nextStartedActivityForResult.intent).setup().get()
        waitFor { main.isFinishing }
        val result = shadowOf(main).resultIntent
        assertEquals("success", result.getStringExtra("status"))
        return JSONObject(result.getStringExtra("data")!!).getJSONObject("briveBexResults").getJSONObject("v1")
    }

    /**
     * Each pass advances the paused main looper's clock by 50 ms so delayed tasks fall due, then
     * sleeps 10 ms of real time for server threads; after 20 s it fails with "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * takeRequest with a zero timeout returns null once the queue is empty, ending the sequence;
     * requests are consumed, so each test drains them once, config fetches included.
     */
    private fun requests() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    @Test
    fun eachStatementIsCheckedAtItsUrlsAndTheLogMovesTheFlowOn() {
        val all = ""","faceDetection":${on()},"liveness":${on()},"faceMatch":${on()},"speechToTextMatching":${on()}"""
        val data = run(""""s1":${statement("s2", all)},"s2":${statement(checks = all)}""")

        assertEquals("yes", data.getString("faceFlag"))
        assertEquals("""[{"id":"s1"}]""", data.getString("statements"))
        val calls = requests().groupBy { it.path }
        // One call per statement for each check gives 2, 2 and 2, while the log is sent once for
        // the whole run.
        assertEquals(listOf(2, 2, 2, 1), listOf("/liveness", "/match", "/stt", "/log").map { calls[it]!!.size })
        val liveness = calls["/liveness"]!![0]
        // appId, appKey and transactionId come from args, moduleId from the module id and x-module
        // from the module's headers.
        assertEquals(listOf("app1", "key1", "t1", "v1", "vs"), listOf("appId", "appKey", "transactionId", "moduleId", "x-module").map { liveness.getHeader(it) })
        assertTrue(liveness.body.readUtf8().contains("JPEG-1"))
        val speech = JSONObject(calls["/stt"]!![0].body.readUtf8())
        assertEquals("I pay 500", speech.getString("groundTruth"))
        assertEquals("PCM-1", String(android.util.Base64.decode(speech.getString("audio"), 0)))
        val log = JSONObject(calls["/log"]!![0].body.readUtf8())
        assertEquals(2, log.getJSONArray("statements").length())
        assertEquals("yes", log.getJSONArray("statements").getJSONObject(1).getJSONObject("faceMatch").getJSONObject("results").getString("match"))
    }

    @Test
    fun aFailedCheckRetriesUpToMaxRetriesThenTheLogSaysNo() {
        answers["/liveness"] = mutableListOf("""{"result":{"details":{"liveFace":{"value":"no"}}}}""")
        val data = run(""""s1":${statement(checks = ""","liveness":${on()}""")}""", maxRetries = 1)

        assertEquals("no", data.getString("faceFlag"))
        val calls = requests().groupBy { it.path }
        assertEquals(2, calls["/liveness"]!!.size)
        val statements = JSONObject(calls["/log"]!!.single().body.readUtf8()).getJSONArray("statements")
        // With maxRetries 1 the statement runs twice, and the log names each try with a suffix:
        // s1+0, then s1+1.
        assertEquals(listOf("s1+0", "s1+1"), (0 until 2).map { statements.getJSONObject(it).getString("statementId") })
    }

    @Test
    fun aFailedAsyncCheckRerunsItsStatementAtTheEnd() {
        answers["/stt"] = mutableListOf("""{"matchResult":{"match":false}}""", """{"matchResult":{"match":true}}""")
        val data = run(""""s1":${statement("s2", ""","speechToTextMatching":${on(sync = false)}""")},"s2":${statement()}""", maxRetries = 1)

        assertEquals("yes", data.getString("faceFlag"))
        val calls = requests().groupBy { it.path }
        assertEquals(2, calls["/stt"]!!.size)
        // Only two statements are defined, yet the single log carries four entries while /stt is
        // called twice.
        assertEquals(4, JSONObject(calls["/log"]!!.single().body.readUtf8()).getJSONArray("statements").length())
    }

    @Test
    fun aFaceOutOfFrameTakesNoPictureAndFailsFaceDetection() {
        HVFacePreview.face = FaceStateUIFlow.NotDetected
        val data = run(""""s1":${statement(checks = ""","faceDetection":${on()},"liveness":${on(sync = false)}""")}""")

        assertEquals("no", data.getString("faceFlag"))
        val calls = requests().groupBy { it.path }
        // null means no request reached /liveness at all, not even the asynchronous one.
        assertEquals(null, calls["/liveness"])
        val first = JSONObject(calls["/log"]!!.single().body.readUtf8()).getJSONArray("statements").getJSONObject(0)
        assertEquals("no", first.getJSONObject("faceDetection").getJSONObject("results").getString("inFrame"))
    }
}
