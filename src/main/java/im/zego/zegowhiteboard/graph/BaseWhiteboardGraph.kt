/*
 * Base for whiteboard shapes: it holds shared style, range and position, tracks touch coordinates
 * through handleTouch, and leaves drawing, moving and SDK canvas drawing to subclasses. Animations
 * run through GraphAnimationManager keyed by graphId: the play*Animation methods queue them, and
 * the GraphAnimationAdapter registered when a non-zero graphId is assigned calls back into
 * onScale, onPointMoved, translate and onAnimationEnd. A graph therefore needs its non-zero id
 * before animation updates can reach it.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import im.zego.zegowhiteboard.core.GraphAnimationManager
import im.zego.zegowhiteboard.utils.Logger

abstract class BaseWhiteboardGraph {
    enum class GraphType constructor(val value:Int) {
        SELECTOR(0),
        BRUSH(1),
        TEXT(2),
        LINE(4),
        ELLIPSE(16),
        RECT(8),
        LASER(128),
        BITMAP(256),
        BACKGROUND(512),
        CURSOR(0)
    }
    // 图形类型
    lateinit var graphType: GraphType

    // 图形绘制范围左上、右下顶点的坐标：[left, top, right, bottom]
    val graphRange = RectF()

    // 图形填充颜色
    var fillColor: Int = Color.WHITE

    // 线条样式
    var lineWidth: Float = 2f

    // 线条颜色
    var strokeColor: Int = Color.BLACK

    // 线条粗细
    var thickness: Float = 4f

    // 图形在白板上定位的坐标
    val originalPosition = PointF()

    // 图形的结束时间
    var endTime:Long = Long.MAX_VALUE

    // 能否显示
    var visible = true

    // 图层序列号
    var layer:Long = 0

    // 锚点
    var anchorPoint = Point()

    // 起始 x
    var startX = 0.0f
        private set

    // 起始 y
    var startY = 0.0f
        private set

    // 结束 x
    var endX = 0.0f
        private set

    // 结束 y
    var endY = 0.0f
        private set

    private var lastX = 0.0f
    private var lastY = 0.0f

    // 是否绘制完成
    var finished = false

    // 图形 id
    var graphId: Long = 0
        set(value) {
            // Only a non-zero id registers an adapter wrapping this graph; zero, the default,
            // leaves the graph without animation callbacks.
            if (value != 0L) {
                GraphAnimationManager.addGraphListener(GraphAnimationAdapter(value, this))
            }
            field = value
        }

    fun getGraphicId(): Long = graphId

    // 绘制完成回调
    var onFinish: (() -> Unit)? = null

    // 放大倍数
    var scale = 1f

    // 上次绘制动画的终点
    private var lastEndPoint: PointF = PointF()
    private var mLastSdkMoveOffsetPoint: PointF = PointF()   // 上次收到的sdk的坐标位移，根据这个判断offset是否有变化

    // 处理触摸事件
    fun handleTouch(event: MotionEvent) {
        endX = event.x
        endY = event.y
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startX = event.x
            startY = event.y
            lastX = endX
            lastY = endY
        }
        onTouchEvent(event)
        lastX = endX
        lastY = endY
    }

    /**
     * Hook called by handleTouch after the start and end coordinates are updated; the base does
     * nothing.
     */
    open fun onTouchEvent(event: MotionEvent) {

    }

    abstract fun isValid(): Boolean

    // 绘制逻辑
    abstract fun draw(canvas: Canvas, paint: Paint)

    // 按偏移量移动
    abstract fun moveBy(dx: Float, dy: Float)

    // 图形缩放（放大倍数）
    open fun onScale(value: Float) {
    }

    open fun onMoveOffset(x: Float, y: Float, offset: PointF) {
    }

    abstract fun beginCanvasDraw(x: Int, y: Int, canvas: ZegoWhiteboardCanvas)

    abstract fun drawOnCanvas(x: Float, y: Float, canvas: ZegoWhiteboardCanvas)

    // 结束在画布上的绘制
    abstract fun endCanvasDraw(canvas: ZegoWhiteboardCanvas)

    open fun isTransformable(): Boolean = false

    open fun onPointMoved(pointF: PointF) {
    }

    /**
     * Takes the animated offset and hands subclasses the absolute position along with the offset,
     * e.g. originalPosition (10, 20) and offset (5, -3) give (15, 17); onFinish runs after every
     * step.
     */
    open fun translate(offset: PointF) {
        onMoveOffset(
            (originalPosition.x + offset.x),
            (originalPosition.y + offset.y),
            offset
        )
        onFinish?.invoke()
    }

    // 动画结束
    open fun onAnimationEnd() {

    }

    /**
     * Distance of the drawn range from the placement position, e.g. graphRange.left 30 and
     * originalPosition.x 10 give 20.
     */
    open fun getOffsetX(): Float {
        return graphRange.left - originalPosition.x
    }

    open fun getOffsetY(): Float {
        return graphRange.top - originalPosition.y
    }

    override fun toString(): String {
        return "graphType:$graphType,graphId:$graphId,graphRange:$graphRange,originalPosition:$originalPosition"
    }

    fun isPositioned(graphicProperties: ZegoWhiteboardGraphicProperties): Boolean {
        // True unless the properties' position is (0, 0), so that point counts as unpositioned.
        return !graphicProperties.pos().equals(0, 0)
    }

    /* 绘制动画处理 */
    // 绘制
    fun playDrawAnimation(isFinished: Boolean, currentEndPoint: PointF, newPointEnd: PointF) {
        // A (0, 0) current end means there is no earlier segment, so the segment starts and ends
        // at newPointEnd; otherwise it continues from the previous call's end point.
        val point = if (currentEndPoint.equals(0f, 0f)) newPointEnd else lastEndPoint
        lastEndPoint = newPointEnd
        GraphAnimationManager.addPolylineAnimation(
            graphId,
            isFinished,
            arrayOf(
                point,
                newPointEnd
            )
        )
    }

    // 缩放
    fun playScaleAnimation(isFinished: Boolean, fromValue: Float, toValue: Float) {
        // Queues an interpolation from fromValue to toValue, whose values come back through the
        // adapter as onScale.
        GraphAnimationManager.addFloatsAnimation(
            graphId,
            isFinished,
            floatArrayOf(fromValue, toValue)
        )
    }

    // 移动
    fun playMoveAnimation(isFinished: Boolean, offset: PointF) {
        Logger.i(
            Logger.KEY_GRAPHIC,
            "playMoveAnimation()",
            187,
            "",
            graphId.toString(),
            "isGraphDrawing=$isFinished, offset=$offset, mLastSdkMoveOffsetPoint=$mLastSdkMoveOffsetPoint"
        )
        // An unchanged offset queues no animation: non-LINE graphs get onFinish at once, and a
        // finished move still triggers onAnimationEnd directly.
        if (mLastSdkMoveOffsetPoint == (offset)) {
            if (graphType != GraphType.LINE) {
                onFinish?.invoke()
            }
            if (isFinished) {
                onAnimationEnd()
            }
            return
        }
        // Animates from the previously received offset to the new one; updates arrive in translate
        // as offsets, not positions.
        GraphAnimationManager.addCurveAnimation(
            graphId,
            isFinished,
            arrayOf(mLastSdkMoveOffsetPoint, offset)
        )
        // Stored after queueing so the next call starts its curve where this one ended.
        mLastSdkMoveOffsetPoint = offset
    }
}
