/*
 * Runs a KYC workflow screen. On creation it initialises or updates the HyperSnap SDK, then checks
 * for a rooted device, checks the SDK version range and the required inputs, loads four configs in
 * parallel and asks mainVM to start the workflow. From then on it collects mainVM.moduleFlow and
 * hands each module to a capture call, a fragment, an API call or upload handling. Successful
 * steps call mainVM.flowForward. Failures either finish with an error code or, for user
 * cancellations and the back button, first try mainVM.flowBack. The inline logging helpers at the
 * end tag each line with the calling class.
 */
package co.belrabex.hyperkyc.ui

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import bridge.HVBridgeException
import bridge.initHyperSnapSdk
import bridge.isHyperSnapInitialized
import bridge.startBarcodeCapture
import bridge.startDocCapture
import bridge.startFaceCapture
import bridge.updateHyperSnapConfig
import co.belrabex.hyperkyc.core.hv.models.HSRemoteConfig
import co.belrabex.hyperkyc.data.models.KycCountry
import co.belrabex.hyperkyc.data.models.WorkflowConfig
import co.belrabex.hyperkyc.data.models.result.HyperKycData
import co.belrabex.hyperkyc.data.models.result.HyperKycError
import co.belrabex.hyperkyc.data.network.NetworkRepo
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import com.google.gson.Gson
import app.views.ActivityMainBinding
import form.InputConfig
import fragments.AlternateUIFragment
import fragments.InputFragment
import app.loading.LoadingFragment
import app.brivebex.BriveBexFragment
import uistate.UIState
import fragments.UIFragment
import fragments.UploadFragment
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONObject
import res.R
import security.SignatureVerifier
import uiconfig.UiColorConfig as UIConfig
import upload.UploadManager
import utils.anonymousClassPattern
import utils.getStringOrNull
import utils.isDeviceRooted
import utils.isLoggingEnabled
import utils.isReleaseBuild
import utils.orNullIfBlank
import utils.withDispatcher
import utils.showFragment
import utils.stopAnimation
import utils.toJSONObject
import utils.visibleIf
import co.belrabex.hyperkyc.data.models.WorkflowModule
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * mainVM holds the workflow position. This class reacts to the modules mainVM emits and reports
 * each step's outcome back through flowForward, flowBack and finishWithResult.
 */
public class MainActivity : BaseActivity() {

    /**
     * Inflated on first access, which happens in onCreate's setContentView. The loaders and the
     * retry handlers then reuse the same instance.
     */
    private val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }

    /**
     * Set as the tag of the decor root view in onCreate.
     */
    private var viewTag = "hvFacePreview"
    /**
     * Each read goes to mainVM.gson, so result parsing here uses the view model's instance.
     */
    private val gson: Gson
        get() = mainVM.gson
    /**
     * Written only by loadUIConfigs on a successful load, so it stays null when that load fails.
     */
    private var uiConfig: UIConfig? = null

    /**
     * Enabled dispatcher callbacks, such as those a shown fragment registers, take precedence.
     * Only when none exist is mainVM asked to step back, and a false return finishes as
     * user_cancelled with code 103.
     */
    override fun onBackPressed() {
        logIfDebug(Log.INFO, "onBackPressed() called") { MainActivity::class.java.canonicalName }
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            logIfDebug(Log.INFO, "onBackPressed() called has callbacks") { MainActivity::class.java.canonicalName }
            super.onBackPressed()
        } else {
            logIfDebug(Log.INFO, "onBackPressed() called has no callbacks") { MainActivity::class.java.canonicalName }
            if (!mainVM.flowBack()) {
                finishWithResult("user_cancelled", errorCode = 103)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logIfDebug(Log.DEBUG, "onCreate() called with: savedInstanceState = [$savedInstanceState]") {
            MainActivity::class.java.canonicalName
        }
        setContentView(binding.root)
        // The tag is set on the root view that setContentView has just filled.
        window.decorView.rootView.tag = viewTag
        // HyperSnap is initialised or updated before the workflow checks and loads begin; an
        // initialisation error has already finished the activity, so they are skipped.
        lifecycleScope.launch {
            initHyperSnap()
            if (!isFinishing) startWorkflow()
        }
        // These calls run synchronously once the coroutine above has been launched. That coroutine
        // carries on independently, so the retry listener and the module collector are registered
        // without waiting for SDK initialisation.
        initViews()
        observeUiState()
    }

    private fun initViews() {
        // Retry reruns the whole of startWorkflow: the rooted-device, version and input checks and
        // all four loads, not just the failed country load.
        binding.btnRetry.setOnClickListener {

            lifecycleScope.launch {
                startWorkflow()
            }
        }
    }

    /**
     * Each check that fails finishes the activity itself and returns early, so later steps never
     * run on a rejected config. coroutineScope lets the four loaders run as parallel async
     * children and does not return until all of them have completed.
     */
    private suspend fun startWorkflow() {
        coroutineScope {
            // properties or mobile may be null. The "== true" comparison treats a missing flag as
            // not asking to exit on rooted devices.
            val props = hyperKycConfig.workflowConfig.properties?.mobile
            if (props?.exitIfRooted == true && isDeviceRooted(this@MainActivity)) {
                finishWithResult("error", errorCode = 114, errorMessage = getString(R.string.hk_device_rooted_error))
                return@coroutineScope
            }

            // The version check runs before input validation. Each helper finishes the activity
            // itself when it returns false.
            if (!validateSdkVersion(hyperKycConfig.workflowConfig)) return@coroutineScope
            if (!validateInputs(hyperKycConfig.workflowConfig)) return@coroutineScope

            // the countries list is the fourth result
            val countries = awaitAll(
                async { loadRemoteConfig() },
                async { loadUIConfigs() },
                async { loadTextConfigs() },
                async { loadCountries() }
            )[3] as List<*>

            // Reached only after awaitAll has returned, that is, after every loader has resumed.
            // The other three results are dropped here, and only loadUIConfigs also keeps its
            // value, in uiConfig.
            with(binding) {
                progressSpinnerImageView.visibility = View.GONE
                progressSpinnerImageView.stopAnimation()
            }

            // loadCountries resumes with an empty list on failure. A failed load and an empty
            // country list therefore both show the retry view, and the workflow is not started.
            if (countries.isEmpty()) {
                showRetry(true, R.string.hk_country_picker_load_error)
                return@coroutineScope
            }

            // Hides a retry view left over from an earlier failed attempt.
            showRetry(false)

            // On success nothing else happens here: modules reach the collector registered in
            // observeUiState. On failure the returned message is reported with code 104.
            val (success, message) = mainVM.initWorkflow(hyperKycConfig)
            if (!success) {
                finishWithResult("error", errorCode = 104, errorMessage = message)
            }
        }
    }

    /**
     * Takes the URL and file path from the UploadManager singleton. With showUploadScreen set,
     * both go to UploadFragment in its arguments. Otherwise the file is uploaded at once if it is
     * ready; if not, the result is recorded as "yes" and the flow advances only when the
     * file-saved callback fires.
     */
    private fun handleUploadRequest(singleUpload: WorkflowModule.UploadModule) {
        val uploadUrl = UploadManager.getInstance().uploadUrl
        val filePath = UploadManager.getInstance().filePath
        if (singleUpload.showUploadScreen) {
            // A null textConfigs becomes an empty map, so the fragment always receives the key.
            val map = singleUpload.textConfigs?.toMap() ?: emptyMap()
            showFragment(
                UploadFragment(singleUpload),
                bundleOf(
                    "textConfigs" to map,
                    "uploadUrl" to uploadUrl,
                    "filePath" to filePath
                )
            )
        } else {
            if (UploadManager.getInstance().isUploadReady) {
                uploadFile(singleUpload, mainVM.uploadHeaders, uploadUrl, filePath)
            } else {
                updateUploadResult(singleUpload, filePath, "yes")
                // The flow is not advanced in this branch. mainVM.flowForward runs only from this
                // callback.
                UploadManager.getInstance().setOnFileSaved { mainVM.flowForward() }
            }
        }
    }

    /**
     * Runs in the module collector's coroutine, so collection waits until capture and result
     * handling finish. Failures are handled in onFailure, so the returned Result needs no further
     * handling by the caller.
     */
    private suspend fun startFaceFlow(singleFace: WorkflowModule.FaceModule): Result<Unit> = coroutineScope {
        runCatching {
            val faceResult = startFaceCapture(
                this@MainActivity, hyperKycConfig.transactionId, singleFace
            )
            val faceData = HyperKycData.FaceData.from(gson, faceResult)
            mainVM.updateFaceResult(singleFace, faceData)
            // If the status is not in allowedStatuses and proceedOnFailure is false, this finishes
            // with code 104 via a plain Throwable. With proceedOnFailure true the flow moves
            // forward even on a failed status.
            if (!faceData.isSuccess(singleFace.allowedStatuses) && !singleFace.proceedOnFailure) {
                processHVBridgeError("startFaceFlow", Throwable(faceData.errorMessage()), 104)
            } else {
                flowForwardOrFinish()
            }
        }.onFailure { t ->
            logError("startFaceFlow() onFailure called with: t = [$t]") { javaClass.canonicalName }
            // These defaults are used for any throwable that is not an HVBridgeException, or that
            // carries no hvError.
            var errorMessage: String? = null
            var errorCode = 104
            if (t is HVBridgeException) {
                val hvResponse = t.hvResponse
                // A raw SDK response, when present, is parsed so its own error message can be
                // used, and it is recorded as the face result.
                val faceErrorMessage = if (hvResponse != null) {
                    val faceData = HyperKycData.FaceData.from(gson, hvResponse)
                    // a user cancellation keeps the previous face result
                    if (t.hvError?.errorCode != 3) {
                        hyperKycData.faceResult = HyperKycData.FaceResult(singleFace.id, faceData)
                    }
                    faceData.errorMessage(t.hvError?.errorMessage)
                } else {
                    null
                }
                // The message from the parsed response wins, then the SDK error message. If both
                // are null, processHVBridgeError falls back to t.message.
                errorMessage = faceErrorMessage ?: t.hvError?.errorMessage
                // The SDK code replaces 104, so a cancellation code of 3 reaches
                // processHVBridgeError and triggers a flowBack attempt.
                t.hvError?.let { errorCode = it.errorCode }
            }
            processHVBridgeError("startFaceFlow", t, errorCode, errorMessage)
        }
    }

    /**
     * Not a suspend function. It launches its own coroutine, so the module collector goes on
     * without waiting for document capture, unlike the face, barcode and API handlers.
     */
    private fun startDocFlow(singleDoc: WorkflowModule.DocModule) {
        lifecycleScope.launch {
            runCatching {
                val docResult = startDocCapture(
                    this@MainActivity, hyperKycConfig.transactionId, singleDoc
                )
                val docData = HyperKycData.DocData.from(gson, singleDoc.documentType, docResult)
                mainVM.updateDocResult(singleDoc, docData)
                // A missing details list counts as size 0, which means a single document.
                val hasMultipleDocs = (docData.responseBody?.result?.details?.size ?: 0) > 1
                // && binds tighter than ||, so this is (success and single document) or
                // proceedOnFailure. For example, a successful capture with two details entries
                // fails unless proceedOnFailure is set.
                if (docData.isSuccess(singleDoc.allowedStatuses) && !hasMultipleDocs || singleDoc.proceedOnFailure) {
                    flowForwardOrFinish()
                } else {
                    // The response's own error message is used first, then a fixed text chosen by
                    // whether several documents were found.
                    val errorMessage = docData.responseBody?.errorMessage()
                        ?: if (hasMultipleDocs) "Multiple documents detected, please try again!" else "Doc capture failed!"
                    processHVBridgeError("startDocFlow", Throwable(errorMessage), 104)
                }
            }.onFailure { t ->
                var errorMessage: String? = null
                var errorCode = 104
                if (t is HVBridgeException) {
                    val hvResponse = t.hvResponse
                    if (hvResponse != null) {
                        val docData = HyperKycData.DocData.from(gson, singleDoc.documentType, hvResponse)
                        // a user cancellation keeps the previous doc result
                        if (t.hvError?.errorCode != 3) {
                            mainVM.updateDocResult(singleDoc, docData)
                        }
                        // The response message comes first, then the SDK message with a blank one
                        // treated as absent, then "HV error" followed by the code.
                        errorMessage = docData.responseBody?.errorMessage()
                            ?: t.hvError?.errorMessage.orNullIfBlank()
                            ?: "HV error ${t.hvError?.errorCode}"
                    }
                    // As in the face flow, the SDK code replaces 104 so a cancellation can step
                    // back.
                    t.hvError?.let { errorCode = it.errorCode }
                }
                processHVBridgeError("startDocFlow", t, errorCode, errorMessage)
            }
        }
    }

    /**
     * Any exception from the capture call, or from reading the "qr" and "status" fields, ends up
     * in onFailure.
     */
    private suspend fun startBarcodeFlow(singleBarcode: WorkflowModule.BarcodeModule): Result<Unit> = coroutineScope {
        runCatching {
            val hvResult = startBarcodeCapture(this@MainActivity, singleBarcode)
            mainVM.updateBarcodeResult(singleBarcode.id, hvResult.getString("qr"), hvResult.getString("status"))

            flowForwardOrFinish()
        }.onFailure { t ->
            logError("startBarcodeFlow() onFailure called with: t = [$t]") { javaClass.canonicalName }
            var errorMessage: String? = null
            var errorCode = 104
            if (t is HVBridgeException) {
                // Only the SDK error text and code are used. No response is parsed in the barcode
                // path.
                t.hvError?.let { errorMessage = it.errorMessage }
                t.hvError?.let { errorCode = it.errorCode }
            }
            processHVBridgeError("startFaceFlow", t, errorCode, errorMessage)
        }
    }

    private fun launchUiScreen(singleUi: WorkflowModule.UIModule) {
        // Captured before the fragment is created and passed in its arguments as the screen's
        // start time.
        val startTimestamp = System.currentTimeMillis()
        val textConfigs = singleUi.textConfigs?.toMap() ?: emptyMap()

        // screenConfig.useAlternateScreen chooses between the two fragment types, and both receive
        // the same arguments.
        val fragment = if (singleUi.screenConfig.useAlternateScreen) {
            AlternateUIFragment(singleUi)
        } else {
            UIFragment(singleUi)
        }

        showFragment(
            fragment,
            bundleOf(
                "textConfigs" to textConfigs,
                "startTimestamp" to startTimestamp
            )
        )
    }

    private fun launchInputScreen(singleInput: WorkflowModule.InputModule) {
        // The config is built positionally from the module's fields. A null textConfigs becomes an
        // empty map, and the fragment gets no arguments bundle.
        val inputConfig = InputConfig(
            singleInput.id,
            singleInput.subType,
            singleInput.sections,
            singleInput.actions,
            singleInput.properties,
            singleInput.textConfigs?.toMap() ?: mapOf(
            )
        )
        showFragment(InputFragment(inputConfig))
    }

    /**
     * Shows a loading screen, makes the call and then decides among three outcomes: tampering,
     * success or failure. A blank custom loading text falls back to the bundled string. When
     * "commons" or the key is missing, the passed value is null.
     */
    private suspend fun startApiFlow(singleApi: WorkflowModule.ApiModule): Result<Response> = coroutineScope {
        val customized = mainVM.textConfigs["commons"]?.getStringOrNull("hk_api_loading_text")?.ifBlank {
            getString(R.string.hk_api_loading_text)
        }
        showFragment(
            LoadingFragment(), bundleOf("loading_message" to customized)
        )
        val url = singleApi.url
        val method = singleApi.method
        val headers = singleApi.headers
        // The body is built with mainVM.resolveValue as its resolver.
        val body = singleApi.requestBody { mainVM.resolveValue(it) }
        // The result is handled inside onSuccess and onFailure, so both outcomes are consumed
        // here.
        NetworkRepo.customApiCall(url, method, headers, body)
            .onSuccess { response ->
                val statusCode = response.code
                // Parsing runs inside withDispatcher, and the parsed data is stored before
                // signature verification.
                val apiData = withDispatcher { HyperKycData.APIData.from(response) }
                mainVM.updateApiResult(singleApi, apiData)
                // Only the first value of the header is used. It is null when the header is
                // absent.
                val signature = apiData.responseHeaders?.get("x-hv-signature")?.firstOrNull()
                // responses with an allowed status code are checked against the server signature
                val isResponseValid = if (singleApi.verifySignature && singleApi.allowedStatusCodes.contains(statusCode)) {
                    SignatureVerifier.builder()
                        .requestPath(singleApi.requestPath)
                        .requestBody(singleApi.requestBodyRaw)
                        .requestHeaders(singleApi.headers.toJSONObject())
                        .responseBody(apiData.responseBodyRaw?.let { JSONObject(it) })
                        .responseHeaders(apiData.responseHeaders?.let { JSONObject(it) })
                        .requestId(singleApi.requestId)
                        .build()
                        .verify(signature)
                } else {
                    true
                }
                if (!isResponseValid) {
                    // A failed signature check finishes with code 112 whatever the status code
                    // was.
                    finishWithResult("error", errorCode = 112, errorMessage = "Network tampering detected")
                } else if (apiData.isSuccess(singleApi.allowedStatusCodes)) {
                    flowForwardOrFinish()
                } else {
                    logError("startApiFlow: error making api call : $statusCode") { javaClass.canonicalName }
                    // The HTTP status itself becomes the error code, so a 404 is reported as 404
                    // rather than an internal code.
                    finishWithResult("error", errorCode = statusCode, errorMessage = "API call failed!")
                }
            }
            .onFailure {
                logError("processHVBridgeError: startApiFlow failed ${it.message}", it) { javaClass.canonicalName }
                // Failures of the call itself, with no HTTP response, are reported as 104 with the
                // exception message.
                finishWithResult("error", errorCode = 104, errorMessage = "API call failed! - ${it.message}")
            }
    }

    /**
     * repeatOnLifecycle(CREATED) keeps the collector active from creation until the activity is
     * destroyed. Modules are handled one at a time: the API, barcode and face handlers suspend the
     * collector until they finish, while the other branches return once they have shown a fragment
     * or launched work. Module types not listed are ignored.
     */
    private fun observeUiState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                mainVM.moduleFlow.collect { module ->
                    when (module) {
                        is WorkflowModule.ApiModule -> startApiFlow(module)
                        is WorkflowModule.BarcodeModule -> startBarcodeFlow(module)
                        is WorkflowModule.DocModule -> startDocFlow(module)
                        is WorkflowModule.FaceModule -> startFaceFlow(module)
                        is WorkflowModule.InputModule -> launchInputScreen(module)
                        is WorkflowModule.UIModule -> launchUiScreen(module)
                        is WorkflowModule.UploadModule -> handleUploadRequest(module)
                        is WorkflowModule.BriveBexModule -> showFragment(BriveBexFragment(UIState.BriveBex(module)))
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * The face, doc, barcode and API success paths all advance through here. Upload uses
     * mainVM.flowForward directly.
     */
    private fun flowForwardOrFinish() {
        logIfDebug(Log.DEBUG, "flowForwardOrFinish() called") { MainActivity::class.java.canonicalName }
        mainVM.flowForward()
    }

    /**
     * If the SDK is already initialised, only its config is updated. Otherwise it is initialised
     * with the application context, and a non-null error finishes with code 106. onCreate checks
     * isFinishing afterwards for that case.
     */
    private suspend fun initHyperSnap() {
        if (isHyperSnapInitialized()) {
            updateHyperSnapConfig(hyperKycConfig)
        } else {
            val errorHS = initHyperSnapSdk(applicationContext, hyperKycConfig, hyperKycConfig.useLocation)
            errorHS?.let { finishWithResult("error", null, 106, it.errorMessage) }
        }
    }

    /**
     * Bridges a state flow to a single value. The flow is collected in a separate lifecycleScope
     * coroutine, and the first Success or Failed state resumes the waiting caller. Loading only
     * shows the spinner, which startWorkflow hides again. This collector is not cancelled after
     * resuming.
     */
    private suspend fun loadRemoteConfig(): HSRemoteConfig? = suspendCoroutine { continuation ->
        with(binding) {
            lifecycleScope.launch {
                mainVM.fetchRemoteConfig(hyperKycConfig).collect { state ->
                    when (state) {
                        is NetworkUIState.Loading -> {
                            progressSpinnerImageView.visibility = View.VISIBLE
                        }
                        is NetworkUIState.Success -> {
                            continuation.resume(state.data)
                        }
                        is NetworkUIState.Failed -> {
                            continuation.resume(null)
                        }
                    }
                }
            }
        }
    }

    /**
     * uiConfig is assigned before resuming, so it is already set when awaitAll returns.
     */
    private suspend fun loadUIConfigs(): UIConfig? = suspendCoroutine { continuation ->
        with(binding) {
            lifecycleScope.launch {
                mainVM.fetchUIConfigs(hyperKycConfig).collect { state ->
                    when (state) {
                        is NetworkUIState.Loading -> {
                            progressSpinnerImageView.visibility = View.VISIBLE
                        }
                        is NetworkUIState.Success -> {
                            uiConfig = state.data
                            continuation.resume(state.data)
                        }
                        is NetworkUIState.Failed -> {
                            continuation.resume(null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Failure resumes with null, which startWorkflow ignores because it uses only the country
     * list.
     */
    private suspend fun loadTextConfigs(): Map<String, Map<String, Any>>? = suspendCoroutine { continuation ->
        with(binding) {
            lifecycleScope.launch {
                mainVM.fetchTextConfigs(hyperKycConfig).collect { state ->
                    when (state) {
                        is NetworkUIState.Loading -> {
                            progressSpinnerImageView.visibility = View.VISIBLE
                        }
                        is NetworkUIState.Success -> {
                            continuation.resume(state.data)
                        }
                        is NetworkUIState.Failed -> {
                            continuation.resume(null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the other loaders, this one resumes with an empty list on failure, which
     * startWorkflow treats as the retry case.
     */
    private suspend fun loadCountries(): List<KycCountry> = suspendCoroutine { continuation ->
        with(binding) {
            lifecycleScope.launch {
                mainVM.fetchCountries().collect { state ->
                    when (state) {
                        is NetworkUIState.Loading -> {
                            progressSpinnerImageView.visibility = View.VISIBLE
                        }
                        is NetworkUIState.Success -> {
                            continuation.resume(state.data)
                            // cancel() stops the collecting coroutine after the first terminal
                            // state, so no later state can resume the continuation a second time.
                            cancel()
                        }
                        is NetworkUIState.Failed -> {
                            continuation.resume(emptyList())
                            cancel()
                        }
                    }
                }
            }
        }
    }

    /**
     * HVBridgeException with code 3 first tries mainVM.flowBack: true means only a step back,
     * false means finishing as user_cancelled. Other SDK codes finish as "error". Both SDK
     * branches pass the code through HyperKycError.mapIfRequired. Any other throwable finishes
     * with the raw code and t.message, which the face and doc callers build from their error text.
     */
    private fun processHVBridgeError(
        method: String,
        t: Throwable,
        errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        logError("processHVBridgeError() called with: method = [$method], t = [$t]") {
            MainActivity::class.java.canonicalName
        }
        if (t is HVBridgeException) {
            logError("processHVBridgeError: $method: hvError: ${t.hvError?.errorMessage}, hvResponse: ${t.hvResponse}") {
                MainActivity::class.java.canonicalName
            }
            // error code 3 is a user cancellation, which first tries to step back in the flow
            val isUserCancellation = t.hvError?.errorCode == 3
            // Defaults to true so that the finish condition below depends only on
            // isUserCancellation when no cancellation occurred.
            var flowBackHandled = true
            if (isUserCancellation) {
                flowBackHandled = mainVM.flowBack()
            }
            logIfDebug(
                Log.INFO,
                "processHVBridgeError() isUserCancellation: $isUserCancellation, flowBackHandled: $flowBackHandled"
            ) { MainActivity::class.java.canonicalName }
            // Finishes unless this is a cancellation that flowBack handled. For example, code 3
            // with flowBack true leaves the activity open and back one step.
            if (!isUserCancellation || !flowBackHandled) {
                finishWithResult(
                    if (isUserCancellation) "user_cancelled" else "error",
                    errorCode = HyperKycError.mapIfRequired(errorCode),
                    errorMessage = errorMessage ?: t.message
                )
            }
        } else {
            logError("processHVBridgeError: $method", t) { MainActivity::class.java.canonicalName }
            finishWithResult("error", errorCode = errorCode, errorMessage = t.message)
        }
    }

    /**
     * The title is replaced only when a resource is given, and retryError is appended on a new
     * line after it. Both the title and the button take their visibility from show. Hiding does
     * not clear the text.
     */
    private fun showRetry(show: Boolean, retryTitleRes: Int? = null, retryError: String? = null) {
        logIfDebug(
            Log.DEBUG,
            "showRetry() called with: show = [$show], retryTitleRes = [$retryTitleRes], retryError = [$retryError]"
        ) { MainActivity::class.java.canonicalName }
        if (retryTitleRes != null) {
            binding.tvRetryTitle.setText(retryTitleRes)
        }
        if (retryError != null) {
            binding.tvRetryTitle.append("\n$retryError")
        }
        visibleIf(
            binding.tvRetryTitle,
            binding.btnRetry
        ) {
            show
        }
    }

    private fun validateInputs(workflowConfig: WorkflowConfig): Boolean {
        fun showError(msg: String) {
            // Prevents a second finishWithResult call when the activity is already finishing.
            if (!isFinishing) {
                finishWithResult("error", null, 102, msg)
            }
        }

        // This is null when no inputs are required. isNullOrEmpty treats that the same as "nothing
        // missing".
        val missingKeys = workflowConfig.properties?.inputsRequired?.keys?.filter {
            !hyperKycConfig.inputs.keys.contains(it)
        }
        if (missingKeys.isNullOrEmpty()) {
            val requiredInputs = workflowConfig.properties?.inputsRequired
            if (requiredInputs != null) {
                // Types are checked only after every required key is present. For example,
                // {"consent": "boolean"} with the input "yes" fails because toBooleanStrict
                // accepts only "true" or "false", and this finishes with code 102.
                for ((k, type) in requiredInputs) {
                    val value = hyperKycConfig.inputs[k]
                    val isValid = when (type) {
                        "string" -> !value.isNullOrBlank()

                        "boolean" -> runCatching { value?.toBooleanStrict() }.isSuccess

                        "image" -> {
                            // A null value throws inside runCatching. That is not a
                            // SecurityException, so it counts as missing and reports "does not
                            // exist".
                            val fileExists = runCatching { File(value!!).exists() }
                            if (fileExists.exceptionOrNull() is SecurityException) {
                                showError("File $value is not accessible, please ensure necessary permissions are granted")
                                return false
                            }
                            val exists = fileExists.getOrDefault(false)
                            if (!exists) {
                                showError("File $value does not exist")
                                return false
                            }
                            exists
                        }

                        // An unsupported type fails validation like a value of the wrong type.
                        else -> false
                    }
                    if (!isValid) {
                        showError("value \"$value\" for key \"$k\" is not of the expected type \"$type\"")
                        return false
                    }
                }
            }
            return true
        }
        // Missing keys are joined with ", ", for example "name, dob not found in inputs".
        showError(missingKeys.joinToString() + " not found in inputs")
        return false
    }

    /**
     * Without a "mobile" entry in sdkVersions any version is accepted. Both bounds are inclusive.
     */
    private fun validateSdkVersion(workflowConfig: WorkflowConfig): Boolean {
        // "major.minor[.patch]" -> major * 1000 + minor, skipping parts that are not numbers
        fun String.parseVersionCode(): Int {
            // Worked example: "0.15.0" takes "0" and "15" and gives 0 * 1000 + 15 = 15. A range
            // "0.10" to "1.2.3" gives 10..1002, so 15 passes.
            return split('.').take(2).mapNotNull { it.toIntOrNull() }.fold(0) { acc, part ->
                acc * 1000 + part
            }
        }

        val mobileVersion = workflowConfig.properties?.sdkVersions?.get("mobile")
        if (mobileVersion != null) {
            val min = mobileVersion.minimum.parseVersionCode()
            val max = mobileVersion.maximum.parseVersionCode()
            // The same literal appears in the error message below, so both must change together.
            val current = "0.15.0".parseVersionCode()
            if (current !in min..max) {
                val message = "workflow ${hyperKycConfig.workflowId} does not support the current SDK version - 0.15.0, please use SDK from ${mobileVersion.minimum} to ${mobileVersion.maximum}"
                finishWithResult("error", errorCode = 105, errorMessage = message)
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }
}

/** Logs at [priority] only when this is not a release build and logging is enabled. */
private inline fun logIfDebug(priority: Int, message: String?, fallbackTag: () -> String?) {
    // Both conditions must hold, so release builds never log through this helper.
    if (!isReleaseBuild() && isLoggingEnabled()) {
        logWithCallerTag(priority, message, null, fallbackTag)
    }
}

/** Logs an error whenever logging is enabled. */
private inline fun logError(message: String?, throwable: Throwable? = null, fallbackTag: () -> String?) {
    // Unlike logIfDebug, this also logs in release builds when logging is enabled.
    if (isLoggingEnabled()) {
        logWithCallerTag(Log.ERROR, message, throwable, fallbackTag)
    }
}

/**
 * Writes [message] to logcat, tagged with the simple name of the calling class
 * (anonymous-class suffixes stripped, cut to 23 characters before API 26).
 */
private inline fun logWithCallerTag(
    priority: Int,
    message: String?,
    throwable: Throwable?,
    fallbackTag: () -> String?
) {
    // Because this function and its callers are inline, the Throwable is created inside the
    // calling function, so the first frame names the caller's class.
    val stackTrace = Throwable().stackTrace
    // The fallback is used only when the stack is empty. "N/A" is used when the fallback also
    // returns null.
    var tag = stackTrace.firstOrNull()?.className?.substringAfterLast('.') ?: fallbackTag() ?: "N/A"
    val matcher = anonymousClassPattern().matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Before API 26, Android limits log tags to 23 characters, so longer tags are cut.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    val localizedMessage = throwable?.localizedMessage
    // The message is followed by a space and, when present, a new line with the throwable's
    // localized message, for example "failed \nboom". The stack trace itself is not logged.
    Log.println(
        priority,
        tag,
        StringBuilder().append(message ?: "null ").append(' ')
            .append(if (localizedMessage != null) "\n$localizedMessage" else "").toString()
    )
}
