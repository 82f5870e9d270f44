package app.brivebex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import co.belrabex.hyperkyc.core.hv.models.HSRemoteConfig
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.KycCountry
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.data.models.result.HyperKycData
import co.belrabex.hyperkyc.data.network.NetworkRepo
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import com.google.gson.Gson
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import uiconfig.UiColorConfig
import uistate.UIState
import upload.UploadManager

/**
 * The KYC workflow's view model, shared by MainActivity and its screens: the launch config, the
 * config loads, the modules in order and the results they produce.
 */
class LoadingViewModel(application: Application) : AndroidViewModel(application) {
    val gson = Gson()
    lateinit var hyperKycConfig: HyperKycConfig
    val hyperKycData = HyperKycData()
    var textConfigs: Map<String, Map<String, Any>> = emptyMap()
        private set

    /** The upload step's headers: the app's credentials, as the finish call sends them. */
    val uploadHeaders: Map<String, String>
        get() = listOf("appId" to hyperKycConfig.appId, "appKey" to hyperKycConfig.appKey, "Authorization" to hyperKycConfig.accessToken)
            .mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    private var modules: List<WorkflowModule> = emptyList()
    private var position = -1

    /** This run's id, sent with the video statement's calls. */
    val journeyId = UUID.randomUUID().toString()
    /** The id of the module being run. */
    val moduleId: String get() = modules[position].id
    /** The country picked for the run, none unless picked. */
    var selectedCountry: KycCountry? = null
    private val moduleQueue = Channel<WorkflowModule>(Channel.UNLIMITED)
    val moduleFlow: Flow<WorkflowModule> = moduleQueue.receiveAsFlow()

    /** Set once the last module has moved forward. */
    val workflowFinished = MutableLiveData<Boolean>()

    private val cacheDir get() = getApplication<Application>().cacheDir

    fun initWorkflow(config: HyperKycConfig): Pair<Boolean, String?> {
        modules = config.workflowConfig.modules
        if (modules.isEmpty()) return false to "workflow ${config.workflowId} has no modules"
        position = -1
        flowForward()
        return true to null
    }

    fun flowForward() {
        position++
        if (position < modules.size) send(modules[position]) else workflowFinished.value = true
    }

    /** Steps back to the previous module; false at the first one. */
    fun flowBack(): Boolean {
        if (position <= 0) return false
        send(modules[--position])
        return true
    }

    private fun send(module: WorkflowModule) {
        if (module is WorkflowModule.UploadModule) UploadManager.getInstance().uploadUrl = module.url
        moduleQueue.trySend(module)
    }

    fun updateFaceResult(module: WorkflowModule.FaceModule, data: HyperKycData.FaceData) {
        hyperKycData.faceResult = HyperKycData.FaceResult(module.id, data)
    }

    fun updateDocResult(module: WorkflowModule.DocModule, data: HyperKycData.DocData) {
        hyperKycData.docResults[module.id] = data
    }

    fun updateBarcodeResult(moduleId: String, qr: String, status: String) {
        hyperKycData.barcodeResults[moduleId] = mapOf("qr" to qr, "status" to status)
    }

    fun updateApiResult(module: WorkflowModule.ApiModule, data: HyperKycData.APIData) {
        hyperKycData.apiResults[module.id] = data
    }

    /** The headers the workflow gives module [moduleId]. */
    fun getModuleHeaders(moduleId: String): Map<String, String> = when (val module = modules.find { it.id == moduleId }) {
        is WorkflowModule.ApiModule -> module.headers
        is WorkflowModule.BriveBexModule -> module.headers
        else -> emptyMap()
    }

    /** The video statement step's log reply is its result, and the flow moves on. */
    fun onBriveBexResult(state: UIState.BriveBex, data: HyperKycData.BriveBexData) {
        hyperKycData.briveBexResults[state.config.id] = data
        flowForward()
    }

    /** The language of the texts, as the text configs are fetched in. */
    fun getTextLanguageCode(config: HyperKycConfig): String = Locale.getDefault().language

    fun resolveValue(value: String, isString: Boolean): String = resolveValue(value).toString()

    /** A value "inputs.<key>" is the caller's input of that key; any other value stands as it is. */
    fun resolveValue(value: String): Any? =
        if (value.startsWith("inputs.")) hyperKycConfig.inputs[value.removePrefix("inputs.")] else value

    fun shouldShowBranding() = true

    fun fetchRemoteConfig(config: HyperKycConfig): Flow<NetworkUIState<HSRemoteConfig>> =
        load { NetworkRepo.fetchRemoteConfig(config.appId!!, cacheDir) }

    fun fetchUIConfigs(config: HyperKycConfig): Flow<NetworkUIState<UiColorConfig>> =
        load { NetworkRepo.fetchUIColorConfig(config.appId!!, cacheDir, workflowId = config.workflowId) }

    fun fetchTextConfigs(config: HyperKycConfig): Flow<NetworkUIState<Map<String, Map<String, Any>>>> = load {
        NetworkRepo.fetchTextConfig(config.appId!!, Locale.getDefault().language, config.workflowId, cacheDir)
            .also { textConfigs = it }
    }

    fun fetchCountries(): Flow<NetworkUIState<List<KycCountry>>> = load { NetworkRepo.fetchCountries(cacheDir).orEmpty() }

    private fun <T> load(fetch: suspend () -> T): Flow<NetworkUIState<T>> = flow<NetworkUIState<T>> {
        emit(NetworkUIState.Loading)
        emit(runCatching { fetch() }.fold({ NetworkUIState.Success(it) }, { NetworkUIState.Failed }))
    }
}
