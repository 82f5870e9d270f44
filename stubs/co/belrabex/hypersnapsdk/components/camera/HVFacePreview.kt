// Stand-in for the KYC capture SDK's face preview (camera view with face detection). There is no
// camera: a preview starts with the face state its caller has put in [face] (later ones go into
// [uiStateFlow]); clickPicture answers a capture of the file its caller has put in [picture], after
// which the state is as before.
package co.belrabex.hypersnapsdk.components.camera

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import co.belrabex.hypersnapsdk.components.camera.model.FaceStateUIFlow
import kotlinx.coroutines.flow.MutableStateFlow

class HVFacePreview(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val uiStateFlow = MutableStateFlow(face)

    fun clickPicture() {
        val state = uiStateFlow.value
        uiStateFlow.value = FaceStateUIFlow.FaceCapture(picture)
        Handler(Looper.getMainLooper()).post { uiStateFlow.value = state }
    }

    companion object {
        var face: FaceStateUIFlow = FaceStateUIFlow.NotDetected
        var picture: String? = null
    }
}
