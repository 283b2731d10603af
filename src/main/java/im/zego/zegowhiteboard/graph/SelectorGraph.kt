/*
 * Models a local selection rectangle: `startPoint` is fixed on ACTION_DOWN, and `endPoint` follows
 * each later touch event. `graphRange` holds their normalized box for hit tests, while `draw` uses
 * the raw points. The colour and stroke width come from companion constants set in `init`, and the
 * companion getters let other code use the same values.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Selection marquee kept local: beginCanvasDraw, drawOnCanvas and endCanvasDraw send nothing to the canvas.
 */
class SelectorGraph : BaseWhiteboardGraph() {
    private var startPoint = PointF()
    private var endPoint = PointF()

    init {
        graphType = GraphType.SELECTOR
        strokeColor = SelectorColor
        thickness = SelectorStrokeWidth
    }

    override fun isValid(): Boolean {
        // Drags with a diagonal of 10 or less are not a selection.
        return hypot((startPoint.x - endPoint.x).toDouble(), (startPoint.y - endPoint.y).toDouble()).toFloat() > 10f
    }

    override fun draw(canvas: Canvas, paint : Paint) {
        val prevColor = paint.color
        val prevWidth = paint.strokeWidth
        paint.color = strokeColor
        paint.strokeWidth = (thickness * scale)
        // The paint's style is not set here, so the rectangle is drawn in whatever style the
        // caller left on the paint.
        canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
        paint.color = Color.WHITE
        // A white rectangle 1 px larger on each side is drawn after the coloured one, with the
        // same scaled width.
        canvas.drawRect(startPoint.x - 1f, startPoint.y - 1f, endPoint.x + 1f, endPoint.y + 1f, paint)
        paint.color = prevColor
        paint.strokeWidth = prevWidth
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(startX, startY)
                endPoint.set(startX, startY)
                // A zero-size box starts at the press point.
                graphRange[startPoint.x, startPoint.y, endPoint.x] = endPoint.y
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endPoint.set(endX, endY)
                // min/max keep the hit-test box normalized for drags in any direction.
                graphRange.left = min(startPoint.x, endPoint.x)
                graphRange.top = min(startPoint.y, endPoint.y)
                graphRange.right = max(startPoint.x, endPoint.x)
                graphRange.bottom = max(startPoint.y, endPoint.y)
            }
        }
    }

    /**
     * The points and the box are shifted together so `draw` and hit tests stay matched.
     */
    override fun moveBy(dx: Float, dy: Float) {
        startPoint.offset(dx, dy)
        endPoint.offset(dx, dy)
        graphRange.offset(dx, dy)
    }

    override fun beginCanvasDraw(x: Int, y: Int, zegoCanvas: ZegoWhiteboardCanvas) {

    }

    override fun drawOnCanvas(x: Float, y: Float, zegoCanvas: ZegoWhiteboardCanvas) {

    }

    override fun endCanvasDraw(zegoCanvas: ZegoWhiteboardCanvas) {
    }

    /**
     * These are fixed for every selector, so a 1 px width is drawn as `scale` px.
     */
    companion object {
        private val SelectorColor = Color.parseColor("#b7bac2")
        private val SelectorStrokeWidth = 1f

        fun getSelectorColor(): Int {
            return SelectorColor
        }

        fun getSelectorStrokeWidth(): Float {
            return SelectorStrokeWidth
        }
    }
}
