/*
 * Builds the KYC workflow the way the game starts it and lets tests act as the web page and the
 * camera. The game activity is launched with session extras, and the intent it starts for a result
 * launches the KYC activity, whose navigation host holds the web page. chooseFile pushes camera
 * state through the page's JavaScript interface and opens its file chooser, whose callback fills
 * chosen; frame hands one CameraFrame to the last bound ImageAnalysis; photo writes a small JPEG
 * for onImageSaved.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.navigation.fragment.NavHostFragment
import com.google.mlkit.vision.face.FaceDetection
import game.Torvenor
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executor

/** The KYC workflow page as Go.torvenor opens it, whose file inputs lead to the camera screens. */
class KycPage(permissions: Array<String>) {
    val kyc: TorvenorActivity
    val host: NavHostFragment
    private val page: WebviewFragment
    var chosen: Array<Uri>? = null

    init {
        // Both lists are static, so what an earlier test left is cleared before this page's
        // screens bind or detect.
        ShadowProcessCameraProvider.bound.clear()
        FaceDetection.faces.clear()
        val session = Intent().putExtra("id", "DOC1").putExtra("token", "TOK1").putExtra("customer_identifier", "user@example.com")
            .putExtra("template_name", "KYC").putExtra("env", 0)
        val game = Robolectric.buildActivity(Torvenor::class.java, session).setup().get()
        // The KYC activity is built from the intent the game started, so it receives the extras
        // the game passed on.
        kyc = Robolectric.buildActivity(TorvenorActivity::class.java, shadowOf(game).nextStartedActivityForResult.intent).setup().get()
        shadowOf(kyc.application).grantPermissions(*permissions)
        idle()
        host = kyc.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        page = host.childFragmentManager.primaryNavigationFragment as WebviewFragment
    }

    /**
     * Read on each use, so it follows whichever screen the navigation host has on top.
     */
    val screen get() = host.childFragmentManager.primaryNavigationFragment!!

    /**
     * Runs main-looper work due within the next two seconds of the looper's clock, letting posted
     * UI updates and navigation finish.
     */
    fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The page pushes its camera state, then its file input asks for a file. */
    fun chooseFile(cameraState: String, accept: String, capture: Boolean) {
        val webView = page.binding!!.webView
        (shadowOf(webView).getJavascriptInterface("androidKycListener") as AndroidKycListener).setCameraState(cameraState)
        // The callback keeps whatever the screen answers, including an empty array on close, in
        // chosen.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
        })
        idle()
    }

    /** The camera hands the screen's bound ImageAnalysis one frame, on the analyzer's executor. */
    fun frame() {
        val analysis = ShadowProcessCameraProvider.bound.filterIsInstance<ImageAnalysis>().last()
        // The private analyzer and its executor are read by reflection so the frame runs where
        // CameraX would run it; the idle after it lets results posted to the main thread apply.
        val analyzer = ReflectionHelpers.getField<ImageAnalysis.Analyzer>(analysis, "mSubscribedAnalyzer")
        ReflectionHelpers.getField<Executor>(analysis, "mSubscribedAnalyzerExecutor").execute { analyzer.analyze(CameraFrame()) }
        idle()
    }

    /** A photo file as the camera would write it. */
    fun photo(name: String): Uri {
        val file = File(kyc.cacheDir, name)
        // 40x30 pixels, which the document test expects to be cropped to 40x25.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }
}

/** A grey 640x480 YUV_420_888 camera frame, as CameraX hands it to an analyzer. */
class CameraFrame : ImageProxy {
    private var crop = Rect(0, 0, 640, 480)
    private val frame = object : Image() {
        // The Y plane holds one byte per pixel, 640 × 480; each chroma plane holds 640 × 120 =
        // 76,800 bytes, which is 320 × 240, a quarter of the pixels as 4:2:0 sampling needs.
        private val planes = arrayOf(plane(640, 640 * 480), plane(320, 640 * 120), plane(320, 640 * 120))
        private fun plane(rowStride: Int, size: Int) = object : Image.Plane() {
            private val bytes = ByteBuffer.allocateDirect(size)
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer() = bytes
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 640
        override fun getHeight() = 480
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    override fun close() {}
    override fun getCropRect() = crop
    /**
     * A null crop resets to the whole frame.
     */
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, 640, 480) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = 640
    override fun getHeight() = 480
    /**
     * The proxy itself exposes no planes; pixel data is reachable only through getImage.
     */
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
    override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, 0, Matrix(), 0)
    override fun getImage(): Image = frame
    /**
     * Each call returns a new blank bitmap of the frame's size.
     */
    override fun toBitmap(): Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
}
