package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws the detection results of a camera frame over the preview. Image coordinates are scaled to
 * fill the view, as the preview does, and mirrored for the front camera.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = ArrayList<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false

    abstract class Graphic(protected val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)

        /** The rectangle of the frame, in image coordinates, as it lies on the overlay. */
        fun translate(rect: Rect): RectF {
            val o = overlay
            if (o.imageWidth == 0 || o.imageHeight == 0) return RectF(rect)
            val scale = maxOf(o.width.toFloat() / o.imageWidth, o.height.toFloat() / o.imageHeight)
            val dx = (o.imageWidth * scale - o.width) / 2
            val dy = (o.imageHeight * scale - o.height) / 2
            var left = rect.left * scale - dx
            var right = rect.right * scale - dx
            if (o.isImageFlipped) left = o.width - left.also { right = o.width - right }
            return RectF(minOf(left, right), rect.top * scale - dy, maxOf(left, right), rect.bottom * scale - dy)
        }
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
    }

    fun setImageSourceInfo(width: Int, height: Int, flipped: Boolean) {
        imageWidth = width
        imageHeight = height
        isImageFlipped = flipped
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
