package `in`.torvenor.sdk.kyc.offline

/** The step screen the offline eKYC flow shows. */
enum class OkycScreen { AADHAAR, OTP, SHARE_CODE }
