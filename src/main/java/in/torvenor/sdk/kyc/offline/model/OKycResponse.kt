package `in`.torvenor.sdk.kyc.offline.model

import android.net.Uri
import androidx.annotation.Keep

/** Result of an offline eKYC: the share code and the downloaded Aadhaar ZIP on success (code 1001). */
@Keep
data class OKycResponse(
    var code: Int = 0,
    var message: String? = null,
    var shareCode: String? = null,
    var aadhaarXML: Uri? = null,
    var errorCode: Int? = null,
)
