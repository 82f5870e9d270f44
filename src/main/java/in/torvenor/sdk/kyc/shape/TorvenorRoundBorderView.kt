package `in`.torvenor.sdk.kyc.shape

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * The round frame over the camera preview: a circle of the given radius in the middle, its border
 * in the frame colour and, when drawRectangle is set, the rest of the view masked. The listener
 * learns the circle's bounds on each refresh.
 */
@SuppressLint("ViewConstructor")
class TorvenorRoundBorderView(context: Context, private val listener: Listener) : View(context) {
    private var radius = 0
    private var maskColor = 0
    private var drawRectangle = false
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f }
    private val maskPaint = Paint()
    private val bounds = RectF()

    interface Listener {
        fun onShapeBoundingBoxChanged(rect: RectF)
    }

    fun setRadius(radius: Int) { this.radius = radius }
    fun setMaskColor(color: Int) { maskColor = color }
    fun setDrawRectangle(draw: Boolean) { drawRectangle = draw }
    fun setFrameColor(color: Int) { framePaint.color = color; invalidate() }

    fun refresh() {
        val width = if (width > 0) width else layoutParams?.width ?: 0
        val height = if (height > 0) height else layoutParams?.height ?: 0
        bounds.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        listener.onShapeBoundingBoxChanged(RectF(bounds))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (drawRectangle) {
            val hole = Path().apply { addOval(bounds, Path.Direction.CW); fillType = Path.FillType.INVERSE_WINDING }
            maskPaint.color = maskColor
            canvas.drawPath(hole, maskPaint)
        }
        canvas.drawOval(bounds, framePaint)
    }
}
