package viewmodel

import android.graphics.Bitmap
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import kyc.KycWebCallback

/**
 * State of the offline eKYC flow, scoped to the activity: OfflineKycWebView sets what it reads from
 * the UIDAI page, the step screens show it, and their actions reach the page through the web
 * callback.
 */
class OkycViewModel : ViewModel() {
    private var webCallback: KycWebCallback? = null

    val currentScreen = ObservableField(OkycScreen.AADHAAR)
    val isCompactLayout = ObservableBoolean()
    val isCaptchaVisible = ObservableBoolean()
    val isTermsAccepted = ObservableBoolean()
    val isBusy = ObservableBoolean()
    val loading = ObservableBoolean()
    val loginClicked = ObservableBoolean()
    val captchaRefreshing = ObservableBoolean()
    val downloadingXml = ObservableBoolean()
    val captchaImage = ObservableField<Bitmap?>()
    val captchaLoadingMessage = ObservableField("")
    val captchaInput = ObservableField("")
    val aadhaarNumber = ObservableField("")
    val mobileNumber = ObservableField("")
    val otpText = ObservableField("")
    val resendOtpSeconds = ObservableInt()
    val errorMessage = ObservableField<String?>()
    val toastMessage = ObservableField<String?>()
    val shareCode = ObservableField<String?>()

    fun setWebCallback(callback: KycWebCallback) {
        webCallback = callback
    }

    fun submitAadhaar() = webCallback?.setAadhaarCaptcha(aadhaarNumber.get(), captchaInput.get())

    fun reloadCaptcha() {
        captchaRefreshing.set(true)
        webCallback?.reloadCaptchaIfIdle()
    }

    fun submitOtp() = webCallback?.submitOtp(otpText.get().orEmpty())

    fun resendOtp() = webCallback?.resendOtp()

    fun downloadXml() = webCallback?.downloadXml()

    /** Puts the keyboard back on the page's share-code input, which the share-code screen mirrors. */
    fun refresh() = webCallback?.restoreShareCodeFocus()

    companion object {
        fun factory(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
    }
}
