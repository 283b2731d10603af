/*
 * Models an axis-aligned rectangle that is drawn straight from `graphRange`, the normalized box
 * between `startPoint` and `endPoint`. The local touch and canvas-draw flow matches a
 * straight-line graph. `applyProperties` keeps the previous end in `lastEnd`, then either animates
 * drawing from it or plays a move animation to `properties.pos()`. When the first applied item is
 * already positioned, the final layout is built first by calling `onAnimationEnd` directly.
 * `onAnimationEnd` rebuilds the box from the initial points and shifts it by `anchorPoint`.
 * `onPointMoved` changes only the box and `originalPosition`.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class RectGraph : BaseWhiteboardGraph() {
    private var startPoint = PointF()
    private var endPoint = PointF()
    /**
     * This is a separate object that is set, not replaced, so the draw animation gets a copy of
     * the previous end that later writes to `endPoint` cannot change.
     */
    private val lastEnd = PointF()

    private var initialStart = PointF()
    private var initialEnd = PointF()

    private val graphName = "RectGraph"

    init {
        graphType = GraphType.RECT
    }

    override fun isValid(): Boolean {
        // The diagonal must exceed 40; a 30×30 drag (about 42.4) counts, and a 20×30 drag (about
        // 36.1) does not.
        return hypot(
            (startPoint.x - endPoint.x).toDouble(),
            (startPoint.y - endPoint.y).toDouble()
        ).toFloat() > 40f
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val prevColor = paint.color
        val prevWidth = paint.strokeWidth
        paint.color = strokeColor
        paint.strokeWidth = (thickness * scale)
        // The rectangle comes from `graphRange` alone, so every path that moves the shape must
        // keep that box normalized and up to date.
        canvas.drawRect(graphRange, paint)
        paint.color = prevColor
        paint.strokeWidth = prevWidth
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(startX, startY)
                endPoint.set(startX, startY)
                graphRange[startPoint.x, startPoint.y, endPoint.x] = endPoint.y
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                endPoint.set(endX, endY)
                graphRange.left = min(startPoint.x, endPoint.x)
                graphRange.top = min(startPoint.y, endPoint.y)
                graphRange.right = max(startPoint.x, endPoint.x)
                graphRange.bottom = max(startPoint.y, endPoint.y)
            }
        }
    }

    override fun moveBy(dx: Float, dy: Float) {
        startPoint.offset(dx, dy)
        endPoint.offset(dx, dy)
        graphRange.offset(dx, dy)
    }

    override fun onMoveOffset(x: Float, y: Float, offset: PointF) {
        startPoint.set(initialStart.x + offset.x, initialStart.y + offset.y)
        endPoint.set(initialEnd.x + offset.x, initialEnd.y + offset.y)
        graphRange.offsetTo(x, y)
    }

    override fun beginCanvasDraw(x: Int, y: Int, zegoCanvas: ZegoWhiteboardCanvas) {
        graphId = zegoCanvas.beginDraw(graphType.value, x, y)
    }

    override fun drawOnCanvas(x: Float, y: Float, zegoCanvas: ZegoWhiteboardCanvas) {
        zegoCanvas.drawRect(x.toInt(), y.toInt())
    }

    override fun endCanvasDraw(zegoCanvas: ZegoWhiteboardCanvas) {
        zegoCanvas.endDraw()
        originalPosition.set(graphRange.left, graphRange.top)
    }

    fun applyProperties(
        properties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point,
    ) {
        val wasEmpty = startPoint.equals(0f, 0f)
        startPoint = PointF(pointBegin)
        lastEnd.set(endPoint)
        endPoint = PointF(pointEnd)
        initialStart.set(PointF(pointBegin))
        initialEnd.set(PointF(pointEnd))

        visible = properties.isEndDraw
        layer = properties.zOrder()
        strokeColor = properties.color()
        thickness = properties.size().toFloat()
        endTime = properties.timeout()

        anchorPoint = properties.pos()
        if (!isPositioned(properties)) {
            playDrawAnimation(properties.isEndDraw, lastEnd, PointF(pointEnd))
        } else {
            // On first data that is already positioned, the box is built and shifted at once. This
            // also fires `onFinish` before the move animation starts.
            if (wasEmpty) {
                onAnimationEnd()
            }
            playMoveAnimation(properties.isEndDraw, PointF(properties.pos()))
        }
    }

    override fun onAnimationEnd() {
        graphRange.left = min(initialStart.x, initialEnd.x)
        graphRange.top = min(initialStart.y, initialEnd.y)
        graphRange.right = max(initialStart.x, initialEnd.x)
        graphRange.bottom = max(initialStart.y, initialEnd.y)
        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        // Example: box (10, 20, 50, 40) and anchor (5, 5) give a new top-left of (15, 25) with the
        // size unchanged.
        val nx = originalPosition.x + anchorPoint.x
        val ny = originalPosition.y + anchorPoint.y
        onMoveOffset(nx, ny, PointF(anchorPoint))
        onFinish?.invoke()
    }

    override fun onPointMoved(position: PointF) {
        // `endPoint` is not updated here, so `isValid` still measures the end set by
        // `applyProperties`.
        graphRange.left = min(startPoint.x, position.x)
        graphRange.top = min(startPoint.y, position.y)
        graphRange.right = max(startPoint.x, position.x)
        graphRange.bottom = max(startPoint.y, position.y)
        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        onFinish?.invoke()
    }
}
