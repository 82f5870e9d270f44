// Stand-in for ML Kit object detection (com.google.mlkit:object-detection, not served here): the detector
// reports the objects a caller has put in ObjectDetection.objects (none by default).
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions

class DetectedObject(val boundingBox: Rect, val trackingId: Int?)

object ObjectDetection {
    @JvmField val objects: MutableList<DetectedObject> = ArrayList()
    @JvmStatic fun getClient(options: ObjectDetectorOptions): ObjectDetector = ObjectDetector()
}

class ObjectDetector {
    fun process(image: InputImage): Task<List<DetectedObject>> = Tasks.forResult(ArrayList(ObjectDetection.objects))
    fun close() {}
}
