package uistate

import co.belrabex.hyperkyc.data.models.WorkflowModule

/** A workflow step as its screen runs it. */
sealed class UIState {
    /** The video statement step of [config]. */
    data class BriveBex(val config: WorkflowModule.BriveBexModule) : UIState()
}
