package co.belrabex.hyperkyc.data.models

/**
 * What a KYC run is launched with (the caller's "args" JSON): the app's credentials, the workflow
 * and transaction ids and the caller's inputs. The workflow config is fetched before the run starts.
 */
data class HyperKycConfig(
    val appId: String? = null,
    val appKey: String? = null,
    val accessToken: String? = null,
    val workflowId: String = "",
    val transactionId: String = "",
    val inputs: Map<String, String> = emptyMap(),
    val useLocation: Boolean = false
) {
    lateinit var workflowConfig: WorkflowConfig
}

/** A country of the document list. */
data class KycCountry(val id: String? = null, val name: String? = null)

/** The body of the finish-transaction call. */
data class FinishReview(val appId: String)
