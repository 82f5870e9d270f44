/*
 * Parses the caller's config and loads the workflow definition in a coroutine. It then starts
 * MainActivity with the completed config and returns whatever MainActivity returns as its own
 * result. A failed fetch ends at once with an error result in MainActivity's format, with code
 * 104.
 */
package game

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.network.NetworkRepo
import co.belrabex.hyperkyc.ui.BaseActivity
import co.belrabex.hyperkyc.ui.MainActivity
import com.google.gson.Gson
import kotlinx.coroutines.launch

/**
 * The KYC launch: reads the "args" JSON (a HyperKycConfig), fetches its workflow config, runs the
 * workflow in MainActivity and ends with MainActivity's result as its own.
 */
class BelraBex : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the KYC activity has already been started, and its result still arrives
        // in onActivityResult.
        if (savedInstanceState != null) return
        val gson = Gson()
        val config = gson.fromJson(intent.getStringExtra("args"), HyperKycConfig::class.java)
        lifecycleScope.launch {
            runCatching { NetworkRepo.fetchWorkflowConfig(config.appId!!, config.workflowId, cacheDir) }
                .onSuccess {
                    config.workflowConfig = it
                    val kyc = Intent(this@BelraBex, MainActivity::class.java).putExtra(BaseActivity.CONFIG, gson.toJson(config))
                    startActivityForResult(kyc, KYC)
                }
                .onFailure {
                    setResult(RESULT_OK, BaseActivity.resultIntent("error", null, 104, "workflow config: ${it.message}"))
                    finish()
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result code and extras through unchanged, so the caller sees MainActivity's
        // status, data and error extras.
        setResult(resultCode, data)
        finish()
    }

    private companion object {
        const val KYC = 1
    }
}
