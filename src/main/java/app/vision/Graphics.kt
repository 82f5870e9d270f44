/*
 * FaceGraphic outlines a detected face's bounding box on the overlay, and BitmapGraphic stretches
 * a whole frame across it. ImageConverter produces that frame upright by applying the rotation the
 * camera reports.
 */
package app.vision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.face.Face
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay

/** A detected face's box. */
class FaceGraphic(overlay: GraphicOverlay, private val face: Face) : GraphicOverlay.Graphic(overlay) {
    private val paint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(translate(face.boundingBox), paint)
    }
}

/** The analyzed frame itself, drawn when the live preview is off. */
class BitmapGraphic(overlay: GraphicOverlay, private val bitmap: Bitmap) : GraphicOverlay.Graphic(overlay) {
    override fun draw(canvas: Canvas) {
        // A null source rect takes the whole bitmap, and the destination spans the whole overlay,
        // so the frame is scaled to fill it without keeping its aspect ratio.
        canvas.drawBitmap(bitmap, null, Rect(0, 0, overlay.width, overlay.height), null)
    }
}

object ImageConverter {
    /** The frame as an upright bitmap. */
    fun toBitmap(imageProxy: ImageProxy): Bitmap? {
        val bitmap = imageProxy.toBitmap()
        val degrees = imageProxy.imageInfo.rotationDegrees
        // With no rotation the converted bitmap is returned as is, with no second copy.
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // Filtering smooths the rotated pixels; a 90 degree turn swaps the sides, so 640x480
        // becomes 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
