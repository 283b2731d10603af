/*
 * Shows a local image file as the whiteboard background and syncs its url, hash and fit mode to
 * the native canvas. The constructor reads only the image bounds, turned by the EXIF rotation, and
 * if a width comes back it posts this object to the BgHandlerThread looper. There RedrawCallback
 * decodes and rotates the bitmap, then asks the content view to redraw. draw scales the bitmap
 * uniformly to fit inside the view and offsets it by fit mode, so setViewWidth and setViewHeight
 * must run before the fit is right. setSource or updateFromProperties must supply url and hash
 * before drawOnCanvas sends them.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.os.Handler
import android.os.Message
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode
import im.zego.zegowhiteboard.core.BgHandlerThread
import im.zego.zegowhiteboard.core.ZegoWhiteboardContentView
import im.zego.zegowhiteboard.utils.Logger
import im.zego.zegowhiteboard.utils.ZegoFileUtil
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference

internal class BackgroundGraph(
    private val filePath: String,
    fitMode: ZegoWhiteboardViewImageFitMode,
    private val view: WeakReference<ZegoWhiteboardContentView>
) : BaseWhiteboardGraph() {

    /**
     * Written only through setSource; it is what drawOnCanvas sends, while the pixels always come
     * from filePath.
     */
    internal var url: String = ""
        private set

    private var hash: String = ""

    internal var fitMode: ZegoWhiteboardViewImageFitMode = fitMode
        private set

    /**
     * Null until the background thread's loadBitmap finishes; draw skips the bitmap while it is
     * null.
     */
    private var bitmap: Bitmap? = null
    /**
     * Both view sizes stay 0 until their setters run, and fitScale then falls back to 1.
     */
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f
    /**
     * Image size in displayed orientation, after the EXIF swap in init.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    /**
     * True only when the bounds decode gave a positive width; it does not mean the bitmap is
     * decoded.
     */
    private var loaded: Boolean = false
    /**
     * Reused by every draw call and reset each time.
     */
    private val matrix = Matrix()
    private var graphicProperties: ZegoWhiteboardGraphicProperties? = null

    init {
        graphType = GraphType.BACKGROUND
        // With inJustDecodeBounds, decodeFile fills outWidth and outHeight without allocating
        // pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        val orientation = readOrientation(filePath)
        // A quarter turn swaps the image's width and height
        if (orientation == 90 || orientation == 270) {
            imageWidth = options.outHeight
            imageHeight = options.outWidth
        } else {
            imageWidth = options.outWidth
            imageHeight = options.outHeight
        }

        // An unreadable file leaves the width not positive, so no decode is scheduled and the
        // bitmap stays null.
        if (imageWidth > 0) {
            loaded = true
            requestRedraw()
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; flips, unknown values and an IOException
     * all give 0.
     */
    private fun readOrientation(filePath: String): Int {
        return try {
            val exifInterface = ExifInterface(filePath)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
            0
        }

    }

    /**
     * Rotates the whole bitmap by the EXIF degrees with filtering.
     */
    private fun rotateBitmap(orientation: Int, bitmap: Bitmap): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(orientation.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    internal val isLoaded: Boolean
        get() = loaded

    /**
     * Takes the smaller axis ratio so the whole image fits. For a 1000x500 view and a 2000x500
     * image, the ratios are 0.5 and 1, so the scale is 0.5.
     */
    internal val fitScale: Float
        get() {
            if (0 == imageWidth || 0f == viewWidth) {
                return 1f
            }

            if (0 == imageHeight || 0f == viewHeight) {
                return 1f
            }

            val widthScale = viewWidth / imageWidth
            val heightScale = viewHeight / imageHeight
            return if (widthScale < heightScale) widthScale else heightScale
        }

    /**
     * Left pins the image to x 0, Right pins it to the right edge, and Top, Bottom and Center
     * center it horizontally. In the 1000x500 example the Center offset is (1000 - 2000*0.5)/2 =
     * 0.
     */
    internal val fitOffsetX: Float
        get() {
            if (0 == imageWidth || 0f == viewWidth) {
                return 0f
            }

            val scale = fitScale
            when (fitMode) {
                ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeLeft -> return 0f
                ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeRight -> return viewWidth - imageWidth * scale
                ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeBottom, ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeTop, ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeCenter -> return (viewWidth - imageWidth * scale) / 2
                else -> return 0f
            }
        }

    /**
     * Top pins the image to y 0, Bottom pins it to the bottom, and Left, Right and Center center
     * it vertically. In the example the scaled height is 250, so Center gives 125 and Bottom gives
     * 250.
     */
    internal val fitOffsetY: Float
        get() {
            if (0 == imageHeight || 0f == viewHeight) {
                return 0f
            }

            val scale = fitScale
            when (fitMode) {
                ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeLeft, ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeRight, ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeCenter -> return (viewHeight - imageHeight * scale) / 2
                ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeTop -> return 0f
                ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeBottom -> return viewHeight - imageHeight * scale
            }

            return 0f
        }

    override fun isValid(): Boolean = true

    /**
     * Translates first and then scales through the matrix, so an image pixel (x, y) lands at
     * (fitOffsetX + x*scale, fitOffsetY + y*scale).
     */
    override fun draw(canvas: Canvas, paint: Paint) {
        canvas.save()
        canvas.translate(fitOffsetX, fitOffsetY)
        matrix.reset()
        val scale = fitScale
        matrix.setScale(scale, scale)
        if (bitmap != null) {
            canvas.drawBitmap(bitmap!!, matrix, paint)
        }
        canvas.restore()
    }

    /**
     * Empty: the background's position comes only from the fit offsets.
     */
    override fun moveBy(x: Float, y: Float) {

    }

    override fun beginCanvasDraw(startX: Int, startY: Int, canvas: ZegoWhiteboardCanvas) {
        graphId = canvas.beginDraw(graphType.value, startX, startY)
    }

    /**
     * Ignores the start point; only the source and the fit mode type go to the native canvas.
     */
    override fun drawOnCanvas(startX: Float, startY: Float, canvas: ZegoWhiteboardCanvas) {
        canvas.setBackGround(url, hash, fitMode.type)
    }

    override fun endCanvasDraw(canvas: ZegoWhiteboardCanvas) {
        canvas.endDraw()
    }

    /**
     * Does not reload or redraw the bitmap; it changes only what is sent to the canvas and the fit
     * used by draw.
     */
    internal fun setSource(
        url: String,
        fitMode: ZegoWhiteboardViewImageFitMode,
        hash: String
    ) {
        this.url = url
        this.fitMode = fitMode
        this.hash = hash
    }

    /**
     * Neither size setter triggers a redraw by itself.
     */
    internal fun setViewWidth(value: Float) {
        this.viewWidth = value
    }

    internal fun setViewHeight(value: Float) {
        this.viewHeight = value
    }

    /**
     * Blocking file I/O; RedrawCallback runs it on the BgHandlerThread looper.
     */
    internal fun loadBitmap() {
        bitmap = decodeBitmapFromPath(filePath, imageWidth, imageHeight)
    }

    /**
     * Reads the whole file once to sniff the PNG signature and then decodes it again from a
     * stream. PNG gets ARGB_8888 to keep alpha, and other formats get RGB_565 at 2 bytes per
     * pixel. The file must hold at least four bytes. reqWidth and reqHeight are not used in the
     * decode.
     */
    fun decodeBitmapFromPath(filePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bytes = ZegoFileUtil.getByteArrayFromFile(filePath)

        // A PNG signature carries "PNG" in bytes 1..3
        val isPngImage = bytes[1].toChar() == 'P' && bytes[2].toChar() == 'N' && bytes[3].toChar() == 'G'

        val opts = BitmapFactory.Options()
        opts.inPreferredConfig = if (isPngImage) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565

        val inputStream = FileInputStream(filePath)
        val bmp = inputStream.use { BitmapFactory.decodeStream(it, null, opts) }
        val orientation = readOrientation(filePath)
        val rotateBitmap = rotateBitmap(orientation, bmp)

        if (rotateBitmap != null) {
            // Whole megabytes by integer division: a 1920x1080 ARGB_8888 bitmap has 8,294,400
            // bytes, which gives 8100 KB and logs 7 M.
            val memory = rotateBitmap.byteCount / 1024 / 1024
            Logger.i(Logger.KEY_VIEW, "decodeBitmapFromPathSync()", 210, "", ""
                , "bitmap size:" + rotateBitmap.width + '*'.toString() + rotateBitmap.height + " memory:" + memory + " M")
        }

        return rotateBitmap
    }

    /**
     * Called from init, so the decode runs off the constructing thread; the message carries this
     * graph as obj.
     */
    internal fun requestRedraw() {
        val handler = Handler(BgHandlerThread.getLooper(), RedrawCallback())
        val message = Message.obtain()
        message.obj = this
        handler.sendMessage(message)
    }

    /**
     * Holds the view only through a WeakReference; if the view is gone, the bitmap is still
     * decoded but nothing is invalidated. postInvalidate allows the call from this non-UI thread.
     */
    internal class RedrawCallback : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            val backgroundGraph = message.obj as BackgroundGraph
            backgroundGraph.loadBitmap()
            val contentView =  backgroundGraph.view.get()
            if (contentView != null) {
                contentView.postInvalidate()
            }
            return false
        }
    }

    /**
     * Stores the properties and the source. thickness is the property size multiplied by scale,
     * and visibility follows whether the remote drawing has ended.
     */
    fun updateFromProperties(
        graphicProperties:ZegoWhiteboardGraphicProperties,
        url:String, fitMode: ZegoWhiteboardViewImageFitMode,hash:String,scale:Float){
        this.graphicProperties = graphicProperties
        this.setSource(url,fitMode,hash)
        visible = graphicProperties.isEndDraw
        layer = graphicProperties.zOrder()
        strokeColor = graphicProperties.color()
        thickness = graphicProperties.size() * scale
        endTime = graphicProperties.timeout()
        anchorPoint = graphicProperties.pos()
    }
}
