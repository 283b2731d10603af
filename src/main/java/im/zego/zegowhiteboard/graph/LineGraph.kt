/*
 * Models a straight segment from `startPoint` to `endPoint`, with `graphRange` kept as their
 * normalized bounding box. During local drawing, `onTouchEvent` fixes the start on ACTION_DOWN and
 * moves the end on later events. `beginCanvasDraw`, `drawOnCanvas` and `endCanvasDraw` mirror the
 * stroke to the canvas; `endCanvasDraw` records the box's top-left as `originalPosition`. For an
 * item that arrives from the canvas, `applyProperties` stores the unshifted endpoints and then
 * plays either a draw animation or a move animation to `properties.pos()`. `onAnimationEnd`
 * rebuilds the box from those endpoints and shifts it by `anchorPoint`.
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

class LineGraph : BaseWhiteboardGraph() {
    private var startPoint = PointF()
    private var endPoint = PointF()

    /**
     * These hold the unshifted endpoints from the last `applyProperties`. `onMoveOffset` always
     * adds the offset to them, so repeated moves do not add up.
     */
    private var initialStart = PointF()
    private var initialEnd = PointF()

    init {
        graphType = GraphType.LINE
    }

    override fun isValid(): Boolean {
        // The line counts only when it is longer than 10; for example, (0,0)-(6,8) has length
        // exactly 10 and is not valid.
        return hypot((startPoint.x - endPoint.x).toDouble(), (startPoint.y - endPoint.y).toDouble()).toFloat() > 10f
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val prevColor = paint.color
        val prevWidth = paint.strokeWidth
        paint.color = strokeColor
        // The stroke width follows the view scale; `thickness` 3 at `scale` 2 draws 6 px wide.
        paint.strokeWidth = (thickness * scale)
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
        paint.color = prevColor
        paint.strokeWidth = prevWidth
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startPoint.set(startX, startY)
                endPoint.set(startX, startY)
                // RectF's indexed `set` makes a zero-size box at the press point.
                graphRange[startPoint.x, startPoint.y, endPoint.x] = endPoint.y
            }

            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                endPoint.set(endX, endY)
                // min/max keep the box normalized whichever way the drag goes.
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

    /**
     * (x, y) becomes the box's new top-left; `offsetTo` keeps its width and height.
     */
    override fun onMoveOffset(x: Float, y: Float, offset: PointF) {
        startPoint.set(initialStart.x + offset.x, initialStart.y + offset.y)
        endPoint.set(initialEnd.x + offset.x, initialEnd.y + offset.y)
        graphRange.offsetTo(x, y)
    }

    fun reset() {
        startPoint.set(0f, 0f)
        endPoint.set(0f, 0f)
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
    }

    override fun beginCanvasDraw(x: Int, y: Int, zegoCanvas: ZegoWhiteboardCanvas) {
        graphId = zegoCanvas.beginDraw(graphType.value, x, y)
    }

    override fun drawOnCanvas(x: Float, y: Float, zegoCanvas: ZegoWhiteboardCanvas) {
        // The canvas receives each current point truncated to Int; the begin point was given in
        // `beginCanvasDraw`.
        zegoCanvas.drawLine(x.toInt(), y.toInt())
    }

    override fun endCanvasDraw(zegoCanvas: ZegoWhiteboardCanvas) {
        zegoCanvas.endDraw()
        // The final top-left becomes the base from which later offsets are measured.
        originalPosition.set(graphRange.left, graphRange.top)
    }

    fun applyProperties(
        properties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point,
    ) {
        initialStart.set(PointF(pointBegin))
        initialEnd.set(PointF(pointEnd))

        visible = properties.isEndDraw
        layer = properties.zOrder()
        strokeColor = properties.color()
        thickness = properties.size().toFloat()
        endTime = properties.timeout()
        if (!isPositioned(properties)) {
            playDrawAnimation(properties.isEndDraw, endPoint, PointF(pointEnd))
        }
        startPoint = PointF(pointBegin)
        endPoint = PointF(pointEnd)
        // `anchorPoint` is stored for `onAnimationEnd`, which shifts the rebuilt line by it.
        anchorPoint = properties.pos()
        if (isPositioned(properties)) {
            playMoveAnimation(
                properties.isEndDraw, PointF(properties.pos())
            )
        }
    }

    override fun onAnimationEnd() {
        reset()
        graphRange.left = min(initialStart.x, initialEnd.x)
        graphRange.top = min(initialStart.y, initialEnd.y)
        graphRange.right = max(initialStart.x, initialEnd.x)
        graphRange.bottom = max(initialStart.y, initialEnd.y)
        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        // Example: `initialStart` (10, 40), `initialEnd` (50, 20) and anchor (5, 5) give box (10,
        // 20, 50, 40) and origin (10, 20). The box then moves to top-left (15, 25), with endpoints
        // (15, 45) and (55, 25).
        val nx = originalPosition.x + anchorPoint.x
        val ny = originalPosition.y + anchorPoint.y
        onMoveOffset(nx, ny, PointF(anchorPoint))
        onFinish?.invoke()
    }

    override fun onPointMoved(position: PointF) {
        // The given PointF becomes `endPoint` by reference and is not copied.
        endPoint = position
        graphRange.left = min(startPoint.x, position.x)
        graphRange.top = min(startPoint.y, position.y)
        graphRange.right = max(startPoint.x, position.x)
        graphRange.bottom = max(startPoint.y, position.y)
        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        onFinish?.invoke()
    }
}
