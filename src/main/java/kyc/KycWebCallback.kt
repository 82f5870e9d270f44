package kyc

/** What the offline eKYC screens ask of the web view that drives the UIDAI page. */
interface KycWebCallback {
    fun setAadhaarCaptcha(aadhaarNumber: String?, captchaCode: String?)
    fun reloadCaptchaIfIdle()
    fun submitOtp(otp: String)
    fun resendOtp()
    fun downloadXml()
    fun restoreShareCodeFocus()
}
