/*
 * Checks the KYC camera screens under Robolectric: each test opens a screen through the web page's
 * file input or straight through navigation, feeds it faces one frame at a time, saves photos by
 * calling onImageSaved directly, and checks prompts, buttons and the file returned. Faces reach
 * the screen through the shared FaceDetection.faces list and a frame pushed by KycPage, while the
 * bound use cases and the lens are read back from ShadowProcessCameraProvider. Document sides go
 * through the cropper's own activity, whose result is passed back to the KYC activity by hand.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.preference.PreferenceManager
import app.vision.CameraController
import app.vision.CameraPreferences
import com.canhub.cropper.BitmapUtils
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import com.canhub.cropper.CropImageView
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import `in`.torvenor.sdk.kyc.shape.TorvenorRoundBorderView
import navigation.DigioNavDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import resources.R
import start.Await
import kotlin.math.roundToInt

/**
 * Native graphics lets real JPEGs be written, decoded and cropped, and listing
 * androidx.camera.lifecycle as instrumented lets Robolectric apply the provider shadows to that
 * library's classes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = [ShadowProcessCameraProvider::class, ShadowProcessCameraProvider.ShadowCompanion::class],
    instrumentedPackages = ["androidx.camera.lifecycle"])
class CameraCaptureTest {
    /**
     * JUnit makes a new test object per test, so each test gets its own page, and lazy delays
     * building it until the test body first uses it.
     */
    private val page by lazy { KycPage(arrayOf(Manifest.permission.CAMERA)) }
    /**
     * Read again on each use, so after a screen closes and reopens this returns the new one; the
     * cast throws if another screen is on top.
     */
    private val camera get() = page.screen as TorvenorMLCameraFragment
    private fun <T : View> view(id: Int): T = camera.requireView().findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** A face inside the round frame, turned and with the expressions given. */
    private fun face(yaw: Float = 0f, pitch: Float = 0f, smile: Float = 0.1f, eyes: Float = 0.9f): Face {
        val s = camera.shapeBoundingBox
        // The edges come from the screen's shapeBoundingBox: left is one pixel inside it, and
        // right and bottom are its edges divided by 1.8, less one pixel; both eyes get the same
        // value.
        val box = Rect(s.left.toInt() + 1, 101, (s.right / 1.8).roundToInt() - 1, (s.bottom / 1.8).roundToInt() - 1)
        return Face(box, pitch, yaw, smile, eyes, eyes)
    }

    /** The face detector finds this face in the next camera frame. */
    private fun show(face: Face) {
        // Clearing first makes the next frame report exactly this face, whatever an earlier call
        // left in the shared list.
        FaceDetection.faces.clear()
        FaceDetection.faces.add(face)
        page.frame()
    }

    /**
     * Returns a reader, not the bundle, because the screen answers only after later clicks; the
     * reader gives null until a bundle arrives under camera_capture, and then the latest one.
     */
    private fun openDirectly(liveness: Boolean, selfie: Boolean, back: Boolean): () -> Bundle? {
        var result: Bundle? = null
        page.host.childFragmentManager.setFragmentResultListener("camera_capture", page.kyc) { _, bundle -> result = bundle }
        // Six detections match the six checks the liveness test passes; a plain capture asks for
        // one.
        val detections = if (liveness) 6 else 1
        page.host.navController.navigate(DigioNavDirections.workflowToImageCapture("", "", if (selfie) 0 else 1, detections, liveness, selfie, back, false, true, "", "", null))
        page.idle()
        return { result }
    }

    /** The cropper's own screen loads the photo, and its crop button cuts it as asked. */
    private fun crop(): Uri {
        // The same request both builds the cropper and later carries its result back to the KYC
        // activity.
        val request = shadowOf(page.kyc).nextStartedActivityForResult.intent
        // Robolectric has no GPU (EGL): the cropper is told the device's largest texture
        ReflectionHelpers.setStaticField(BitmapUtils::class.java, "mMaxTextureSize", 2048)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, request).setup().get()
        val loaded = cropper.findViewById<CropImageView>(com.canhub.cropper.R.id.cropImageView)!!
        // The photo loads asynchronously, so crop is pressed only once imageUri is set; Await
        // fails after about five seconds.
        Await.until { loaded.imageUri != null }
        shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop)
        Await.until { cropper.isFinishing }
        // The separately built cropper's result reaches no caller on its own, so its code and
        // intent are delivered to the KYC activity by hand.
        shadowOf(page.kyc).receiveResult(request, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        page.idle()
        return shadowOf(cropper).resultIntent.getParcelableExtra<CropImage.ActivityResult>(CropImage.CROP_IMAGE_EXTRA_RESULT)!!.uriContent!!
    }

    @Test
    fun selfieNeedsAFaceInTheRoundFrameAndReturnsThePhoto() {
        // The camera state is pushed first, and the message checked below comes from its
        // preFaceDetectMessageOne.
        page.chooseFile("{\"title\":\"Selfie\",\"preFaceDetectMessageOne\":\"Face the camera\"}", "image/*", capture = true)
        assertEquals(CameraSelector.LENS_FACING_FRONT, ShadowProcessCameraProvider.selector.lensFacing)
        assertTrue((camera.requireView() as android.view.ViewGroup).let { v -> (0 until v.childCount).any { v.getChildAt(it) is TorvenorRoundBorderView } })
        assertFalse(view<View>(R.id.capture_button).isEnabled)
        assertEquals("Face the camera", text(R.id.torvenor_txt_message1))
        show(face())
        assertTrue(view<View>(R.id.capture_button).isEnabled)
        assertEquals("Capture Selfie", text(R.id.torvenor_txt_capture))
        assertEquals(View.GONE, view<View>(R.id.lnr_retake_layout).visibility)
        val photo = page.photo("selfie.jpg")
        // No camera writes a file here, so the saved photo is reported to the screen directly.
        camera.onImageSaved(photo)
        view<View>(R.id.btn_use_this).performClick()
        page.idle()
        assertEquals(photo, page.chosen!!.single())
    }

    @Test
    fun livenessPromptsFollowTheFacesAndAPassedRunReturnsThePhoto() {
        val result = openDirectly(liveness = true, selfie = true, back = false)
        // Each pair is a face that passes the current prompt and the prompt expected next: eyes
        // 0.1 pass the blink, smile 0.9 the smile, yaw -30 the right shoulder, pitch 10 up and
        // pitch -10 down; yaw 30 after the loop passes the left side.
        val steps = listOf(face(eyes = 0.1f) to "Smile please", face(smile = 0.9f) to "Look over right shoulder", face(yaw = -30f) to "Look up side",
            face(pitch = 10f) to "Look down Side", face(pitch = -10f) to "Look left Side")
        show(face())
        assertEquals("Blink your eyes", text(R.id.torvenor_txt_message))
        for ((passing, next) in steps) {
            show(passing)
            // A neutral face follows each passing one before the next prompt is read.
            show(face())
            assertEquals(next, text(R.id.torvenor_txt_message))
        }
        show(face(yaw = 30f))
        show(face())
        assertTrue(view<View>(R.id.capture_button).isEnabled)
        // The first passed check took a photo, which only restarts the camera; the selfie is taken after the checks
        camera.onImageSaved(page.photo("auto.jpg"))
        assertEquals(View.GONE, view<View>(R.id.lnr_retake_layout).visibility)
        val selfie = page.photo("selfie.jpg")
        camera.onImageSaved(selfie)
        view<View>(R.id.btn_use_this).performClick()
        page.idle()
        assertEquals(selfie, result()!!.get("fileUri"))
    }

    @Test
    fun documentTakesFrontThenBackWithTheBackCameraAndReturnsBothCroppedSides() {
        val result = openDirectly(liveness = false, selfie = false, back = true)
        assertEquals(CameraSelector.LENS_FACING_BACK, ShadowProcessCameraProvider.selector.lensFacing)
        assertEquals("Front Side", text(R.id.torvenor_txt_capture))
        camera.onImageSaved(page.photo("front.jpg"))
        view<View>(R.id.btn_use_this).performClick()
        val front = crop()
        // Nothing is returned after the front side alone.
        assertNull(result())
        assertEquals("Back Side", text(R.id.torvenor_txt_capture))
        camera.onImageSaved(page.photo("back.jpg"))
        view<View>(R.id.btn_use_this).performClick()
        val back = crop()
        assertEquals(back, result()!!.get("fileUri"))
        assertEquals(front, result()!!.get("frontFileUri"))
        // cut at the document's 8:5 from the 40x30 photo
        val cut = BitmapFactory.decodeStream(page.kyc.contentResolver.openInputStream(back))
        // The width of 40 is kept and the height becomes 40 × 5 / 8 = 25 of the photo's 30 rows.
        assertEquals(40 to 25, cut.width to cut.height)
    }

    @Test
    fun aScreenWhoseViewComesBackPreviewsOnItAndHearsNoFacesOnceClosed() {
        page.chooseFile("{\"title\":\"Selfie\"}", "image/*", capture = true)
        val first = camera
        // as the back stack does to a screen under another, its view goes and comes back
        page.host.childFragmentManager.beginTransaction().detach(first).commitNow()
        // Making it primary again keeps camera pointing at this fragment, which now has a new view
        // and PreviewView.
        page.host.childFragmentManager.beginTransaction().attach(first).setPrimaryNavigationFragment(first).commitNow()
        page.idle()
        // The latest bound Preview must feed the new PreviewView, not the one of the destroyed
        // view.
        val preview = ShadowProcessCameraProvider.bound.filterIsInstance<Preview>().last()
        assertSame(view<PreviewView>(R.id.preview_view).surfaceProvider, preview.surfaceProvider)
        val firstButton = view<View>(R.id.capture_button)
        view<View>(R.id.torvenor_close_screen).performClick()
        page.idle()
        page.chooseFile("{\"title\":\"Selfie\"}", "image/*", capture = true)
        show(face())
        assertTrue(view<View>(R.id.capture_button).isEnabled)
        // The closed screen's button stays disabled, so the frame reached only the new screen.
        assertFalse(firstButton.isEnabled)
    }

    @Test
    fun retakeRestartsTheCaptureAndCloseReturnsNoFile() {
        page.chooseFile("{\"title\":\"Selfie\"}", "image/*", capture = true)
        camera.onImageSaved(page.photo("selfie.jpg"))
        assertEquals(View.VISIBLE, view<View>(R.id.lnr_retake_layout).visibility)
        // Cleared so that only use cases bound by the retake count below.
        ShadowProcessCameraProvider.bound.clear()
        view<View>(R.id.btn_retake).performClick()
        assertEquals(View.GONE, view<View>(R.id.lnr_retake_layout).visibility)
        assertEquals(View.GONE, view<View>(R.id.torvenor_img_preview).visibility)
        assertTrue(ShadowProcessCameraProvider.bound.any { it is Preview })
        view<View>(R.id.torvenor_close_screen).performClick()
        page.idle()
        // Closing answers the page's chooser with an empty array rather than null.
        assertEquals(0, page.chosen!!.size)
    }

    @Test
    fun cameraSettingsAreKeptUnderTheirKeys() {
        val context = RuntimeEnvironment.getApplication()
        val settings = CameraPreferences.companion
        CameraController.Builder().context(context).lensFacing(0).graphicOverlay(GraphicOverlay(context, null)).cameraLivePort(true).build()
        assertTrue(settings.isLiveViewportEnabled(context))
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // commit writes at once, so the reads below see these values.
        preferences.edit().putString(context.getString(R.string.pref_key_camerax_target_analysis_size), "640x480")
            .putString(context.getString(R.string.pref_key_live_preview_face_detection_min_face_size), "0.25")
            .putBoolean(context.getString(R.string.pref_key_live_preview_face_detection_face_tracking), true).commit()
        assertEquals(Size(640, 480), settings.getTargetAnalysisSize(context))
        // The classification mode comes from the argument, while the minimum size and tracking
        // come from the stored preferences.
        val options = settings.createFaceDetectorOptions(context, 2)
        assertEquals(0.25f, options.minFaceSize)
        assertTrue(options.isTrackingEnabled)
        assertEquals(2, options.classificationMode)
        preferences.edit().putString(context.getString(R.string.pref_key_camerax_target_analysis_size), "large").commit()
        // A size that is not in WIDTHxHEIGHT form reads back as null.
        assertNull(settings.getTargetAnalysisSize(context))
    }
}
