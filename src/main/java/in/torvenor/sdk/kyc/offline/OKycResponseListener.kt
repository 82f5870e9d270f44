package `in`.torvenor.sdk.kyc.offline

import androidx.annotation.Keep
import `in`.torvenor.sdk.kyc.offline.model.OKycResponse

/** The host app's side of TorvenorOkycSession: how an offline eKYC ends. */
@Keep
interface OKycResponseListener {
    fun onOKycSuccess(response: OKycResponse)
    fun onOKycFailure(response: OKycResponse)
}
