/*
 * Walks the SDK's offline eKYC flow under Robolectric, with the UIDAI site's side played by
 * calling the web view client and the page's UIDAIListener interface by hand. A host activity
 * starts a TorvenorOkycSession, and the SDK activity it requests is built from that intent. The
 * tests step through the captcha, OTP and share-code screens of the inner nav host, checking the
 * scripts the native side sends to the page as PageScripts records them. answerHost feeds the SDK
 * activity's result back to the host, where the session's listener records success or failure.
 */
package `in`.torvenor.sdk.kyc

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.kyc.offline.OKycResponseListener
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse
import `in`.torvenor.sdk.kyc.offline.ui.OfflineKycWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The host app of the example: starts an offline eKYC session and keeps the answer. */
class OkycHostApp : ComponentActivity(), OKycResponseListener {
    val session = TorvenorOkycSession()
    /**
     * Stays null until a callback arrives; each callback also stores the response.
     */
    var succeeded: Boolean? = null
    var response: OKycResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity passes itself, which is also the response listener. The test below shows
        // that init refuses a plain ComponentActivity that is not one.
        session.init(this, TorvenorConfig())
    }

    override fun onOKycSuccess(response: OKycResponse) {
        succeeded = true
        this.response = response
    }

    override fun onOKycFailure(response: OKycResponse) {
        succeeded = false
        this.response = response
    }
}

/** A host app that hands the session a listener of its own, which nothing else keeps. */
class OkycListenerHostApp : ComponentActivity() {
    val session = TorvenorOkycSession()
    var response: OKycResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing but the session refers to this listener, so a result that still arrives after a
        // garbage collection shows the session holds on to it.
        session.init(this, TorvenorConfig(), object : OKycResponseListener {
            override fun onOKycSuccess(response: OKycResponse) { this@OkycListenerHostApp.response = response }
            override fun onOKycFailure(response: OKycResponse) { this@OkycListenerHostApp.response = response }
        })
    }
}

/** Keeps every script the native side sends to the page (Robolectric's web view keeps only the last). */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    @Implementation
    public override fun loadUrl(url: String) {
        // Every call is recorded before the shadow's own handling, so earlier scripts are not lost
        // when a later one replaces lastLoadedUrl.
        sent.add(url)
        super.loadUrl(url)
    }

    companion object {
        /**
         * Shared by every shadowed web view in the process. The shadow only adds to it, so start()
         * clears it.
         */
        val sent = ArrayList<String>()
    }
}

/** Robolectric runs no page: the UIDAI site's side is played through the page's callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PageScripts::class])
class OfflineKycTest {
    private lateinit var app: OkycHostApp
    private lateinit var request: Intent
    private lateinit var kyc: TorvenorActivity
    private lateinit var outer: NavHostFragment
    private lateinit var page: OfflineKycWebView
    private val webView get() = page.binding!!.webView
    private val client get() = shadowOf(webView).webViewClient
    private val uidai get() = shadowOf(webView).getJavascriptInterface("UIDAIListener") as OfflineKycWebView
    /**
     * steps is the nav host inside the offline screen's fragment. screen is re-read on each
     * access, so it follows the current step as navigation moves on.
     */
    private val steps get() = outer.childFragmentManager.primaryNavigationFragment!!.childFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment
    private val screen: View get() = steps.childFragmentManager.primaryNavigationFragment!!.requireView()
    private val sent get() = PageScripts.sent

    /**
     * Advances the main looper's clock by ms, running the delayed tasks the SDK posted within that
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun <T : View> view(id: Int): T = screen.findViewById<T>(id)!!
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * True when any one script sent so far contains every given part, for example both the captcha
     * element and the setCaptcha call.
     */
    private fun sentWith(vararg parts: String) = sent.any { url -> parts.all { url.contains(it) } }

    private fun start() {
        // The list is shared, so it is cleared first; otherwise it would still hold scripts from
        // earlier tests.
        sent.clear()
        app = Robolectric.buildActivity(OkycHostApp::class.java).setup().get()
        // start makes the host call startActivityForResult; that intent, with its config and
        // navigation graph extras, builds the SDK activity.
        app.session.start()
        request = shadowOf(app).nextStartedActivityForResult.intent
        kyc = Robolectric.buildActivity(TorvenorActivity::class.java, request).setup().get()
        idle(100)
        outer = kyc.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        // The page fragment sits in loading_container of the outer destination's fragment.
        page = outer.childFragmentManager.primaryNavigationFragment!!.childFragmentManager.findFragmentById(R.id.loading_container) as OfflineKycWebView
    }

    /** The site loads, the login is clicked, the login page asks for a captcha and shows it. */
    private fun reachCaptcha() {
        start()
        // Each onPageFinished stands for the page finishing that address, and buttonClicked
        // reports the login button being pressed.
        client.onPageFinished(webView, "https://myaadhaar.uidai.gov.in/")
        uidai.buttonClicked("login")
        client.onPageFinished(webView, "https://tathya.uidai.gov.in/login")
        // A captcha request seen by the client leads the native side to send a script that reads
        // the captcha_block image back through setCaptcha; two seconds of idling let it go out.
        client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://tathya.uidai.gov.in/api/generateCaptcha")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "POST"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        idle(2000)
        assertTrue(sentWith("captcha_block", "UIDAIListener.setCaptcha"))
        // A real 20 by 8 JPEG, so the captcha data URL decodes into a bitmap on the screen.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        uidai.setCaptcha("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg.toByteArray()))
        idle(100)
    }

    private fun reachOtp() {
        reachCaptcha()
        type(R.id.aadhaar_input, "999988887777")
        type(R.id.captcha_input, "Ab12c")
        click(R.id.submit)
        // The page's message "OTP Generation Successful" moves the steps to the OTP screen.
        uidai.messageChange(null, "OTP Generation Successful")
        idle(100)
    }

    private fun reachShareCode() {
        reachOtp()
        type(R.id.otp_input, "123456")
        click(R.id.submit)
        client.onPageFinished(webView, "https://myaadhaar.uidai.gov.in/auth/redirect")
        uidai.buttonClicked("offline ekyc")
        // the page reports the code once the share-code listener is on it
        idle(1000)
        uidai.shareCode("4321")
        idle(500)
    }

    /** The SDK activity ends; the host app gets its result as it would from Android. */
    private fun answerHost(): OKycResponse {
        assertTrue(kyc.isFinishing)
        // receiveResult runs the host's activity-result path, which reaches the listener through
        // the session.
        shadowOf(app).receiveResult(request, shadowOf(kyc).resultCode, shadowOf(kyc).resultIntent)
        return app.response!!
    }

    @Test
    fun sessionOpensOfflineKycInTheSdkActivity() {
        // start before init fails with INIT_NOT_CALLED. init with an activity that is not a
        // listener fails with UNIMPLEMENTED_RESPONSE_LISTENER.
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED, assertThrows(TorvenorException::class.java) { TorvenorOkycSession().start() }.errorCode)
        val noListener = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val e = assertThrows(TorvenorException::class.java) { TorvenorOkycSession().init(noListener, TorvenorConfig()) }
        assertEquals(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER, e.errorCode)

        start()
        // The request carries OKYC mode in its config and the okyc graph. The SDK opens the
        // offline screen at its aadhaar step and loads the UIDAI site.
        assertEquals(KycMode.OKYC, (request.getSerializableExtra("config") as TorvenorConfig).kycMode)
        assertEquals(R.xml.okyc, request.getIntExtra("navigation_graph", 0))
        assertEquals(R.id.offlineKycFragment, outer.navController.currentDestination!!.id)
        assertEquals(R.id.aadhaarScreen, steps.navController.currentDestination!!.id)
        assertEquals("https://myaadhaar.uidai.gov.in", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun captchaShowsAndSubmitFillsThePageThenOtpScreenFollows() {
        reachCaptcha()
        assertTrue(view<ImageView>(R.id.captcha_image).drawable is BitmapDrawable)
        type(R.id.aadhaar_input, "999988887777")
        type(R.id.captcha_input, "Ab12c")
        click(R.id.submit)
        // The typed values reach the page's uid and captcha fields by script, as quoted strings.
        assertTrue(sentWith("getElementById('uid')", "\"999988887777\""))
        assertTrue(sentWith("getElementById('captcha')", "\"Ab12c\""))
        // The list is cleared so the next check sees only later scripts. The submit click is sent
        // to the page after about a second, hence 1100 ms.
        sent.clear()
        idle(1100)
        assertTrue(sentWith("getElementById('submit-btn')"))
        uidai.messageChange(null, "OTP Generation Successful")
        idle(100)
        assertEquals(R.id.otpScreen, steps.navController.currentDestination!!.id)
    }

    @Test
    fun otpSubmitAndResendThenShareCodeScreenKeepsTheCode() {
        reachOtp()
        uidai.resentOtpMessageChange("Resend OTP in 30 seconds")
        idle(100)
        // The page's text is shortened, so 30 seconds shows as 30 s, and resend stays disabled
        // while the countdown runs.
        assertEquals("Resend OTP in 30 s", view<TextView>(R.id.resend_timer).text.toString())
        assertFalse(view<View>(R.id.resend).isEnabled)
        uidai.resentOtpMessageChange("Resend OTP in 1 second")
        // With 1 second left, a little over a second of idling re-enables resend.
        idle(1100)
        assertTrue(view<View>(R.id.resend).isEnabled)
        click(R.id.resend)
        // Resend clicks the page's submit button again and then disables itself.
        assertTrue(sent.last().contains("getElementById('submit-btn')"))
        idle(50)
        assertFalse(view<View>(R.id.resend).isEnabled)

        type(R.id.otp_input, "123456")
        click(R.id.submit)
        assertTrue(sentWith("getElementById('otp')", "\"123456\""))
        // Finishing the redirect page and then pressing the offline ekyc button moves the steps to
        // the share-code screen.
        client.onPageFinished(webView, "https://myaadhaar.uidai.gov.in/auth/redirect")
        uidai.buttonClicked("offline ekyc")
        idle(100)
        assertEquals(R.id.shareCodeScreen, steps.navController.currentDestination!!.id)
        uidai.shareCode("4321")
        idle(500)
        // The code the page reports fills the code field.
        assertEquals("4321", view<EditText>(R.id.code_input).text.toString())
    }

    @Test
    fun downloadedZipReachesTheHostWithTheShareCode() {
        reachShareCode()
        click(R.id.download)
        sent.clear()
        idle(2100)
        // About two seconds after download is pressed, a script clicks the second matching
        // download element on the page.
        assertTrue(sentWith("button_btn__1dRFj", "download[1].click()"))
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("offline_aadhaar.xml")); it.write("<OfflinePaperlessKyc/>".toByteArray()) }
        }.toByteArray()
        // The page's file arrives as a base64 data URL of a zip holding offline_aadhaar.xml. The
        // response's aadhaarXML must point at a file with exactly these bytes.
        shadowOf(webView).downloadListener.onDownloadStart("data:text/plain;base64," + Base64.getEncoder().encodeToString(zip), "ua", "attachment", "text/plain", zip.size.toLong())
        idle(100)
        val response = answerHost()
        assertEquals(true, app.succeeded)
        assertEquals(1001, response.code)
        assertEquals("4321", response.shareCode)
        assertArrayEquals(zip, File(response.aadhaarXML!!.path!!).readBytes())
        // the download's 20 s timeout ended with it: no restart follows that fails the session after its success
        idle(60_000)
        assertEquals(1001, shadowOf(kyc).resultCode)
    }

    @Test
    fun aListenerOnlyTheSessionKeepsGetsTheResult() {
        val host = Robolectric.buildActivity(OkycListenerHostApp::class.java).setup().get()
        host.session.start()
        val request = shadowOf(host).nextStartedActivityForResult.intent
        val collected = WeakReference(Any())
        // A throwaway weak reference is cleared only after a collection has run, so the loop
        // forces at least one GC before the result arrives. A listener reachable only weakly would
        // be gone by then.
        while (collected.get() != null) System.gc()
        shadowOf(host).receiveResult(request, Activity.RESULT_CANCELED, null)
        // RESULT_CANCELED with no data reaches the listener with the message OKYC Failure.
        assertEquals("OKYC Failure", host.response!!.message)
    }

    @Test
    fun failedDownloadAndCancelReachOnOKycFailure() {
        start()
        // A download with a plain https URL instead of data fails: the host gets error code 1002
        // and the message Offline eKyc Failure.
        shadowOf(webView).downloadListener.onDownloadStart("https://myaadhaar.uidai.gov.in/download", "ua", "attachment", "application/zip", 0L)
        idle(100)
        var response = answerHost()
        assertEquals(false, app.succeeded)
        assertEquals(1002, response.errorCode)
        assertEquals("Offline eKyc Failure", response.message)

        // The second start in the same test is cancelled through the back dialog, and the host
        // gets error code -1000.
        start()
        kyc.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        response = answerHost()
        assertEquals(false, app.succeeded)
        assertEquals(-1000, response.errorCode)
    }
}
