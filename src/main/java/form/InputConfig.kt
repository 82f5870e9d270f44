package form

import com.google.gson.JsonObject

/** What the input screen shows (issue 18): an input module's form and its texts. */
data class InputConfig(
    val id: String,
    val subType: String?,
    val sections: List<JsonObject>?,
    val actions: JsonObject?,
    val properties: JsonObject?,
    val textConfigs: Map<String, String>
)
