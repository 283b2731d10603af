/*
 * Models an ellipse inscribed in graphRange, built either from local touches or from remote
 * properties. On touch, down sets startPoint, and move, up or cancel stretch a min/max range to
 * endPoint. beginCanvasDraw, drawOnCanvas and endCanvasDraw mirror the stroke to the whiteboard
 * canvas. updateFromProperties stores the begin and end points and the style, then either animates
 * drawing toward the new end point or animates a move to properties.pos(). onPointMoved and
 * onAnimationEnd rebuild graphRange from those points and then invoke onFinish.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import kotlin.math.max
import kotlin.math.min

class EllipseGraph : BaseWhiteboardGraph() {
    private var startPoint = PointF()
    private var endPoint = PointF()
    /**
     * Holds the end point from before an update; it is the starting point of the draw animation.
     */
    private val previousEndPoint = PointF()
    /**
     * initialStart and initialEnd keep the unmoved points; onMoveOffset adds an offset to them, so
     * repeated moves do not compound.
     */
    private var initialStart = PointF()
    private var initialEnd = PointF()

    init {
        graphType = GraphType.ELLIPSE
    }

    override fun isValid(): Boolean {
        val distance = Math.hypot(
            (startPoint.x - endPoint.x).toDouble(),
            (startPoint.y - endPoint.y).toDouble()
        ).toFloat()
        // A start-to-end distance of 40 or less is invalid; for example, a 30 by 30 drag gives
        // about 42.4, which is valid.
        return distance > 40f
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val oldColor = paint.color
        val oldStrokeWidth = paint.strokeWidth
        
        paint.color = strokeColor
        // The colour and width of the shared Paint are restored afterwards, so other graphs are
        // not drawn with this stroke.
        paint.strokeWidth = thickness * scale
        
        canvas.save()
        canvas.translate(graphRange.left, graphRange.top)
        
        canvas.drawOval(
            0f, 0f,
            graphRange.width(), 
            graphRange.height(), 
            paint
        )
        canvas.translate(-graphRange.left, -graphRange.top)
        canvas.restore()
        
        paint.color = oldColor
        paint.strokeWidth = oldStrokeWidth
    }

    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The range collapses to a single point until the first move.
                startPoint.set(startX, startY)
                endPoint.set(startX, startY)
                graphRange.set(
                    startPoint.x,
                    startPoint.y,
                    endPoint.x,
                    endPoint.y
                )
            }
            
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_CANCEL -> {
                endPoint.set(endX, endY)
                
                // Using min and max keeps width and height non-negative when dragging up or to the
                // left.
                graphRange.left = min(startPoint.x, endPoint.x)
                graphRange.top = min(startPoint.y, endPoint.y)
                graphRange.right = max(startPoint.x, endPoint.x)
                graphRange.bottom = max(startPoint.y, endPoint.y)
            }
        }
    }

    override fun moveBy(x: Float, y: Float) {
        startPoint.offset(x, y)
        endPoint.offset(x, y)
        graphRange.offset(x, y)
    }
    
    override fun onMoveOffset(x: Float, y: Float, offset: PointF) {
        // The points come from the initial points plus offset, while the range moves its top-left
        // to (x, y) and keeps its size.
        startPoint.set(initialStart.x + offset.x, initialStart.y + offset.y)
        endPoint.set(initialEnd.x + offset.x, initialEnd.y + offset.y)
        graphRange.offsetTo(x, y)
    }

    override fun beginCanvasDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        graphId = whiteboardCanvas.beginDraw(graphType.value, x, y)
    }

    override fun drawOnCanvas(x: Float, y: Float, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.drawEllipse(x.toInt(), y.toInt())
    }

    override fun endCanvasDraw(whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.endDraw()
        
        // Records the final top-left as the base for later moves.
        originalPosition.set(graphRange.left, graphRange.top)
    }
    
    fun updateFromProperties(
        properties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point
    ) {
        // startPoint starts at (0, 0), so this marks a shape that has not been updated yet; for a
        // positioned shape, onAnimationEnd then runs first to set up its range.
        val wasEmpty = startPoint.equals(0f, 0f)
        
        startPoint = PointF(pointBegin)
        previousEndPoint.set(endPoint)
        endPoint = PointF(pointEnd)
        initialStart.set(PointF(pointBegin))
        initialEnd.set(PointF(pointEnd))
        
        visible = properties.isEndDraw
        layer = properties.zOrder()
        strokeColor = properties.color()
        thickness = properties.size().toFloat()
        endTime = properties.timeout()
        anchorPoint = properties.pos()
        
        // When isPositioned(properties) is false, the shape grows by animating from the previous
        // end point to the new one; otherwise it is moved to properties.pos().
        val addPoint = !isPositioned(properties)
        if (addPoint) {
            playDrawAnimation(properties.isEndDraw, previousEndPoint, PointF(pointEnd))
        } else {
            if (wasEmpty) {
                onAnimationEnd()
            }
            playMoveAnimation(properties.isEndDraw, PointF(properties.pos()))
        }
    }
    
    override fun onAnimationEnd() {
        // Rebuilds the range from the unmoved points, then applies anchorPoint as an offset. For
        // example, points (10, 20) and (50, 60) with anchor (5, 5) give a range from (15, 25) to
        // (55, 65).
        graphRange.left = min(initialStart.x, initialEnd.x)
        graphRange.top = min(initialStart.y, initialEnd.y)
        graphRange.right = max(initialStart.x, initialEnd.x)
        graphRange.bottom = max(initialStart.y, initialEnd.y)
        
        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        
        val newX = originalPosition.x + anchorPoint.x
        val newY = originalPosition.y + anchorPoint.y
        
        onMoveOffset(newX, newY, PointF(anchorPoint))
        onFinish?.invoke()
    }
    
    override fun onPointMoved(pointF: PointF) {
        // Stretches the range from startPoint to the given point, with the same min/max handling
        // as touch moves.
        graphRange.left = min(startPoint.x, pointF.x)
        graphRange.top = min(startPoint.y, pointF.y)
        graphRange.right = max(startPoint.x, pointF.x)
        graphRange.bottom = max(startPoint.y, pointF.y)
        
        originalPosition.x = graphRange.left
        originalPosition.y = graphRange.top
        
        onFinish?.invoke()
    }
}
