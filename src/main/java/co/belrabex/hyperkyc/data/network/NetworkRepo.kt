/*
 * Fetches remote configuration documents (countries, core SDK config, text, UI colour and workflow
 * configs) over HTTP, and sends the review-finish POST and arbitrary API calls. Each fetch runs
 * inside withDispatcher and wraps its work in runCatching. A failure is logged through writeLog
 * and then rethrown by getOrThrow, while performReviewFinish and customApiCall hand back a Result
 * instead. In debug builds, a caller-supplied JSON string replaces the network call after a fixed
 * delay. GETs share an HTTP cache under the caller's cacheDir, and responses returned by
 * performReviewFinish and customApiCall are left open for the caller.
 */
package co.belrabex.hyperkyc.data.network

import android.os.Build
import android.util.Log
import co.belrabex.hyperkyc.core.hv.models.HSRemoteConfig
import co.belrabex.hyperkyc.data.models.FinishReview
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.data.models.KycCountry
import co.belrabex.hyperkyc.data.models.WorkflowConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uiconfig.UiColorConfig
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlinx.coroutines.delay
import okhttp3.Cache
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import utils.HvUtils
import utils.anonymousClassPattern
import utils.withDispatcher

/**
 * A singleton whose only mutable state is the two host fields, which are read each time a URL is
 * built, so changing them affects only later calls.
 */
internal object NetworkRepo {

    /**
     * Pause, in milliseconds, before a debug build returns caller-supplied JSON in place of a
     * network fetch.
     */
    private const val delayInMilliSeconds = 2000L

    /** The config and KYC API servers; a run points them at its own server. */
    internal var configHost = "https://central-config.example"
    internal var kycApiHost = "https://kyc-api.example"

    // Writes a log line tagged with the calling class; only errors bypass the suppression flag,
    // and nothing is logged outside debug builds.
    private inline fun Any?.writeLog(priority: Int, message: String?, throwable: Throwable? = null) {
        if ((!HvUtils.isLogSuppressed() || priority == Log.ERROR) && HvUtils.isDebug()) {
            // Because writeLog is inline, the Throwable is created in the caller's code, so its
            // first stack entry names the calling class; the receiver's class name is only a
            // fallback, and matches of anonymousClassPattern are then deleted from the tag.
            var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
                ?: this?.javaClass?.canonicalName
                ?: "N/A"
            val matcher = anonymousClassPattern().matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Android before API 26 rejects log tags longer than 23 characters, so there the tag
            // is cut to its first 23.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // A null message prints as "null ", and a throwable contributes only its localized
            // message on a new line, not its stack trace.
            val text = StringBuilder()
                .append(message ?: "null ")
                .append(' ')
                .append(throwable?.localizedMessage?.let { "\n$it" } ?: "")
                .toString()
            Log.println(priority, tag, text)
        }
    }

    /**
     * Returns the countries sorted by name, or null when Gson yields null; only debug builds use a
     * non-null countriesJson, and debug builds fetch countries_debug.json instead of
     * countries.json.
     */
    internal suspend fun fetchCountries(cacheDir: File, countriesJson: String? = null): List<KycCountry>? =
        withDispatcher {
            runCatching {
                val rawBody = if (HvUtils.isDebug() && countriesJson != null) {
                    delay(delayInMilliSeconds)
                    countriesJson
                } else {
                    val path = "$configHost/gsdk-country-doc-list/countries${if (HvUtils.isDebug()) "_debug" else ""}.json"
                    apiGet(path, cacheDir = cacheDir)
                        .getOrNull()!!.use {
                            it.body?.string()
                        }!!
                }

                // Parsing through JSONArray first makes a body that is not a JSON array fail here,
                // before Gson sees it.
                val jsonArray = JSONArray(rawBody)
                Gson().fromJson(jsonArray.toString(), Array<KycCountry>::class.java)?.toList()
                    ?.sortedBy(KycCountry::name)
            }.onFailure {
                writeLog(Log.ERROR, "fetchCountries: failed", it)
            }.getOrThrow()
        }

    /**
     * Has no debug override, so the config for appId is always fetched, and a null body or null
     * Gson result ends in an exception that is logged and rethrown.
     */
    internal suspend fun fetchRemoteConfig(appId: String, cacheDir: File): HSRemoteConfig =
        withDispatcher {
            runCatching {
                val path =
                    "$configHost/sdk-client-config/coresdk/v1/$appId.json"
                apiGet(path, cacheDir = cacheDir)
                    .getOrNull()!!.use { response ->
                        Gson().fromJson(response.body?.string(), HSRemoteConfig::class.java)
                    }!!
            }.onFailure {
                writeLog(Log.ERROR, "fetchRemoteConfig: failed", it)
            }.getOrThrow()

        }

    /**
     * Returns a map of maps parsed from the text config; failures are logged at WARN rather than
     * ERROR before being rethrown.
     */
    internal suspend fun fetchTextConfig(
        appId: String,
        languageCode: String,
        source: String,
        cacheDir: File,
        textConfigJson: String? = null
    ): Map<String, Map<String, Any>> {
        return withDispatcher {
            runCatching {
                writeLog(Log.DEBUG, "fetchTextConfig() called with: languageCode = [$languageCode], source = [$source], cacheDir = [$cacheDir], textConfigJson = [$textConfigJson]")

                // The anonymous TypeToken subclass keeps the nested generic arguments, so Gson
                // knows the target is a map of maps.
                val textConfigMapType = object : TypeToken<Map<String, Map<String, Any>>>() {}.type
                if (textConfigJson != null) {
                    Gson().fromJson(
                        textConfigJson,
                        textConfigMapType.javaClass
                    )
                }

                val rawBody = if (HvUtils.isDebug() && textConfigJson != null) {
                    delay(delayInMilliSeconds)
                    textConfigJson
                } else {
                    // A source starting with "default" reads from the shared default folder and
                    // any other from the appId folder; for example, source "kyc" and language "en"
                    // give .../appIds/<appId>/kyc_en_text_config.json.
                    val url = if (!source.startsWith("default")) {
                        "$configHost/audit-portal/prod/workflow-builder/text_ui_configs/appIds/$appId/${source}_${languageCode}_text_config.json"
                    } else {
                        "$configHost/audit-portal/prod/workflow-builder/text_ui_configs/default/${source}_${languageCode}_text_config.json"
                    }
                    apiGet(url, cacheDir = cacheDir).getOrNull()!!.use {
                        it.body?.string()
                    }!!
                }

                // Logged at INFO, so the whole body appears in debug logs unless logging is
                // suppressed.
                writeLog(Log.INFO, "fetchTextConfig() body : $rawBody")
                Gson().fromJson<Map<String, Map<String, Any>>>(rawBody, textConfigMapType)
            }.onFailure {
                writeLog(Log.WARN, "fetchTextConfig: failed", it)
            }.getOrThrow()
        }

    }

    /**
     * Fetches the UI config for workflowId and hands the raw JSON to the parsed object through
     * setJson, so it carries both the parsed fields and the source text.
     */
    internal suspend fun fetchUIColorConfig(
        appId: String,
        cacheDir: File,
        uiColorConfigJson: String? = null,
        workflowId: String
    ): UiColorConfig {
        return withDispatcher {
            runCatching {
                val uiColorConfigType = object : TypeToken<UiColorConfig>() {}.type
                if (uiColorConfigJson != null) {
                    Gson().fromJson(uiColorConfigJson, UiColorConfig::class.java)
                }

                val jsonResponse = if (HvUtils.isDebug() && uiColorConfigJson != null) {
                    delay(delayInMilliSeconds)
                    uiColorConfigJson
                } else {
                    val url = "$configHost/audit-portal/prod/workflow-builder/text_ui_configs/appIds/${appId}/${workflowId}_ui_config.json"
                    apiGet(url, cacheDir = cacheDir).getOrNull()!!.use {
                        it.body?.string()
                    }!!
                }

                // apply returns the parsed object itself once setJson has run.
                Gson().fromJson<UiColorConfig>(jsonResponse, uiColorConfigType).apply {
                    this.setJson(jsonResponse)
                }

            }.onFailure {
                writeLog(Log.WARN, "fetchUIConfig: failed", it)
            }.getOrThrow()
        }
    }

    /**
     * Unlike the other fetches, this one writes its debug log line outside runCatching, before any
     * parsing starts.
     */
    internal suspend fun fetchWorkflowConfig(
        appId: String,
        workflowId: String,
        cacheDir: File,
        workflowConfigJson: String? = null
    ): WorkflowConfig {
        return withDispatcher {
            writeLog(Log.DEBUG, "fetchWorkflowConfig() called with: appId = [$appId], workflowId = [$workflowId], cacheDir = [$cacheDir], workflowConfigJson = [$workflowConfigJson]")

            runCatching {
                if (workflowConfigJson != null) {
                    Gson().fromJson(workflowConfigJson, WorkflowConfig::class.java)
                }

                val jsonResponse = if (HvUtils.isDebug() && workflowConfigJson != null) {
                    delay(delayInMilliSeconds)
                    workflowConfigJson
                } else {
                    // Building a URL checks the string's form: a malformed one throws
                    // MalformedURLException inside runCatching, while a valid one comes back
                    // unchanged from toString.
                    val path =
                        URL("$configHost/audit-portal/prod/workflow-builder/workflows/appIds/$appId/$workflowId.json")
                            .toString()

                    apiGet(path, cacheDir = cacheDir).getOrNull()!!.use {
                        it.body?.string()
                    }!!
                }

                Gson().fromJson(jsonResponse, WorkflowConfig::class.java)
            }.onFailure {
                writeLog(Log.ERROR, "fetchWorkflowConfig: failed", it)
            }.getOrThrow()
        }

    }

    /**
     * Posts finishReview as JSON to the finishTransaction endpoint and returns apiPost's Result
     * unchanged, so failures here are neither logged nor thrown.
     */
    internal suspend fun performReviewFinish(
        finishReview: FinishReview,
        hyperKycConfig: HyperKycConfig,
        headers: Map<String, String>
    ): Result<Response> {
        return withDispatcher {
            writeLog(Log.DEBUG, "performReviewFinish() called with: finishReview = [$finishReview]")

            // Insertion order sets precedence: appId and Content-Type go in first and caller
            // headers may replace them. A non-empty appKey or accessToken then overrides any
            // caller value for appKey or Authorization.
            val finishHeaders = mutableMapOf(
                "appId" to finishReview.appId,
                "Content-Type" to "application/json"
            ).apply {
                putAll(headers)
                HvUtils.nullIfEmpty(hyperKycConfig.appKey)?.let {
                    this["appKey"] = it
                }
                HvUtils.nullIfEmpty(hyperKycConfig.accessToken)?.let {
                    this["Authorization"] = it
                }
            }

            val json = Gson().toJson(finishReview)
            val url = "$kycApiHost/v2/finishTransaction"
            apiPost(url, finishHeaders, json)
        }
    }

    /**
     * Builds a fresh client per call with the given read and write timeouts and socket factory,
     * then runs the request synchronously; a failure is logged and returned in the Result, not
     * rethrown.
     */
    internal suspend fun customApiCall(
        url: String,
        method: String,
        headers: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        timeoutSeconds: Long = 60,
        socketFactory: SocketFactory = SocketFactory.getDefault()
    ): Result<Response> =
        withDispatcher {
            // Only header names are logged, values may carry credentials
            writeLog(Log.DEBUG, "customApiCall() called with: url = [$url], method = [$method], headers = [${headers.keys}], body = [$body]")

            runCatching {
                val client = OkHttpClient.Builder()
                    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .socketFactory(socketFactory)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .headers(headers.toHeaders())
                    .method(method.uppercase(), body)
                    .build()

                client.newCall(request).execute()
            }.onFailure {
                writeLog(Log.ERROR, "customApiCall onFailure() called with $it")
            }
        }

    /** GETs [url] through an HTTP cache in [cacheDir]; the caller closes the response. */
    private fun apiGet(url: String, cacheDir: File): Result<Response> = runCatching {
        // A new client is built on each call, but the cache lives in the hk_http folder of
        // cacheDir with a limit of 10L*1024*1024 = 10,485,760 bytes, so cached responses persist
        // between calls.
        OkHttpClient.Builder().cache(Cache(File(cacheDir, "hk_http"), 10L * 1024 * 1024)).build()
            .newCall(Request.Builder().url(url).build()).execute()
    }

    /** POSTs [json] to [url] with [headers]; the caller closes the response. */
    private fun apiPost(url: String, headers: Map<String, String>, json: String): Result<Response> = runCatching {
        val body = json.toRequestBody("application/json".toMediaType())
        // A plain OkHttpClient with default timeouts and no cache sends the POST synchronously,
        // and any exception is captured in the Result.
        OkHttpClient().newCall(Request.Builder().url(url).headers(headers.toHeaders()).post(body).build()).execute()
    }
}
