package co.belrabex.hyperkyc.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.brivebex.LoadingViewModel
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.data.models.result.HyperKycData
import co.belrabex.hyperkyc.data.network.NetworkRepo
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Base of the KYC screens: reads the launch config from extra [CONFIG] (JSON), holds the workflow's
 * view model and hands the result back to the caller.
 */
abstract class BaseActivity : AppCompatActivity() {
    protected val mainVM: LoadingViewModel by viewModels()
    val hyperKycConfig: HyperKycConfig get() = mainVM.hyperKycConfig
    val hyperKycData: HyperKycData get() = mainVM.hyperKycData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainVM.hyperKycConfig = mainVM.gson.fromJson(intent.getStringExtra(CONFIG), HyperKycConfig::class.java)
        // The last module moving forward ends the workflow with all its results.
        mainVM.workflowFinished.observe(this) { finishWithResult("success", hyperKycData) }
    }

    fun finishWithResult(status: String, data: Any? = null, errorCode: Int? = null, errorMessage: String? = null) {
        setResult(RESULT_OK, resultIntent(status, data?.let { mainVM.gson.toJson(it) }, errorCode, errorMessage))
        finish()
    }

    /**
     * Sends the file at [filePath] to [url] with [headers]; a 2xx answer records it as uploaded and
     * moves the flow on, anything else ends the run with code 104.
     */
    fun uploadFile(module: WorkflowModule.UploadModule, headers: Map<String, String>, url: String?, filePath: String?) {
        lifecycleScope.launch {
            val sent = runCatching { File(filePath!!).asRequestBody("application/octet-stream".toMediaType()) }
                .mapCatching { NetworkRepo.customApiCall(url!!, "POST", headers, it).getOrThrow().use { r -> r.code } }
            if (sent.getOrNull() in 200..299) {
                updateUploadResult(module, filePath, "yes")
                mainVM.flowForward()
            } else {
                finishWithResult("error", errorCode = 104, errorMessage = "Upload failed: ${sent.exceptionOrNull()?.message ?: sent.getOrNull()}")
            }
        }
    }

    fun updateUploadResult(module: WorkflowModule.UploadModule, filePath: String?, uploaded: String) {
        hyperKycData.uploadResults[module.id] = mapOf("filePath" to filePath, "uploaded" to uploaded)
    }

    companion object {
        const val CONFIG = "hyperKycConfig"

        /** The result: extras "status", "data" (JSON), "errorCode" and "errorMessage". */
        fun resultIntent(status: String, data: String?, errorCode: Int?, errorMessage: String?): Intent =
            Intent().putExtra("status", status).putExtra("data", data).putExtra("errorMessage", errorMessage).apply {
                errorCode?.let { putExtra("errorCode", it) }
            }
    }
}
