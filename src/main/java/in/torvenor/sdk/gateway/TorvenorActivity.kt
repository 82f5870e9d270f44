package `in`.torvenor.sdk.gateway

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel

/**
 * The SDK's screen: reads the session extras into TorvenorViewModel, hosts the navigation graph
 * they name, and ends with the "torvenor_result" its fragments post (response_code as the result
 * code, the whole bundle as extras). It runs in its own ":TorvenorActivity" process.
 */
class TorvenorActivity : AppCompatActivity() {
    private val torvenorViewModel: TorvenorViewModel by viewModels { (TorvenorViewModel.Companion as TorvenorViewModel.Companion).factory }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        torvenorViewModel.setConfig(intent.getSerializableExtra("config") as? TorvenorConfig ?: TorvenorConfig())
        torvenorViewModel.setDocumentId(intent.getStringExtra("document_id") ?: "")
        torvenorViewModel.setIdentifier(intent.getStringExtra("customer_identifier") ?: "")
        torvenorViewModel.tokenId = intent.getStringExtra("token_id")
        torvenorViewModel.additionalData = intent.getSerializableExtra("additional_data") as HashMap<String, String>?
        intent.getStringExtra("aar_version")?.let { torvenorViewModel.aarVersion = it }
        torvenorViewModel.mode = torvenorViewModel.getConfig().kycMode.name
        torvenorViewModel.navigationGraph = intent.getIntExtra("navigation_graph", 0)
        supportFragmentManager.setFragmentResultListener(TorvenorActivityKt.TORVENOR_RESULT, this) { _, result ->
            setResult(result.getInt("response_code"), Intent().putExtras(result))
            finish()
        }
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(torvenorViewModel.navigationGraph)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, host).setPrimaryNavigationFragment(host).commit()
        }
    }
}
