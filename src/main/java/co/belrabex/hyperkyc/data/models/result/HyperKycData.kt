package co.belrabex.hyperkyc.data.models.result

import com.google.gson.Gson
import okhttp3.Response
import org.json.JSONObject

/** What the workflow's steps have produced, by module id; handed back to the caller at the end. */
class HyperKycData {
    var faceResult: FaceResult? = null
    val docResults = mutableMapOf<String, DocData>()
    val barcodeResults = mutableMapOf<String, Map<String, String>>()
    val apiResults = mutableMapOf<String, APIData>()
    val inputResults = mutableMapOf<String, Map<String, Any?>>()
    val uploadResults = mutableMapOf<String, Map<String, String?>>()
    val briveBexResults = mutableMapOf<String, BriveBexData>()

    data class FaceResult(val moduleId: String, val faceData: FaceData)

    /** A face capture's answer: its status and the capture SDK's error, if any. */
    data class FaceData(val status: String? = null, val error: String? = null) {
        fun isSuccess(allowedStatuses: List<String>) = status in allowedStatuses

        fun errorMessage(fallback: String? = null) = error ?: fallback

        companion object {
            fun from(gson: Gson, json: JSONObject): FaceData = gson.fromJson(json.toString(), FaceData::class.java)
        }
    }

    /** A document capture's answer: its status and the server's response body. */
    data class DocData(val documentType: String = "", val status: String? = null, val responseBody: ResponseBody? = null) {
        fun isSuccess(allowedStatuses: List<String>) = status in allowedStatuses

        data class ResponseBody(val result: Result? = null, val error: String? = null) {
            fun errorMessage() = error
        }

        data class Result(val details: List<Any>? = null)

        companion object {
            fun from(gson: Gson, documentType: String, json: JSONObject): DocData =
                gson.fromJson(json.toString(), DocData::class.java).copy(documentType = documentType)
        }
    }

    /** A video statement step's log reply: its status, body (images left out), headers, face flag, reference image and statements. */
    data class BriveBexData(
        val statusCode: Int,
        val responseBodyRaw: String,
        val responseHeaders: Map<String, List<String>>,
        val faceFlag: String?,
        val referenceImagePath: String,
        val statements: String
    )

    /** An API step's response: its status, headers (lower-case names) and body. */
    data class APIData(val statusCode: Int, val responseHeaders: Map<String, List<String>>?, val responseBodyRaw: String?) {
        fun isSuccess(allowedStatusCodes: List<Int>) = statusCode in allowedStatusCodes

        companion object {
            /** Reads the whole body, so it blocks, and closes the response. */
            fun from(response: Response) = response.use {
                APIData(it.code, it.headers.toMultimap(), it.body?.string())
            }
        }
    }
}

object HyperKycError {
    /** The capture SDK's own error codes; its table of codes to map isn't in the code, so codes pass as they are. */
    @JvmStatic
    fun mapIfRequired(errorCode: Int?): Int? = errorCode
}
