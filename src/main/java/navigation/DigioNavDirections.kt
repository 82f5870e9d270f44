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
        type: String, description: String?, step: Int, roundOff: Int, refresh: Boolean, faceDetect: Boolean, enableFacing: Boolean, otpDetect: Boolean,
        cameraCapture: Boolean, preFaceDetectMessageOne: String?, preFaceDetectMessageTwo: String?, userInstructionList: Array<String>?
    ): NavDirections = Directions(
        R.id.action_workflow_to_image_capture, bundleOf(
            "title" to type, "description" to description, "cameraSide" to step, "detectionNumber" to roundOff, "liveness" to refresh, "isSelfie" to faceDetect,
            "isbackRequired" to enableFacing, "isRetake" to otpDetect, "isFaceDetection" to cameraCapture, "preFaceDetectMessageOne" to preFaceDetectMessageOne,
            "preFaceDetectMessageTwo" to preFaceDetectMessageTwo, "subActionDescriptionList" to userInstructionList
        )
    )

    /** Keys of DigioVideoFragmentArgs. */
    fun workflowToFaceDetection(
        step: Int, title: String, method: String?, otp: String?, otpTextMessage: String?, otpAudioMessage: String?, video_length: Int, preFaceDetectMessageOne: String?,
        preFaceDetectMessageTwo: String?, description: String?, userInstructionList: Array<String>, type_instruction: String?, type_instruction_description: String?
    ): NavDirections = Directions(
        R.id.action_workflow_to_face_detection, bundleOf(
            // The screen shows "title" as the OTP, reads the OTP mode from "otpMode", the detector from "modelName" and
            // the instruction switch ("USER_INSTRUCTION") from "userToken".
            "title" to otp, "cameraFacing" to step, "modelName" to title, "otpMode" to method, "otpTextLabel" to otpTextMessage, "otpAudioLabel" to otpAudioMessage,
            "timeoutSeconds" to video_length, "userInstructions" to userInstructionList, "instruction" to type_instruction_description, "subtitle" to description,
            "buttonMessage" to preFaceDetectMessageOne, "sessionId" to null, "userToken" to type_instruction
        )
    )
}
