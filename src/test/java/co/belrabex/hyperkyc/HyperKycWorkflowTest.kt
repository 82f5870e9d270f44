/*
 * Drives the KYC workflow end to end under Robolectric. BelraBex is launched with "args", the test
 * catches the intent it starts for a result and builds MainActivity from it, then waits for
 * MainActivity to finish and reads its result intent. A MockWebServer answers config, text, UI
 * config and country fetches, plus api and upload step URLs, from the answers map of status and
 * body, so each test sets its paths before launch. Face, doc and barcode steps take their outcome
 * from the shared captures map, which serve clears.
 */
package co.belrabex.hyperkyc

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import bridge.HVBridgeException
import bridge.HVError
import bridge.captures
import co.belrabex.hyperkyc.data.models.FinishReview
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.network.NetworkRepo
import co.belrabex.hyperkyc.ui.MainActivity
import game.BelraBex
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.json.JSONObject
import org.robolectric.shadows.ShadowBuild
import res.R
import upload.UploadManager

/** The KYC workflow from its launch (game.BelraBex with "args"), its servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HyperKycWorkflowTest {
    private val server = MockWebServer()
    /**
     * Each path keeps one status and body for every request; a test may replace it while the flow
     * runs, as the countries retry test does.
     */
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Kept from launch so that a test can hand MainActivity's result back to BelraBex.
     */
    private lateinit var belraBex: BelraBex
    private lateinit var kycIntent: Intent

    @Before
    fun serve() {
        val texts = "/audit-portal/prod/workflow-builder/text_ui_configs/appIds/app1/wf1"
        answers["/sdk-client-config/coresdk/v1/app1.json"] = 200 to "{}"
        // hk_api_loading_text "Checking" is the text the api-step test reads from the loading
        // message view.
        answers["${texts}_en_text_config.json"] = 200 to """{"commons":{"hk_api_loading_text":"Checking"}}"""
        answers["${texts}_ui_config.json"] = 200 to "{}"
        answers[COUNTRIES] = 200 to """[{"id":"ind","name":"India"}]"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                answers[request.path]?.let { (code, body) -> MockResponse().setResponseCode(code).setBody(body) }
                    ?: MockResponse().setResponseCode(404)
        }
        NetworkRepo.configHost = server.url("").toString().trimEnd('/')
        // Both hosts point at the one mock server, with the trailing slash trimmed so request
        // paths match the answer keys.
        NetworkRepo.kycApiHost = NetworkRepo.configHost
        // captures is shared state that outlives a test, so it is emptied before each one.
        captures.clear()
        // getInstance returns shared state, so isUploadReady is reset as well.
        UploadManager.getInstance().isUploadReady = false
    }

    @After
    fun stop() = server.shutdown()

    /**
     * extra must begin with a comma; api("a2","/two") gives
     * {"type":"api","id":"a2","url":"<server>/two","method":"GET"}.
     */
    private fun api(id: String, path: String, extra: String = "", method: String = "GET") =
        """{"type":"api","id":"$id","url":"${server.url(path)}","method":"$method"$extra}"""

    /** Launches BelraBex with the workflow [modules] and [properties], then the KYC activity it starts. */
    private fun launch(modules: String, properties: String = "{}", inputs: String = """{"name":"Asha"}"""): MainActivity {
        answers["/audit-portal/prod/workflow-builder/workflows/appIds/app1/wf1.json"] =
            200 to """{"properties":$properties,"modules":[$modules]}"""
        // The default input name "Asha" feeds the body mapping inputs.name and the required-input
        // checks.
        val args = """{"appId":"app1","appKey":"key1","workflowId":"wf1","transactionId":"t1","inputs":$inputs}"""
        belraBex = Robolectric.buildActivity(BelraBex::class.java, Intent().putExtra("args", args)).setup().get()
        // BelraBex starts the KYC screen for a result; Robolectric only records it, so the intent
        // is caught here and MainActivity is built from it.
        waitFor { shadowOf(belraBex).peekNextStartedActivityForResult() != null }
        kycIntent = shadowOf(belraBex).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(MainActivity::class.java, kycIntent).setup().get()
    }

    /**
     * Waits until the activity is finishing and returns the intent it set as its result.
     */
    private fun result(activity: Activity): Intent {
        waitFor { activity.isFinishing }
        return shadowOf(activity).resultIntent
    }

    /**
     * Unlike idleFor, idle runs only tasks already due and does not move the clock; the 10 ms
     * sleeps give server threads time, and after 30 s the loop fails.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun startChecksTheInputsAndRunsTheModulesInOrder() {
        answers["/one"] = 200 to """{"ok":true}"""
        answers["/two"] = 200 to "{}"
        // name must be a string, and the SDK version must lie between 0.1.0 and 1.0.0.
        val props = """{"inputsRequired":{"name":"string"},"sdkVersions":{"mobile":{"minimum":"0.1.0","maximum":"1.0.0"}}}"""
        // a1 POSTs with header x-step and a body that maps name to inputs.name, which resolves to
        // "Asha"; a2 is a plain GET.
        val main = launch(api("a1", "/one", ""","headers":{"x-step":"one"},"body":{"name":"inputs.name"}""", "POST") + "," + api("a2", "/two"), props)

        val result = result(main)
        assertEquals("success", result.getStringExtra("status"))
        assertTrue(result.getStringExtra("data")!!.contains(""""a2":{"statusCode":200"""))
        // Keeps paths under five characters: "/one" and "/two" pass, and the long config paths
        // drop out.
        val calls = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.filter { it.path!!.length < 5 }.toList()
        assertEquals(listOf("/one", "/two"), calls.map { it.path })
        assertEquals("one", calls[0].getHeader("x-step"))
        assertEquals("""{"name":"Asha"}""", calls[0].body.readUtf8())
    }

    @Test
    fun aRootedDeviceEndsWith114WhenTheWorkflowAsks() {
        // Build tags test-keys make the device count as rooted for this test.
        ShadowBuild.setTags("test-keys")
        val main = launch(api("a1", "/one"), """{"mobile":{"exitIfRooted":true}}""")

        assertEquals(114, result(main).getIntExtra("errorCode", 0))
    }

    @Test
    fun anSdkVersionOutsideTheWorkflowsRangeEndsWith105() {
        // The range 1.0 to 2.0 leaves out the SDK's own version, which the first test's 0.1.0 to
        // 1.0.0 range admits, so the flow ends with 105.
        val main = launch(api("a1", "/one"), """{"sdkVersions":{"mobile":{"minimum":"1.0","maximum":"2.0"}}}""")

        assertEquals(105, result(main).getIntExtra("errorCode", 0))
    }

    @Test
    fun aMissingRequiredInputEndsWith102() {
        // pan is required, but args hold only name.
        val main = launch(api("a1", "/one"), """{"inputsRequired":{"name":"string","pan":"string"}}""")

        val result = result(main)
        assertEquals(102, result.getIntExtra("errorCode", 0))
        assertEquals("pan not found in inputs", result.getStringExtra("errorMessage"))
    }

    @Test
    fun aRequiredInputOfAnUnsupportedTypeEndsWith102() {
        // name is required as a number, while "Asha" is a string.
        val main = launch(api("a1", "/one"), """{"inputsRequired":{"name":"number"}}""")

        val result = result(main)
        assertEquals(102, result.getIntExtra("errorCode", 0))
        assertEquals("value \"Asha\" for key \"name\" is not of the expected type \"number\"", result.getStringExtra("errorMessage"))
    }

    @Test
    fun anApiStepShowsItsMessageAndFinishesWithAStatusNotAllowed() {
        answers["/one"] = 409 to "{}"
        // 409 is not among the allowed codes, so the error code is the HTTP status itself, and the
        // loading view still shows the text from the text config.
        val main = launch(api("a1", "/one", ""","allowedStatusCodes":[200]"""))

        val result = result(main)
        assertEquals(409, result.getIntExtra("errorCode", 0))
        assertEquals("API call failed!", result.getStringExtra("errorMessage"))
        assertEquals("Checking", main.findViewById<TextView>(R.id.tvLoadingMsg)!!.text.toString())
    }

    @Test
    fun aSignatureThatCannotBeVerifiedEndsWith112() {
        answers["/one"] = 200 to "{}"
        // An ordinary {} response with verifySignature on cannot be verified, so the flow ends
        // with 112.
        val main = launch(api("a1", "/one", ""","verifySignature":true"""))

        assertEquals(112, result(main).getIntExtra("errorCode", 0))
    }

    @Test
    fun backAtTheFirstStepEndsWith103AndTheCallerGetsIt() {
        val main = launch("""{"type":"ui","id":"u1"}""")
        waitFor { main.supportFragmentManager.findFragmentById(R.id.hk_fragment_container) != null }

        // The UI step is the first module, so back ends the flow with 103.
        main.onBackPressed()
        val result = result(main)
        assertEquals(103, result.getIntExtra("errorCode", 0))
        // Feeding that result to BelraBex makes it finish with status user_cancelled.
        shadowOf(belraBex).receiveResult(kycIntent, Activity.RESULT_OK, result)
        assertTrue(belraBex.isFinishing)
        assertEquals("user_cancelled", shadowOf(belraBex).resultIntent.getStringExtra("status"))
    }

    @Test
    fun aFailedCountriesLoadShowsRetryAndRetryReloads() {
        // A 500 for the country list shows the retry view with the load error title.
        answers[COUNTRIES] = 500 to "down"
        answers["/one"] = 200 to "{}"
        val main = launch(api("a1", "/one"))
        val retry = main.findViewById<View>(R.id.btnRetry)!!
        waitFor { retry.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.hk_country_picker_load_error), main.findViewById<TextView>(R.id.tvRetryTitle)!!.text.toString())

        // The answer is swapped before the click, so the reload gets the list and the flow then
        // succeeds.
        answers[COUNTRIES] = 200 to """[{"id":"ind","name":"India"}]"""
        retry.performClick()
        assertEquals("success", result(main).getStringExtra("status"))
        assertEquals(View.GONE, retry.visibility)
    }

    @Test
    fun finishTransactionPostsTheAppIdAndCredentials() {
        answers["/v2/finishTransaction"] = 200 to "{}"
        val config = HyperKycConfig(appId = "app1", appKey = "key1", accessToken = "token1")

        // Called directly with no activity launched, so the first recorded request is this POST;
        // the response is closed to free its connection.
        val response = runBlocking { NetworkRepo.performReviewFinish(FinishReview("app1"), config, emptyMap()) }.getOrThrow()
        response.close()
        val call = server.takeRequest()
        assertEquals("POST", call.method)
        assertEquals("app1", call.getHeader("appId"))
        assertEquals("key1", call.getHeader("appKey"))
        // Authorization carries the access token unchanged, and the body holds only the appId.
        assertEquals("token1", call.getHeader("Authorization"))
        assertEquals("""{"appId":"app1"}""", call.body.readUtf8())
    }

    @Test
    fun faceDocAndBarcodeCapturesBecomeTheStepsResults() {
        // Outcomes are put in captures by step type before launch, and the steps turn them into
        // results keyed as asserted below.
        captures["face"] = JSONObject("""{"status":"auto_approved"}""")
        captures["doc"] = JSONObject("""{"status":"auto_approved","responseBody":{"result":{"details":[{"type":"pan"}]}}}""")
        captures["barcode"] = JSONObject("""{"qr":"QR-1","status":"ok"}""")
        val main = launch(
            """{"type":"face","id":"f1","allowedStatuses":["auto_approved"]},""" +
                """{"type":"doc","id":"d1","documentType":"pan","allowedStatuses":["auto_approved"]},{"type":"barcode","id":"b1"}"""
        )

        val result = result(main)
        assertEquals("success", result.getStringExtra("status"))
        val data = JSONObject(result.getStringExtra("data")!!)
        assertEquals("auto_approved", data.getJSONObject("faceResult").getJSONObject("faceData").getString("status"))
        // docResults and barcodeResults are keyed by step id, while faceResult is not.
        assertEquals("pan", data.getJSONObject("docResults").getJSONObject("d1").getString("documentType"))
        assertEquals("QR-1", data.getJSONObject("barcodeResults").getJSONObject("b1").getString("qr"))
    }

    @Test
    fun aDocWithTwoDocumentsEndsWith104UnlessTheStepProceedsOnFailure() {
        // Two entries in details mean two documents, so the doc step fails with 104; the second
        // launch reuses the same capture with proceedOnFailure set.
        captures["doc"] = JSONObject("""{"status":"auto_approved","responseBody":{"result":{"details":[{},{}]}}}""")
        val doc = """{"type":"doc","id":"d1","allowedStatuses":["auto_approved"]"""

        val failed = result(launch("$doc}"))
        assertEquals(104, failed.getIntExtra("errorCode", 0))
        assertEquals("Multiple documents detected, please try again!", failed.getStringExtra("errorMessage"))
        assertEquals("success", result(launch("""$doc,"proceedOnFailure":true}""")).getStringExtra("status"))
    }

    @Test
    fun aFailedFaceCaptureEndsWithTheBridgesCodeAndTheFacesMessage() {
        // The error code comes from HVError (22), while the message comes from the face JSON's
        // "error" rather than from HVError's text.
        captures["face"] = HVBridgeException(JSONObject("""{"status":"failed","error":"Face not clear"}"""), HVError(22, "camera said no"))
        val result = result(launch("""{"type":"face","id":"f1"}"""))

        assertEquals(22, result.getIntExtra("errorCode", 0))
        assertEquals("Face not clear", result.getStringExtra("errorMessage"))
    }

    @Test
    fun aUiStepShowsItsTextsAndItsButtonMovesTheFlowOn() {
        answers["/one"] = 200 to "{}"
        // textConfigs fill the title and the proceed button; clicking the button moves on to the
        // api step.
        val main = launch("""{"type":"ui","id":"u1","textConfigs":{"title":"Get ready","button":"Start"}},""" + api("a1", "/one"))
        waitFor { main.findViewById<View>(R.id.btnProceed) != null }
        assertEquals("Get ready", main.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        val start = main.findViewById<TextView>(R.id.btnProceed)!!
        assertEquals("Start", start.text.toString())

        start.performClick()
        assertEquals("success", result(main).getStringExtra("status"))
    }

    @Test
    fun theAlternateUiScreensNegativeButtonGoesBack() {
        // On the alternate screen the negative button acts like back at the first step, ending the
        // flow with 103.
        val main = launch("""{"type":"ui","id":"u1","screenConfig":{"useAlternateScreen":true}}""")
        waitFor { main.findViewById<View>(R.id.btnNegative) != null }

        main.findViewById<View>(R.id.btnNegative)!!.performClick()
        assertEquals(103, result(main).getIntExtra("errorCode", 0))
    }

    /**
     * One section titled "Your documents", with a text field name and a file field proof that
     * accepts pdf.
     */
    private val form = """{"type":"input","id":"i1","sections":[{"title":"Your documents","components":[""" +
        """{"id":"name","title":"Name"},{"id":"proof","type":"file","title":"Proof","supportedFiles":[{"type":"pdf","extensions":["pdf"]}]}]}]}"""

    /** Fills the form of [main]: a name, and a picked file "proof.pdf" that the form copies in. */
    private fun fillForm(main: MainActivity): File {
        waitFor { main.findViewById<View>(R.id.btnAddFile) != null }
        // The file to pick lives in cacheDir; the form's copy is expected under filesDir, in a
        // folder named after the component id: proof/proof.pdf.
        val picked = File(main.cacheDir, "proof.pdf").apply { writeText("PDF-1") }
        main.findViewById<View>(R.id.btnAddFile)!!.performClick()
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // Robolectric does not run the picker, so its result is handed back with the file's Uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The file state text reads "Ready" once the form has taken the picked file in.
        waitFor { main.findViewById<TextView>(R.id.tvFileState)?.text?.toString() == "Ready" }
        return File(main.filesDir, "proof/proof.pdf")
    }

    @Test
    fun anInputStepShowsItsSectionsCopiesPickedFilesAndItsResultGoesForward() {
        val main = launch(form)
        val copy = fillForm(main)
        // The first child of llSections is the section title.
        assertEquals("Your documents", (main.findViewById<ViewGroup>(R.id.llSections)!!.getChildAt(0) as TextView).text.toString())
        assertEquals("PDF-1", copy.readText())

        val sections = main.findViewById<ViewGroup>(R.id.llSections)!!
        (0 until sections.childCount).map { sections.getChildAt(it) }.filterIsInstance<EditText>().single().setText("Asha")
        main.findViewById<View>(R.id.btnSubmit)!!.performClick()
        val input = JSONObject(result(main).getStringExtra("data")!!).getJSONObject("inputResults").getJSONObject("i1")
        assertEquals("Asha", input.getString("name"))
        // proof is an array of copied file paths, here holding only the one copy.
        assertEquals(copy.path, input.getJSONArray("proof").getString(0))
    }

    @Test
    fun anUploadStepSendsThePickedFileToItsUrlWithTheHeaders() {
        answers["/upload"] = 200 to "{}"
        // The upload step follows the form and sends the file picked there.
        val main = launch("""$form,{"type":"upload","id":"up1","url":"${server.url("/upload")}","showUploadScreen":true}""")
        fillForm(main)
        main.findViewById<View>(R.id.btnSubmit)!!.performClick()

        assertEquals("success", result(main).getStringExtra("status"))
        // single fails unless exactly one request went to /upload.
        val upload = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.single { it.path == "/upload" }
        assertEquals("PDF-1", upload.body.readUtf8())
        assertEquals("app1", upload.getHeader("appId"))
        assertEquals("key1", upload.getHeader("appKey"))
    }

    @Test
    fun aRefusedUploadEndsWith104() {
        // A 500 from the upload URL ends the flow with 104.
        answers["/upload"] = 500 to "{}"
        val main = launch("""$form,{"type":"upload","id":"up1","url":"${server.url("/upload")}"}""")
        fillForm(main)
        main.findViewById<View>(R.id.btnSubmit)!!.performClick()

        assertEquals(104, result(main).getIntExtra("errorCode", 0))
    }

    private companion object {
        /**
         * Shared by serve and the retry test, which swaps its answer.
         */
        const val COUNTRIES = "/gsdk-country-doc-list/countries.json"
    }
}
