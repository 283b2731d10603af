/*
 * Draws a freehand stroke built either from local touch events or from remote point arrays.
 * StrokePathBuilder turns the points into path, either as a filled outline in handwriting mode or
 * as a stroked spline. graphRange keeps the points' bounding box, and originalPosition holds its
 * top-left before any anchor shift. A remote update plays either a growing animation, where
 * onScale rebuilds a prefix of the stroke, or a move animation, where translate shifts the path by
 * the change in offset. onAnimationEnd then rebuilds the full path at its anchor.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import im.zego.zegowhiteboard.patheffect.StrokePathBuilder
import im.zego.zegowhiteboard.utils.Logger

class BrushGraph : BaseWhiteboardGraph() {

    private val graphName = "BrushGraph"
    /*画笔*/
    private var path = Path()
    /**
     * Holds the full spline built from the current points; onScale in spline mode cuts segments
     * from it.
     */
    private val strokePath = Path()

    /**
     * Scratch rectangle reused by isValid.
     */
    private var bounds = RectF()

    /**
     * Last remote point array. It starts empty, so the first growing update counts an old length
     * of 0.
     */
    private var points = emptyArray<PointF>()

    /**
     * Anchor the path was last moved to; translate moves by the difference from it.
     */
    private val offset = PointF()

    /*画笔样式*/
    private val strokeBuilder = StrokePathBuilder()
    /**
     * Starts from the manager's handwriting setting, and updateGraphData replaces it with the
     * remote properties.
     */
    private var stroke: Boolean = false

    init {
        this.graphType = GraphType.BRUSH
        stroke = ZegoWhiteboardManager.getInstance().isHandwritingEnabled
        if (stroke) {
            strokeBuilder.setMode(StrokePathBuilder.MODE_OUTLINE)
        } else {
            strokeBuilder.setMode(StrokePathBuilder.MODE_SPLINE)
        }
    }

    /**
     * Fully rebuilds the path and bounds from p, which must not be empty. It then shifts both by
     * anchorPoint, so points are taken relative to the anchor. A single point becomes a
     * zero-length move and line pair.
     */
    private fun updatePath(p: Array<PointF>) {
        reset()
        if (p.size == 1) {
            path.moveTo(p[0].x, p[0].y)
            path.lineTo(p[0].x, p[0].y)
            graphRange.set(p[0].x, p[0].y, p[0].x, p[0].y)
        } else {
            graphRange.set(p[0].x, p[0].y, p[0].x, p[0].y)
            strokeBuilder.buildPath(p.toMutableList(), thickness, path)
            for (i in p.indices) {
                graphRange.left = minOf(p[i].x, graphRange.left)
                graphRange.right = maxOf(p[i].x, graphRange.right)
                graphRange.top = minOf(p[i].y, graphRange.top)
                graphRange.bottom = maxOf(p[i].y, graphRange.bottom)
            }
        }
        // Taken before moveBy, so it stays in point coordinates without the anchor.
        originalPosition.set(graphRange.left, graphRange.top)
        this.moveBy(anchorPoint.x.toFloat(), anchorPoint.y.toFloat())
    }

    /**
     * Recomputes only graphRange from the raw points and leaves path untouched; p must not be
     * empty.
     */
    private fun updateBounds(p: Array<PointF>) {
        graphRange.setEmpty()
        if (p.size == 1) {
            graphRange.set(p[0].x, p[0].y, p[0].x, p[0].y)
        } else {
            graphRange.set(p[0].x, p[0].y, p[0].x, p[0].y)
            for (i in p.indices) {
                graphRange.left = minOf(p[i].x, graphRange.left)
                graphRange.right = maxOf(p[i].x, graphRange.right)
                graphRange.top = minOf(p[i].y, graphRange.top)
                graphRange.bottom = maxOf(p[i].y, graphRange.bottom)
            }
        }
    }

    /**
     * A path whose bounds have no width and no height is invalid. A lone tap stored as moveTo and
     * lineTo on the same point gives 0x0 bounds and returns false.
     */
    override fun isValid(): Boolean {
        path.computeBounds(bounds, true)
        return bounds.width() != 0f || bounds.height() != 0f
    }

    /**
     * startX and endX come from the base class; down starts a new stroke, move extends the path
     * and the range, and up or cancel clears the builder's pending points.
     */
    override fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                graphRange.set(startX, startY, startX, startY)
                strokeBuilder.addPoint(PointF(startX, startY), thickness, path)
            }
            MotionEvent.ACTION_MOVE -> {
                strokeBuilder.addPoint(PointF(endX, endY), thickness, path)
                graphRange.left = minOf(endX, graphRange.left)
                graphRange.right = maxOf(endX, graphRange.right)
                graphRange.top = minOf(endY, graphRange.top)
                graphRange.bottom = maxOf(endY, graphRange.bottom)
            }
            android.view.MotionEvent.ACTION_UP,
            android.view.MotionEvent.ACTION_CANCEL -> {
                strokeBuilder.clear()
            }
        }
    }

    /**
     * Restores color, width and style afterwards because the paint is shared with other graphs.
     * Outline mode fills at width 1, and spline mode strokes at thickness*scale, so thickness 4 at
     * scale 1.5 draws 6 px.
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        val oldColor = paint.color
        val oldThickness = paint.strokeWidth
        val oldStyle = paint.style
        paint.color = strokeColor
        if (stroke) {
            if (path.isEmpty) reset()
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 1f
        } else {
            paint.strokeWidth = thickness * scale
        }
        canvas.drawPath(path, paint)
        paint.color = oldColor
        paint.strokeWidth = oldThickness
        paint.style = oldStyle
    }


    /**
     * Shifts path and graphRange together so the bounds keep matching the drawn shape.
     */
    override fun moveBy(x: Float, y: Float) {
        path.offset(x, y)
        graphRange.offset(x, y)
    }

    /**
     * Also clears strokePath, so spline-mode onScale has nothing to cut until the path is rebuilt.
     */
    fun reset() {
        strokePath.reset()
        path.reset()
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
    }

    override fun beginCanvasDraw(startX: Int, startY: Int, canvas: ZegoWhiteboardCanvas) {
        graphId = canvas.beginDraw(graphType.value, startX, startY)
        strokeBuilder.setScale(scale)
    }

    /**
     * Sends one point of the live stroke to the native canvas.
     */
    override fun drawOnCanvas(startX: Float, startY: Float, canvas: ZegoWhiteboardCanvas) {
        canvas.drawPathF(startX, startY)
    }

    override fun endCanvasDraw(canvas: ZegoWhiteboardCanvas) {
        canvas.endDraw()
        originalPosition.set(graphRange.left, graphRange.top)
    }

    /**
     * isPositioned, from the base class, picks between the two animations. A growing update runs
     * in point counts in outline mode and in path lengths in spline mode. For example, going from
     * 10 to 15 points in outline mode animates 10 to 15.
     */
    fun updateGraphData(
        properties: ZegoWhiteboardGraphicProperties,
        points: Array<PointF>,
    ) {
        strokeColor = properties.color()
        thickness = properties.size().toFloat()
        endTime = properties.timeout()
        visible = properties.isEndDraw
        layer = properties.zOrder()
        anchorPoint = properties.pos()

        stroke = properties.stroke()
        strokeBuilder.setScale(this.scale)
        if (stroke) {
            strokeBuilder.setMode(StrokePathBuilder.MODE_OUTLINE)
        } else {
            strokeBuilder.setMode(StrokePathBuilder.MODE_SPLINE)
        }

        val moving = isPositioned(properties)
        Logger.i(Logger.KEY_GRAPHIC, "updateGraphData()", 149, "", "", "moving=$moving")
        // 缩放动画
        if (!moving) {
            updateBounds(points)
            if (stroke) {
                if (points.size == 1) {
                    path.moveTo(points[0].x, points[0].y)
                    path.lineTo(points[0].x, points[0].y)
                } else {
                    val oldLength = this.points.size.toFloat()
                    val newLength = points.size.toFloat()
                    this.points = points
                    playScaleAnimation(properties.isEndDraw, oldLength, newLength)
                }
            } else {
                if (points.size == 1) {
                    path.moveTo(points[0].x, points[0].y)
                    path.lineTo(points[0].x, points[0].y)
                } else {
                    // Builds the previous points first to measure the old length. strokePath is
                    // then rebuilt from the new points and left holding the full path that onScale
                    // cuts.
                    strokeBuilder.buildPath(this.points.toMutableList(), thickness, strokePath)
                    val oldLength = PathMeasureHelper.measureLength(strokePath)
                    this.points = points
                    strokeBuilder.buildPath(this.points.toMutableList(), thickness, strokePath)
                    val newLength = PathMeasureHelper.measureLength(strokePath)
                    playScaleAnimation(properties.isEndDraw, oldLength, newLength)
                }
            }
        } else { // 移动动画
            // 瞬移点
            if (!points.contentDeepEquals(this.points)) {
                this.points = points
                updatePath(this.points)
                offset.set(PointF(anchorPoint))
            }
            playMoveAnimation(properties.isEndDraw, PointF(properties.pos()))
        }
    }

    /**
     * Moves by the change from the last offset: going from (10,20) to (15,20) moves by (5,0). A
     * zero change returns without calling onFinish.
     */
    override fun translate(offset: PointF) {
        val deltaX = offset.x - this.offset.x
        val deltaY = offset.y - this.offset.y
        if (deltaX == 0f && deltaY == 0f) return
        this.moveBy(deltaX, deltaY)
        this.offset.set(offset)
        onFinish?.invoke()
    }

    /**
     * In outline mode factor is a point count: with 15 points and factor 12.7, toInt gives 12 and
     * the slice 0..11 builds the first 12 points, while a factor above the count builds all of
     * them. In spline mode factor is a distance along strokePath, and path is left unchanged when
     * no segment comes back.
     */
    override fun onScale(factor: Float) {
        if (stroke) {
            if (factor.toInt() <= points.size) {
                strokeBuilder.buildPath(points.slice(0..(factor - 1).toInt()).toMutableList(),thickness, path)
                onFinish?.invoke()
            } else {
                strokeBuilder.buildPath(points.toMutableList(), thickness, path)
                onFinish?.invoke()
            }
        } else {
            PathMeasureHelper.extractSegment(strokePath, 0f, factor)?.let {
                path.set(it)
                onFinish?.invoke()
            }
        }
    }

    /**
     * Ends every animation with the full path shifted to its anchor.
     */
    override fun onAnimationEnd() {
        if (points.isEmpty()) return
        updatePath(points)
        onFinish?.invoke()
    }
}
