package app.brivebex

import co.belrabex.hypersnapsdk.components.camera.HVFacePreview
import co.belrabex.hypersnapsdk.components.camera.model.FaceStateUIFlow
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody

class BriveBexViewModel {

    class SpeechToTextMatchDeferred(
        private val viewModel: BriveBexViewModel,
        private val body: RequestBody
    ) {
        suspend operator fun invoke(): Boolean {
            return viewModel.makeApiCall(
                viewModel.statementDataStatic.speechToTextUrl,
                body,
                ApiCallType.SPEECH_TO_TEXT_MATCH
            )
        }
    }

    class LivenessDeferred(
        private val viewModel: BriveBexViewModel,
        private val body: MultipartBody
    ) {
        suspend operator fun invoke(): Boolean {
            return viewModel.makeApiCall(
                viewModel.statementDataStatic.livenessUrl,
                body,
                ApiCallType.LIVENESS
            )
        }
    }

    class FaceMatchDeferred(
        private val viewModel: BriveBexViewModel,
        private val body: MultipartBody
    ) {
        suspend operator fun invoke(): Boolean {
            return viewModel.makeApiCall(
                viewModel.statementDataStatic.faceMatchUrl,
                body,
                ApiCallType.FACE_MATCH
            )
        }
    }

    class ObserveUiStateCoroutine(
        private val viewModel: BriveBexViewModel,
        private val preview: HVFacePreview
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            scope.ensureActive()
            // distinctUntilChanged drops repeated equal states, so a face that stays detected
            // triggers this branch once, not on every frame.
            preview.uiStateFlow.distinctUntilChanged().collect { state ->
                when (state) {
                    is FaceStateUIFlow.Detected -> {
                        if (viewModel.isStarted) {
                            // A returning face cancels the pending out-of-frame timeout.
                            viewModel.timer?.cancel()
                            if (!viewModel.isFaceDetectedStatic) {
                                viewModel.setStartedStatic(true)
                            }
                            // Captures are requested only until a FaceCapture arrives, since that
                            // branch sets the liveness flag.
                            if (!viewModel.isLivenessChecked) {
                                preview.clickPicture()
                            }
                        }
                    }

                    is FaceStateUIFlow.NotDetected -> {
                        if (viewModel.isFaceDetectionEnabledStatic && viewModel.isStarted) {
                            // java.util.Timer runs its task on its own background thread, so these
                            // setters run off the collector's thread.
                            viewModel.timer = Timer()
                            // Fires once the face has stayed out of frame for the allowed time
                            viewModel.timer?.schedule(
                                object : TimerTask() {
                                    override fun run() {
                                        viewModel.setStartedStatic(false)
                                        viewModel.setFaceDetectedStatic(true)
                                    }
                                },
                                viewModel.readMaxOutOfFrameTime
                            )
                        }
                    }

                    is FaceStateUIFlow.FaceCapture -> {
                        // Set before the requests go out so later Detected states don't request
                        // another picture.
                        viewModel.setLivenessCheckedStatic(true)
                        if (viewModel.isReferenceEnabled) {
                            // A null URI is stored as an empty path.
                            viewModel.setReferenceImagePathStatic(state.fullImageUri ?: "")
                        }
                        // The reference image is only set when a URI exists.
                        state.fullImageUri?.let { uri -> viewModel.setReferenceImageStatic(uri) }

                        // Both requests are sent on the main dispatcher, with an empty string when
                        // the URI is null.
                        withContext(Dispatchers.Main) {
                            viewModel.sendLivenessRequestStatic(state.fullImageUri ?: "")
                            viewModel.sendFaceMatchRequestStatic(state.fullImageUri ?: "")
                        }
                    }

                    else -> Unit
                }
            }
        }
    }
}
