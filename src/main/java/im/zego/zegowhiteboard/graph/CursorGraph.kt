/*
 * Draws a cursor as a bitmap decoded from the file at cursorInfo.address, with an optional title
 * box, and forwards cursor placement to a ZegoWhiteboardCanvas. graphRange holds the bitmap's
 * bounds, with its top-left at the hotspot position minus cursorInfo.offset, so the hotspot sits
 * offset pixels inside the bitmap. drawAtPosition, applyProperties and updateCursorInfo rebuild
 * graphRange from that rule. drawGraph reads graphRange and cursorInfo.textStyle to render
 * locally. beginCanvasDraw and drawWithinBounds call setCursor and keep the returned graphId,
 * while drawAtPosition and hideCursor call moveCursor. updateCursor replaces the bitmap and the
 * cursorInfo fields together, so later draws pick up the new image and style.
 */
package im.zego.zegowhiteboard.graph

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.Log

import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import im.zego.zegowhiteboard.ZegoWhiteboardCursorTitlePosition
import im.zego.zegowhiteboard.model.CursorInfo
import im.zego.zegowhiteboard.utils.Logger

/**
 * cursorInfo is changed in place by updateCursor, applyProperties and updateCursorInfo, so any
 * other holder of the same object sees those changes.
 */
class CursorGraph(val cursorInfo: CursorInfo) : BaseWhiteboardGraph() {
    private val TAG = "CursorGraph"
    
    /**
     * Reused by every drawGraph call and reset at its start, so transforms from the previous frame
     * do not build up.
     */
    private val matrix = Matrix()
    
    // 文字相关常数
    private val titlePadding = 8f
    /**
     * Together with titlePadding, these are in unscaled units and are divided by scale in
     * drawGraph, so they keep a steady size on screen.
     */
    private val cornerRadius = 2f
    private val borderWidth = 1f
    /**
     * A longer title is cut to this many characters and gets "..." appended, so a 20-character
     * title shows 15 characters plus the ellipsis.
     */
    private val maxTitleLength = 15
    
    // 光标位图
    private var cursorBitmap: Bitmap? = null

    /**
     * If decoding fails, cursorBitmap stays null, graphRange is left untouched and drawGraph draws
     * nothing.
     */
    init {
        graphType = GraphType.CURSOR
        
        // 解码位图
        cursorBitmap = BitmapFactory.decodeFile(cursorInfo.address)
        
        Log.d(TAG, "null() called,mCursorInfo.mPos:${cursorInfo.offset}")
        
        // 初始化光标范围
        val bitmap = cursorBitmap
        if (bitmap != null) {
            // Example: offset (4, 6) with a 32x32 bitmap gives the range (-4, -6, 28, 26), which
            // puts the hotspot at the local origin.
            val originX = -cursorInfo.offset.x.toFloat()
            val originY = -cursorInfo.offset.y.toFloat()
            val width = bitmap.width.toFloat()
            val height = bitmap.height.toFloat()
            
            graphRange.set(
                originX,
                originY,
                originX + width,
                originY + height
            )
        }
    }

    /**
     * Always true; unlike EllipseGraph, there is no minimum-size check.
     */
    override fun isValid(): Boolean {
        return true
    }

    /**
     * 绘制方法，用于本地渲染
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        // Local rendering passes a canvas scale of 1, so scaleFactor becomes the display density.
        drawGraph(canvas, paint, 1.0f)
    }
    
    /**
     * 统一的绘制方法
     */
    fun drawGraph(canvas: Canvas, paint: Paint, canvasScale: Float) {
        // While no bitmap has been decoded, nothing is drawn, not even the title.
        val bitmap = cursorBitmap ?: return
        
        // srcPoint stays (0, 0); mapping it through the matrix later gives the bitmap's drawn
        // top-left corner, which anchors the title box.
        val srcPoint = FloatArray(2)
        val dstPoint = FloatArray(2)
        
        // 重置矩阵
        matrix.reset()
        
        // 计算原点
        val originX = graphRange.left + cursorInfo.offset.x
        // The hotspot point, that is the range's top-left plus the offset, is the scaling pivot,
        // so the hotspot stays fixed while the bitmap grows or shrinks around it.
        val originY = graphRange.top + cursorInfo.offset.y
        
        Logger.d(TAG,"drawGraph originX = $originX ,originY = $originY ")
        // 设置平移
        matrix.setTranslate(graphRange.left, graphRange.top)
        
        // 计算缩放因子
        val density = Resources.getSystem().displayMetrics.density;
        // scaleFactor works out to density / canvasScale. Example: density 2 and canvasScale 1
        // give scale 0.5 and scaleFactor 2, so a 32-pixel bitmap is drawn 64 pixels wide, and
        // sizes divided by scale double as well.
        val scale = canvasScale / density
        val scaleFactor = 1f / scale
        
        // 应用缩放
        matrix.postScale(scaleFactor, scaleFactor, originX, originY)
        
        // 绘制位图
        paint.isAntiAlias = true
        canvas.drawBitmap(bitmap, matrix, paint)
        
        if(cursorInfo.textStyle.title.length > 0) {
            // Because scaling pivots on the hotspot, the mapped corner is left + offset.x -
            // offset.x * scaleFactor. For example, left 100, offset 4 and factor 2 give 96.
            matrix.mapPoints(dstPoint, srcPoint)
        
            // 截断过长的标题
            var title = cursorInfo.textStyle.title
            if (title.length > maxTitleLength) {
                title = title.subSequence(0, maxTitleLength).toString() + "..."
            }
            
            val style = cursorInfo.textStyle
            
            // 使用 TextPaint 来更好地控制文字
            val textPaint = TextPaint().apply {
                isAntiAlias = true
                // Half of the style size, then divided by scale; with scale 0.5, a size of 24
                // gives a text size of 24.
                textSize = (style.size / 2.0f) / scale
            }
            
            // 计算文本尺寸
            val textWidth = textPaint.measureText(title) + titlePadding / scale
            // The box height spans from ascent to descent and rises above textY.
            val textHeight = textPaint.descent() - textPaint.ascent()
            
            // 根据标题位置计算文本坐标
            var textX = dstPoint[0]
            var textY = dstPoint[1]
            
            // For the left positions, the box's right edge meets the bitmap's left edge. For the
            // right positions, the box starts bitmap.width / scale to the right, which is the
            // drawn width because 1/scale equals scaleFactor. For the top positions, the box
            // bottom sits at the bitmap's top. For the bottom positions, the box top sits at the
            // bitmap's bottom. Any other value leaves the box's bottom-left at the mapped corner.
            when (style.position) {
                ZegoWhiteboardCursorTitlePosition.LeftTop -> {
                    textX = dstPoint[0] - textWidth
                    textY = dstPoint[1]
                }
                ZegoWhiteboardCursorTitlePosition.RightTop -> {
                    textX = dstPoint[0] + bitmap.width.toFloat() / scale
                    textY = dstPoint[1]
                }
                ZegoWhiteboardCursorTitlePosition.RightBottom -> {
                    textX = dstPoint[0] + bitmap.width.toFloat() / scale
                    textY = dstPoint[1] + bitmap.height.toFloat() / scale + textHeight
                }
                ZegoWhiteboardCursorTitlePosition.LeftBottom -> {
                    textX = dstPoint[0] - textWidth
                    textY = dstPoint[1] + bitmap.height.toFloat() / scale + textHeight
                }
                else -> {
                }
            }
            
            // 文本框顶部
            val textTop = textY - textHeight
            
            // 绘制白色边框
            val borderRect = RectF(
                textX - borderWidth / scale,
                textTop - borderWidth / scale,
                textX + textWidth + borderWidth / scale,
                textY + borderWidth / scale
            )
            
            // The white rect is drawn first and is borderWidth larger on each side, so the
            // background drawn over it leaves a white rim of borderWidth / scale.
            val borderPaint = Paint().apply {
                isAntiAlias = true
                color = Color.WHITE
            }
            
            canvas.drawRoundRect(
                borderRect,
                cornerRadius / scale,
                cornerRadius / scale,
                borderPaint
            )
            
            // 绘制背景
            val backgroundRect = RectF(
                textX,
                textTop,
                textX + textWidth,
                textY
            )
            
            val backgroundPaint = Paint().apply {
                isAntiAlias = true
                color = style.backgroundColor
            }
            
            canvas.drawRoundRect(
                backgroundRect,
                cornerRadius / scale,
                cornerRadius / scale,
                backgroundPaint
            )
            
            // 设置字体样式
            var typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            
            if (style.bold) {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            
            if (style.italic) {
                // Italic is produced by a horizontal skew on the default typeface; it can combine
                // with bold.
                textPaint.textSkewX = -0.2f
            }
            
            textPaint.typeface = typeface
            textPaint.color = style.color
            // With CENTER alignment, the x passed to drawText is the box's centre.
            textPaint.textAlign = Paint.Align.CENTER
            
            // 居中文本并绘制
            val fontMetrics = textPaint.fontMetricsInt
            // fontMetrics top is negative and bottom is positive relative to the baseline, so this
            // baseline puts the middle of the glyph extent on the box's vertical centre.
            val baseline = (backgroundRect.bottom + backgroundRect.top - fontMetrics.bottom - fontMetrics.top) / 2
            
            canvas.drawText(
                title,
                backgroundRect.centerX(),
                baseline.toFloat(),
                textPaint
            )
        }
    }

    /**
     * 简单移动（不绘制）
     */
    override fun moveBy(x: Float, y: Float) {
        // This only shifts the bounds; the canvas cursor is not moved until moveAndDraw,
        // drawAtOffset or drawAtPosition is called.
        graphRange.offset(x, y)
    }

    /**
     * 移动并绘制SDK
     */
    fun moveAndDraw(whiteboardCanvas: ZegoWhiteboardCanvas, x: Float, y: Float) {
        graphRange.offset(x, y)
        // Moves the bounds first, then derives the hotspot from the new top-left, so the canvas
        // cursor follows the range.
        drawAtOffset(whiteboardCanvas, graphRange.left, graphRange.top)
    }

    fun drawAtOffset(whiteboardCanvas: ZegoWhiteboardCanvas, x: Float, y: Float) {
        // Adds the offset to turn a range top-left into a hotspot; drawAtPosition subtracts it
        // again, so graphRange's top-left ends where it was passed in.
        drawAtPosition(whiteboardCanvas, x + cursorInfo.offset.x, y + cursorInfo.offset.y)
    }

    fun drawAtPosition(whiteboardCanvas: ZegoWhiteboardCanvas, x: Float, y: Float) {
        // The canvas receives x and y truncated to Int, while graphRange keeps the fractional
        // values.
        moveCursor(whiteboardCanvas, x.toInt(), y.toInt())
        // 更新范围
        cursorBitmap?.let {
            val width = it.width.toFloat()
            val height = it.height.toFloat()
            graphRange.set(
                x - cursorInfo.offset.x,
                y - cursorInfo.offset.y,
                x - cursorInfo.offset.x + width,
                y - cursorInfo.offset.y + height
            )
        }
    }

    /**
     * 在像素坐标处设置光标
     */
    override fun beginCanvasDraw(pixelX: Int, pixelY: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        // graphId is replaced by the id that setCursor returns.
        this.graphId = setCursor(whiteboardCanvas, cursorInfo.type, pixelX, pixelY)
        Logger.d(TAG, "startSDKDraw,pointX = $pixelX, pointY = $pixelY , graphId = $graphId")
        // 更新范围
        cursorBitmap?.let {
            // Shifts the range set up in init, whose top-left is at -offset, by the pixel
            // position, so the hotspot lands on (pixelX, pixelY).
            graphRange.offset(pixelX.toFloat(), pixelY.toFloat())
        }
    }

    /**
     * 绘制缩放坐标
     */
    override fun drawOnCanvas(scaledX: Float, scaledY: Float, whiteboardCanvas: ZegoWhiteboardCanvas) {
        drawAtPosition(whiteboardCanvas, scaledX, scaledY)
    }

    /**
     * Cursors have nothing to finish; the canvas cursor stays where the last placement put it.
     */
    override fun endCanvasDraw(whiteboardCanvas: ZegoWhiteboardCanvas) {

    }

    /**
     * 光标范围未隐藏时重新设置光标
     */
    fun drawWithinBounds(left: Int, top: Int, whiteboardCanvas: ZegoWhiteboardCanvas) {
        // A negative left, such as hideCursor's -512 position, skips the re-set, so a hidden
        // cursor stays hidden. Any range pushed left of zero by its offset is skipped too.
        if (graphRange.left < 0){
            return
        }
        this.graphId = setCursor(whiteboardCanvas, cursorInfo.type, left, top)
        cursorBitmap?.let {
            graphRange.offset(0f, 0f)
        }
    }

    /**
     * 更新光标
     */
    fun updateCursor(cursorInfo: CursorInfo) {
        // Decoding happens first, so a bad file leaves both the old bitmap and the old cursorInfo
        // fields in place.
        val bitmap = BitmapFactory.decodeFile(cursorInfo.address)

        if (bitmap == null) {
            Logger.i(Logger.KEY_VIEW, "onCursorUpdated()",74, "", "","decode cursor file failed,${cursorInfo.address}")
            return
        }
        
        // 更新光标位图
        cursorBitmap = bitmap
        // Fields are copied into the existing object because cursorInfo is a val and its reference
        // cannot change.
        this.cursorInfo.apply {
            address = cursorInfo.address
            offset = cursorInfo.offset
            url = cursorInfo.url
            type = cursorInfo.type
            textStyle = cursorInfo.textStyle
        }
    }

    /**
     * 应用属性
     */
    fun applyProperties(graphId: Long, properties: ZegoWhiteboardGraphicProperties, points: Array<android.graphics.Point>, cursorInfo: CursorInfo) {
        // 更新光标信息
        updateCursor(cursorInfo)
        
        // 更新偏移
        this.cursorInfo.offset.set(cursorInfo.offset.x, cursorInfo.offset.y)
        
        // 设置ID
        this.graphId = graphId
        
        // 更新范围
        cursorBitmap?.let {
            // The last point is the hotspot, and subtracting the offset gives the bitmap's
            // top-left, the same rule drawAtPosition uses.
            val width = it.width.toFloat()
            val height = it.height.toFloat()
            // Uses the last point, so points must not be empty.
            val px = points[points.size - 1].x.toFloat() - cursorInfo.offset.x
            val py = points[points.size - 1].y.toFloat() - cursorInfo.offset.y
            graphRange.set(
                px,
                py,
                px + width,
                py + height
            )
        }
    }

    /**
     * 更新光标信息
     */
    fun updateCursorInfo(points: Array<android.graphics.Point>, cursorData: ZegoWhiteboardCursorInfo) {
        // Unlike applyProperties, this reads the offset from cursorData.mPos without storing it,
        // and it updates the text style only when a bitmap exists.
        cursorBitmap?.let {
            val width = it.width.toFloat()
            val height = it.height.toFloat()
            val px = points[points.size - 1].x.toFloat() - cursorData.mPos.x
            val py = points[points.size - 1].y.toFloat() - cursorData.mPos.y
            
            // 更新范围
            graphRange.set(
                px,
                py,
                px + width,
                py + height
            )
            
            // 更新文本属性
            if (cursorInfo.textStyle.title != cursorData.mCursorText) {
                cursorInfo.textStyle.title = cursorData.mCursorText
            }
            if (cursorInfo.textStyle.bold != cursorData.mCursorTextBold) {
                cursorInfo.textStyle.bold = cursorData.mCursorTextBold
            }
            if (cursorInfo.textStyle.italic != cursorData.mCursorTextItalic) {
                cursorInfo.textStyle.italic = cursorData.mCursorTextItalic
            }
            if (cursorInfo.textStyle.size != cursorData.mCursorTextSize) {
                cursorInfo.textStyle.size = cursorData.mCursorTextSize
            }
            if (cursorInfo.textStyle.color != cursorData.mCursorTextColor) {
                cursorInfo.textStyle.color = cursorData.mCursorTextColor
            }
            if (cursorInfo.textStyle.backgroundColor != cursorData.mCursorTextBgColor) {
                cursorInfo.textStyle.backgroundColor = cursorData.mCursorTextBgColor
            }
            if (cursorInfo.textStyle.position.value != cursorData.mCursorTextPos) {
                // Maps the numeric position back to the enum; an unknown value falls back to
                // RightTop.
                cursorInfo.textStyle.position = ZegoWhiteboardCursorTitlePosition.values().find {
                    it.value == cursorData.mCursorTextPos
                } ?: ZegoWhiteboardCursorTitlePosition.RightTop
            }
        }
    }

    /**
     * 检查URL是否改变
     */
    fun isUrlChanged(url: String): Boolean {
        // Only url is compared; address is not.
        return url != cursorInfo.url
    }
    
    /**
     * 隐藏光标
     */
    fun hideCursor(whiteboardCanvas: ZegoWhiteboardCanvas) {
        // 通过把光标移到不可见区域来隐藏
        val invisibleX = -512
        // The range top-left is set to this position directly, without subtracting the offset, so
        // left becomes -512, which drawWithinBounds treats as hidden.
        val invisibleY = -512
        moveCursor(whiteboardCanvas, invisibleX, invisibleY)
        cursorBitmap?.let {
            val width = it.width.toFloat()
            val height = it.height.toFloat()
            graphRange.set(
                invisibleX.toFloat(),
                invisibleY.toFloat(),
                invisibleX.toFloat() + width,
                invisibleY.toFloat() + height
            )
        }
    }
    
    /**
     * 移动光标到指定位置
     */
    fun moveCursor(whiteboardCanvas: ZegoWhiteboardCanvas, x: Int, y: Int) {
        whiteboardCanvas.moveCursor(x,y)
    }
    
    /**
     * 设置光标
     */
    fun setCursor(whiteboardCanvas: ZegoWhiteboardCanvas, type: Int, x: Int, y: Int): Long {
        // Returns the canvas id of the cursor graphic; the callers store it in graphId.
        return whiteboardCanvas.setCursor(type, x, y)
    }
}
