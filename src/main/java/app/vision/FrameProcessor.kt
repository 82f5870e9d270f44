/*
 * Hands camera frames to a subclass's detect task and draws the results on an overlay. analyze
 * wraps each ImageProxy as an InputImage, with an optional Bitmap, and processImage times detect
 * and runs the success or failure listeners on the guarded main-thread executor. Those listeners
 * and a one-second timer share the timing counters, and stop cancels the timer and makes later
 * frames return early.
 */
package app.vision

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.widget.Toast
import androidx.camera.core.ImageProxy
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import java.util.Timer
import java.util.TimerTask
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import kotlin.math.max
import kotlin.math.min

abstract class FrameProcessor<T> (context: Context) : FrameAnalyzer {

    private val timer = Timer()
    private var totalDuration = 0L
    /**
     * Starts at Long.MAX_VALUE so the first measured duration always becomes the minimum.
     */
    private var minDuration = Long.MAX_VALUE
    private var maxDuration = 0L
    private var secondFrameCount = 0
    private var frameCount = 0
    private var isStopped = false

    private val executor: GuardedExecutor = GuardedExecutor(TaskExecutors.MAIN_THREAD)

    /**
     * Fires at once and then every 1000 ms, passing on the number of frames finished in the last
     * second and resetting it to zero.
     */
    init {
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                reportFrameCount(secondFrameCount)
                secondFrameCount = 0
            }

        }, 0, 1000)
    }

    private fun reportFrameCount(count: Int) {
        // The per-second frame count is not reported anywhere.
    }

    override fun analyze(
        imageProxy: ImageProxy,
        graphicOverlay: GraphicOverlay
    ) {
        if (isStopped) {
            return
        }
        // A bitmap copy of the frame is made only when the live viewport is off, and on success it
        // becomes the first graphic on the overlay.
        val bitmap: Bitmap? = if (!CameraPreferences.companion.isLiveViewportEnabled(graphicOverlay.context)) {
            ImageConverter.toBitmap(imageProxy)
        } else {
            null
        }
        // imageProxy.image!! throws if the proxy holds no media image. The proxy is closed only by
        // the completion listener, which runs after either success or failure.
        processImage(
            image = InputImage.fromMediaImage(
                imageProxy.image!!,
                imageProxy.imageInfo.rotationDegrees
            ),
            overlay = graphicOverlay,
            bitmap = bitmap,
            closeImageProxy = true
        ).addOnCompleteListener {
            closeImage(imageProxy, it)
        }
    }

    /**
     * After this call, analyze returns at once, and because a cancelled Timer cannot be
     * rescheduled, the instance cannot be reused.
     */
    override fun stop() {
        executor.shutdown()
        isStopped = true
        frameCount = 0
        totalDuration = 0
        timer.cancel()
    }

    abstract fun detect(image: InputImage): Task<T>

    abstract fun onSuccess(
        results: T,
        graphicOverlay: GraphicOverlay
    )

    abstract fun onFailure(e: Exception)

    private fun closeImage(
        imageProxy: ImageProxy,
        task: Task<*>
    ) {
        imageProxy.close()
    }

    private fun processImage(
        image: InputImage,
        overlay: GraphicOverlay,
        bitmap: Bitmap?,
        closeImageProxy: Boolean
    ): Task<T> {
        val startTime = SystemClock.elapsedRealtime()
        return detect(image)
            .addOnSuccessListener(executor) { result ->
                val duration = SystemClock.elapsedRealtime() - startTime
                frameCount++
                secondFrameCount++
                totalDuration += duration
                maxDuration = max(duration, maxDuration)
                minDuration = min(duration, minDuration)

                // Each successful frame clears the overlay before the optional bitmap and the
                // subclass graphics are added, and postInvalidate then requests a redraw.
                overlay.clear()
                if (bitmap != null) {
                    overlay.add(
                        BitmapGraphic(overlay, bitmap)
                    )
                }
                onSuccess(result, overlay)
                overlay.postInvalidate()
            }.addOnFailureListener(executor) { e ->
                overlay.clear()
                overlay.postInvalidate()
                Toast.makeText(
                    overlay.context,
                    "Failed to process.\nError: " +
                        e.localizedMessage +
                        "\nCause: " +
                        e.cause,
                    Toast.LENGTH_LONG
                )
                    .show()
                e.printStackTrace()
                onFailure(e)
            }
    }

    companion object
}
