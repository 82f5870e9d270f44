/*
 * Runs a camera screen with two modes: a selfie, optionally gated by randomly chosen liveness
 * gestures and an automatic capture, or a one- or two-sided document photo that is cropped before
 * return. Navigation arguments set the mode in loadConfig, and a camera provider from
 * CameraProviderViewModel builds a CameraController, which reports bound use cases, saved images
 * and, through FaceAnalytics, detected faces back to this fragment. The round border overlay
 * reports its shape box, which sets the limits every face must fall inside. Shared flags
 * (cropping, layoutPending, restartPending) decide whether a resume or a saved image restarts the
 * camera, and results go back under the "camera_capture" key.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import `in`.torvenor.sdk.kyc.shape.TorvenorRoundBorderView
import app.vision.CameraController
import camera.CameraProviderViewModel
import app.vision.TorvenorMLCameraFragmentArgs
import resources.R
import analytics.FaceAnalytics
import com.google.mlkit.vision.face.Face
import feedback.FeedbackUtils
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * The fragment is the listener for all four sources itself: FaceAnalytics gets it in bindViews,
 * CameraController through cameraListener in startCamera, the view tree observer on previewView,
 * and TorvenorRoundBorderView through its constructor.
 */
class TorvenorMLCameraFragment : Fragment(), FaceAnalytics.Listener,
    CameraController.CameraListener,
    ViewTreeObserver.OnGlobalLayoutListener,
    TorvenorRoundBorderView.Listener {


    /* Overrides */

    override fun onError(message: String) {
        // Camera errors are only logged; no screen state changes here.
        Log.e("Torvenor", "ML_Camera $message")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out sends a null fileUri under the same key the success path uses, so the caller
        // can tell a cancel from a capture. isEnabled is cleared first so this callback does not
        // handle another back press.
        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                setFragmentResult("camera_capture", bundleOf("fileUri" to null))
                findNavController().popBackStack()
            }
        }
        // Registered with the fragment as lifecycle owner, so the dispatcher drops it when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity = (getActivity() as AppCompatActivity?)!!
        val view = inflater.inflate(R.layout.fragment_torvenor_camera_x, container, false)

        // loadConfig must run before bindViews, which reads faceDetectionEnabled and sampleSize.
        // LiveData delivers the provider only once the view lifecycle is started, so the views
        // bound next exist before startCamera reads them.
        loadConfig()
        observeCameraProvider()
        bindViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // bindViews adds the listener for each new view, so each view takes its own out again.
        FaceAnalytics.getInstance().removeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Analysis is stopped here as well as in onPause, for a destroy that follows without a
        // later resume.
        cameraController?.stopAnalysis()
    }

    override fun onPause() {
        super.onPause()
        // Before the provider arrives there is no controller, so the liveness flags and capture
        // state are left as they are.
        val controller = cameraController ?: return
        controller.stopAnalysis()
        // Liveness progress is not kept across a pause; every check starts pending again on
        // return.
        resetLivenessFlags()
        // While the crop screen is open the capture UI is kept, since onResume will skip the
        // restart.
        if (!cropping) {
            updateCaptureState(null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from the crop screen does not restart the camera. A cancelled crop is cleared
        // here, so later resumes restart it again.
        if (cropping) {
            cropping = false
            return
        }
        // A captured preview removed the border overlay, so it is put back before the camera
        // restarts.
        if (layoutPending) onGlobalLayout()
        val controller = cameraController ?: return
        controller.startCamera()
        resetCaptureUi()
    }

    /* FaceAnalytics.Listener */

    override fun onFacesDetected(faces: List<Face>) {
        val faceCount = faces.size

        // Liveness steps are asked one at a time in a fixed order: blink, smile, look right, up,
        // down, left, skipping any type not in selectedLivenessTypes. Each frame handles only the
        // first step still pending, then returns.
        if (faceCount > 0 && livenessMode) {
            // Blink is tracked by blinkDone rather than a pending flag; checkLiveness sets it.
            if (!blinkDone && selectedLivenessTypes.contains(LivenessType.EYE_BLINK)) {
                showDelayedMessage(messageText, "Blink your eyes", null)
                checkLiveness(faces, LivenessType.EYE_BLINK)
                return
            }

            if (smilePending && selectedLivenessTypes.contains(LivenessType.SMILE)) {
                showDelayedMessage(messageText, "Smile please", null)
                checkLiveness(faces, LivenessType.SMILE)
                return
            }

            if (lookRightPending && selectedLivenessTypes.contains(LivenessType.LOOK_RIGHT)) {
                showDelayedMessage(messageText, "Look over right shoulder", directionIcon)
                checkLiveness(faces, LivenessType.LOOK_RIGHT)
                return
            }

            if (lookUpPending && selectedLivenessTypes.contains(LivenessType.LOOK_UP)) {
                showDelayedMessage(messageText, "Look up side", null)
                checkLiveness(faces, LivenessType.LOOK_UP)
                return
            }

            if (lookDownPending && selectedLivenessTypes.contains(LivenessType.LOOK_DOWN)) {
                showDelayedMessage(messageText, "Look down Side", null)
                checkLiveness(faces, LivenessType.LOOK_DOWN)
                return
            }

            if (lookLeftPending && selectedLivenessTypes.contains(LivenessType.LOOK_LEFT)) {
                showDelayedMessage(messageText, "Look left Side", directionLeftIcon)
                checkLiveness(faces, LivenessType.LOOK_LEFT)
                return
            }

            // Reached once every selected step has passed. While allowUnknownLiveness is set,
            // frames still go through checkLiveness so it can auto capture a forward-facing face;
            // after triggerCapture clears it, capture falls back to the manual button.
            if (allowUnknownLiveness) {
                checkLiveness(faces, LivenessType.UNKNOWN)
            } else {
                directionLayout.visibility = View.GONE
                directionIcon.visibility = View.GONE
                directionLeftIcon.visibility = View.GONE
                captureButton.show()
                if (areFacesInFrame(faces)) {
                    updateCaptureState(faces)
                } else {
                    updateCaptureState(null)
                }
            }
        } else {
            // Without liveness, or with no face at all, the button state depends only on whether
            // some face lies inside the frame limits; an empty list fails that test.
            directionLayout.visibility = View.GONE
            if (areFacesInFrame(faces)) {
                updateCaptureState(faces)
            } else {
                updateCaptureState(null)
            }
        }
    }

    override fun onImageSaved(uri: Uri) {
        // An image from triggerCapture is not previewed: the flag sends it straight to a camera
        // restart, and imageUri keeps its previous value.
        if (restartPending) {
            restartPending = false
            restartCamera()
        } else {
            imageUri = uri
            // showCapturedPreview removes the border overlay, so the next restart must rebuild it
            // through onGlobalLayout.
            layoutPending = true
            captureText.visibility = View.GONE
            previewImage.visibility = View.VISIBLE
            previewImage.setImageURI(imageUri)
            showCapturedPreview()
        }
    }

    override fun onCameraBound(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        preview: Preview
    ) {
        // Binding to this fragment lets CameraX stop and release the use cases with the fragment's
        // lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    override fun onProcessorBound(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        imageCapture: ImageCapture,
        analysis: ImageAnalysis
    ) {
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, analysis)
    }

    /**
     * Used by the retake button and after an automatic liveness capture; it mirrors onResume
     * without the cropping check.
     */
    private fun restartCamera() {
        if (layoutPending) onGlobalLayout()
        cameraController?.startCamera()
        resetCaptureUi()
    }

    private fun returnImageResult(uri: Uri) {
        // frontFileUri stays null unless a two-sided document stored its front crop first.
        backPressCallback?.isEnabled = false
        setFragmentResult("camera_capture", bundleOf("fileUri" to uri, "frontFileUri" to frontUri))
        findNavController().popBackStack()
    }

    override fun onShapeBoundingBoxChanged(rect: RectF) {
        shapeBoundingBox = rect
        // Limits are the box edges divided by 1.8 and rounded: a box with bottom 900 and right 720
        // gives faceBottomLimit 500 and faceRightLimit 400.
        faceBottomLimit = (shapeBoundingBox.bottom / 1.8).roundToInt()
        faceRightLimit = (shapeBoundingBox.right / 1.8).roundToInt()
    }

    override fun onGlobalLayout() {
        // The listener is removed, so the overlay is added once per registration; the direct calls
        // from onResume and restartCamera reuse this path after a preview removed it.
        layoutPending = false
        previewView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // The measured size is pinned into the layout params so the overlay, added with the same
        // params, covers exactly the preview.
        val lp = previewView.layoutParams
        lp.width = previewView.width
        lp.height = previewView.height
        previewView.layoutParams = lp

        val parent = previewView.parent as RelativeLayout
        parent.addView(roundBorderView, previewView.layoutParams)
        // Integer arithmetic: for 1080 x 1440 the radius is 1080*100/2/100 = 540, half the shorter
        // side.
        val radius = Math.min(previewView.width, previewView.height) * 100 / 2 / 100
        roundBorderView.setRadius(radius)
        roundBorderView.setMaskColor(0x77000000)
        roundBorderView.setDrawRectangle(faceDetectionEnabled)

        // A selfie with no face required starts with the highlight frame; the other modes start
        // white until updateCaptureState or checkLiveness recolours it.
        if (faceDetectionEnabled && !faceRequired) {
            roundBorderView.setFrameColor(Color.parseColor("#0060AB"))
        } else {
            roundBorderView.setFrameColor(Color.WHITE)
        }

        roundBorderView.refresh()
    }

    /* Helpers */

    private fun resetCaptureUi() {
        retakeLayout.visibility = View.GONE
        directionLayout.visibility = View.VISIBLE
        messageText.text = ""
        directionIcon.visibility = View.GONE
        directionLeftIcon.visibility = View.GONE
        // Clearing lastMessage lets showDelayedMessage post the next liveness prompt even if it
        // equals the one shown before.
        lastMessage = ""
        previewImage.visibility = View.GONE
        updateCaptureState(null)
    }

    private fun showCapturedPreview() {
        // The hide is queued on the main looper rather than run inline, so it happens after the
        // current message finishes.
        Handler(Looper.getMainLooper()).post { captureButton.hide() }
        retakeLayout.visibility = View.VISIBLE
        val parent = previewView.parent as RelativeLayout
        parent.removeView(roundBorderView)
        // Liveness restarts from its first step if the user retakes.
        resetLivenessFlags()
    }

    private fun bindViews(view: View) {
        previewView = view.findViewById<PreviewView>(R.id.preview_view)
        graphicOverlay = view.findViewById<GraphicOverlay>(R.id.graphic_overlay)
        captureButton = view.findViewById<FloatingActionButton>(R.id.capture_button)
        retakeLayout = view.findViewById<LinearLayout>(R.id.lnr_retake_layout)
        retakeButton = view.findViewById<Button>(R.id.btn_retake)
        useThisButton = view.findViewById<Button>(R.id.btn_use_this)
        closeIcon = view.findViewById<ImageView>(R.id.torvenor_close_screen)
        directionLayout = view.findViewById<LinearLayout>(R.id.torvenor_lnr_direction_layout)
        directionIcon = view.findViewById<ImageView>(R.id.torvenor_direction_icon)
        directionLeftIcon = view.findViewById<ImageView>(R.id.torvenor_direction_left)
        messageText = view.findViewById<TextView>(R.id.torvenor_txt_message)
        captureText = view.findViewById<TextView>(R.id.torvenor_txt_capture)
        directionProgress = view.findViewById<ProgressBar>(R.id.torvenor_progress_direction)
        previewImage = view.findViewById<ImageView>(R.id.torvenor_img_preview)
        descriptionText = view.findViewById<TextView>(R.id.torvenor_txt_description)
        errorLayout = view.findViewById<LinearLayout>(R.id.torvenor_lnr_error)
        errorText1 = view.findViewById<TextView>(R.id.torvenor_txt_message1)
        errorText2 = view.findViewById<TextView>(R.id.torvenor_txt_message2)

        // onGlobalLayout fires after the preview is measured and adds the border overlay sized to
        // it.
        previewView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // The border view reports its shape box back through onShapeBoundingBoxChanged. It must
        // exist before updateCaptureState, which may recolour it.
        roundBorderView = TorvenorRoundBorderView(activity, this)
        captureButton.hide()
        previewImage.visibility = View.GONE
        updateCaptureState(null)
        setClickListeners()
        descriptionText.visibility = View.GONE
        errorLayout.visibility = View.GONE
        showErrorIfAny()

        // Only selfie mode listens for faces. Liveness types are drawn once per view: the list is
        // rebuilt, then sampleSize distinct types are chosen at random.
        if (faceDetectionEnabled) {
            FaceAnalytics.getInstance().addListener(this)
            captureInstructionMsg = "Position your face in the circle"
            populateLivenessTypes()
            updateCaptureState(null)
            selectedLivenessTypes = pickRandomLivenessTypes(allLivenessTypes, sampleSize)
        }
    }

    private fun observeCameraProvider() {
        val vmFactory =
            ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
        val cameraViewModel = ViewModelProvider(this, vmFactory)
            .get(CameraProviderViewModel::class.java)
        // Each new provider value builds a fresh CameraController and starts it.
        cameraViewModel.cameraProviderLiveData
            .observe(viewLifecycleOwner) { provider ->
                cameraProvider = provider
                startCamera()
            }
    }

    private fun startCamera() {
        // Classification mode 2 is asked only for liveness, and "Face_Detection" is passed only
        // when a face is both wanted and required.
        val mode = if (livenessMode) 2 else 1
        val detectionType =
            if (faceDetectionEnabled && faceRequired) "Face_Detection" else "NOT_REQUIRED"
        val controller = CameraController.Builder()
            .context(activity)
            .lensFacing(lensFacing)
            .graphicOverlay(graphicOverlay)
            .previewView(previewView)
            .detectionType(detectionType)
            .cameraProvider(cameraProvider)
            .cameraListener(this)
            .cameraLivePort(livenessMode)
            .classificationMode(mode)
            .build()
        cameraController = controller
        controller.startCamera()
    }

    private fun setClickListeners() {
        useThisButton.setOnClickListener { v ->
            if (faceDetectionEnabled) {
                // With face detection on, the photo is returned as it is. Documents go through
                // cropping first.
                returnImageResult(imageUri)
            } else {
                startCrop(imageUri)
            }
        }
        retakeButton.setOnClickListener { restartCamera() }
        captureButton.setOnClickListener { cameraController?.takePhoto() }
        // Goes through the back dispatcher, so the callback from onCreate returns the null result.
        closeIcon.setOnClickListener { activity.onBackPressed() }
    }

    fun onCropActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 203 matches pendingRequestCode set in startCrop; the launcher passes it here and resets
        // it to -1 afterwards. A cancelled or failed crop is ignored and leaves cropping set for
        // onResume to clear.
        if (requestCode == 203) {
            val result = CropImageContract().parseResult(resultCode, data)
            if (resultCode == Activity.RESULT_OK) {
                val croppedUri = result.uriContent!!
                // On a two-sided document the first successful crop is kept as the front and
                // switches the screen to the back side. The crop after that is returned with it.
                if (dualSided && !backSideCaptured && !faceDetectionEnabled) {
                    frontUri = croppedUri
                    backSideCaptured = true
                    // Clearing cropping means the next onResume restarts the camera for the back
                    // side instead of skipping it.
                    cropping = false
                    resetCaptureUi()
                } else {
                    returnImageResult(croppedUri)
                }
            }
        }
    }

    /**
     * The first matching state wins: faces given, document mode, selfie with no face required, and
     * otherwise a disabled button.
     */
    fun updateCaptureState(faces: List<Face>?) {
        captureText.visibility = View.VISIBLE

        // Any non-empty list enables capture, in every mode.
        if (faces != null && faces.size > 0) {
            captureButton.isEnabled = true
            roundBorderView.setFrameColor(Color.parseColor("#0060AB"))
            val text = "Capture Selfie"
            captureInstructionMsg = text
            captureText.text = text
            captureButton.show()
        } else if (!faceDetectionEnabled) {
            captureButton.isEnabled = true
            // backSideRequired forces the back label from the start; otherwise it switches once
            // the front crop is stored. Example: a two-sided document shows Front Side, then Back
            // Side after the first crop.
            captureInstructionMsg = if (backSideCaptured || backSideRequired) "Back Side" else "Front Side"
            captureText.textSize = 18f
            captureText.isAllCaps = true
            captureText.text = captureInstructionMsg
            captureButton.show()
        } else if (!faceRequired) {
            captureButton.isEnabled = true
            roundBorderView.setFrameColor(Color.parseColor("#0060AB"))
            captureInstructionMsg = "Position your face in the circle\n& capture Selfie"
            captureText.text = captureInstructionMsg
            captureButton.show()
        } else {
            // Only this branch hides capture and returns early, showing the error message instead
            // of the description.
            captureButton.isEnabled = false
            captureInstructionMsg = "Position your face in the circle"
            captureText.text = captureInstructionMsg
            roundBorderView.setFrameColor(Color.parseColor("#F5F5F5"))
            captureButton.hide()
            showErrorIfAny()
            return
        }

        showDescriptionIfAny()
    }

    /**
     * True when at least one face passes all five tests: left edge right of the shape's left, top
     * less than the shape's top and greater than 100, bottom less than faceBottomLimit, right edge
     * less than faceRightLimit. Example: with faceBottomLimit 500, a box bottom of 480 passes that
     * test and 520 fails.
     */
    fun areFacesInFrame(faces: List<Face>): Boolean {
        var result = false
        for (face in faces) {
            val box = face.boundingBox
            if (
                box.left > shapeBoundingBox.left &&
                box.top < shapeBoundingBox.top &&
                box.top > 100 &&
                faceBottomLimit > box.bottom &&
                box.right < faceRightLimit
            ) {
                result = true
            }
        }
        return result
    }

    /**
     * Each face goes through the same frame test as in areFacesInFrame, and each in-frame face may
     * clear the step for livenessType. It always returns true, and faceBoundingBox ends as the
     * last face's box.
     */
    fun checkLiveness(faces: List<Face>, livenessType: LivenessType): Boolean {
        for (face in faces) {
            faceBoundingBox = face.boundingBox
            val inFrame =
                faceBoundingBox.left > shapeBoundingBox.left &&
                        faceBoundingBox.top < shapeBoundingBox.top &&
                        faceBoundingBox.top > 100 &&
                        faceBottomLimit > faceBoundingBox.bottom &&
                        faceBoundingBox.right < faceRightLimit

            if (inFrame) {
                captureText.visibility = View.GONE
                directionLayout.visibility = View.VISIBLE
                roundBorderView.setFrameColor(Color.parseColor("#0060AB"))

                when {
                    // Yaw of 25 degrees or more clears LOOK_LEFT and -25 or less clears
                    // LOOK_RIGHT; pitch of 8 or -8 clears up or down; a smile needs probability
                    // 0.7. Only the branch for the requested type can fire.
                    face.headEulerAngleY >= 25f && livenessType == LivenessType.LOOK_LEFT -> {
                        directionProgress.visibility = View.GONE
                        directionLeftIcon.visibility = View.GONE
                        lookLeftPending = false
                        FeedbackUtils.vibrate(activity)
                    }
                    face.headEulerAngleY <= -25f && livenessType == LivenessType.LOOK_RIGHT -> {
                        directionIcon.visibility = View.GONE
                        lookRightPending = false
                        FeedbackUtils.vibrate(activity)
                    }
                    face.headEulerAngleX >= 8f && livenessType == LivenessType.LOOK_UP -> {
                        lookUpPending = false
                        FeedbackUtils.vibrate(activity)
                    }
                    face.headEulerAngleX <= -8f && livenessType == LivenessType.LOOK_DOWN -> {
                        lookDownPending = false
                        FeedbackUtils.vibrate(activity)
                    }
                    face.smilingProbability != null &&
                            face.smilingProbability!! >= 0.7 &&
                            livenessType == LivenessType.SMILE -> {
                        smilePending = false
                        FeedbackUtils.vibrate(activity)
                    }
                }

                // A blink is a single frame with both eye-open probabilities at 0.4 or below; a
                // missing probability never counts.
                if (livenessType == LivenessType.EYE_BLINK &&
                    face.leftEyeOpenProbability != null &&
                    face.leftEyeOpenProbability!! <= 0.4 &&
                    face.rightEyeOpenProbability != null &&
                    face.rightEyeOpenProbability!! <= 0.4
                ) {
                    blinkDone = true
                    FeedbackUtils.vibrate(activity)
                }

                // True only while every check is still pending, so one passed step is enough to
                // allow capture.
                val nonePassed =
                    smilePending &&
                            lookDownPending &&
                            lookUpPending &&
                            lookLeftPending &&
                            lookRightPending &&
                            !blinkDone

                // Forward means yaw and pitch both strictly between -10 and 15 degrees, for
                // example yaw 5 and pitch -3.
                val lookingForward =
                    face.headEulerAngleY > -10f &&
                            face.headEulerAngleY < 15f &&
                            face.headEulerAngleX > -10f &&
                            face.headEulerAngleX < 15f

                // Capture once any check has passed and the face looks straight ahead
                if (!nonePassed && lookingForward && allowUnknownLiveness) {
                    // This test runs for whichever livenessType is being checked, so a capture can
                    // happen before later selected steps are asked.
                    triggerCapture()
                }
            } else {
                // A face outside the frame hides the prompt and returns the button to its no-face
                // state.
                directionLayout.visibility = View.GONE
                updateCaptureState(null)
            }
        }
        return true
    }

    fun triggerCapture() {
        // Without a controller nothing changes, so the flags stay as they were.
        val controller = cameraController ?: return
        // restartPending makes onImageSaved restart the camera instead of previewing; clearing
        // allowUnknownLiveness stops further auto captures until loadConfig sets it again.
        restartPending = true
        allowUnknownLiveness = false
        controller.takePhoto()
    }

    fun startCrop(uri: Uri) {
        // Document crops are locked to 4:2.5; otherwise the 1:1 defaults apply without a fixed
        // ratio.
        if (!faceDetectionEnabled) {
            aspectX = 4.0f
            aspectY = 2.5f
            fixedAspectRatio = true
        }
        pendingRequestCode = 203
        // cropping keeps onPause from clearing the capture state and makes the next onResume skip
        // the camera restart.
        cropping = true
        // The cropper takes whole-number ratios: 4:2.5 is asked as 8:5.
        val options = CropImageOptions(guidelines = CropImageView.Guidelines.ON, aspectRatioX = (aspectX * 2).roundToInt(),
            aspectRatioY = (aspectY * 2).roundToInt(), fixAspectRatio = fixedAspectRatio)
        cropLauncher.launch(CropImageContract().createIntent(activity, CropImageContractOptions(imageUri, options)))
    }

    fun resetLivenessFlags() {
        // Every direction, smile and blink check starts pending again after a reset.
        blinkDone = false
        lookLeftPending = true
        lookRightPending = true
        smilePending = true
        lookDownPending = true
        lookUpPending = true
    }

    fun pickRandomLivenessTypes(types: ArrayList<LivenessType>, count: Int): ArrayList<LivenessType> {
        // When count covers the whole list, the same list object is returned, not a copy.
        // Otherwise indexes are drawn until count distinct types are found, e.g. count 2 from six
        // types gives two different types in random order; a count of 0 or less gives an empty
        // list.
        if (count >= types.size) return types
        val result = ArrayList<LivenessType>()
        var filled = 0
        while (filled < count) {
            val candidate = types[Random.nextInt(types.size)]
            if (!result.contains(candidate)) {
                result.add(candidate)
                filled++
            }
        }
        return result
    }

    fun showDescriptionIfAny() {
        val message = descriptionMessage
        // Null or blank descriptions are skipped; when shown, the error layout is hidden, and
        // showErrorIfAny does the reverse, so each hides the other.
        if (message != null && message.trim().isNotEmpty()) {
            Handler(Looper.getMainLooper()).post {
                errorLayout.visibility = View.GONE
                descriptionText.visibility = View.VISIBLE
                descriptionText.text = descriptionMessage
            }
        }
    }

    fun showErrorIfAny() {
        val message = errorMessage1
        // Only the first message decides whether the error shows; the second is set alongside it
        // with whatever value it has.
        if (message != null && message.trim().isNotEmpty()) {
            Handler(Looper.getMainLooper()).post {
                descriptionText.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE
                errorText1.text = errorMessage1
                errorText2.text = errorMessage2
            }
        }
    }

    fun showDelayedMessage(textView: TextView, message: String, iconView: View?) {
        // lastMessage changes only when the posted text is applied after 1500 ms, so the
        // comparison is against the prompt already on screen.
        if (message != lastMessage) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    lastMessage = message
                    textView.text = message
                    // Show only the arrow that belongs to the requested direction
                    when (iconView?.id) {
                        R.id.torvenor_direction_icon -> {
                            directionIcon.visibility = View.VISIBLE
                            directionLeftIcon.visibility = View.GONE
                        }
                        R.id.torvenor_direction_left -> {
                            directionLeftIcon.visibility = View.VISIBLE
                            directionIcon.visibility = View.GONE
                        }
                        else -> {
                            directionLeftIcon.visibility = View.GONE
                            directionIcon.visibility = View.GONE
                        }
                    }
                },
                1500L
            )
        }
    }

    private fun loadConfig() {
        // Maps navigation arguments onto fields; isSelfie turns on face detection and isRetake
        // marks the back side as required.
        lensFacing = args.cameraSide
        livenessMode = args.isLiveness
        sampleSize = args.detectionNumber
        descriptionMessage = args.description
        errorMessage1 = args.preFaceDetectMessageOne
        errorMessage2 = args.preFaceDetectMessageTwo
        faceDetectionEnabled = args.isSelfie
        dualSided = args.isBackRequired
        backSideRequired = args.isRetake
        faceRequired = args.isFaceDetection
        // Auto capture is allowed only in liveness mode, and triggerCapture turns it off after one
        // use.
        allowUnknownLiveness = livenessMode
    }

    fun populateLivenessTypes() {
        // Cleared first so repeated bindViews calls add no duplicates; UNKNOWN is never a
        // candidate.
        allLivenessTypes.clear()
        allLivenessTypes.add(LivenessType.EYE_BLINK)
        allLivenessTypes.add(LivenessType.LOOK_DOWN)
        allLivenessTypes.add(LivenessType.LOOK_LEFT)
        allLivenessTypes.add(LivenessType.LOOK_RIGHT)
        allLivenessTypes.add(LivenessType.LOOK_UP)
        allLivenessTypes.add(LivenessType.SMILE)
    }

    /* Liveness check types */

    enum class LivenessType {
        LOOK_RIGHT,
        LOOK_LEFT,
        LOOK_UP,
        LOOK_DOWN,
        SMILE,
        EYE_BLINK,
        /**
         * Not drawn by populateLivenessTypes; onFacesDetected passes it once all selected steps
         * are done.
         */
        UNKNOWN
    }

    /* Fields */

    private lateinit var messageText: TextView
    private lateinit var directionIcon: ImageView
    private lateinit var directionLeftIcon: ImageView
    private lateinit var previewImage: ImageView
    private lateinit var directionProgress: ProgressBar
    private lateinit var captureText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorText1: TextView
    private lateinit var errorText2: TextView
    /**
     * -1 until loadConfig copies cameraSide.
     */
    private var lensFacing: Int = -1
    private var livenessMode: Boolean = false
    /**
     * How many liveness steps pickRandomLivenessTypes draws.
     */
    private var sampleSize: Int = 0
    private var allowUnknownLiveness: Boolean = false
    private var descriptionMessage: String? = null
    private var errorMessage1: String? = null
    private var errorMessage2: String? = null
    /**
     * Set by triggerCapture and consumed by the next onImageSaved.
     */
    private var restartPending: Boolean = false
    private var blinkDone: Boolean = false
    private val allLivenessTypes: ArrayList<LivenessType> =
        ArrayList<LivenessType>()
    private var selectedLivenessTypes: ArrayList<LivenessType> =
        ArrayList<LivenessType>()

    val args: TorvenorMLCameraFragmentArgs by navArgs()

    private lateinit var roundBorderView: TorvenorRoundBorderView
    private lateinit var previewView: PreviewView
    /**
     * Set when a captured preview removed the border overlay; onResume and restartCamera then
     * rerun onGlobalLayout to add it back.
     */
    private var layoutPending: Boolean = false
    private lateinit var graphicOverlay: GraphicOverlay
    private var faceDetectionEnabled: Boolean = false
    private lateinit var captureButton: FloatingActionButton
    private var captureInstructionMsg: String? = null
    private lateinit var retakeLayout: LinearLayout
    /**
     * True from startCrop until a successful front-side crop or the next onResume.
     */
    private var cropping: Boolean = false
    private var dualSided: Boolean = false
    /**
     * Becomes true after the first crop of a two-sided document and is never set back to false in
     * this class.
     */
    private var backSideCaptured: Boolean = false
    /**
     * Front-side crop, returned with the back side as frontFileUri.
     */
    private var frontUri: Uri? = null
    private var backSideRequired: Boolean = false
    private var faceRequired: Boolean = false
    private var backPressCallback: OnBackPressedCallback? = null
    /**
     * -1 while no crop is running.
     */
    private var pendingRequestCode: Int = -1
    /**
     * Registered as a property initializer, so it exists before the fragment is created, as the
     * Activity Result API requires.
     */
    private val cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        onCropActivityResult(pendingRequestCode, result.resultCode, result.data)
        pendingRequestCode = -1
    }
    private var aspectX: Float = 1.0f
    private var aspectY: Float = 1.0f
    private lateinit var retakeButton: Button
    private var fixedAspectRatio: Boolean = false
    /**
     * Box of the last face seen by checkLiveness.
     */
    lateinit var faceBoundingBox: Rect
    private var lastMessage: String = ""
    /**
     * Must be set by onShapeBoundingBoxChanged before any face is checked, since both frame tests
     * read it first.
     */
    lateinit var shapeBoundingBox: RectF
    /**
     * Both limits stay 0 until onShapeBoundingBoxChanged runs.
     */
    private var faceBottomLimit: Int = 0
    private lateinit var useThisButton: Button
    private var faceRightLimit: Int = 0
    private lateinit var closeIcon: ImageView
    private lateinit var activity: AppCompatActivity
    private lateinit var cameraProvider: ProcessCameraProvider
    private var cameraController: CameraController? = null
    private lateinit var imageUri: Uri
    private lateinit var directionLayout: LinearLayout
    /**
     * All pending flags start true and return to true in resetLivenessFlags; checkLiveness clears
     * them one by one.
     */
    private var lookLeftPending: Boolean = true
    private var lookRightPending: Boolean = true
    private var smilePending: Boolean = true
    private var lookDownPending: Boolean = true
    private var lookUpPending: Boolean = true
}
