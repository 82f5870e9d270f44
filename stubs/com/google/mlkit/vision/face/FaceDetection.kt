// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served here): the detector
// reports the faces a caller has put in FaceDetection.faces (none by default).
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(
    val boundingBox: Rect, val headEulerAngleX: Float = 0f, val headEulerAngleY: Float = 0f,
    val smilingProbability: Float? = null, val leftEyeOpenProbability: Float? = null, val rightEyeOpenProbability: Float? = null
)

object FaceDetection {
    @JvmField val faces: MutableList<Face> = ArrayList()
    @JvmStatic fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}

class FaceDetector {
    /**
     * Completes at once with a copy of faces as they stand; ML Kit detects on the image
     * asynchronously.
     */
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(ArrayList(FaceDetection.faces))
    fun close() {}
}

class FaceDetectorOptions private constructor(val classificationMode: Int, val landmarkMode: Int, val performanceMode: Int, val minFaceSize: Float, val isTrackingEnabled: Boolean) {
    class Builder {
        private var classification = 1; private var landmark = 1; private var performance = 1; private var minSize = 0.1f; private var tracking = false
        fun setClassificationMode(mode: Int) = apply { classification = mode }
        /**
         * Drops the mode, which ML Kit keeps.
         */
        fun setContourMode(mode: Int) = apply { }
        fun setLandmarkMode(mode: Int) = apply { landmark = mode }
        fun setPerformanceMode(mode: Int) = apply { performance = mode }
        fun setMinFaceSize(size: Float) = apply { minSize = size }
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(classification, landmark, performance, minSize, tracking)
    }
}
