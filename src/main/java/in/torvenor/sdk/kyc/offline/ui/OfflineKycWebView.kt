/*
 * Drives the identity portal's website inside a WebView to obtain an offline eKYC file. Each page
 * load triggers injected JavaScript that clicks login and then the offline eKYC card. The page
 * reports back through the UIDAIListener bridge methods, while the native screens in the shared
 * OkycViewModel push the number, captcha, OTP and share code into the page through the
 * KycWebCallback overrides. Every wait is a coroutine Job kept in a field, so the event that ends
 * the wait cancels it, and most of these timeouts end in restartFromBeginning. errorCount is
 * shared by onReceivedError and restartFromBeginning; once it passes 3 the flow closes with code
 * 1002, while a decoded download is returned with code 1001.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import resources.R
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kyc.KycWebCallback
import kyc.ZipUtils
import viewmodel.OkycViewModel

class OfflineKycWebView : WebviewFragment(), KycWebCallback {

    /**
     * Scoped to the activity, so the native screens and this fragment share captcha, OTP, share
     * code and screen state.
     */
    private val kycViewModel: OkycViewModel by activityViewModels { OkycViewModel.factory() }

    /**
     * Handles to pending polls and timeouts; an event that makes one unnecessary cancels it, e.g.
     * loginJob stops once the login click is reported or the OTP page loads.
     */
    private var loginJob: Job? = null
    private var restartJob: Job? = null
    private var offlineKycJob: Job? = null
    private var captchaJob: Job? = null
    private var messageJob: Job? = null
    /**
     * Five-try share code poll that ends in a restart unless shareCode reports input first.
     */
    var shareCodeJob: Job? = null
    /**
     * Twenty-second download timeout, cancelled by onDownloadStart.
     */
    private var downloadJob: Job? = null
    /**
     * Repeating reload watchdog, cancelled whenever any page finishes loading.
     */
    private var reloadJob: Job? = null

    /**
     * Failure budget counted by both WebView errors and restarts and never reset here; one
     * received error plus the restart it schedules moves the count from 0 to 2.
     */
    private var errorCount: Int = 0

    /**
     * Registers this fragment under the name UIDAIListener that the injected scripts call, and as
     * the callback the native screens use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadingMessage.set(getString(R.string.starting_uidai))
        viewModel.jsInterfaces.add(JSInterface("UIDAIListener", this))
        kycViewModel.setWebCallback(this)
        viewModel.setCancelMessage(R.string.kyc_cancel_message)
    }

    /**
     * Starts the watchdog as soon as the view exists, so a first load that never finishes is
     * retried.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waitForCompletionAndReload()
    }

    /**
     * The first three errors schedule a restart after 4 s, and from the fourth the base class
     * handling runs instead.
     */
    override fun onReceivedError(errorCode: Int, description: String?) {
        errorCount++

        if (errorCount <= 3) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(4000)
                restartFromBeginning()
            }
        } else {
            super.onReceivedError(errorCode, description)
        }
    }

    /**
     * Start page for the first load and for every restartFromBeginning.
     */
    override fun getUrl(): String {
        return "https://myaadhaar.uidai.gov.in"
    }

    /**
     * The file arrives as a data URL, not a network download, so the payload is decoded locally.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        if (url != null) {
            // A download has arrived, so the 20 s timeout set by downloadXml must not restart the flow.
            downloadJob?.cancel()
            // Splitting on the PDF or text prefix leaves the base64 payload at index 1; with
            // neither prefix the split has one element, rawData[1] throws, and the catch closes
            // with 1002.
            val rawData = if (url.contains("data:application/pdf;base64,")) {
                url.split("data:application/pdf;base64,")
            } else {
                url.split("data:text/plain;base64,")
            }

            try {
                val rawXml = ByteArrayInputStream(Base64.decode(rawData[1], Base64.DEFAULT))
                val zipFile = ZipUtils.createZipFile(context)
                ZipUtils.writeStreamToFile(rawXml, zipFile)
                rawXml.close()
                val zipFileUri = Uri.fromFile(zipFile)
                // The only success path: the decoded bytes are written unchanged to the file from
                // ZipUtils.createZipFile and returned as a file Uri.
                deliverResult(1001, "Success", zipFileUri)
            } catch (e: Exception) {
                failureClose()
            }
        } else {
            // A download without a URL is treated like a stuck page.
            restartFromBeginning()
        }
    }

    /**
     * Called by the MutationObserver from addMessageChangeObserver whenever main-message or
     * otp-message changes, and with (null, null) once the observer exists.
     */
    @JavascriptInterface
    fun messageChange(mainMessage: String?, otpMessage: String?) {
        // Any call, including the (null, null) one, proves the observer is installed, so the
        // installing loop is stopped.
        messageJob?.cancel()

        kycViewModel.errorMessage.set(mainMessage)
        kycViewModel.toastMessage.set(otpMessage)

        if (!otpMessage.isNullOrEmpty()) {
            // A successful OTP message moves the native UI to the OTP screen; the return skips the
            // main-message checks.
            if (otpMessage.contains("OTP Generation Successful", ignoreCase = true)) {
                lifecycleScope.launch(Dispatchers.Main) {
                    findNavController().popBackStack(R.id.offlineKycFragment, false)
                    kycViewModel.currentScreen.set(OkycScreen.OTP)
                }

                return
            }
        }

        if (!mainMessage.isNullOrEmpty()) {
            // A wrong OTP sends the user back to the number screen without reloading the page,
            // while an expired session reloads from the start.
            if (mainMessage.contains("Invalid OTP", ignoreCase = true)) {
                onFailure()
            }
            else if (mainMessage.contains("session expired", ignoreCase = true)) {
                kycViewModel.captchaLoadingMessage.set("Session expired, logging again")
                restartFromBeginning()
            }
        }
    }

    /**
     * Receives the resend-otp element's text each time it changes.
     */
    @JavascriptInterface
    fun resentOtpMessageChange(wait: String?) {
        if (wait == null) {
            return
        }

        // Keeps only digits, e.g. "Resend in 45 s" becomes 45; text without digits leaves "",
        // toInt throws, and the call is ignored.
        val digits = wait.replace("[^0-9]".toRegex(), "")

        try {
            val seconds = digits.toInt()

            // While the counter still holds the 60 set by resendOtp, a reported 1 is dropped
            // entirely; otherwise 1 is shown now, 0 one second later and one less a second after
            // that.
            if (seconds == 1) {
                if (kycViewModel.resendOtpSeconds.get() == 60) {
                    return
                }

                lifecycleScope.launch {
                    delay(1000)
                    kycViewModel.resendOtpSeconds.set(0)

                    delay(1000)
                    kycViewModel.resendOtpSeconds.set(kycViewModel.resendOtpSeconds.get() - 1)
                }
            }

            kycViewModel.resendOtpSeconds.set(seconds)
        } catch (_: NumberFormatException) {
            // ok
        }
    }

    /**
     * Any report, including the empty one sent when the listener is installed, cancels the share
     * code poll and its restart.
     */
    @JavascriptInterface
    fun shareCode(code: String?) {
        shareCodeJob?.cancel()
        kycViewModel.shareCode.set(code)
    }

    /**
     * Injected scripts call this just before clicking the matching element.
     */
    @JavascriptInterface
    fun buttonClicked(button: String) {
        if (button == "login") {
            kycViewModel.loginClicked.set(true)
            loginJob?.cancel()

            // Login starts a navigation, so the clickLogin loop is stopped and a fresh reload
            // watchdog covers the next page.
            waitForCompletionAndReload()
        } else if (button == "offline ekyc") {
            offlineKycJob?.cancel()
            kycViewModel.loading.set(false)

            // After the offline eKYC card is clicked, the share code screen is shown and the input
            // is focused and hooked up to five times at 1 s intervals; without a shareCode report
            // in about 5 s the flow restarts.
            lifecycleScope.launch(Dispatchers.Main) {
                kycViewModel.currentScreen.set(OkycScreen.SHARE_CODE)
                shareCodeJob?.cancel()
                shareCodeJob = lifecycleScope.launch(Dispatchers.Main) {
                    repeat(5) {
                        delay(1000)
                        focusShareCodeInput()
                        installShareCodeListener()
                    }

                    restartFromBeginning()
                }
            }
        }
    }

    /**
     * Called by the empty-page check injected in onPageFinished.
     */
    @JavascriptInterface
    fun onHTMLError() {
        restartFromBeginning()
    }

    /**
     * Receives the src of the captcha image; only a JPEG data URL with a payload after the prefix
     * is used, and anything else is ignored, so readCaptcha keeps polling.
     */
    @JavascriptInterface
    fun setCaptcha(rawCaptcha: String?) {
        kycViewModel.captchaLoadingMessage.set("")

        val rawCaptchaList = rawCaptcha?.split("data:image/jpeg;base64,")

        if (rawCaptchaList != null && rawCaptchaList.size > 1) {
            // A usable image ends the captcha poll and its restart.
            captchaJob?.cancel()

            val captchaBytes = Base64.decode(rawCaptchaList[1], Base64.DEFAULT)
            // BitmapFactory returns null for bytes it cannot decode, which leaves the native image
            // empty.
            val captchaBitmap = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.size)
            kycViewModel.captchaImage.set(captchaBitmap)
            // Typed input is cleared only when the image came from a requested refresh, so a first
            // image keeps what the user entered.
            if (kycViewModel.captchaRefreshing.get() == true) {
                kycViewModel.captchaInput.set("")
            }
            kycViewModel.captchaRefreshing.set(false)
        }
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)

        if (url == null) {
            return
        }

        // Any finished page means loading is not stuck, so the watchdog stops.
        reloadJob?.cancel()

        when {
            // Must stay before the plain host check, whose substring also matches this redirect
            // URL.
            url.contains("myaadhaar.uidai.gov.in/auth/redirect") -> {
                clickOfflineKyc()
            }

            url.contains("myaadhaar.uidai.gov.in") -> {
                loginJob?.cancel()
                loginJob = lifecycleScope.launch(Dispatchers.Main) {
                    clickLogin()
                }
            }

            // Only reached for URLs outside the first host.
            url.contains("failed", ignoreCase = true) || url.contains("invalidsession", ignoreCase = true) -> {
                restartFromBeginning()
            }

            // The OTP login page gets the message observers; any page on this host ends the login
            // loop.
            url.contains("tathya.uidai.gov.in") -> {
                if (url.contains("/login")) {
                    messageJob = lifecycleScope.launch(Dispatchers.Main) {
                        addMessageChangeObserver()
                    }
                }

                loginJob?.cancel()
            }
        }

        // Restart when the loaded page turns out to be (nearly) empty
        lifecycleScope.launch(Dispatchers.Main) {
            // Two seconds after every page finish, a body shorter than 500 characters calls
            // onHTMLError and so restarts.
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var htmlBody = document.body.innerHTML;if(!htmlBody || htmlBody.length < 500){UIDAIListener.onHTMLError()};}) ();")
        }
    }

    /**
     * Watching requests rather than page loads also catches captcha fetches made by page scripts;
     * each one restarts the ten-try readCaptcha poll.
     */
    override fun shouldInterceptRequest(request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.shouldInterceptRequest(request, errorResponse)
        if (request?.url.toString().contains("generateCaptcha", ignoreCase = true)) {
            captchaJob?.cancel()
            captchaJob = lifecycleScope.launch {
                readCaptcha()
            }
        }
    }

    /**
     * Does nothing while readCaptcha is still polling, so a pending image is not cleared again.
     */
    override fun reloadCaptchaIfIdle() {
        if (captchaJob?.isActive == true) {
            return
        }

        reloadCaptcha()
    }

    override fun resendOtp() {
        kycViewModel.otpText.set("")
        // 60 is also the value resentOtpMessageChange checks to drop a stale 1.
        kycViewModel.resendOtpSeconds.set(60)
        binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.getElementById('submit-btn');if(submitBtn){submitBtn.click();}})();")
    }

    override fun setAadhaarCaptcha(aadhaarNumber: String?, captchaCode: String?) {
        // Values go through jsStringLiteral, so quotes or backslashes cannot end the script
        // string.
        binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementById('uid');if(inputElement){inputElement.value = ${jsStringLiteral(aadhaarNumber.toString())};}}) ();")
        binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementById('captcha');if(inputElement){inputElement.value = ${jsStringLiteral(captchaCode.toString())};}}) ();")
        // Submit is clicked one second after both fields are filled.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.getElementById('submit-btn');if(submitBtn){submitBtn.click();}})();")
        }
    }

    override fun submitOtp(otp: String) {
        // Fills the OTP, sends keyup to the field, clicks the first button with id submit, and
        // then watches for the resulting navigation.
        binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementById('otp');if(inputElement){inputElement.value = ${jsStringLiteral(otp)};}inputElement.dispatchEvent(new KeyboardEvent('keyup',{'key':'ENTER'}));}) ();")
        binding?.webView?.loadUrl("javascript:(function(){var submitBtn = document.querySelectorAll('button[id=\"submit\"]'); if(submitBtn){submitBtn[0].click();}})();")

        waitForCompletionAndReload()
    }

    /**
     * Clicks the second matching button after 2 s; unless onDownloadStart cancels downloadJob
     * within 20 s, the flow restarts and the downloading flag is cleared.
     */
    override fun downloadXml() {
        kycViewModel.downloadingXml.set(true)

        lifecycleScope.launch(Dispatchers.Main) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:(function(){var download = document.querySelectorAll(\"button[class='button_btn__1dRFj']\");if(download) {download[1].click();}}) ();")
        }

        downloadJob?.cancel()

        downloadJob = lifecycleScope.launch {
            delay(20000)
            restartFromBeginning()
            kycViewModel.downloadingXml.set(false)
        }
    }

    override fun restoreShareCodeFocus() {
        focusShareCodeInput()
    }

    /**
     * Closes without a file under the caller's code and message.
     */
    override fun close(errorCode: Int, message: String) {
        deliverResult(errorCode, message, null)
    }

    /**
     * Tries every 2 s, up to 20 times, to install two MutationObservers; window flags make
     * repeated installs no-ops, and the (null, null) report from the message script cancels
     * messageJob, ending this loop, which has no restart of its own.
     */
    private suspend fun addMessageChangeObserver() {
        repeat(20) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){if(window.resendOtpObserver){return;}var resendOtp = document.getElementById('resend-otp');\n" +
                    "const config = {characterData: true, attributes: true, childList: true, subtree: true };\n" +
                    "const callback = (mutationList, observer) => {\n" +
                    "  for (const mutation of mutationList) {\n" +
                    "      UIDAIListener.resentOtpMessageChange(resendOtp.innerHTML ? resendOtp.innerHTML : null);\n" +
                    "  }\n" +
                    "};\n" +
                    "window.resendOtpObserver = new MutationObserver(callback);\n" +
                    "window.resendOtpObserver.observe(resendOtp, config);}) ();")
            binding?.webView?.loadUrl("javascript:window.onload = (function(){if(window.messageChangeObserver) {UIDAIListener.messageChange(null,null); return;}var mainMessage = document.getElementById('main-message');\n" +
                    "var otpMessage = document.getElementById('otp-message');\n" +
                    "var resendOtp = document.getElementById('resend-otp');\n" +
                    "const config = {characterData: true, attributes: true, childList: true, subtree: true };\n" +
                    "const callback = (mutationList, observer) => {\n" +
                    "  for (const mutation of mutationList) {\n" +
                    "      UIDAIListener.messageChange(mainMessage.innerHTML ? mainMessage.innerHTML : null ,otpMessage.innerHTML ? otpMessage.innerHTML : null);\n" +
                    "  }\n" +
                    "};\n" +
                    "window.messageChangeObserver = new MutationObserver(callback);\n" +
                    "window.messageChangeObserver.observe(mainMessage, config);\n" +
                    "window.messageChangeObserver.observe(otpMessage, config);UIDAIListener.messageChange(null,null);}) ();")
        }
    }

    private fun jsStringLiteral(value: String): String {
        val builder = StringBuilder("\"")
        for (c in value) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') {
                builder.append(c)
            } else {
                builder.append("\\u").append(Integer.toHexString(c.code).padStart(4, '0'))
            }
        }
        return builder.append('"').toString()
    }

    private fun installShareCodeListener() {
        // The empty report sent right after hooking keyup is what stops the share code poll.
        binding?.webView?.loadUrl("javascript:(function() {" +
                "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
                "if(!inputElement) return;" +
                "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) {" +
                "            UIDAIListener.shareCode(inputElement.value);" +
                "        });" +
                "UIDAIListener.shareCode('');" +
                "})()")
    }

    /**
     * Gives the WebView Android focus first, then has the page mark the share code field numeric,
     * focus it and click it.
     */
    private fun focusShareCodeInput() {
        if (binding?.webView?.hasFocus() != true) {
            binding?.webView?.requestFocus()
        }

        binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\"shareCode\"]');if(!inputElement) return;inputElement.setAttribute('pattern','[0-9]*');inputElement.setAttribute('inputmode','numeric');inputElement.focus();inputElement.click();}) ();")
    }

    /**
     * Clears both the native image and the page image src, so readCaptcha cannot read the old
     * captcha back before the refresh button loads a new one.
     */
    fun reloadCaptcha() {
        kycViewModel.captchaImage.set(null)

        lifecycleScope.launch(Dispatchers.Main) {
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var captchaBlock = document.getElementById('captcha_block');if(!captchaBlock) return;captchaBlock.firstChild.src = ''; document.querySelectorAll('button[class=\"fa fa-refresh icon-style\"]')[0].click();}) ();")
        }
    }

    private suspend fun readCaptcha() {
        // Ten tries at 2 s; the 5th and 9th (retry 4 and 8) also request a new image, and after
        // about 20 s without setCaptcha cancelling the job, the flow restarts.
        repeat(10) { retry ->
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var captchaBlock = document.getElementById('captcha_block');if(captchaBlock){UIDAIListener.setCaptcha(captchaBlock.firstChild.getAttribute('src'));}}) ();")
            // Ask the page for a fresh captcha on some of the retries
            if (retry == 4 || retry == 8) {
                reloadCaptcha()
            }
        }

        restartFromBeginning()
    }

    /**
     * Runs as loginJob; the script reports buttonClicked('login') before clicking, which cancels
     * this loop, otherwise ten tries end in a restart.
     */
    private suspend fun clickLogin() {
        repeat(10) {
            delay(2000)
            binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('button[class=\"button_btn__1dRFj\"]');if(inputElement){UIDAIListener.buttonClicked('login');inputElement.click();}}) ();")
        }

        restartFromBeginning()
    }

    /**
     * Looks for the service card whose text contains "offline ekyc" every 2 s; buttonClicked
     * cancels the loop, otherwise ten tries end in a restart.
     */
    private fun clickOfflineKyc() {
        offlineKycJob?.cancel()

        offlineKycJob = lifecycleScope.launch(Dispatchers.Main) {
            repeat(10) {
                delay(2000)
                binding?.webView?.loadUrl("javascript:window.onload = (function(){var cards = document.querySelectorAll('.service-card');" +
                        "if(!cards) return;" +
                        " for(let i = 0; i < cards.length; i++){" +
                        "if(cards[i].innerHTML.toLowerCase().includes('offline ekyc')){" +
                        "UIDAIListener.buttonClicked('offline ekyc');" +
                        "cards[i].click();" +
                        "break;" +
                        "}}}) ();")
            }

            restartFromBeginning()
        }
    }

    /**
     * Disables the back handler and posts the code, message, current share code and file Uri under
     * the key offline_ekyc_result.
     */
    private fun deliverResult(code: Int, message: String?, xml: Uri?) {
        onBackPressedCallback?.isEnabled = false
        val result = bundleOf(
            "response_code" to code,
            "message" to message,
            "share_code" to kycViewModel.shareCode.get(),
            "aadhaar_xml" to xml
        )

        requireActivity().supportFragmentManager.setFragmentResult("offline_ekyc_result", result)
    }

    private fun failureClose() {
        lifecycleScope.launch(Dispatchers.Main) {
            close(1002, "Offline eKyc Failure")
        }
    }

    /**
     * Clears the captcha state and returns to the number screen while the page stays where it is.
     */
    private fun onFailure() {
        kycViewModel.captchaInput.set("")
        kycViewModel.captchaImage.set(null)

        lifecycleScope.launch(Dispatchers.Main) {
            findNavController().popBackStack(R.id.offlineKycFragment, false)
            kycViewModel.currentScreen.set(OkycScreen.AADHAAR)
        }
    }

    /**
     * Each call uses one unit of the failure budget; the fourth overall closes with 1002 instead
     * of reloading.
     */
    private fun restartFromBeginning() {
        ++errorCount

        if (errorCount > 3) {
            failureClose()
        } else {
            if (kycViewModel.currentScreen.get() != OkycScreen.AADHAAR) {
                kycViewModel.currentScreen.set(OkycScreen.AADHAAR)
            }
            kycViewModel.captchaInput.set("")
            kycViewModel.otpText.set("")
            kycViewModel.captchaImage.set(null)
            kycViewModel.captchaLoadingMessage.set(getString(R.string.loading_captcha))

            restartJob?.cancel()
            restartJob = lifecycleScope.launch(Dispatchers.Main) {
                kycViewModel.loginClicked.set(false)
                binding?.webView?.stopLoading()
                // Setting null before the start address makes the second set differ from the
                // current value.
                viewModel.getUrl().set(null)
                viewModel.getUrl().set(getUrl())

                waitForCompletionAndReload()
            }
        }
    }

    /**
     * Unless a finished page cancels it, reloads at 10, 20 and 30 s and then calls failureClose
     * right after the third reload, without waiting for that reload to finish.
     */
    private fun waitForCompletionAndReload() {
        reloadJob?.cancel()
        reloadJob = lifecycleScope.launch {
            repeat(3) {
                delay(10000)
                binding?.webView?.reload()
            }

            failureClose()
        }
    }
}
