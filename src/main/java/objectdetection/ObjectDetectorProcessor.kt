/*
 * Fills in FrameProcessor's detect, onSuccess, onFailure and stop with an ML Kit object detector
 * built from the given options. A successful result leaves the overlay untouched, and a failure is
 * logged under the tag VisionSdk.
 */
package objectdetection

import android.content.Context
import android.util.Log
import app.vision.FrameProcessor
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/** Runs object detection on camera frames. */
class ObjectDetectorProcessor(context: Context, options: ObjectDetectorOptions) : FrameProcessor<List<DetectedObject>>(context) {
    /**
     * One client, built here, serves every frame until stop closes it.
     */
    private val detector = ObjectDetection.getClient(options)

    override fun detect(image: InputImage): Task<List<DetectedObject>> = detector.process(image)

    override fun onSuccess(results: List<DetectedObject>, graphicOverlay: GraphicOverlay) {}

    override fun onFailure(e: Exception) {
        Log.e("VisionSdk", "Object detection failed $e")
    }

    override fun stop() {
        // The base's stop runs first, while the detector is still open.
        super.stop()
        detector.close()
    }
}
