// Stand-in for ML Kit's object detector options (com.google.mlkit:object-detection, not served here).
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor(val detectorMode: Int, val isClassificationEnabled: Boolean) {
    class Builder {
        private var mode = 1; private var classification = false
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun enableClassification() = apply { classification = true }
        fun build() = ObjectDetectorOptions(mode, classification)
    }
}
