/*
 * Keeps in a view model the two objects that AndroidKycListener parses from the page's JSON.
 * WorkflowState is Serializable, so it can go into a Bundle; CameraState is not.
 */
package state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.Serializable

/** Where the workflow page is, as it last reported it. */
class WorkflowState : Serializable {
    var screen: String? = null
    var step: Int? = null
}

/** What the page's next camera or video capture should show and do. */
class CameraState {
    var title: String = ""
    var description: String? = null
    var preFaceDetectMessageOne: String? = null
    var preFaceDetectMessageTwo: String? = null
    /**
     * Stays an empty list when the JSON lacks the field.
     */
    var userInstructionList: List<String> = emptyList()
    var method: String? = null
    var otp: String? = null
    var otpTextMessage: String? = null
    var otpAudioMessage: String? = null
    /**
     * Stays 0 when absent. DigioNavDirections passes it on as timeoutSeconds.
     */
    var video_length: Int = 0
    var type_instruction: String? = null
    var type_instruction_description: String? = null
}

class WorkflowStateViewModel : ViewModel() {
    var stateObject: WorkflowState? = null
    var cameraStateObject: CameraState? = null

    companion object {
        /**
         * Ignores modelClass and always builds a WorkflowStateViewModel.
         */
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = WorkflowStateViewModel() as T
        }
    }
}
