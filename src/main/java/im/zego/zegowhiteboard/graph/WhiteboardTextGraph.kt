/*
 * Draws a text shape on the whiteboard and keeps it in step with a ZegoWhiteboardCanvas. The
 * styling setters change one shared TextPaint. setText rebuilds the StaticLayout that draw paints
 * at startPoint, and initAt or updateBounds derive endPoint and graphRange from a fresh
 * measurement. Remote state arrives through applyProperties, which either places the text at once
 * or starts a move animation that onAnimationEnd completes. Local creation calls beginCanvasDraw,
 * drawOnCanvas and endCanvasDraw in that order, and an edit calls enterEditStatus and then
 * commitEdit.
 */
package im.zego.zegowhiteboard.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import im.zego.zegowhiteboard.utils.Logger

import java.util.ArrayList
import java.util.Collections

import kotlin.math.roundToInt

/**
 * 文字白板图元
 *
 */
internal class WhiteboardTextGraph : BaseWhiteboardGraph() {

    //文字开始点,左上点，(0,0)
    val startPoint = PointF() //文字绘制在前端的位置点

    /**
     * Bottom-right corner of the text. moveBy shifts it together with startPoint and graphRange.
     */
    private val endPoint = PointF() //文字绘制在前端的结束点

    /**
     * Shared by layout and by every measureText call, so style setters affect the next measurement
     * at once.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Only setText (and init) rebuild this; style setters alone leave it as built.
     */
    private var layout: StaticLayout

    /**
     * True between enterEditStatus and exitEditStatus; isTransformable returns it.
     */
    private var editing: Boolean = false

    /**
     * Stored by applyProperties and read with !! in onAnimationEnd, so applyProperties must run
     * first.
     */
    private var graphicProperties: ZegoWhiteboardGraphicProperties? = null

    /**
     * Base position from applyProperties; initAt and onMoveOffset measure from it.
     */
    private var pointBegin = Point()

    private val path = Path()

    /**
     * Only these two paths are loaded from assets; any other path gets the default typeface.
     */
    private val regularFontPath = "fonts/SourceHanSansSC-Regular.otf"
    private val boldFontPath = "fonts/SourceHanSansSC-Bold.otf"
    private var text = ""
    /**
     * Last requested path; loadTypeface skips all work when the same path comes again.
     */
    private var fontPath = ""

    /**
     * Builds a layout for the empty text so layout is never uninitialised before setText.
     */
    init {
        graphType = GraphType.TEXT
        layout = createLayout(text, textPaint)
    }

    /**
     * A width of Int.MAX_VALUE means lines never wrap and break only at newline characters.
     */
    private fun createLayout(sequence: CharSequence, paint: TextPaint): StaticLayout {
        return StaticLayout(sequence, paint, Int.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
    }

    /**
     * Closes the update opened by enterEditStatus; reached through commitEdit.
     */
    private fun exitEditStatus(canvas: ZegoWhiteboardCanvas) {
        Logger.i(Logger.KEY_GRAPHIC, "exitEditStatus()", 276, "", "", "endUpdate()")
        canvas.endUpdate()
        editing = false
    }

    /**
     * Whitespace-only text counts as invalid, e.g. "  " gives false.
     */
    override fun isValid(): Boolean = text.isBlank().not()

    /**
     * Rebuilds only the layout; callers must run initAt or updateBounds to refresh the bounds.
     */
    fun setText(text: String) {
        this.text = text
        layout = createLayout(this.text, this.textPaint)
    }

    fun getText(): String {
        return text
    }

    /**
     * Rounds to a whole size, e.g. 14.6 becomes 15f.
     */
    fun setTextSize(size: Float) {
        textPaint.textSize = size.roundToInt().toFloat()
    }

    fun setBold(bold: Boolean) {
        textPaint.isFakeBoldText = bold
    }

    fun setItalic(italic: Boolean) {
        if (italic) {
            // A negative skew slants glyphs rightward as a synthetic italic.
            textPaint.textSkewX = -0.2f
        } else {
            textPaint.textSkewX = 0.0f
        }
    }

    fun setColor(color: Int) {
        textPaint.color = color
    }

    /**
     * The path is recorded before loading, so a second call with the same path does nothing even
     * if fallbackToBold differs. The bold or normal style applies only to the default typeface
     * used when the path is unknown or the asset fails to load.
     */
    fun loadTypeface(context: Context, fontPath: String, fallbackToBold: Boolean) {
        val changed = this.fontPath != fontPath
        this.fontPath = fontPath
        if (changed) {
            var typeface: Typeface? = null
            var style = if (fallbackToBold) Typeface.BOLD else Typeface.NORMAL
            if (fontPath == regularFontPath || fontPath == boldFontPath) {
                try {
                    typeface = Typeface.createFromAsset(context.assets, fontPath)
                } catch (e: RuntimeException) {
                    typeface = Typeface.create(Typeface.DEFAULT, style)
                }
            } else {
                typeface = Typeface.create(Typeface.DEFAULT, style)
            }
            textPaint.typeface = typeface
        }
    }

    /**
     * The layout draws with textPaint; the passed paint's colour and stroke width are read first
     * and written back afterwards.
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        val color = paint.color
        val strokeWidth = paint.strokeWidth

        // The translate is undone by restoreToCount, so later shapes are not offset.
        val save = canvas.save()
        canvas.translate(startPoint.x, startPoint.y)
        layout.draw(canvas)
        canvas.restoreToCount(save)

        paint.color = color
        paint.strokeWidth = strokeWidth
    }

    /**
     * Relative move: adds the delta to all three geometry values.
     */
    override fun moveBy(tx: Float, ty: Float) {
        startPoint.offset(tx, ty)
        endPoint.offset(tx, ty)
        graphRange.offset(tx, ty)
    }

    /**
     * Absolute placement: startPoint becomes pointBegin plus offset, e.g. (10,20)+(3,4) = (13,24).
     * graphRange keeps its size with its top-left moved to (x,y), and endPoint is left as it was.
     */
    override fun onMoveOffset(x: Float, y: Float, offset: PointF) {
        startPoint.set(pointBegin.x + offset.x, pointBegin.y + offset.y)
        graphRange.offsetTo(x, y)
    }

    fun reset() {
        startPoint.set(0f, 0f)
        endPoint.set(0f, 0f)
        graphRange.setEmpty()
        originalPosition.set(0f, 0f)
    }

    fun measureText(text: String): RectF {
        val sl = createLayout(text, this.textPaint)
        var lineWidths = ArrayList<Int>()
        for (i in 0 until sl.lineCount) {
            lineWidths.add(sl.getLineWidth(i).toInt())
        }
        var maxW = Collections.max(lineWidths).toFloat()

        val height = sl.height.toFloat()
        return RectF(0f, 0f, maxW, height)
    }

    /**
     * Measures at the origin, then shifts by point, e.g. a 120x30 rect at (50,40) gives startPoint
     * (50,40) and endPoint (170,70).
     */
    fun initAt(point: PointF) {
        val rect = measureText(this.text)
        startPoint.set(rect.left, rect.top)
        endPoint.set(rect.right, rect.bottom)
        graphRange.set(rect)

        this.moveBy(point.x, point.y)

        originalPosition.set(graphRange.left, graphRange.top)
    }

    /**
     * Keeps the top-left and recomputes only the right and bottom edges from the current text.
     */
    fun updateBounds() {
        val rect = measureText(this.text)
        endPoint.x = startPoint.x + rect.width()
        endPoint.y = startPoint.y + rect.height()
        graphRange.right = endPoint.x
        graphRange.bottom = endPoint.y
    }

    override fun beginCanvasDraw(x: Int, y: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        // The canvas returns the id that editText later targets.
        graphId = whiteboardCanvas.beginDraw(graphType.value, x, y)
    }

    override fun drawOnCanvas(x: Float, y: Float, whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.apply {
            drawText(text)
        }
    }

    override fun endCanvasDraw(canvas: ZegoWhiteboardCanvas) {
        canvas.endDraw()
        // Records the settled top-left as the new original position.
        originalPosition.set(graphRange.left, graphRange.top)
    }

    fun commitEdit(canvas: ZegoWhiteboardCanvas) {
        // The edit is sent before endUpdate closes the update opened by enterEditStatus.
        canvas.editText(graphId, text)
        exitEditStatus(canvas)
    }

    /**
     * zOrder sets the layer and isEndDraw sets visibility. isPositioned chooses between animating
     * to pos and placing the text directly.
     */
    fun applyProperties(graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, text: String) {
        layer = graphicProperties.zOrder()
        visible = graphicProperties.isEndDraw()
        this.graphicProperties = graphicProperties
        this.pointBegin = pointBegin
        this.text = text

        setText(text)
        if (isPositioned(graphicProperties)) {
            playMoveAnimation(graphicProperties.isEndDraw(), PointF(graphicProperties.pos()))
        } else {
            // reset clears earlier offsets because moveBy is relative. The final top-left is
            // pointBegin plus pos, e.g. (10,20)+(5,5) = (15,25).
            reset()
            // 自定义创建流程,init到开始点
            initAt(PointF(pointBegin))
            // 然后到设置的位置
            setColor(graphicProperties.color())
            moveBy(graphicProperties.pos().x.toFloat(), graphicProperties.pos().y.toFloat())
            // The direct path notifies at once; the animated path notifies in onAnimationEnd.
            onFinish?.invoke()
        }
    }


    /**
     * Repeats the direct placement from applyProperties, using the stored properties and text once
     * the animation ends.
     */
    override fun onAnimationEnd() {
        reset()
        // 自定义创建流程,init到开始点
        setText(this.text)
        initAt(PointF(pointBegin))
        // 然后到设置的位置
        val graphicProperties = this.graphicProperties!!
        visible = graphicProperties.isEndDraw()
        setColor(graphicProperties.color())
        moveBy(graphicProperties.pos().x.toFloat(), graphicProperties.pos().y.toFloat())
        onFinish?.invoke()
    }

    /**
     * Must precede commitEdit, which sends the edit and then closes this update.
     */
    fun enterEditStatus(canvas: ZegoWhiteboardCanvas) {
        Logger.i(Logger.KEY_GRAPHIC, "enterEditStatus()", 263, "", "", "beginUpdate()")
        canvas.beginUpdate()
        editing = true
    }

    override fun isTransformable(): Boolean {
        return editing
    }

    override fun toString(): String {
        return super.toString() +
                ",startPoint:$startPoint" +
                ",endPoint:$endPoint" +
                ",text:$text"
    }

}
