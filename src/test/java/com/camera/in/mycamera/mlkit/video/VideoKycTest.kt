/*
 * Drives the video capture screen under Robolectric, with camera provider shadows and a face queue
 * that the detector reports on the next frame. Each test first calls open. It builds the page with
 * the granted permissions and reaches the video screen in one of two ways. Without an error list
 * it goes through a capture file chooser fed the JSON in state. With an error list it navigates
 * directly and uses a fragment factory that sends the screen's listener messages into that list.
 * The tests then check the shown arguments, the camera binding, the path from first face through
 * recording and preview to the chosen file, and the errors reported.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.Manifest
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.camera.core.Preview
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.ViewModelProvider
import analytics.FaceAnalytics
import camera.CameraProviderViewModel
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import `in`.torvenor.sdk.kyc.mlkit.KycPage
import `in`.torvenor.sdk.kyc.mlkit.ShadowProcessCameraProvider
import navigation.DigioNavDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import res.R
import java.io.File

/**
 * Robolectric instruments androidx.camera.lifecycle so the two ProcessCameraProvider shadows can
 * replace its camera provider, and the use cases bound through it can be read from
 * ShadowProcessCameraProvider.bound.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProcessCameraProvider::class, ShadowProcessCameraProvider.ShadowCompanion::class], instrumentedPackages = ["androidx.camera.lifecycle"])
class VideoKycTest {
    /**
     * The screen must show these workflow arguments. The description "(Step 2)" is expected
     * without its brackets, video_length 5 becomes timeoutSeconds, and each userInstructionList
     * entry is shown with a "* " prefix.
     */
    private val state = "{\"title\":\"Video\",\"method\":\"otp_text\",\"otp\":\"4821\",\"otpTextMessage\":\"Read the code aloud\",\"video_length\":5," +
        "\"preFaceDetectMessageOne\":\"Show your face\",\"description\":\"(Step 2)\",\"userInstructionList\":[\"Hold still\"],\"type_instruction\":\"USER_INSTRUCTION\"}"
    private lateinit var page: KycPage
    /**
     * Resolves the current screen on each read, so a test keeps its own reference when it needs
     * the video screen after navigating away.
     */
    private val video get() = page.screen as TorvenorVideoFragment
    /**
     * Looks the id up in the current screen's view; the !! stops the test at once if that screen
     * has no such view.
     */
    private fun <T : View> view(id: Int): T = page.screen.requireView().findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun open(vararg permissions: String, errors: MutableList<String>? = null) {
        page = KycPage(arrayOf(*permissions))
        // The factory must be installed before navigation creates the fragment, so that the video
        // screen it builds reports its listener messages into errors.
        if (errors != null) page.kyc.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(cl: ClassLoader, name: String): Fragment =
                super.instantiate(cl, name).also { if (it is TorvenorVideoFragment) it.listener = TorvenorVideoFragment.Listener { m -> errors.add(m) } }
        }
        if (errors == null) page.chooseFile(state, "video/*", capture = true)
        else page.host.navController.navigate(DigioNavDirections.workflowToFaceDetection(0, "Face_Detection", "otp_none", "4821", null, null, 5, null, null, null, arrayOf(), null, null))
        page.idle()
    }

    /** The face detector finds a face in the next camera frame. */
    private fun faceSeen() {
        FaceDetection.faces.add(Face(android.graphics.Rect(10, 10, 100, 100)))
        page.frame()
    }

    /** Records; Robolectric's window never tells the chronometer it is visible, so the test does. */
    private fun record() {
        view<View>(R.id.fabRecordVideo).performClick()
        video.chronometer.dispatchWindowVisibilityChanged(View.VISIBLE)
    }

    @Test
    fun screenShowsTheWorkflowArguments() {
        open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals("4821", text(R.id.txt_otp_torvenor))
        assertEquals("Read the code aloud", text(R.id.txt_call_otp))
        assertEquals("Show your face", text(R.id.txt_button_msg))
        assertEquals("Step 2", text(R.id.torvenor_txt_small_instruction))
        assertEquals(View.GONE, view<View>(R.id.fabRecordVideo).visibility)
        assertEquals(5, video.args.timeoutSeconds)
    }

    @Test
    fun viewfinderIsBoundToTheCamera() {
        open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals(1, ShadowProcessCameraProvider.bound.filterIsInstance<Preview>().size)
    }

    @Test
    fun firstFaceShowsRecordAndTheRecordingReachesThePageThroughThePreview() {
        open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = video
        // Taken from the screen before leaving it, so the final check can see whether the closed
        // screen still observes the camera provider.
        val camera = ViewModelProvider(screen)[CameraProviderViewModel::class.java].cameraProviderLiveData
        faceSeen()
        assertEquals(View.VISIBLE, view<View>(R.id.fabRecordVideo).visibility)
        assertEquals("* Hold still", text(R.id.torvenor_txt_user_instruction))
        record()
        // The first wait stays under the video_length of 5, so the screen is still recording; the
        // two waits add up to 7, past that length, and the preview is then current.
        page.idle(4)
        assertTrue(page.screen is TorvenorVideoFragment)
        page.idle(3)
        val preview = page.host.navController.currentBackStackEntry!!
        assertEquals(R.id.videoPreviewFragment, preview.destination.id)
        assertEquals("4821", preview.arguments!!.getString("otp"))
        assertEquals("otp_text", preview.arguments!!.getString("otpType"))
        val file = preview.arguments!!.getParcelable<Uri>("filePath")!!
        assertTrue(File(file.path!!).parentFile!!.name == "torvenor" && File(file.path!!).exists())
        view<View>(R.id.video_preview_use).performClick()
        page.idle()
        // Tapping use hands the recorded file back as the single result of the file chooser that
        // open started.
        assertEquals(file, page.chosen!!.single())
        // The closed screen, shown again on the way back, is left in no face listener or camera observer
        assertFalse(ReflectionHelpers.getField<List<*>>(FaceAnalytics.getInstance(), "listeners").contains(screen))
        assertFalse(camera.hasObservers())
    }

    @Test
    fun missingPermissionAndAFailedRecordingReachTheListener() {
        val errors = ArrayList<String>()
        open(Manifest.permission.CAMERA, errors = errors)
        // Only CAMERA was granted, so opening the screen already reports the permission error as
        // the first message.
        assertEquals(listOf("Camera and microphone permissions are required"), errors)
        faceSeen()
        record()
        // The recorder cannot write its file
        video.outputFile.delete()
        video.outputFile.mkdir()
        // With a directory where the file should be, recording fails and the screen stays instead
        // of moving to the preview; the whole list is printed if the check does not hold.
        page.idle(7)
        assertTrue(errors.toString(), errors[1].startsWith("Video capture failed"))
        assertTrue(page.screen is TorvenorVideoFragment)
    }
}
