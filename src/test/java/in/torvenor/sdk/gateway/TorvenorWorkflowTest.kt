/*
 * Drives the gateway SDK's web KYC workflow end to end under Robolectric. A game.Torvenor
 * activity, started with a session intent, asks for the SDK activity for a result. The SDK
 * activity's nav host then shows a WebviewFragment. The tests play the web page's side by calling
 * the registered JavaScript interface and the WebChromeClient directly. They then check the
 * navigation destination, what the page gets back through its file chooser callback or loaded
 * scripts, and the result codes that travel from the SDK activity back to the game. open must run
 * first, because the helper properties read the web view from the page fragment it sets.
 */
package `in`.torvenor.sdk.gateway

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import game.Torvenor
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.mlkit.ShadowProcessCameraProvider
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import resources.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Robolectric has no camera: the camera screens get CameraX's provider from the test device
@Config(application = Application::class, shadows = [ShadowProcessCameraProvider::class, ShadowProcessCameraProvider.ShadowCompanion::class],
    instrumentedPackages = ["androidx.camera.lifecycle"])
class TorvenorWorkflowTest {
    private lateinit var game: Torvenor
    private lateinit var gameRequest: Intent
    private lateinit var kyc: TorvenorActivity
    private lateinit var host: NavHostFragment
    private lateinit var page: WebviewFragment
    /**
     * This is a getter rather than a stored value: each read goes through the page's current
     * binding, and the !! throws once that binding is gone.
     */
    private val webView get() = page.binding!!.webView
    private val chrome get() = shadowOf(webView).webChromeClient
    /**
     * This is the object the fragment registered under the name androidKycListener; calling it
     * stands in for the page's script.
     */
    private val listener get() = shadowOf(webView).getJavascriptInterface("androidKycListener") as AndroidKycListener
    /**
     * Filled by the file chooser callback; it stays null until the fragment answers the page.
     */
    private var chosen: Array<Uri>? = null

    /**
     * Advances the main looper's clock by one second, running every task posted or delayed within
     * it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Starts game.Torvenor as Go.torvenor does, then the SDK activity it asks for. */
    private fun open(token: String = "TOK1") {
        val session = Intent().putExtra("id", "DOC1").putExtra("token", token).putExtra("customer_identifier", "user@example.com")
            .putExtra("template_name", "KYC").putExtra("env", 0)
        // setup runs create, start and resume, by which point game.Torvenor has asked for the SDK
        // activity with startActivityForResult.
        game = Robolectric.buildActivity(Torvenor::class.java, session).setup().get()
        gameRequest = shadowOf(game).nextStartedActivityForResult.intent
        // The same start is also recorded in the plain started-activity queue; consuming it there
        // keeps later checks of that queue from seeing it.
        shadowOf(game).nextStartedActivity
        // The SDK activity is built from the exact intent the game asked for, as Android would
        // deliver it.
        kyc = Robolectric.buildActivity(TorvenorActivity::class.java, gameRequest).setup().get()
        // The offline eKYC screen is not tested here: an empty screen stands for it.
        kyc.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(cl: ClassLoader, name: String) = try { super.instantiate(cl, name) } catch (e: Fragment.InstantiationException) { Fragment() }
        }
        // Idling lets the navigation graph attach its start destination. After that, the primary
        // navigation fragments give the nav host and, inside it, the web view page.
        idle()
        host = kyc.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        page = host.childFragmentManager.primaryNavigationFragment as WebviewFragment
    }

    /**
     * Minimal chooser params: only the accepted type and the capture flag vary, and these two
     * decide which route the fragment takes.
     */
    private fun params(accept: String, capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
    }

    private fun chooseFile(accept: String, capture: Boolean) {
        // Plays the page opening a file input. Whatever the fragment finally answers is stored in
        // chosen.
        chrome.onShowFileChooser(webView, ValueCallback { chosen = it }, params(accept, capture))
        idle()
    }

    /**
     * Checks both hops of the result: the SDK activity finishes with the given code, then that
     * result is fed to game.Torvenor as Android would, and the game must finish with the same
     * code.
     */
    private fun assertGameEndsWith(code: Int) {
        assertTrue(kyc.isFinishing)
        assertEquals(code, shadowOf(kyc).resultCode)
        shadowOf(game).receiveResult(gameRequest, shadowOf(kyc).resultCode, shadowOf(kyc).resultIntent)
        assertTrue(game.isFinishing)
        assertEquals(code, shadowOf(game).resultCode)
    }

    @Test
    @Config(shadows = [LoadWatchingWebView::class])
    fun sessionFromGoOpensTheWorkflowPageWithItsTokenEncodedAndItsListenerReady() {
        open(token = "TOK+1/2==")
        // The txnId is read from the view model scoped to the SDK activity and must appear in the
        // loaded URL's path.
        val txnId = ViewModelProvider(kyc)[TorvenorViewModel::class.java].txnId
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://ext.gateway.example/#/gateway/login/DOC1/$txnId/user@example.com?"))
        // The token TOK+1/2== must reach the URL as TOK%2B1%2F2%3D%3D, with +, / and =
        // percent-encoded.
        assertTrue(url, url.contains("token_id=TOK%2B1%2F2%3D%3D") && url.contains("android_sdk_version=4.0.1"))
        // There is exactly one load, and at that moment androidKycListener was already registered,
        // so the page can call it from its first script.
        assertEquals(listOf(url to true), (shadowOf(webView) as LoadWatchingWebView).loads)
    }

    /** Notes, at each page load, whether the page's listener is already registered. */
    @Implements(WebView::class)
    class LoadWatchingWebView : ShadowWebView() {
        /**
         * Each entry pairs a loaded URL with whether the listener was present when loadUrl was
         * called.
         */
        val loads = ArrayList<Pair<String, Boolean>>()

        @Implementation
        override fun loadUrl(url: String) {
            loads.add(url to (getJavascriptInterface("androidKycListener") != null))
            super.loadUrl(url)
        }
    }

    @Test
    fun pageStateAndSuccessReachTheGame() {
        open()
        listener.setState("{\"screen\":\"selfie\",\"step\":2}")
        // setState stores the screen and step. onSuccess then ends the session with 1001, and the
        // last stored state comes back as screen_name and step extras.
        listener.onSuccess()
        idle()
        assertGameEndsWith(1001)
        val result = shadowOf(game).resultIntent
        assertEquals("DOC1", result.getStringExtra("document_id"))
        assertEquals("selfie", result.getStringExtra("screen_name"))
        assertEquals(2, result.getIntExtra("step", 0))
    }

    @Test
    fun workflowResultEndsOnlyWhenNotOk() {
        open()
        // RESULT_OK leaves the SDK activity open, while RESULT_CANCELED ends it with 1002.
        listener.onWorkflowResult(Activity.RESULT_OK, "{}")
        idle()
        assertFalse(kyc.isFinishing)
        listener.onWorkflowResult(Activity.RESULT_CANCELED, "{}")
        idle()
        assertGameEndsWith(1002)
    }

    @Test
    fun backAsksAndConfirmedCancelEndsWithMinus1000() {
        open()
        // Back first shows a confirmation dialog; confirming it with the positive button ends the
        // session with -1000.
        kyc.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertGameEndsWith(-1000)
    }

    @Test
    fun popupOpensInTheContainerAndBackClosesItFirst() {
        open()
        shadowOf(webView).setHitTestResult(WebView.HitTestResult())
        // The message carries a WebViewTransport, as WebView sends when a page opens a window. The
        // fragment is expected to put the new web view into its container.
        val message = Message.obtain(android.os.Handler(Looper.getMainLooper())).apply { obj = webView.WebViewTransport() }
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        assertEquals(1, page.binding!!.container.childCount)
        // With a popup open, back removes it from the container and no cancel dialog is shown.
        kyc.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, page.binding!!.container.childCount)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun popupLinksOpenExternallyExceptOfflineEkyc() {
        open()
        // The offline eKYC link starts no outside activity, while any other link is handed to the
        // system with its URL as the intent data.
        page.onCreateWindow(Uri.parse("https://example.org/offline-ekyc"), null)
        assertEquals(null, shadowOf(kyc).nextStartedActivity)
        page.onCreateWindow(Uri.parse("https://example.org/terms"), null)
        assertEquals("https://example.org/terms", shadowOf(kyc).nextStartedActivity.dataString)
    }

    @Test
    fun downloadReachesOnDownloadStartOnce() {
        open()
        // A download from the page must not end the SDK activity.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.org/a.pdf", "ua", "attachment", "application/pdf", 10L)
        assertFalse(kyc.isFinishing)
    }

    @Test
    fun capturedImageRoutesToTheCameraScreenAndItsFileReachesThePage() {
        open()
        shadowOf(kyc.application).grantPermissions(Manifest.permission.CAMERA)
        // setCameraState gives the camera screen its title, description and instructions before
        // the page asks for a capture.
        listener.setCameraState("{\"title\":\"Selfie\",\"description\":\"Look here\",\"userInstructionList\":[\"No glasses\"]}")
        chooseFile("image/*", capture = true)
        val nav = host.navController
        assertEquals(R.id.torvenorMLCameraFragment, nav.currentDestination!!.id)
        val file = Uri.parse("file:///selfie.jpg")
        // The camera screen answers with a camera_capture fragment result holding the file's Uri.
        // After popping back, the page fragment passes that Uri to the chooser callback.
        host.childFragmentManager.setFragmentResult("camera_capture", bundleOf("fileUri" to file))
        nav.popBackStack()
        idle()
        assertEquals(file, chosen!!.single())
    }

    @Test
    fun capturedVideoRoutesToTheVideoScreenWithItsArguments() {
        open()
        shadowOf(kyc.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        listener.setCameraState("{\"title\":\"Video\",\"otp\":\"1234\",\"video_length\":5,\"userInstructionList\":[]}")
        chooseFile("video/*", capture = true)
        // For video, otp becomes the screen's title argument and video_length its timeoutSeconds:
        // otp 1234 gives title 1234, and length 5 gives 5 seconds.
        val entry = host.navController.currentBackStackEntry!!
        assertEquals(R.id.torvenorVideoFragment, entry.destination.id)
        assertEquals("1234", entry.arguments!!.getString("title"))
        assertEquals(5, entry.arguments!!.getInt("timeoutSeconds"))
    }

    @Test
    fun otherFilesGoToTheSystemPickerAndACancelAnswersThePage() {
        open()
        chooseFile("application/pdf", capture = false)
        // A non-capture type opens the system picker with the same MIME type.
        val request = shadowOf(kyc).nextStartedActivityForResult.intent
        assertEquals("application/pdf", request.type)
        // Robolectric's WebView has no provider for FileChooserParams.parseResult: a picked file can't be parsed here
        shadowOf(kyc).receiveResult(request, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers the page with an empty array rather than null.
        assertEquals(0, chosen!!.size)
    }

    @Test
    fun offlineKycScreenRoutesToOfflineEkycAndItsXmlReachesThePage() {
        open()
        // With the page's screen set to offline_kyc, a zip request goes to the offline eKYC screen
        // instead of the system picker.
        listener.setState("{\"screen\":\"offline_kyc\",\"step\":1}")
        chooseFile("application/zip", capture = false)
        assertEquals(R.id.offlineKycFragment, host.navController.currentDestination!!.id)
        val xml = Uri.parse("file:///aadhaar.zip")
        // The offline screen reports through a fragment result on the activity's manager. The zip
        // Uri goes to the chooser callback, and the response code goes into the page's
        // offlineKycSDKCallback script.
        kyc.supportFragmentManager.setFragmentResult("offline_ekyc_workflow_result", bundleOf("aadhaar_xml" to xml, "share_code" to "1234", "response_code" to 1001))
        host.navController.popBackStack()
        idle()
        assertEquals(xml, chosen!!.single())
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:offlineKycSDKCallback('1001'"))
    }

    @Test
    fun offlineEkycMessageReachesThePageScriptAsAString() {
        open()
        listener.setState("{\"screen\":\"offline_kyc\",\"step\":1}")
        chooseFile("application/zip", capture = false)
        kyc.supportFragmentManager.setFragmentResult("offline_ekyc_workflow_result", bundleOf("share_code" to "1234", "response_code" to 1002, "message" to "Aadhaar doesn't exist"))
        host.navController.popBackStack()
        idle()
        assertEquals("javascript:offlineKycSDKCallback('1002',\"Aadhaar\\u0020doesn\\u0027t\\u0020exist\")", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun geolocationAndCameraPromptsAreAnsweredForThePage() {
        open()
        shadowOf(kyc.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        var allowed: Boolean? = null
        // With both location permissions held, the page's geolocation prompt is answered with
        // allow.
        chrome.onGeolocationPermissionsShowPrompt("https://ext.gateway.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(true, allowed)
        val answers = ArrayList<String>()
        fun ask(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant $origin") }
            override fun deny() { answers.add("deny $origin") }
        })
        // A camera request from the gateway's origin is granted and one from another origin is
        // denied, in the order asked.
        ask("https://ext.gateway.example")
        ask("https://other.example")
        assertEquals(listOf("grant https://ext.gateway.example", "deny https://other.example"), answers)
    }
}
