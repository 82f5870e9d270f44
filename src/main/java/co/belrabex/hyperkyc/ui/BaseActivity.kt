package co.belrabex.hyperkyc.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.brivebex.LoadingViewModel
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.data.models.result.HyperKycData
import com.google.gson.Gson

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

    // The upload step (issue 18).
    fun uploadFile(module: WorkflowModule.UploadModule, headers: Map<String, String>, url: String?, filePath: String?): Unit =
        TODO("upload step: issue 18")

    fun updateUploadResult(module: WorkflowModule.UploadModule, filePath: String?, uploaded: String): Unit =
        TODO("upload step: issue 18")

    companion object {
        const val CONFIG = "hyperKycConfig"

        /** The result: extras "status", "data" (JSON), "errorCode" and "errorMessage". */
        fun resultIntent(status: String, data: String?, errorCode: Int?, errorMessage: String?): Intent =
            Intent().putExtra("status", status).putExtra("data", data).putExtra("errorMessage", errorMessage).apply {
                errorCode?.let { putExtra("errorCode", it) }
            }
    }
}
