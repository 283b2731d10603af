/*
 * Models a laser-pointer dot: it keeps one `position`, draws it as a blurred filled circle with a
 * smaller circle of a second colour inside, and keeps `graphRange` as a square around that point.
 * Touch input, `moveBy` and `applyProperties` change `position` only on this device. The
 * `...AndSync` methods and the canvas-draw overrides also send `moveItem` to the canvas, passing
 * the offset of `position` from `originalPosition`. A canvas item is created by one
 * `beginDraw`/`endDraw` pair, in `startDraw` or in `beginCanvasDraw` while `graphId` is 0. Until
 * then, every method that syncs does nothing.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import im.zego.zegowhiteboard.utils.Logger

class LaserGraph : BaseWhiteboardGraph() {
    private val graphName = "LaserGraph"
    /**
     * `getPositionRef` returns this same object, so writes made through it skip `updateBounds` and
     * leave `graphRange` stale.
     */
    var position = PointF()
        private set
    private var blurFilter: BlurMaskFilter? = null

    /**
     * `draw` builds and caches the blur from `radius / 4` on first use, so radius 20 gives a blur
     * radius of 5; later changes to `radius` do not change the blur.
     */
    var radius = 20f


    /**
     * The box spans `thickness` around the centre, not `radius`; for example, `thickness` 4 at
     * (10, 10) gives 8..12 on both axes.
     */
    private fun updateBounds() {
        graphRange.left = position.x - thickness / 2.0f
        graphRange.right = position.x + thickness / 2.0f
        graphRange.top = position.y - thickness / 2.0f
        graphRange.bottom = position.y + thickness / 2.0f
    }


    fun getPositionRef(): PointF {
        return position
    }

    init {
        graphType = GraphType.LASER
        strokeColor = Color.parseColor("#ff4e33")
        fillColor = Color.parseColor("#ff907f")
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        val prevColor = paint.color
        val prevWidth = paint.strokeWidth
        if (blurFilter == null) {
            blurFilter = BlurMaskFilter(radius / 4, BlurMaskFilter.Blur.SOLID)
        }
        paint.color = fillColor
        paint.style = Paint.Style.FILL
        paint.strokeWidth = lineWidth
        paint.maskFilter = blurFilter
        // Both circles use FILL style. The outer one uses `fillColor` at `radius`; the inner one
        // uses `strokeColor` at `radius - lineWidth`, so radius 20 and `lineWidth` 2 give 18.
        canvas.drawCircle(position.x, position.y, radius, paint)

        paint.color = strokeColor
        canvas.drawCircle(position.x, position.y, radius - lineWidth, paint)

        // The mask filter is cleared so later graphs drawn with this shared paint are not blurred.
        // The style is set to STROKE rather than restored to its previous value.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = prevWidth
        paint.maskFilter = null

        paint.color = prevColor
    }

    override fun moveBy(dx: Float, dy: Float) {
        position.offset(dx, dy)
        updateBounds()
    }

    fun moveByAndSync(dx: Float, dy: Float, zegoCanvas: ZegoWhiteboardCanvas) {
        // `graphId` 0 means no canvas item exists yet, so nothing is moved locally or remotely.
        if (graphId != 0L) {
            moveBy(dx, dy)
            // `moveItem` gets the total offset from the creation point, not the delta `dx`/`dy`,
            // and both values are truncated to Int.
            zegoCanvas.moveItem(graphId, getOffsetX().toInt(), getOffsetY().toInt())
        }
    }

    fun setPositionAndSync(x: Float, y: Float, zegoCanvas: ZegoWhiteboardCanvas) {
        if (graphId != 0L) {
            position.set(x, y)
            updateBounds()
            zegoCanvas.moveItem(graphId, getOffsetX().toInt(), getOffsetY().toInt())
        }
    }

    fun moveOffscreen(zegoCanvas: ZegoWhiteboardCanvas) {
        setPositionAndSync(-100f, -100f, zegoCanvas)
    }

    fun startDraw(zegoCanvas: ZegoWhiteboardCanvas) {
        // The old id is dropped before `beginDraw`, so this object now refers only to the new
        // item.
        graphId = 0L
        graphId = zegoCanvas.beginDraw(
            graphType.value,
            position.x.toInt(),
            position.y.toInt()
        )
        originalPosition.set(position.x, position.y)
        // The item is closed right away because a laser has no stroke points; later changes are
        // sent only as `moveItem`.
        zegoCanvas.endDraw()
    }

    override fun onTouchEvent(event: MotionEvent) {
        position.set(endX, endY)
        updateBounds()
    }

    override fun beginCanvasDraw(x: Int, y: Int, zegoCanvas: ZegoWhiteboardCanvas) {
        Logger.d(graphName, "startSDKDraw,beginDraw,graphId:$graphId")
        // The first call creates the item at (x, y) and sets the zero-offset origin; later calls
        // only sync the current offset.
        if (graphId == 0L) {
            graphId = zegoCanvas.beginDraw(graphType.value, x, y)
            originalPosition.set(x.toFloat(), y.toFloat())
            zegoCanvas.endDraw()
        } else {
            zegoCanvas.moveItem(graphId, getOffsetX().toInt(), getOffsetY().toInt())
        }
    }

    override fun drawOnCanvas(x: Float, y: Float, zegoCanvas: ZegoWhiteboardCanvas) {
        if (graphId != 0L) {
            zegoCanvas.moveItem(graphId, getOffsetX().toInt(), getOffsetY().toInt())
        }
    }

    override fun endCanvasDraw(zegoCanvas: ZegoWhiteboardCanvas) {
    }

    /**
     * Example: `originalPosition` (50, 50) and `position` (80, 40) give an X offset of 30 and a Y
     * offset of -10.
     */
    override fun getOffsetX(): Float {
        return position.x - originalPosition.x
    }

    override fun getOffsetY(): Float {
        return position.y - originalPosition.y
    }

    fun applyProperties(properties: ZegoWhiteboardGraphicProperties, point: Point) {
        position.set(point.x.toFloat(), point.y.toFloat())
        updateBounds()
        // originalPosition equals position here, so the offset is zero before moveBy. moveBy then
        // makes the offset exactly properties.pos(). For example, point (100, 100) and
        // properties.pos() (10, 5) give position (110, 105) and offset (10, 5).
        originalPosition.x = point.x.toFloat()
        originalPosition.y = point.y.toFloat()
        layer = properties.zOrder()
        moveBy(properties.pos().x.toFloat(), properties.pos().y.toFloat())
    }
}
