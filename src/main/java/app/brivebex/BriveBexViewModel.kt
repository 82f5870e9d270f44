/*
 * Runs a sequence of recorded statements, and for each one it records audio, captures a face image
 * from a camera preview, and sends liveness, face-match and speech-to-text requests. Request
 * outcomes are stored per statement id as Deferred results, and everything observed is written
 * into the requestLog map. startStatement and observeUiState feed those caches while a statement
 * runs, then evaluate checks the sync checks of the current statement. The caller then moves on
 * with startStatementFlow, or retries with moveToNextStatement. Once the id reaches
 * END_OF_STATEMENTS, evaluate awaits the remaining async checks of every statement, and
 * sendStatementLog posts the accumulated log.
 */
package app.brivebex

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import audio.AudioRecordingManager
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.data.models.result.HyperKycData
import co.belrabex.hyperkyc.data.network.NetworkRepo
import co.belrabex.hypersnapsdk.components.camera.HVFacePreview
import co.belrabex.hypersnapsdk.components.camera.model.FaceStateUIFlow
import com.google.gson.Gson
import ext.asBoolean
import java.io.File
import java.io.FileInputStream
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import uistate.UIState
import utils.anonymousClassPattern
import utils.isLoggingEnabled
import utils.isReleaseBuild
import utils.toMap
import utils.valueAtPath

/**
 * Holds the state of one BriveBex module run. briveBexState supplies the statement configuration,
 * and mainViewModel supplies ids, headers, credentials and value resolution. mainViewModel also
 * receives the final result through onBriveBexResult.
 */
class BriveBexViewModel(
    private val briveBexState: UIState.BriveBex,
    private val mainViewModel: LoadingViewModel
){
    private val statementData = briveBexState.config
    /**
     * Number of restarts used so far. It is compared for equality with maxRetries in
     * moveToNextStatement, and it is part of statementKey, so each retry of a statement logs its
     * image under a distinct key such as "intro+1".
     */
    private var retryCount = 0
    /**
     * Set once retries run out. The statement-log response is then reported with "no" instead of
     * "yes".
     */
    private var skipChecks = false
    /**
     * Index of the entry in requestLog["statements"] that logStatementField writes to by default.
     * advanceStatement increments it after every evaluated attempt, pass or fail, so a retried
     * statement gets a fresh entry.
     */
    private var statementIndex = 0
    /**
     * Out-of-frame timer. Each NotDetected state cancels and replaces it, so at most one is
     * pending.
     */
    private var timer: Timer? = null

//    global
    private var currentStatementId = statementData.firstStatementId
    /**
     * Null when the id has no entry in the statements map, for example at END_OF_STATEMENTS. The
     * getters and is*Enabled checks then fall back to their defaults.
     */
    private var currentStatement = statementData.statements?.get(currentStatementId)
    /**
     * Base for the timestamps from formatElapsedTime. setStartTime can replace it.
     */
    private var startTime = System.currentTimeMillis()
    /**
     * True while a statement window is open. observeUiState ignores Detected and NotDetected
     * states unless it is set, and the out-of-frame timer clears it early.
     */
    private var started = false
    /**
     * Set by the out-of-frame timer and read by the Detected branch. startStatement resets it to
     * false at each attempt.
     */
    private var faceDetected = false
    /**
     * Becomes true when a FaceCapture arrives, which stops further picture requests. If it is
     * still false when the window ends, startStatement records skipped checks.
     */
    private var livenessChecked = false
    /**
     * Set only when a check fails. Reading it through getFailedCheck before any failure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var failedCheck: FailedCheckType
//    statement
    private var spokenText = ""
    /**
     * Body posted by sendStatementLog. "statements" holds one map per attempt, indexed by
     * statementIndex. "images" maps keys such as "<id>+<retry>_IMAGE" and "REFERENCE_IMAGE" to
     * base64 data URIs.
     */
    private var requestLog: MutableMap<String, Any?> = mutableMapOf(
        "videoRef" to mainViewModel.journeyId,
        "transactionId" to mainViewModel.hyperKycConfig.transactionId,
        "statements" to mutableListOf<MutableMap<String, Any?>>(),
        "images" to mutableMapOf<String, Any?>()
    )
    /**
     * Whether the face was already in frame when the attempt started. This value is what
     * handleFaceDetectionLog records as inFrame.
     */
    private var faceDetectedAtStart = true
    /**
     * True until the first statement passes evaluate. While it is true, each capture overwrites
     * referenceImagePath and the REFERENCE_IMAGE log entry.
     */
    private var referenceImageEnabled = true
    /**
     * All four result caches are keyed by statement id, so a retry of the same id overwrites the
     * earlier result. Face detection is stored as a plain Boolean because it is known locally. The
     * others hold Deferreds of in-flight requests.
     */
    private var faceDetectionResults = mutableMapOf<String, Boolean>()
    private var livenessResults = mutableMapOf<String, Deferred<Boolean>>()
    private var faceMatchResults = mutableMapOf<String, Deferred<Boolean>>()
    private var speechResults = mutableMapOf<String, Deferred<Boolean>>()
    /**
     * Image sent as image2 when the face-match body is built without configured requestParams.
     */
    private var referenceImagePath = ""
    /**
     * Runs one statement attempt and suspends for getDuration() milliseconds. It keeps started
     * true for that window, and observeUiState acts only while it is true. After the window it
     * logs face detection, converts the recording and sends the speech check.
     */
    suspend fun startStatement(context: Context, preview: HVFacePreview){
        logStatementField(key = "statementId", value = statementKey())
        logStatementField(key = "startTimestamp", value = formatElapsedTime())

        // The PCM file is named after the statement id, so a retry of the same statement reuses
        // the same file name.
        startRecording(context.filesDir)
        started = true
        // These flags are reset per attempt so the previous statement's capture or timer state
        // does not carry over.
        faceDetectedAtStart = false
        livenessChecked = false
        faceDetected = false
        // if face detected then click picture

        if (preview.uiStateFlow.value == FaceStateUIFlow.Detected) {
            // A face already in frame produces no new Detected state, because equal states are
            // dropped, so the picture is requested here instead.
            faceDetectedAtStart = true
            preview.clickPicture()
        }

        // For example, a duration of 8000 waits 8 s. With no configured duration it waits 5000 ms.
        delay(getDuration())

        // No capture arrived during the window. Empty image and failing results are recorded so
        // that later awaits finish at once instead of waiting on requests never sent.
        if (!livenessChecked){
            skipChecks()
        }

        // Cleared before logging, so preview states arriving after the window no longer click
        // pictures or start timers.
        started = false

        handleFaceDetectionLog(faceDetectedAtStart)

        // The WAV path is returned even when there is no recorder to convert with.
        val outFile = convertRecording(context.filesDir)

        // spokenText is whatever setSpokenText stored before this point.
        sendSpeechToTextRequest(outFile, spokenText)
    }

    fun onFacePreview(facePreview: HVFacePreview)
    {
        // Starts a new MainScope on every call, so this launch is not tied to any other
        // coroutine's lifetime.
        MainScope().launch { facePreview.clickPicture() }
    }

    /**
     * Follows the face preview while a statement runs: a face in frame gets its picture taken, a
     * face out of frame for too long ends the statement's tracking, and a capture sends the
     * liveness and face-match requests.
     */
    suspend fun observeUiState(preview: HVFacePreview) {
        // Throws CancellationException right away if the calling coroutine is already cancelled,
        // before collection starts.
        coroutineContext.ensureActive()
        // The state flow drops repeated equal states, so a face that stays detected
        // triggers this branch once, not on every frame.
        preview.uiStateFlow.collect { state ->
            when (state) {
                is FaceStateUIFlow.Detected -> {
                    if (started) {
                        // A face returning before the timer fires cancels it, so a short exit from
                        // the frame does not end tracking.
                        timer?.cancel()
                        if (!faceDetected) {
                            started = true
                        }
                        if (!livenessChecked) {
                            // Pictures keep being requested on each new Detected state until a
                            // FaceCapture sets livenessChecked.
                            preview.clickPicture()
                        }
                    }
                }

                is FaceStateUIFlow.NotDetected -> {
                    // Out-of-frame timing applies only when face detection is enabled for the
                    // current statement.
                    if (isFaceDetectionEnabled() && started) {
                        // java.util.Timer runs its task on its own background thread, so these
                        // setters run off the collector's thread. A replaced timer is cancelled,
                        // and a fired one cancels itself, so neither keeps its thread.
                        timer?.cancel()
                        val outOfFrameTimer = Timer()
                        timer = outOfFrameTimer
                        // Fires once the face has stayed out of frame for the allowed time
                        timer?.schedule(
                            object : TimerTask() {
                                override fun run() {
                                    // For example, with maxOutOfFrameTime 2000, two seconds out of
                                    // frame clear started. The Detected branch then ignores the
                                    // face for the rest of the attempt.
                                    started = false
                                    faceDetected = true
                                    outOfFrameTimer.cancel()
                                }
                            },
                            getMaxOutOfFrameTime()
                        )
                    }
                }

                is FaceStateUIFlow.FaceCapture -> {
                    // A capture counts as the liveness attempt for this statement, whether or not
                    // the requests below succeed.
                    livenessChecked = true
                    if (referenceImageEnabled) {
                        // A missing URI leaves the reference path empty.
                        referenceImagePath = state.fullImageUri ?: ""
                    }
                    // Stored under statementKey()_IMAGE, so each attempt keeps its own image.
                    state.fullImageUri?.let { uri -> addReferenceImage(uri) }

                    // Both requests are built here. Each one starts its own IO coroutine and
                    // caches a Deferred under the current statement id.
                    withContext(Dispatchers.Main) {
                        sendLivenessRequest(state.fullImageUri ?: "")
                        sendFaceMatchRequest(state.fullImageUri ?: "")
                    }
                }

                else -> Unit
            }
        }
    }

    fun setSpokenText(spokenText: String) { this.spokenText = spokenText }

    /**
     * Sets the base that later start and end timestamps are measured from.
     */
    fun setStartTime(startTime: Long) { this.startTime = startTime }

    private fun startRecording(outputDirectory: File) {
        // Produces a name of the form "<id>_raw.pcm". convertRecording rebuilds the same name to
        // find the recording.
        val pcmFile = File(outputDirectory, "${currentStatementId}_raw.pcm")
        AudioRecordingManager.getInstance().audioRecorder?.startRecording(pcmFile)
    }

    private fun convertRecording(outputDirectory: File): String {
        val pcmFile = File(outputDirectory, "${currentStatementId}_raw.pcm")
        val outputFile = File(outputDirectory, "$currentStatementId-converted.wav")
        // When audioRecorder is null, no WAV is written, but the path is still returned.
        AudioRecordingManager.getInstance().audioRecorder?.convertToWav(pcmFile, outputFile)

        return outputFile.absolutePath
    }

    fun isStatementEnabled(): Boolean {
        // A missing or blank enable value counts as enabled. Other strings go through
        // resolveResult.
        return resolveResult(currentStatement?.enable, true)
    }

    fun isEndOfStatements(): Boolean {
        // Sentinel id set by startStatementFlow when a statement has no next.
        return currentStatementId == "END_OF_STATEMENTS"
    }

    fun startStatementFlow() {
        // A null next ends the sequence. The sentinel normally has no map entry, so
        // currentStatement becomes null.
        currentStatementId = currentStatement?.next ?: "END_OF_STATEMENTS"
        currentStatement = statementData.statements?.get(currentStatementId)
    }

    /**
     * At the sentinel, this awaits the async checks of all statements. Otherwise it runs the sync
     * checks of the current statement in a fixed order: face detection, liveness, face match,
     * speech. The first failure returns false with failedCheck set.
     */
    suspend fun evaluate(): Boolean {
        if (isEndOfStatements()) {
            return verifyAsyncChecks()
        }

        if (!verifySyncCheck(FailedCheckType.FACE_DETECTION)) {
            return false
        }

        if (!verifySyncCheck(FailedCheckType.LIVENESS)) {
            return false
        }

        if (!verifySyncCheck(FailedCheckType.FACE_MATCH)) {
            return false
        }

        if (!verifySyncCheck(FailedCheckType.SPEECH_TO_TEXT_MATCH)) {
            return false
        }

        // Passing closes the log entry and advances the index. Reference capture stops after the
        // first passing statement.
        advanceStatement()
        referenceImageEnabled = false

        return true
    }

    // Getters for public access:
    fun getCurrentStatement(): WorkflowModule.Properties.Statement? { return currentStatement }
    fun getCurrentStatementId(): String { return currentStatementId }
    /**
     * Throws if no check has failed yet, because failedCheck is lateinit.
     */
    fun getFailedCheck(): FailedCheckType { return this.failedCheck }
    fun isDisplayTimer(): Boolean { return currentStatement?.displayTimer ?: true }
    /**
     * Duration in milliseconds, 5000 when the statement or its duration is missing.
     */
    fun getDuration(): Long { return currentStatement?.duration?.toLong() ?: 5000L }

    // Restart from the configured statement if retries remain
    fun moveToNextStatement(): Boolean {
        // Uses equality, so with maxRetries 2 two restarts are allowed. The third call returns
        // false and sets skipChecks.
        if (retryCount == statementData.maxRetries) {
            skipChecks = true
            return false
        }

        // Restarts from the current statement's configured restartFrom. Without one, the same
        // statement runs again.
        retryCount++
        currentStatementId = statementData.statements?.get(currentStatementId)?.checks?.restartFrom
            ?: currentStatementId
        // Re-read so the getters reflect the restart target.
        currentStatement = statementData.statements?.get(currentStatementId)

        return true
    }

    /**
     * Each variable key k replaces every "{{k}}". For example, {"amount" to "500"} turns "Pay
     * {{amount}}" into "Pay 500". A null text stays null through the fold.
     */
    fun replaceTemplateVars(statementText: String?): String? {
        // If variables are null, return the original statement text
        val variables = statementData.variables ?: return statementText

        // Replace template placeholders with variable values if any
        return variables.entries.fold(statementText) { formattedText, (key, value) ->
            formattedText?.replace("{{$key}}", value)
        }
    }

    /**
     * Posts the whole requestLog as JSON. A missing logUrl or a network error returns false. Any
     * HTTP response, success or failure, is reported to mainViewModel and returns true.
     */
    suspend fun sendStatementLog(): Boolean {
        val mediaType = "application/json".toMediaType()
        val body = Gson().toJson(requestLog).toRequestBody(mediaType)

        return sendRequest(
            statementData.logUrl,
            body,
            apiCallType = ApiCallType.LOG_VIDEO_STATEMENT
        )
    }

    /**
     * Posts body to url and turns the response into a pass or fail Boolean using the handler for
     * apiCallType. Liveness and face-match outcomes also land in the statement log through their
     * handlers.
     */
    private suspend fun sendRequest(
        url: String?,
        body: RequestBody,
        apiCallType: ApiCallType): Boolean {

        // Both values are read once at entry, so an index advance during the network call does not
        // move where this request's log entries go.
        val statementIndex = statementIndex
        val statementText = spokenText
        // Only a speech check can be allowed to fail. That permission becomes the default result.
        val allowIfCheckFailed = apiCallType == ApiCallType.SPEECH_TO_TEXT_MATCH &&
                currentStatement?.checks?.speechToTextMatching?.allowIfCheckFailed == true
        var result = allowIfCheckFailed
        // With no URL, the default is returned. A speech check with allowIfCheckFailed therefore
        // passes, and every other type fails.
        if (url.isNullOrEmpty()){
            return result
        }

        // apiResult holds either the HTTP response or the error of the call.
        val apiResult = NetworkRepo.customApiCall(
            url,
            "post",
            buildHeaders(apiCallType),
            body
        )

        apiResult.onSuccess { res ->
            if (res.isSuccessful) {
                logDebug("${apiCallType.name} API call successful")
                val responseText = res.body?.string().orEmpty()
                // The body must be a JSON object, because JSONObject throws JSONException for
                // other text.
                val responseJson = JSONObject(responseText)
                val responseMap = responseJson.toMap()
                when (apiCallType) {
                    ApiCallType.LIVENESS -> result = handleLivenessResponse(responseMap, statementIndex)

                    ApiCallType.FACE_MATCH -> result = handleFaceMatchResponse(responseMap, statementIndex)

                    // A failed or missing match still passes when the statement allows
                    // speech-check failures.
                    ApiCallType.SPEECH_TO_TEXT_MATCH -> result = handleSpeechResponse(responseMap, statementIndex, statementText) ||
                            allowIfCheckFailed

                    ApiCallType.LOG_VIDEO_STATEMENT -> {
                        // The statement log marks face checks "no" once retries have run out.
                        logBriveBexResponse(res, if (skipChecks) "no" else "yes", responseText)
                        result = true
                    }
                }
            } else {
                logError("${apiCallType.name} API failed: ${res.message}")
                // A failed statement-log call is still reported with "no" and counts as sent.
                if (apiCallType == ApiCallType.LOG_VIDEO_STATEMENT) {
                    logBriveBexResponse(res, "no", res.body?.string())
                    result = true
                }
            }
        }
        // On a transport error the result keeps its default from allowIfCheckFailed.
        apiResult.onFailure { error ->
            logError("${apiCallType.name} API failed: ${error.message}", error)
        }

        return result
    }

    /**
     * Removes details.images from the stored response JSON and passes the statements array
     * separately, together with the reference image path.
     */
    private fun logBriveBexResponse(response: Response,
                                          isFaceEnabled: String?,
                                          responseText: String?) {
        val resultJson = JSONObject(responseText.orEmpty())
        // getJSONObject throws JSONException when the response has no details object.
        resultJson.getJSONObject("details").remove("images")
        val briveBexData = HyperKycData.BriveBexData(
            response.code,
            resultJson.toString(),
            response.headers.toMultimap(),
            isFaceEnabled,
            referenceImagePath,
            JSONArray(valueAtPath(responseText, "details.statements")).toString()
        )

        mainViewModel.onBriveBexResult(briveBexState, briveBexData)
    }

    /**
     * Headers are written in order: transactionId, journeyId, moduleId, the module's own headers,
     * Content-Type, then credentials. A later put replaces an earlier key, so credentials win over
     * module headers.
     */
    private fun buildHeaders(apiCallType: ApiCallType): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()

        headers["transactionId"] = mainViewModel.hyperKycConfig.transactionId

        headers.apply {
            put("journeyId", mainViewModel.journeyId)
            put("moduleId", mainViewModel.moduleId)
            putAll(mainViewModel.getModuleHeaders(mainViewModel.moduleId))
        }

        if (apiCallType == ApiCallType.SPEECH_TO_TEXT_MATCH || apiCallType == ApiCallType.LOG_VIDEO_STATEMENT) {
            headers["Content-Type"] = "application/json"
        }

        val accessToken = mainViewModel.hyperKycConfig.accessToken


        // Without a token, appId and appKey must be set, because !! throws NullPointerException if
        // either is null.
        if (accessToken.isNullOrBlank()) {
            headers["appId"] = mainViewModel.hyperKycConfig.appId!!
            headers["appKey"] = mainViewModel.hyperKycConfig.appKey!!
        } else {
            headers["Authorization"] = accessToken
        }

        return headers
    }

    /**
     * Reads result.details.liveFace.value. A missing value becomes "no" and therefore fails. The
     * log entry refers to this attempt's image key.
     */
    private fun handleLivenessResponse(responseMap: Map<String, Any?>, statementIndex: Int): Boolean {
        val resultMap = responseMap["result"] as Map<String, Any?>?
        val liveFace = ((((resultMap?.get("details")) as Map<String, Any?>?)?.get("liveFace")) as Map<String, Any?>?)?.get("value") as String? ?: "no"


        val statementLogs = mapOf(
            "results" to mapOf("live" to liveFace),
            "apiResponse" to responseMap,
            "image" to "${statementKey()}_IMAGE"
        )

        logStatementField(statementIndex, "liveness", statementLogs)

        // Here "yes" passes and "no" fails. Any other string is resolved through mainViewModel.
        return resolveResult(liveFace, false)
    }

    // Face Match Response
    private fun handleFaceMatchResponse(
        responseMap: Map<String, Any?>,
        statementIndex: Int,
    ): Boolean {
        // Reads result.details.match.value, defaulting to "no". The log pairs this attempt's image
        // with REFERENCE_IMAGE.
        val resultMap = responseMap["result"] as Map<String, Any?>?
        val match = ((((resultMap?.get("details")) as Map<String, Any?>?)?.get("match")) as Map<String, Any?>?)?.get("value") as String? ?: "no"

        logStatementField(statementIndex, "faceMatch", mapOf(
            "results" to mapOf(
                "match" to match,
            ),
            "apiResponse" to responseMap,
            "image" to "${statementKey()}_IMAGE",
            "image2" to "REFERENCE_IMAGE"
        ))

        return resolveResult(match, false)
    }

    // Speech To Text Response
    private suspend fun handleSpeechResponse(
        responseMap: Map<String, Any?>,
        statementIndex: Int,
        statementText: String
    ): Boolean {
        // A missing matchResult, or a match that is not a Boolean, counts as no match.
        val match = (responseMap["matchResult"] as? Map<String, Any?>)?.get("match") as? Boolean ?: false

        val speechMatchingLog = mapOf(
            "results" to mapOf(
                "match" to match.toYesNo(),
            ),
            "apiResponse" to responseMap
        )

        logStatementField(statementIndex, "statementText", statementText)
        // A missing sttOutput is logged as the text "null".
        logStatementField(statementIndex, "speechToText", responseMap["sttOutput"].toString())
        logStatementField(statementIndex, "speechToTextMatching", speechMatchingLog)

        return match
    }

    // Tag from the calling class name, without anonymous-class suffixes and within the pre-O length limit
    private fun logTag(): String {
        // The first stack frame belongs to logTag itself, so the tag is normally this class's
        // simple name.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: BriveBexViewModel::class.java.canonicalName ?: "N/A"
        val matcher = anonymousClassPattern().matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Tags longer than 23 characters are cut only below API 26.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    private fun logDebug(message: String) {
        // Debug messages need a non-release build. Error messages need only logging to be enabled.
        if (!isReleaseBuild() && isLoggingEnabled()) {
            Log.println(Log.DEBUG, logTag(), "$message ")
        }
    }

    private fun logError(message: String, throwable: Throwable? = null) {
        if (isLoggingEnabled()) {
            val localizedMessage = throwable?.localizedMessage
            Log.println(Log.ERROR, logTag(), "$message " + if (localizedMessage != null) "\n$localizedMessage" else "")
        }
    }

    private fun statementKey(): String {
        // Example: statement "intro" on its first retry gives "intro+1".
        return "$currentStatementId+$retryCount"
    }

    private fun formatElapsedTime(): String {
        // Example: 3725000 ms elapsed is 3725 s, which gives 1 h, 2 min, 5 s, formatted as
        // "01:02:05".
        val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
        val hours = elapsedSeconds / 3600
        val minutes = elapsedSeconds % 3600 / 60
        val seconds = elapsedSeconds % 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    private fun advanceStatement() {
        // No end timestamp is written once the sequence has reached the sentinel.
        if (!isEndOfStatements()) {
            logStatementField(key = "endTimestamp", value = formatElapsedTime())
        }

        statementIndex++
    }

    private fun getMaxOutOfFrameTime(): Long {
        // Defaults to 2000 ms when not configured.
        return currentStatement?.checks?.faceDetection?.maxOutOfFrameTime ?: 2000L
    }

    // Waits for the non-sync checks of all statements; the first failure becomes the current statement
    private suspend fun verifyAsyncChecks(): Boolean {
        // Statements are checked in map iteration order, and the first failure in that order
        // becomes the current statement with failedCheck set.
        val statements = statementData.statements ?: mapOf()

        for ((key, value) in statements) {
            if (value.checks?.faceDetection != null && !value.checks?.faceDetection!!.isSync) {
                // Only an explicit false fails. A statement with no stored result passes, and the
                // same holds below for a missing Deferred.
                if (this.faceDetectionResults[key] == false) {
                    this.failedCheck = FailedCheckType.FACE_DETECTION
                    this.currentStatementId = key
                    currentStatement = value
                    return false
                }
            }

            val livenessFlag =
                value.checks?.liveness != null && !value.checks?.liveness!!.isSync
            val livenessData = livenessResults[key]

            if (livenessFlag && livenessData?.await() == false) {
                this.failedCheck = FailedCheckType.LIVENESS
                this.currentStatementId = key
                currentStatement = value
                return false
            }

            val faceMatchFlag =
                value.checks?.faceMatch != null && !value.checks?.faceMatch!!.isSync
            val faceMatchData = faceMatchResults[key]

            if (faceMatchFlag && faceMatchData?.await() == false) {
                this.failedCheck = FailedCheckType.FACE_MATCH
                this.currentStatementId = key
                currentStatement = value
                return false
            }

            val speechToTextFlag =
                value.checks?.speechToTextMatching != null && !value.checks?.speechToTextMatching!!.isSync
            val speechToTextData = speechResults[key]

            if (speechToTextFlag && speechToTextData?.await() == false) {
                this.failedCheck = FailedCheckType.SPEECH_TO_TEXT_MATCH
                this.currentStatementId = key
                currentStatement = value
                return false
            }
        }

        return true
    }

    /**
     * Appends at most one map per call, so index may be at most the current size. For example,
     * size 2 with index 2 adds entry 2, while index 3 would throw IndexOutOfBoundsException.
     */
    private fun logStatementField(index: Int = statementIndex, key: String, value: Any?) {
        val statements = requestLog["statements"] as MutableList<MutableMap<String, Any?>>
        if (statements.size < index + 1) {
            statements.add(mutableMapOf())
        }
        statements[index][key] = value
    }

    /**
     * A check that is disabled or not sync passes here and is left for verifyAsyncChecks. A sync
     * check with no stored result fails.
     */
    private suspend fun verifySyncCheck(checkType: FailedCheckType): Boolean {
        val isEnabled: Boolean
        val isSync: Boolean

        when (checkType) {
            FailedCheckType.FACE_DETECTION -> {
                isEnabled = isFaceDetectionEnabled()
                isSync = currentStatement?.checks?.faceDetection?.isSync == true
            }
            FailedCheckType.LIVENESS -> {
                isEnabled = isLivenessEnabled()
                isSync = currentStatement?.checks?.liveness?.isSync == true
            }
            FailedCheckType.FACE_MATCH -> {
                isEnabled = isFaceMatchEnabled()
                isSync = currentStatement?.checks?.faceMatch?.isSync == true
            }
            FailedCheckType.SPEECH_TO_TEXT_MATCH -> {
                isEnabled = isSpeechToTextEnabled()
                isSync = currentStatement?.checks?.speechToTextMatching?.isSync == true
            }
        }

        if (!isEnabled || !isSync) {
            return true
        }

        val result = when (checkType) {
            FailedCheckType.FACE_DETECTION -> faceDetectionResults[currentStatementId] ?: false
            FailedCheckType.LIVENESS -> livenessResults[currentStatementId]?.await() ?: false
            FailedCheckType.FACE_MATCH -> faceMatchResults[currentStatementId]?.await() ?: false
            FailedCheckType.SPEECH_TO_TEXT_MATCH -> speechResults[currentStatementId]?.await() ?: false
        }

        if (!result) {
            this.failedCheck = checkType
            // A failed attempt also closes its log entry, so a retry writes to a new one.
            advanceStatement()
        }

        return result
    }

    /**
     * Records inFrame and caches the result only when face detection is enabled for the current
     * statement.
     */
    private fun handleFaceDetectionLog(faceDetected: Boolean) {
        logDebug("face detection - $faceDetected")
        if (isFaceDetectionEnabled()) {
            val faceDetectionLog = mapOf(
                "results" to mapOf("inFrame" to faceDetected.toYesNo())
            )
            logStatementField(key = "faceDetection", value = faceDetectionLog)
            faceDetectionResults[currentStatementId] = faceDetected
        }
    }

    private fun isFaceDetectionEnabled(): Boolean{
        return currentStatement?.checks?.faceDetection?.enable ?: false
    }

    /**
     * Builds a multipart form for face matching. It uses the configured requestParams when
     * present; otherwise it sends the capture as image1 and referenceImagePath as image2.
     */
    private fun sendFaceMatchRequest(imagePath: String) {
        if (!isFaceMatchEnabled()) {
            return
        }

        val imageTypes = mapOf("image" to "image/jpeg")
        val multipartBody = MultipartBody.Builder()
        val requestParams = statementData.requestParams

        if (requestParams != null) {
            // Each param is destructured into name, value and type.
            for ((name, value, type) in requestParams) {
                multipartBody.setType(MultipartBody.FORM)
                when (type) {
                    "string" -> multipartBody.addFormDataPart(name, value)
                    "image" -> {
                        // An empty value means this capture. A non-empty value is used as a file
                        // path.
                        val path = value.ifEmpty { imagePath }
                        // A configured image is logged as the reference only while reference
                        // capture is still on.
                        if (value.isNotEmpty() && referenceImageEnabled) {
                            (requestLog["images"] as MutableMap<String, Any?>)["REFERENCE_IMAGE"] =
                                "data:image/jpeg;base64," + encodeFileBase64(path)
                        }
                        val fileName = path.substringAfterLast("/")
                        val fileRequestBody = File(path).asRequestBody(imageTypes[type]!!.toMediaType())
                        multipartBody.addFormDataPart(name, fileName, fileRequestBody)
                    }

                    else -> TODO("unknown request param type $type")
                }
            }
        } else {
            // Default form with a fixed type of "selfie".
            multipartBody.addFormDataPart("type", "selfie")
            val imageRequestBody = File(imagePath).asRequestBody(imageTypes["image"]!!.toMediaType())
            multipartBody.addFormDataPart("image1", imagePath.substringAfterLast("/"), imageRequestBody)

            val referenceImageRequestBody =
                File(referenceImagePath).asRequestBody(imageTypes["image"]!!.toMediaType())
            multipartBody.addFormDataPart(
                "image2",
                referenceImagePath.substringAfterLast("/"),
                referenceImageRequestBody
            )

            if (referenceImageEnabled) {
                (requestLog["images"] as MutableMap<String, Any?>)["REFERENCE_IMAGE"] =
                    "data:image/jpeg;base64," + encodeFileBase64(referenceImagePath)
            }
        }

        val finalBody = multipartBody.build()
        // UNDISPATCHED starts the body on the calling thread until its first suspension. The
        // Deferred is therefore already cached when this method returns, and evaluate can await
        // it.
        MainScope().launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            val faceMatchData = async { sendRequest(statementData.faceMatchUrl, finalBody, ApiCallType.FACE_MATCH) }
            resolveAsync(ApiCallType.FACE_MATCH, faceMatchData)
            faceMatchData.await()
        }
    }

    /**
     * Stores deferred under the statement id current at call time. LOG_VIDEO_STATEMENT has no
     * cache and is ignored.
     */
    private fun resolveAsync(apiCallType: ApiCallType, deferred: Deferred<Boolean>){
        val cache = when (apiCallType) {
            ApiCallType.LIVENESS -> livenessResults
            ApiCallType.FACE_MATCH -> faceMatchResults
            ApiCallType.SPEECH_TO_TEXT_MATCH -> speechResults
            else -> return // No cache for other call types
        }

        cache[currentStatementId] = deferred
    }

    private fun addReferenceImage(imagePath: String?) {
        // A null path yields a data URI with an empty payload.
        val base64Image =
            if (imagePath == null) "" else encodeFileBase64(imagePath)
        (requestLog["images"] as MutableMap<String, Any?>).put(
            statementKey() + "_IMAGE",
            "data:image/jpeg;base64,$base64Image"
        )
    }

    /**
     * Records an attempt with no capture: an empty image entry, a "no" liveness log, and
     * already-completed false Deferreds in the caches.
     */
    private fun skipChecks() {
        addReferenceImage(null)

        val skipCheckResult = mapOf(
            "results" to mapOf("live" to "no"),
            "apiResponse" to mapOf<String, Any>()
        )

        logStatementField(key = "liveness", value = skipCheckResult)
        resolveAsync(ApiCallType.FACE_MATCH, CompletableDeferred(false))
        if (isFaceMatchEnabled()){
            resolveAsync(ApiCallType.LIVENESS, CompletableDeferred(false))
        }
    }

    /**
     * Reads the whole file into memory, with its length cast to Int. A missing file throws
     * FileNotFoundException. NO_WRAP keeps the output on one line.
     */
    private fun encodeFileBase64(path: String): String {
        val file = File(path)
        val inputStream = FileInputStream(file)
        val bytes = ByteArray(file.length().toInt())
        inputStream.read(bytes)
        inputStream.close()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun isLivenessEnabled(): Boolean{
        return currentStatement?.checks?.liveness?.enable ?: false
    }

    /**
     * Sends the capture as a single "image" form part and caches the pending result like the
     * face-match request.
     */
    private fun sendLivenessRequest(imagePath: String) {
        if (!isLivenessEnabled()) {
            return
        }

        val imageFile = File(imagePath)
        val requestBody = imageFile.asRequestBody("multipart/form-data".toMediaType())
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", imageFile.name, requestBody)
            .build()

        MainScope().launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            val livenessData = async { sendRequest(statementData.livenessUrl, multipartBody, ApiCallType.LIVENESS) }
            resolveAsync(ApiCallType.LIVENESS, livenessData)
            livenessData.await()
        }
    }

    private fun isFaceMatchEnabled(): Boolean{
        return currentStatement?.checks?.faceMatch?.enable ?: false
    }

    private fun isSpeechToTextEnabled(): Boolean {
        return currentStatement?.checks?.speechToTextMatching?.enable ?: false
    }

    /**
     * The WAV file at audioPath is encoded here and sent as JSON, with the spoken text as
     * groundTruth. countryCode is empty when no country is selected.
     */
    private suspend fun sendSpeechToTextRequest(
        audioPath: String, groundTruth: String
    ) {
        // Does nothing when speech matching is disabled, so no speech result is cached for this
        // statement.
        if (!isSpeechToTextEnabled()) return
        val encodedAudio =
            encodeFileBase64(audioPath)
        val mediaType = "application/json".toMediaType()
        // A null country sends an empty countryCode.
        val country = mainViewModel.selectedCountry
        val sttRequest = mapOf(
            "audio" to encodedAudio,
            "textLanguageCode" to mainViewModel.getTextLanguageCode(mainViewModel.hyperKycConfig),
            "countryCode" to country?.id.orEmpty(),
            "groundTruth" to groundTruth,
            "performTextMatch" to "yes"
        )
        val body = Gson().toJson(sttRequest).toRequestBody(mediaType)
        // Started UNDISPATCHED so the Deferred is cached before this function returns.
        MainScope().launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            val speechData = async {
                sendRequest(
                    statementData.speechToTextUrl,
                    body,
                    ApiCallType.SPEECH_TO_TEXT_MATCH
                )
            }
            resolveAsync(ApiCallType.SPEECH_TO_TEXT_MATCH, speechData)
            speechData.await()
        }
    }

    /**
     * Examples: "yes" gives true, "no" gives false, null or blank gives default. Any other text is
     * resolved by mainViewModel and then converted with asBoolean.
     */
    private fun resolveResult(value: String?, default: Boolean): Boolean {
        return when {
            value == "yes" -> true
            value == "no" -> false
            value.isNullOrBlank() -> default
            else -> resolveString(value, true).asBoolean()
        }
    }

    private fun resolveString(value: String, isString: Boolean): String {
        return mainViewModel.resolveValue(value, isString)
    }

    private fun Boolean.toYesNo(): String {
        return if (this) "yes" else "no"
    }

    /**
     * Selects the headers, the response handler and the result cache used for a request.
     */
    enum class ApiCallType {
        LIVENESS, FACE_MATCH, SPEECH_TO_TEXT_MATCH, LOG_VIDEO_STATEMENT
    }

    /**
     * Names the check that made evaluate return false. It is read through getFailedCheck.
     */
    enum class FailedCheckType {
        LIVENESS, FACE_MATCH, SPEECH_TO_TEXT_MATCH, FACE_DETECTION
    }
}
