package co.belrabex.hyperkyc.data.models

/** A workflow as the workflow builder serves it: its properties and its modules in order. */
data class WorkflowConfig(val properties: Properties? = null, val modules: List<WorkflowModule> = emptyList()) {
    data class Properties(
        val mobile: Mobile? = null,
        /** input key to its type: "string", "boolean" or "image" */
        val inputsRequired: Map<String, String>? = null,
        /** platform ("mobile") to the SDK versions the workflow supports */
        val sdkVersions: Map<String, SdkVersions>? = null
    )

    data class Mobile(val exitIfRooted: Boolean? = null)

    data class SdkVersions(val minimum: String = "", val maximum: String = "")
}
