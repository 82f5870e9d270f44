// Stand-in for the KYC capture SDK's face preview states: a face in frame, none, or a picture taken.
package co.belrabex.hypersnapsdk.components.camera.model

sealed class FaceStateUIFlow {
    object Detected : FaceStateUIFlow()
    object NotDetected : FaceStateUIFlow()
    data class FaceCapture(val fullImageUri: String?) : FaceStateUIFlow()
}
