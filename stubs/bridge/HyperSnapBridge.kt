// Stand-in for the KYC capture SDK's bridge (HyperSnap): its init and its face, document and
// barcode captures. Init succeeds; the captures are issue 18's and fail as not implemented.
package bridge

import android.app.Activity
import android.content.Context
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import org.json.JSONObject

class HVError(val errorCode: Int, val errorMessage: String?)

class HVBridgeException(val hvResponse: JSONObject?, val hvError: HVError?) : Exception(hvError?.errorMessage)

private var initialized = false

fun isHyperSnapInitialized() = initialized

/** Returns the init error, none here. */
suspend fun initHyperSnapSdk(context: Context, config: HyperKycConfig, useLocation: Boolean): HVError? {
    initialized = true
    return null
}

suspend fun updateHyperSnapConfig(config: HyperKycConfig) = Unit

suspend fun startFaceCapture(activity: Activity, transactionId: String, module: WorkflowModule.FaceModule): JSONObject =
    TODO("face capture: issue 18")

suspend fun startDocCapture(activity: Activity, transactionId: String, module: WorkflowModule.DocModule): JSONObject =
    TODO("document capture: issue 18")

suspend fun startBarcodeCapture(activity: Activity, module: WorkflowModule.BarcodeModule): JSONObject =
    TODO("barcode capture: issue 18")
