// Stand-in for the KYC capture SDK's bridge (HyperSnap): its init and its face, document and
// barcode captures. There is no camera: each capture answers what its caller has put in [captures]
// under "face", "doc" or "barcode" (a JSONObject, or an HVBridgeException to throw).
package bridge

import android.app.Activity
import android.content.Context
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import org.json.JSONObject

class HVError(val errorCode: Int, val errorMessage: String?)

class HVBridgeException(val hvResponse: JSONObject?, val hvError: HVError?) : Exception(hvError?.errorMessage)

/** The captures' answers, by kind; a kind with none put in fails as the SDK's "no camera" error. */
val captures = mutableMapOf<String, Any>()

private var initialized = false

fun isHyperSnapInitialized() = initialized

/** Returns the init error, none here. */
suspend fun initHyperSnapSdk(context: Context, config: HyperKycConfig, useLocation: Boolean): HVError? {
    initialized = true
    return null
}

suspend fun updateHyperSnapConfig(config: HyperKycConfig) = Unit

private fun capture(kind: String): JSONObject = when (val answer = captures[kind]) {
    is JSONObject -> answer
    is HVBridgeException -> throw answer
    else -> throw HVBridgeException(null, HVError(2, "no camera"))
}

suspend fun startFaceCapture(activity: Activity, transactionId: String, module: WorkflowModule.FaceModule): JSONObject =
    capture("face")

suspend fun startDocCapture(activity: Activity, transactionId: String, module: WorkflowModule.DocModule): JSONObject =
    capture("doc")

suspend fun startBarcodeCapture(activity: Activity, module: WorkflowModule.BarcodeModule): JSONObject =
    capture("barcode")
