package navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import resources.R

/** Actions of the workflow graph, with the argument keys the camera and video screens read. */
object DigioNavDirections {
    private class Directions(private val id: Int, private val args: Bundle) : NavDirections {
        override fun getActionId() = id
        override fun getArguments() = args
    }

    /** Keys of TorvenorMLCameraFragmentArgs, in its order. */
    fun workflowToImageCapture(
        title: String, description: String?, cameraSide: Int, detectionNumber: Int, liveness: Boolean, isSelfie: Boolean, isBackRequired: Boolean, isRetake: Boolean,
        isFaceDetection: Boolean, preFaceDetectMessageOne: String?, preFaceDetectMessageTwo: String?, userInstructionList: Array<String>?
    ): NavDirections = Directions(
        R.id.action_workflow_to_image_capture, bundleOf(
            "title" to title, "description" to description, "cameraSide" to cameraSide, "detectionNumber" to detectionNumber, "liveness" to liveness, "isSelfie" to isSelfie,
            "isbackRequired" to isBackRequired, "isRetake" to isRetake, "isFaceDetection" to isFaceDetection, "preFaceDetectMessageOne" to preFaceDetectMessageOne,
            "preFaceDetectMessageTwo" to preFaceDetectMessageTwo, "subActionDescriptionList" to userInstructionList
        )
    )

    /** Keys of DigioVideoFragmentArgs. */
    fun workflowToFaceDetection(
        cameraFacing: Int, modelName: String, method: String?, otp: String?, otpTextMessage: String?, otpAudioMessage: String?, video_length: Int, preFaceDetectMessageOne: String?,
        preFaceDetectMessageTwo: String?, description: String?, userInstructionList: Array<String>, type_instruction: String?, type_instruction_description: String?
    ): NavDirections = Directions(
        R.id.action_workflow_to_face_detection, bundleOf(
            // The screen shows "title" as the OTP, reads the OTP mode from "otpMode", the detector from "modelName" and
            // the instruction switch ("USER_INSTRUCTION") from "userToken".
            "title" to otp, "cameraFacing" to cameraFacing, "modelName" to modelName, "otpMode" to method, "otpTextLabel" to otpTextMessage, "otpAudioLabel" to otpAudioMessage,
            "timeoutSeconds" to video_length, "userInstructions" to userInstructionList, "instruction" to type_instruction_description, "subtitle" to description,
            "buttonMessage" to preFaceDetectMessageOne, "sessionId" to null, "userToken" to type_instruction
        )
    )
}
