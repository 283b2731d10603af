/*
 * Shows an image from a local file as one resizable, movable whiteboard graphic, and keeps it in
 * step with the whiteboard canvas. On construction, readImageInfo sorts the file into raster
 * image, SVG or neither, and records its upright size. When the graphic is not being created, it
 * fits that size to the view, picks a decode sample size and calls updateLayout to load pixels and
 * place the eight handles. `matrix` maps the handles' local coordinates to whiteboard coordinates,
 * and each draw remaps them and derives graphRange and displayMatrix. Touch moves scale `matrix`
 * about the opposite handle, and lifting the finger reloads the bitmap at the new size and resets
 * `matrix` to a pure translation. updateFromProperties, translate and onAnimationEnd rebuild that
 * translation from remote properties.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.media.ExifInterface
import android.view.MotionEvent

import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties

import im.zego.zegowhiteboard.utils.Logger
import im.zego.zegowhiteboard.utils.Logger.Companion.KEY_VIEW
import im.zego.zegowhiteboard.utils.ZegoFileUtil

import java.io.FileInputStream
import java.io.IOException

/**
 * isCreating is true while the user is dragging out a new image, and it turns false on the first
 * ACTION_UP or ACTION_CANCEL. position becomes originalPosition, and viewSize is only used when
 * the graphic is not being created.
 */
class BitmapGraph(
    private val filePath: String,
    private var isCreating: Boolean,
    position: PointF,
    viewSize: PointF? = null
) : BaseWhiteboardGraph() {

    private val TAG = "BitmapGraph"

    /**
     * Set only by updateFromProperties. onAnimationEnd dereferences it with !!, so
     * updateFromProperties must run before any animation end.
     */
    private var graphicProperties: ZegoWhiteboardGraphicProperties? = null
    private var listener: Listener? = null
    /**
     * Minimum corner of the begin/end points from updateFromProperties; translate and
     * onAnimationEnd add their offsets to it.
     */
    private var origin = Point()
    /**
     * Grows with every moveBy delta, is replaced by the remote position in updateFromProperties,
     * and is what getOffsetX/getOffsetY report.
     */
    private var moveOffset = PointF()

    /**
     * 默认的图片的宽度
     */
    private val defaultWidth = 512
    /**
     * 默认的图片的高度
     */
    private val defaultHeight = 512
    /**
     * Raster images are decoded into it; SVGs and unrecognised files get a blank buffer of the
     * target size. onTouchEvent ignores moves while it is null, so a bitmap must be loaded before
     * any resizing can happen.
     */
    private var bitmap:Bitmap? = null
    /**
     * 本地绘制图片使用的变换矩阵
     */
    private val matrix = Matrix()
    /**
     * 图片显示到屏幕上使用的矩阵
     */
    private val displayMatrix = Matrix()

    /**
     * Scratch buffer reused by mapPoint so mapping handles allocates nothing per frame.
     */
    private val tempPoints = FloatArray(2)
    /**
     * Scratch buffer for getMatrixScaleX/getMatrixScaleY; both overwrite it.
     */
    private val matrixValues = FloatArray(9)

    private val touchPoint = PointF()

    /**
     * url and hash are sent by drawOnCanvas through addImage and are set by setImageSource.
     */
    private var url = ""
    private var hash = ""

    /**
     * 缩放手柄的尺寸
     */
    private var handleSize = 12F
    /**
     * 图片原始的宽高
     */
    private var originalWidth = 0
    /**
     * After readImageInfo these hold the upright size, already swapped for 90/270 EXIF
     * orientations, or 512x512 for SVGs without a width and for unrecognised files.
     */
    private var originalHeight = 0
    /**
     * 适应显示区域之后的图片宽高
     */
    private var adaptedWidth = 0
    /**
     * Both stay 0 unless the constructor fitted the image to a view size; updateLayout falls back
     * to the original size when adaptedWidth is 0.
     */
    private var adaptedHeight = 0

    /**
     * 图片自身坐标系中的 8 个缩放手柄坐标
     */
    private val localHandles = Array<PointF>(8) { PointF() }
    /**
     * 通过坐标矩阵计算后的几个手柄坐标,便于直接获得手柄位置信息
     */
    private val handles = Array<PointF>(8) { PointF() }
    /**
     * 每个手柄对角的手柄索引,作为缩放的中心点
     */
    private val oppositeHandleIndex = intArrayOf(7, 6, 5, 4, 3, 2, 1, 0)
    /**
     * 用户当前拖动的手柄索引
     */
    private var activeHandle = 0

    /**
     * True while a handle drag or creation resize is under way. It gates scaling in ACTION_MOVE
     * and the reload on ACTION_UP, and it is exposed as isActive and isTransformable.
     */
    private var active = false

    /**
     * 是否是 SVG 图片
     */
    private var isSvg = false
    /**
     * 显示的图片是否是 PNG 图片
     */
    private var isPng = false
    /**
     * 是否是位图
     */
    private var isBitmap = false

    /**
     *  位图的 Exif orientation
     */
    private var exifOrientation = ExifInterface.ORIENTATION_NORMAL

    /**
     * Non-null only when the bounds decode failed and SVG parsing succeeded.
     */
    private var svg:SVG? = null

    /**
     * False when the SVG document declares no width; isSvgWithoutSize reports this.
     */
    private var svgHasWidth = true

    /**
     * 标记本地编辑矩阵和显示矩阵是否需要更新
     */
    private var needsUpdate = true

    /**
     * 显示容器的宽高
     */
    private var viewHeight = 0
    /**
     * Only sampleSize is derived from the stored view size; nothing else here reads
     * viewWidth/viewHeight.
     */
    private var viewWidth = 0

    /**
     * 显示的压缩倍数
     */
    private var sampleSize = 1
    /**
     * 当前的图片是否需要边框和缩放手柄
     */
    private var showBorder = false

    /**
     * The order matters. readImageInfo must set originalWidth/Height before the fit, and
     * setViewSize must set sampleSize before updateLayout decodes. Example: a 1000x800 view and a
     * 4000x2000 image give fitScale min(0.25, 0.4) = 0.25, so the adapted size is 1000x500.
     */
    init {
        graphType = GraphType.BITMAP
        readImageInfo(filePath)

        // Graphics still being created skip fitting and layout here; their layout is built on the
        // first ACTION_MOVE that passes the drag threshold.
        if (!isCreating){
            if (viewSize != null){
                if (viewSize.x > 0 && viewSize.y > 0 && originalWidth > 0 && originalHeight > 0) {
                    val fitScale =
                        calcFitScale(viewSize.x, viewSize.y, originalWidth, originalHeight)
                    adaptedWidth = (originalWidth * fitScale).toInt()
                    adaptedHeight = (originalHeight * fitScale).toInt()
                    setViewSize(viewSize.x.toInt(), viewSize.y.toInt())
                }
            }
        }
        Logger.i(
            KEY_VIEW, "BitmapGraph()", 160, "",
            "", "isBitmap:" + isBitmap + ",isSVG:" + isSvg + ",isPngImage：" + isPng + ",orientation:" + exifOrientation + ",originalSize = " + originalWidth + "x" + originalHeight + ",adapteSize:" + adaptedWidth + "x" + adaptedHeight
        )
        // Must be set before updateLayout, which translates the matrix to this point.
        originalPosition.set(position.x, position.y)
        if (!isCreating){
            updateLayout()
        }
    }

    /**
     * Reads only what is needed to classify the file and size it. No pixels are decoded here;
     * loadBitmap does that later.
     */
    private fun readImageInfo(filePath: String) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, no pixel memory is allocated; outWidth stays -1 when
        // BitmapFactory cannot read the file, which sends it to the SVG branch.
        BitmapFactory.decodeFile(filePath, options)
        val width = options.outWidth
        val height = options.outHeight
        // 位图无法分析尺寸信息,认为是SVG
        if (width != -1) {
            //可以读取图片大小
            isBitmap = true
            isSvg = false
            originalWidth = width
            originalHeight = height
            //判断时候是 PNG 图片
            val byteArray = ZegoFileUtil.getByteArrayFromFile(filePath)
            // Reads the whole file and tests whether bytes 1 to 3 are the ASCII letters P, N, G.
            // isPng later selects ARGB_8888 so transparency survives decoding.
            if (byteArray[1].toInt().toChar() == 'P'
                    && byteArray[2].toInt().toChar() == 'N'
                    && byteArray[3].toInt().toChar() == 'G'
            ) {
                isPng = true
            }
            //判断是否需要翻转图片
            try {
                // If reading EXIF throws, exifOrientation stays NORMAL and the bounds-decode size
                // already stored is kept.
                val exifInterface = ExifInterface(filePath)
                exifOrientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
                // Example: a photo stored as 4000x3000 with ROTATE_90 ends up with originalWidth
                // 3000 and originalHeight 4000, matching how it will be shown.
                when (exifOrientation) {
                    ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90,
                    ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> {
                        //旋转 90 或 270 度的图片需要交换宽高
                        originalWidth = options.outHeight
                        originalHeight = options.outWidth
                    }
                    else -> {
                        originalWidth = options.outWidth
                        originalHeight = options.outHeight
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.i(
                    KEY_VIEW,
                    "decodeBitmapFromPathSync()",
                    581,
                    "",
                    "",
                    "Exception：" + e
                )
            }
        } else {

            //判断是时候是SVG
            val fin = FileInputStream(filePath)
            // Parse failures are swallowed, leaving svg null, so the file is treated as neither
            // SVG nor bitmap.
            try {
                svg = SVG.getFromInputStream(fin)
            } catch (e: Exception) {
            } finally {
                try {
                    fin.close()
                } catch (ignored: IOException) {
                }

            }
            if (svg != null) {
                isSvg = true
                isBitmap = false

                //设置SVG的默认宽、高、缩放模式
                if (svg!!.documentWidth != -1f) {
                    // 宽度有效
                    svgHasWidth = true
                    // The size is truncated to whole units, and a viewBox covering the declared
                    // size is added if missing so the content can be scaled.
                    originalWidth = svg!!.documentWidth.toInt()
                    originalHeight = svg!!.documentHeight.toInt()
                    //还需要看是否有 viewBox
                    if (svg!!.documentViewBox == null) {
                        svg!!.setDocumentViewBox(
                            0f,
                            0f,
                            svg!!.documentWidth,
                            svg!!.documentHeight
                        )
                    }
                } else {
                    // width, height 无效, 这里使用的是默认的1024的屏幕宽度
                    svgHasWidth = false
                    // With no usable width, the graphic defaults to 512x512, and a missing viewBox
                    // is set to a 1024x1024 square.
                    originalWidth = defaultWidth
                    originalHeight = defaultHeight
                    //还需要看是否有 viewBox
                    if (svg!!.documentViewBox == null) {
                        svg!!.setDocumentViewBox(
                            0f,
                            0f,
                            1024f,
                            1024f
                        )
                    }
                }

                //设置拉伸得到的SVG尺寸
                svg!!.setDocumentWidth("100%")
                // Together with STRETCH below, a 100% width and height make renderToCanvas fill
                // whatever rectangle it is given, so the SVG follows resizing without being
                // re-rasterised.
                svg!!.setDocumentHeight("100%")
                //设置 viewBox 缩放模式：拉伸
                svg!!.documentPreserveAspectRatio = PreserveAspectRatio.STRETCH
            } else {
                // isLoaded() returns false for this case, yet loadBitmap still produces a blank
                // 512x512 buffer.
                isSvg = false
                isBitmap = false
                originalWidth = defaultWidth
                originalHeight = defaultHeight
            }
        }
    }

    /**
     * Loads the bitmap at the adapted size, or the original size when no fit was computed, sets
     * local handles to that size, maps them through the matrix and stores the covered rectangle in
     * graphRange.
     */
    private fun updateLayout() {
        var scaleX:Float
        var scaleY:Float
        if (adaptedWidth != 0){
            bitmap = loadBitmap(filePath,adaptedWidth,adaptedHeight)
            resetHandles(adaptedWidth.toFloat(), adaptedHeight.toFloat())
            scaleX = handleSize / originalWidth
            scaleY = handleSize / originalHeight
            // While creating, the image starts about handleSize wide. Example: handleSize 12 and
            // originalWidth 600 give scaleX 0.02, so a 600-wide local box maps to 12 units; the
            // drag then grows it.
            if (isCreating){
                matrix.setScale(scaleX, scaleY)
            }
        } else {
            bitmap = loadBitmap(filePath,originalWidth,originalHeight)
            resetHandles(originalWidth.toFloat(), originalHeight.toFloat())
            scaleX = handleSize / originalWidth
            scaleY = handleSize / originalHeight
            if (isCreating) {
                matrix.setScale(scaleX, scaleY)
            }
        }
        // Applied after the scale, so the position is not itself scaled. When not creating, the
        // matrix is not reset first, so it is expected to be identity at this point.
        matrix.postTranslate(originalPosition.x, originalPosition.y)
        for (i in 0..7) {
            mapPoint(matrix, handles[i], localHandles[i])
        }
        // With an axis-aligned matrix, the smallest and largest x+y sums are the two extreme
        // corners, even after a negative scale flips the handle order.
        val tl = findTopLeftHandle()
        val br = findBottomRightHandle()
        graphRange.set(tl.x, tl.y, br.x, br.y)
    }

    /**
     * 重新设置手柄的位置
     * @param w Float
     * @param h Float
     */
    private fun resetHandles(w: Float, h: Float) {
        // Index layout: 0 1 2 is the top row, 3 and 4 are the middle sides, 5 6 7 is the bottom
        // row. Index i and 7-i are always diagonal or side opposites, which oppositeHandleIndex
        // relies on.
        localHandles[0].set(0f, 0f)
        localHandles[1].set(w / 2, 0f)
        localHandles[2].set(w, 0f)
        localHandles[3].set(0f, h / 2)
        localHandles[4].set(w, h / 2)
        localHandles[5].set(0f, h)
        localHandles[6].set(w / 2, h)
        localHandles[7].set(w, h)

        // Until a caller maps them through a matrix, the screen handles equal the local ones.
        for (i in 0..7) {
            handles[i].set(localHandles[i].x, localHandles[i].y)
        }
    }

    /**
     * 按钮的点击响应的扩大范围
     */
    private val touchPadding = 24

    /**
     * 用户是否正在点击某个缩放手柄
     * @param e MotionEvent
     * @param handle PointF
     * @return Boolean
     */
    private fun isTouchingHandle(e: MotionEvent, handle: PointF): Boolean {
        // The hit box is a square of side handleSize + 2*touchPadding centred on the handle, with
        // strict edges. Example: 12 and 24 give a 60-unit square.
        val xInRange = (e.x > handle.x - handleSize / 2 - touchPadding
                && e.x < handle.x + handleSize / 2 + touchPadding)
        val yInRange = (e.y > handle.y - handleSize / 2 - touchPadding
                && e.y < handle.y + handleSize / 2 + touchPadding)
        return xInRange && yInRange
    }

    /**
     * Reads the raw scale entry; under the pure scale-plus-translate matrices used here this is
     * the x scale factor, negative when mirrored.
     */
    private fun getMatrixScaleX(m: Matrix): Float {
        m.getValues(matrixValues)
        return matrixValues[Matrix.MSCALE_X]
    }

    private fun getMatrixScaleY(m: Matrix): Float {
        m.getValues(matrixValues)
        return matrixValues[Matrix.MSCALE_Y]
    }

    /**
     * Shares tempPoints, so calls must not overlap. Target and source may be the same point.
     */
    private fun mapPoint(matrix: Matrix, target: PointF, source: PointF) {
        tempPoints[0] = source.x
        tempPoints[1] = source.y
        matrix.mapPoints(tempPoints)
        target.set(tempPoints[0], tempPoints[1])
    }

    /**
     * 找到手柄矩阵左上角的点
     * @return PointF
     */
    private fun findTopLeftHandle(): PointF {
        // Strict comparison keeps the lowest index on ties. With positive scales this is handle 0;
        // after a flip it is the mirrored corner.
        var tl = 0
        var min = handles[0].x + handles[0].y
        for (i in handles.indices) {
            val d = handles[i].x + handles[i].y
            if (min > d) {
                min = d
                tl = i
            }
        }
        return handles[tl]
    }


    /**
     * 找到手柄矩阵右下角的点
     * @return PointF
     */
    private fun findBottomRightHandle(): PointF {
        // Starts from handle 7 and keeps it on ties, mirroring findTopLeftHandle.
        var br = 7
        var max = handles[7].x + handles[7].y
        for (i in handles.indices) {
            val d = handles[i].x + handles[i].y

            if (max < d) {
                max = d
                br = i
            }
        }
        return handles[br]
    }

    /**
     * 加载图片
     */
    private fun loadBitmap(filePath: String,targetWidth:Int,targetHeight:Int): Bitmap {

        // The result is sized to roughly targetWidth x targetHeight. Raster images are decoded at
        // sampleSize, then oriented and scaled in a single createBitmap; SVGs get a transparent
        // ARGB buffer, and other files get an opaque blank one.
        var loadedBitmap:Bitmap

        if (isBitmap) {

            //根据当前选项生成位图
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = false
            // sampleSize comes from setViewSize. Decoding at 2 yields about half the width and
            // height and a quarter of the memory.
            options.inSampleSize = sampleSize
            // RGB_565 uses half the memory of ARGB_8888 but has no alpha, so only PNGs keep the
            // 32-bit format.
            options.inPreferredConfig = if (isPng) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            loadedBitmap = BitmapFactory.decodeFile(filePath, options)
            //生成位图的缩放和旋转信息
            val m = Matrix()
            // Ratios from the decoded size to the target. Example: original 4000x2000 with
            // sampleSize 2 decodes to 2000x1000, and a 1000x500 target gives scaleW = scaleH =
            // 0.5.
            val scaleW = targetWidth / (originalWidth / sampleSize).toFloat()
            val scaleH = targetHeight / (originalHeight / sampleSize).toFloat()
            when (exifOrientation) {
                // createBitmap sizes the new bitmap to the transformed bounds, so the negative
                // scales and rotations in these branches need no compensating translation.
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    //水平翻转,左右对换
                    m.postScale(-scaleW, scaleH)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    //竖直翻转,上下颠倒
                    m.postScale(scaleW, -scaleH)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    //图片需要旋转90度,此时画布的宽高互换了
                    m.postRotate(90f)
                    m.postScale(scaleW, scaleH)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    //图片需要旋转180度,这个不用宽高交换
                    m.postRotate(180f)
                    m.postScale(scaleW, scaleH)

                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    //向左旋转 90度
                    m.postRotate(270f)
                    m.postScale(scaleW, scaleH)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    //顺时针旋转 90 再水平翻转
                    m.postRotate(90f)
                    m.postScale(-scaleW, scaleH)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    //顺时针旋转 270 再水平翻转
                    m.postRotate(270f)
                    m.postScale(-scaleW, scaleH)
                }
                ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_NORMAL -> m.postScale(
                    scaleW,
                    scaleH
                )
                else -> m.postScale(scaleW, scaleH)
            }
            // filter = true applies bilinear filtering while scaling.
            loadedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.width, loadedBitmap.height, m, true)

        } else if (isSvg) {
            // Draw renders the SVG directly and never this buffer, but onTouchEvent reads its
            // width and height as the current size.
            loadedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        } else {
            //新建一个图片
            loadedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565)
        }

        // Logs the final size and an estimated memory footprint.
        Logger.i(
            KEY_VIEW, "decodeBitmapFromPathSync()", 661, "", "", "bitmap size:"
                    + (loadedBitmap.width
                    .toString()
                    + '*'
                    + loadedBitmap.height) + " memory:"
                    + getBitmapMemoryMb(loadedBitmap) + " M"
        )
        return loadedBitmap
    }


    /**
     * 计算两点的最小 x，最小 y 的点
     * @param p1 Point
     * @param p2 Point
     * @return Point
     */
    private fun minPoint(p1: Point, p2: Point): Point {
        // Each axis is minimised separately, so the result is the top-left corner of the box the
        // two points span.
        val minX = if (p1.x > p2.x) p2.x else p1.x
        val minY = if (p1.y > p2.y) p2.y else p1.y
        return Point(minX, minY)
    }

    /**
     * 绘制手柄
     * @param canvas Canvas
     * @param p Paint
     */
    private fun drawHandles(canvas: Canvas, p: Paint) {

        // Colour and style are restored at the end, but strokeWidth stays at lineWidth for the
        // caller.
        val originalColor = p.color
        val originalStyle = p.style

        p.style = Paint.Style.FILL
        p.color = Color.WHITE
        p.strokeWidth = lineWidth

        //绘制填充矩形
        val outlineOffsetX = handleSize
        val outlineOffsetY = handleSize
        // Each handle is a handleSize square placed outside the image edge: corners extend outward
        // diagonally, and side midpoints are centred along their edge. Example: handle 0 at
        // (100,100) with handleSize 12 fills (88,88)-(100,100).
        for (i in handles.indices) {


            val borderSizes = when (i) {

                0 -> floatArrayOf(
                    -outlineOffsetX, -outlineOffsetY,
                    0f, 0f
                )
                1 -> floatArrayOf(
                    -outlineOffsetX / 2, -outlineOffsetY,
                    outlineOffsetX / 2, 0f
                )
                2 -> floatArrayOf(
                    0f, -outlineOffsetY,
                    outlineOffsetX, 0f
                )
                3 -> floatArrayOf(
                    -outlineOffsetX, -outlineOffsetY / 2,
                    0f, outlineOffsetY / 2
                )
                4 -> floatArrayOf(
                    0f, -outlineOffsetY / 2,
                    outlineOffsetX, outlineOffsetY / 2
                )
                5 -> floatArrayOf(
                    -outlineOffsetX, 0f,
                    0f, outlineOffsetY
                )
                6 -> floatArrayOf(
                    -outlineOffsetX / 2, 0f,
                    outlineOffsetX / 2, outlineOffsetY
                )
                7 -> floatArrayOf(
                    0f, 0f,
                    outlineOffsetX, outlineOffsetY
                )
                else -> floatArrayOf(0f, 0f, 0f, 0f)
            }
            canvas.drawRect(
                handles[i].x + borderSizes[0], handles[i].y + borderSizes[1],
                handles[i].x + borderSizes[2], handles[i].y + borderSizes[3],
                p
            )

        }

        //绘制边框
        p.style = Paint.Style.STROKE
        // The second pass strokes the same rectangles, outlining the white fills drawn above.
        p.color = Color.parseColor("#b0b3b8")
        p.strokeWidth = lineWidth
        for (i in handles.indices) {
            val borderSizes = when (i) {

                0 -> floatArrayOf(
                    -outlineOffsetX, -outlineOffsetY,
                    0f, 0f
                )
                1 -> floatArrayOf(
                    -outlineOffsetX / 2, -outlineOffsetY,
                    outlineOffsetX / 2, 0f
                )
                2 -> floatArrayOf(
                    0f, -outlineOffsetY,
                    outlineOffsetX, 0f
                )
                3 -> floatArrayOf(
                    -outlineOffsetX, -outlineOffsetY / 2,
                    0f, outlineOffsetY / 2
                )
                4 -> floatArrayOf(
                    0f, -outlineOffsetY / 2,
                    outlineOffsetX, outlineOffsetY / 2
                )
                5 -> floatArrayOf(
                    -outlineOffsetX, 0f,
                    0f, outlineOffsetY
                )
                6 -> floatArrayOf(
                    -outlineOffsetX / 2, 0f,
                    outlineOffsetX / 2, outlineOffsetY
                )
                7 -> floatArrayOf(
                    0f, 0f,
                    outlineOffsetX, outlineOffsetY
                )

                else -> floatArrayOf(0f, 0f, 0f, 0f)
            }
            canvas.drawRect(
                handles[i].x + borderSizes[0], handles[i].y + borderSizes[1],
                handles[i].x + borderSizes[2], handles[i].y + borderSizes[3],
                p
            )
        }

        p.color = originalColor
        p.style = originalStyle

    }

    /**
     * 计算图片合适的显示缩放因子
     */
    fun calcFitScale(showWidth:Float,showHeight:Float,bitmapWidth:Int,bitmapHeight:Int):Float {

        // Never enlarges the image: it returns 1 when the image already fits inside both
        // dimensions or when any size is zero, which also avoids dividing by zero. Otherwise the
        // smaller ratio keeps the aspect ratio inside the view.
        if (bitmapWidth < showWidth && bitmapHeight < showHeight){

            return 1f

        } else if (bitmapWidth == 0 || showWidth == 0f || bitmapHeight == 0 || showHeight == 0f){

            return 1f

        } else {
            val widthRatio = showWidth / bitmapWidth
            val heightRatio = showHeight / bitmapHeight
            return if (widthRatio < heightRatio){
                widthRatio
            } else {
                heightRatio
            }
        }
    }

    /**
     * Returns a power of two. Example: a 4000x3000 bitmap and a 1000x800 view give halves of
     * 2000x1500; 2000>=1000 and 1500>=800 doubles it to 2, then 1000>=1000 but 750<800 stops, so
     * the result is 2 and decoding gives 2000x1500.
     */
    private fun calcInSampleSize(showWidth:Int,showHeight:Int,bitmapWidth:Int,bitmapHeight:Int):Int {
        var inSampleSize = 1
        // Subsampling only happens when the bitmap exceeds the view in both dimensions; otherwise
        // it stays 1.
        if (bitmapWidth > showWidth && bitmapHeight > showHeight) {

            //获取一半的尺寸
            val width = bitmapWidth / 2
            val height = bitmapHeight / 2

            //如果当前的缩放因子直接可以保证宽高大于期望的宽、高值,就令inSampleSize扩大一倍,减小图片宽、高
            while (width / inSampleSize >= showWidth && height / inSampleSize >= showHeight) {
                inSampleSize *= 2
            }
        }

        Logger.i(
            KEY_VIEW, "calcInSampleSize()", 945, "", "",
            " visibleWidth = " + showWidth + ", visibleHeight = " + showHeight + ", width = " + bitmapWidth + ", height = " + bitmapHeight + ",inSampleSize:" + inSampleSize
        )
        return inSampleSize
    }

    /**
     * 获取Bitmap的内存大小，以M为单位
     * @param bitmap Bitmap
     * @return Float
     */
    private fun getBitmapMemoryMb(bitmap: Bitmap): Float {
        // Estimates memory as width*height*bytesPerPixel / 2^20. Example: 1000x500 RGB_565 is
        // 1,000,000 bytes, about 0.95.
        val config = bitmap.config
        //RGB_565格式每个像素 2 字节
        return if (null != config && config == Bitmap.Config.RGB_565) {
            bitmap.width.toFloat() * bitmap.height * 2 / Math.pow(2.0, 20.0).toFloat()
        } else {
            //其它格式按每个像素 4 字节计算,ceil()进一法
            Math.ceil((bitmap.width.toFloat() * bitmap.height * 4).toDouble()).toFloat() / Math.pow(2.0, 20.0).toFloat()
        }
    }


    /**
     * 是否识别出了位图或 SVG
     */
    fun isLoaded(): Boolean {
        // Files recognised as neither raster nor SVG still display a blank buffer but report false
        // here.
        return isBitmap || isSvg
    }

    /**
     * 绘制背景图片到画布上
     * @param canvas Canvas
     * @param paint Paint
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        // Handles are remapped each frame, so matrix changes from moveBy or scaling appear without
        // any other refresh.
        for (i in 0..7) {
            mapPoint(matrix, handles[i], localHandles[i])
        }

        val tl = findTopLeftHandle()
        val br = findBottomRightHandle()

        displayMatrix.reset()
        // Absolute scales with the top-left handle as origin draw a flipped matrix unmirrored.
        // After ACTION_UP the matrix is a pure translation, so the reloaded bitmap is drawn at
        // scale 1.
        val scaleX = Math.abs(getMatrixScaleX(matrix))
        val scaleY = Math.abs(getMatrixScaleY(matrix))
        displayMatrix.setScale(scaleX, scaleY)
        displayMatrix.postTranslate(tl.x, tl.y)

        graphRange.set(tl.x, tl.y, br.x, br.y)
        //SVG 直接绘制到图形区域内
        if (isSvg) {
            if (svg != null) {
                // The clip keeps the SVG inside graphRange, and renderToCanvas stretches it to
                // fill that rectangle.
                canvas.save()
                canvas.clipRect(graphRange)
                svg!!.renderToCanvas(canvas, graphRange)
                canvas.restore()
            }
        } else {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap!!, displayMatrix, null)
            }
        }
        // Border and handles are drawn after the image so they stay on top.
        if (showBorder) {
            drawBorder(canvas, paint)
            drawHandles(canvas, paint)
        }
    }

    override fun isValid(): Boolean {
        // Invalid only when the range is empty in both directions, or when a graphic still being
        // created has no bitmap yet, i.e. its drag never passed the threshold.
        return !(graphRange.width() == 0f && graphRange.height() == 0f) && (!isCreating || bitmap != null)
    }

    override fun moveBy(x: Float, y: Float) {
        // postTranslate applies after any existing scale, so the move is in whiteboard units;
        // moveOffset keeps the running total.
        matrix.postTranslate(x, y)
        moveOffset.offset(x,y)
    }

    override fun beginCanvasDraw(
        left: Int,
        top: Int,
        whiteboardCanvas: ZegoWhiteboardCanvas
    ) {
        // beginDraw opens the drawing; endCanvasDraw closes it with endDraw after drawOnCanvas.
        graphId = whiteboardCanvas.beginDraw(graphType.value, left, top)
    }

    override fun drawOnCanvas(right: Float, bottom: Float, whiteboardCanvas: ZegoWhiteboardCanvas) {
        // right and bottom are truncated to whole numbers before being sent with the url and hash
        // from setImageSource.
        whiteboardCanvas.addImage(url, hash, right.toInt(), bottom.toInt())
    }

    override fun endCanvasDraw(whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.endDraw()
    }

    /**
     * Uses startX, startY, endX and endY as they stand when each event arrives. ACTION_DOWN picks
     * a handle, ACTION_MOVE rescales and ACTION_UP/CANCEL re-rasterises and ends creation.
     */
    override fun onTouchEvent(event: MotionEvent) {

        touchPoint.set(event.x, event.y)

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            needsUpdate = true
            // -1 means no handle is chosen; during creation the first qualifying moves pick a
            // corner from the drag direction instead.
            activeHandle = -1
            //当前图片未处于编辑状态,判断是否处理背景图片的点击
            if (!isCreating) {
                var touched = false
                // Handles can be hit only while the border is shown, and a touch that misses them
                // all deactivates resizing.
                if (showBorder) {
                    for (i in handles.indices) {
                        if (isTouchingHandle(event, handles[i])) {
                            activeHandle = i
                            active = true
                            touched = true
                            break
                        }
                    }
                }
                if (!touched) {
                    active = false

                }
            }
        }

        if (event.actionMasked == MotionEvent.ACTION_MOVE) {

            //当前图片刚刚被创建,还未被响应过
            if (isCreating && Math.abs(endX - startX) > 8 && Math.abs(endY - startY) > 8) {
                if (needsUpdate) {
                    updateLayout()
                    active = true
                    displayMatrix.set(matrix)
                }

                needsUpdate = false
            }

            if (!active || bitmap == null) {
                return
            }

            // Picks the corner the drag points toward. Example: dragging right and down picks
            // handle 7, whose pivot is handle 0. A move exactly along an axis picks nothing and
            // the next move retries; either way this event does no scaling.
            if (activeHandle == -1) {
                //处于激活状态
                //右下角拖动
                val draggingRightDown = (event.x - startX) > 0 && (event.y - startY) > 0
                //左下角拖动
                val draggingLeftDown = (event.x - startX) < 0 && event.y - startY > 0
                //右上角拖动
                val draggingRightUp = (event.x - startX) > 0 && (event.y - startY) < 0
                //坐上角拖动
                val draggingLeftUp = (event.x - startX) < 0 && (event.y - startY) < 0
                if (draggingRightDown) {
                    activeHandle = 7
                } else if (draggingLeftDown) {
                    activeHandle = 5
                } else if (draggingRightUp) {
                    activeHandle = 2
                } else if (draggingLeftUp) {
                    activeHandle = 0
                }
                return
            }
            //根据实际拖动垂直或者水平的量修改生成新的矩阵
            val dw: Float
            // A positive dw means growth: right-side handles grow with +x and left-side handles
            // with -x.
            dw = when (activeHandle) {
                //上、下中间的手柄,水平方向不变
                1, 6 -> 0f
                //右侧的手柄
                2, 4, 7 -> event.x - startX
                else -> startX - event.x
            }

            val dh: Float
            dh = when (activeHandle) {
                //下侧的手柄
                5, 6, 7 -> event.y - startY
                //左、右中间的手柄,竖直方向不变
                3, 4 -> 0f
                else -> startY - event.y
            }

            //当前手还在拖动,如果不在创建就需要控制最小拉动宽/高
            var scaleW:Float
            var scaleH:Float
            val bw = bitmap!!.width.toFloat()
            val bh = bitmap!!.height.toFloat()

            // While creating, the scale is absolute: with a 600-wide bitmap, a 300 drag gives 0.5.
            // When editing it is relative to the bitmap, which was reloaded at its displayed size:
            // the same width dragged 150 right on handle 4 gives 1.25.
            if (isCreating){
                scaleW = dw / bw
                scaleH = dh / bh
            } else {
                scaleW = 1 + (dw / bw)
                scaleH = 1 + (dh / bh)
            }
            //等比例缩放
            if ((activeHandle == 0 || activeHandle == 2 || activeHandle == 5 || activeHandle == 7)) {
                //四个角的手柄
                if (!isCreating) {
                    // Corner handles take the smaller factor so the aspect ratio is kept; during
                    // creation the axes stay independent.
                    val scale = Math.min(scaleW, scaleH)
                    scaleW = scale
                    scaleH = scale
                }
            }

            val testW = bitmap!!.width * Math.abs(scaleW)
            val testH = bitmap!!.height * Math.abs(scaleH)

            // Steps that would make the image no larger than a handle are ignored, leaving the
            // matrix unchanged.
            if (testW > handleSize && testH > handleSize) {
                // Dividing the target by the current scale makes the matrix scale end up exactly
                // at scaleW/scaleH about the opposite handle, which stays fixed. Example: current
                // 0.5 and target 0.8 post-scale by 1.6.
                val pivot:PointF = handles[oppositeHandleIndex[activeHandle]]
                matrix.postScale(
                    scaleW / getMatrixScaleX(matrix),
                    scaleH / getMatrixScaleY(matrix),
                    pivot.x,
                    pivot.y
                )
            }
        }

        // graphRange from the last draw becomes the new bitmap size, so the image is re-rasterised
        // at its displayed size and the matrix returns to a pure translation at the old top-left.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            //背景图片还在编辑状态,更新展示画面
            if (active && bitmap != null) {

                val tl = findTopLeftHandle()
                //重新加载图片
                bitmap = loadBitmap(filePath,graphRange.width().toInt(),graphRange.height().toInt())

                //重置矩阵
                matrix.reset()
                //将左上角点放到对应的位置
                matrix.setTranslate(tl.x, tl.y)
                resetHandles(graphRange.width(), graphRange.height())
                for (i in 0..7) {
                    mapPoint(matrix, handles[i], localHandles[i])
                }
            }

            // Creation ends after the first up or cancel, whether or not a bitmap was ever loaded.
            isCreating = false
            active = false
        }

    }

    /**
     * Sends the current rectangle, truncated to whole numbers, for this graphic's id.
     */
    fun editImage(whiteboardCanvas: ZegoWhiteboardCanvas) {
        whiteboardCanvas.editImage(
            getGraphicId(),
            graphRange.left.toInt(),
            graphRange.top.toInt(),
            graphRange.right.toInt(),
            graphRange.bottom.toInt()
        )
    }

    override fun getOffsetX(): Float {
        return moveOffset.x
    }

    override fun getOffsetY(): Float {
        return moveOffset.y
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setHandleSize(handleSize: Float) {
        this.handleSize = handleSize
    }

    fun setImageSource(url:String,hash:String){
        this.url = url
        this.hash = hash
    }

    /**
     * Applies remote state. The begin/end points define the box, the bitmap is reloaded only if
     * one exists and its size changed, and the position either animates or is applied at once.
     */
    fun updateFromProperties(graphicProperties: ZegoWhiteboardGraphicProperties,pointBegin: Point, pointEnd: Point, url:String, hash:String, imgScale: Float ) {
        active = false
        origin = minPoint(pointBegin, pointEnd)
        this.graphicProperties = graphicProperties
        val width = Math.abs(pointEnd.x - pointBegin.x)
        val height = Math.abs(pointEnd.y - pointBegin.y)
        //需要重新加载图片
        if (bitmap != null) {
            if (bitmap!!.width != width || bitmap!!.height != height) {
                bitmap = loadBitmap(filePath,width,height)
            }
        }
        setImageSource(url,hash)
        resetHandles(width.toFloat(), height.toFloat())
        // The graphic is visible only once drawing has ended remotely; line thickness is
        // multiplied by imgScale.
        visible = graphicProperties.isEndDraw
        endTime = graphicProperties.timeout()
        strokeColor = graphicProperties.color()
        thickness = graphicProperties.size() * imgScale
        layer = graphicProperties.zOrder()
        // Replaces the running offset with the remote position, so later getOffsetX/Y calls start
        // from it.
        moveOffset = PointF(graphicProperties.pos())
        if (isPositioned(graphicProperties)) {
            //支持平移动画
            playMoveAnimation(graphicProperties.isEndDraw, PointF(graphicProperties.pos()))
        } else {
            // Without animation the matrix becomes a pure translation to origin plus position.
            // Example: origin (100,50) and pos (20,-10) place the top-left at (120,40).
            matrix.reset()
            val startX = origin.x.toFloat() + graphicProperties.pos().x
            val startY = origin.y.toFloat() + graphicProperties.pos().y
            matrix.setTranslate(startX, startY)
            for (i in 0..7) {
                mapPoint(matrix, handles[i], localHandles[i])
            }
        }
    }

    /**
     * Sets an absolute position of origin plus offset rather than adding to the current one, then
     * calls onFinish if one is set.
     */
    override fun translate(offset: PointF) {
        matrix.reset()
        matrix.setTranslate(origin.x + offset.x, origin.y + offset.y)
        for (i in 0..7) {
            mapPoint(matrix, handles[i], localHandles[i])
        }
        onFinish?.invoke()

    }

    /**
     * Snaps to the final remote position the same way updateFromProperties does when not
     * animating.
     */
    override fun onAnimationEnd() {
        matrix.reset()
        val x = origin.x.toFloat() + graphicProperties!!.pos().x
        val y = origin.y.toFloat() + graphicProperties!!.pos().y
        matrix.setTranslate(x, y)
        for (i in 0..7) {
            mapPoint(matrix, handles[i], localHandles[i])
        }
        onFinish?.invoke()
    }

    interface Listener

    fun getShowBorder(): Boolean {
        return showBorder
    }

    fun setShowBorder(showBorder: Boolean) {
        this.showBorder = showBorder
    }

    /**
     * Only affects the next loadBitmap call; the bitmap already loaded is kept.
     */
    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
        sampleSize = calcInSampleSize(viewWidth,viewHeight,originalWidth,originalHeight)
    }

    val isActive: Boolean
        get() = active

    fun isSvgWithoutSize(): Boolean {
        return isSvg && !svgHasWidth
    }

    /**
     * Transformable only while a handle drag or creation resize is active.
     */
    override fun isTransformable():Boolean{
        return isActive
    }

    /**
     * 绘制编辑的边框
     * @param canvas Canvas
     * @param paint Paint
     */
    fun drawBorder(canvas: Canvas, paint: Paint) {
        // The rectangle spans the extreme handles, widened by half a handle on each side. Colour
        // and style are restored, but strokeWidth is left at lineWidth.
        val originalColor = paint.color
        val originalStyle = paint.style

        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor("#b0b3b8")
        paint.strokeWidth = lineWidth
        val tl = findTopLeftHandle()
        val br = findBottomRightHandle()
        canvas.drawRect(
            tl.x - handleSize / 2,
            tl.y - handleSize / 2,
            br.x + handleSize / 2,
            br.y + handleSize / 2,
            paint
        )
        paint.color = originalColor
        paint.style = originalStyle
    }
}
