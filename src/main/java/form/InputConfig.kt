package form

import co.belrabex.hyperkyc.data.models.WorkflowModule
import com.google.gson.JsonObject

/** What the input screen shows: an input module's form and its texts. */
data class InputConfig(
    val id: String,
    val subType: String?,
    val sections: List<WorkflowModule.Properties.Section>?,
    val actions: JsonObject?,
    val properties: JsonObject?,
    val textConfigs: Map<String, String>
)
