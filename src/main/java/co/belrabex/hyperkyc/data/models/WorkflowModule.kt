package co.belrabex.hyperkyc.data.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** One step of a workflow; its JSON "type" names the kind of step. */
@JsonAdapter(WorkflowModule.Adapter::class)
sealed class WorkflowModule {
    abstract val id: String

    /** A call to a server; [body] maps each request field to a value that the view model resolves. */
    data class ApiModule(
        override val id: String = "",
        val url: String = "",
        val method: String = "GET",
        val headers: Map<String, String> = emptyMap(),
        val body: Map<String, String>? = null,
        val verifySignature: Boolean = false,
        val allowedStatusCodes: List<Int> = listOf(200),
        val requestId: String? = null
    ) : WorkflowModule() {
        val requestPath: String get() = URL(url).path
        val requestBodyRaw: String? get() = body?.let { JSONObject(it).toString() }

        fun requestBody(resolve: (String) -> Any?): RequestBody? = body?.let { fields ->
            JSONObject(fields.mapValues { resolve(it.value) }).toString().toRequestBody("application/json".toMediaType())
        }
    }

    data class BarcodeModule(override val id: String = "") : WorkflowModule()

    data class DocModule(
        override val id: String = "",
        val documentType: String = "",
        val allowedStatuses: List<String> = emptyList(),
        val proceedOnFailure: Boolean = false
    ) : WorkflowModule()

    data class FaceModule(
        override val id: String = "",
        val allowedStatuses: List<String> = emptyList(),
        val proceedOnFailure: Boolean = false
    ) : WorkflowModule()

    // The form's sections, actions and properties are read by the input screen.
    data class InputModule(
        override val id: String = "",
        val subType: String? = null,
        val sections: List<Properties.Section>? = null,
        val actions: JsonObject? = null,
        val properties: JsonObject? = null,
        val textConfigs: Map<String, String>? = null
    ) : WorkflowModule()

    data class UIModule(
        override val id: String = "",
        val screenConfig: ScreenConfig = ScreenConfig(),
        val textConfigs: Map<String, String>? = null
    ) : WorkflowModule() {
        data class ScreenConfig(val useAlternateScreen: Boolean = false)
    }

    /** Sends the picked or captured file to [url]. */
    data class UploadModule(
        override val id: String = "",
        val url: String? = null,
        val showUploadScreen: Boolean = false,
        val textConfigs: Map<String, String>? = null
    ) : WorkflowModule()

    /**
     * A video statement check: the statements read aloud on camera from [firstStatementId] on, each
     * checked at the URLs; the whole log goes to [logUrl].
     */
    data class BriveBexModule(
        override val id: String = "",
        val firstStatementId: String = "",
        val statements: Map<String, Properties.Statement>? = null,
        val maxRetries: Int = 0,
        val variables: Map<String, String>? = null,
        val requestParams: List<Properties.RequestParam>? = null,
        val livenessUrl: String? = null,
        val faceMatchUrl: String? = null,
        val speechToTextUrl: String? = null,
        val logUrl: String? = null,
        val headers: Map<String, String> = emptyMap()
    ) : WorkflowModule()

    /** A form's parts: sections of components (a "file" component takes [Section.Component.supportedFiles]). */
    class Properties {
        /** One statement: its [text] (with "{{variable}}"s), the next one, how long it runs (ms) and its checks. */
        data class Statement(
            val text: String? = null,
            val enable: String? = null,
            val next: String? = null,
            val displayTimer: Boolean? = null,
            val duration: Long? = null,
            val checks: Checks? = null
        ) {
            data class Checks(
                val restartFrom: String? = null,
                val faceDetection: Check? = null,
                val liveness: Check? = null,
                val faceMatch: Check? = null,
                val speechToTextMatching: Check? = null
            )

            data class Check(
                val enable: Boolean? = null,
                val isSync: Boolean = false,
                val maxOutOfFrameTime: Long? = null,
                val allowIfCheckFailed: Boolean? = null
            )
        }

        /** A face-match form field: "string" sends [value], "image" the file at [value] (empty: the capture). */
        data class RequestParam(val name: String = "", val value: String = "", val type: String = "string")

        data class Section(val id: String = "", val title: String? = null, val components: List<Component> = emptyList()) {
            data class Component(
                val id: String = "",
                val type: String = "text",
                val title: String? = null,
                val supportedFiles: List<SupportedFile>? = null
            ) {
                data class SupportedFile(val type: String = "", val extensions: List<String> = emptyList())
            }
        }
    }

    /** Reads and writes a module as the class its "type" names. */
    class Adapter : JsonDeserializer<WorkflowModule>, JsonSerializer<WorkflowModule> {
        private val types = mapOf(
            "api" to ApiModule::class.java, "brivebex" to BriveBexModule::class.java, "barcode" to BarcodeModule::class.java, "doc" to DocModule::class.java,
            "face" to FaceModule::class.java, "input" to InputModule::class.java, "ui" to UIModule::class.java,
            "upload" to UploadModule::class.java
        )

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): WorkflowModule {
            val type = json.asJsonObject["type"]?.asString
            return context.deserialize(json, types[type] ?: throw JsonParseException("unknown module type $type"))
        }

        override fun serialize(src: WorkflowModule, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            context.serialize(src, src.javaClass).apply {
                asJsonObject.addProperty("type", types.entries.first { it.value == src.javaClass }.key)
            }
    }
}
