/*
 * Hosts the whiteboard content view inside a scroll-and-zoom container and links local gestures to
 * the board state kept by WhiteboardManager. onMeasure sizes the content to the board's aspect
 * ratio and, on the first measure, adds the container and wires its matrix and scroll callbacks.
 * onSizeChanged then reports the viewport size and unlocks scrolling. Local scrolls and scales
 * become fractions of the content size before they go to WhiteboardManager, and onScrollCanvas,
 * onCanvasScrolled, onScaleResult and scaleCanvas apply incoming positions back to the container.
 * Image, background and cursor requests download remote addresses or upload local files before
 * handing them to the content view.
 */
package im.zego.zegowhiteboard.core

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardScale
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import im.zego.zegowhiteboard.ZegoWhiteboardViewCursorType
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageType
import im.zego.zegowhiteboard.callback.IZegoWhiteboardAddImageListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardExecuteListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewAnimationListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScaleListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScrollListener
import im.zego.zegowhiteboard.model.CursorInfo
import im.zego.zegowhiteboard.model.ZegoWhiteboardCursorAttribute
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.Logger
import im.zego.zegowhiteboard.utils.ZegoFileUtil
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONObject

/**
 * The content view passed in is shared with the scroll container and receives most drawing,
 * graphic and cursor calls. This view's only child is the container's active view, which onMeasure
 * adds once.
 */
internal class ScrollWhiteboardViewParent(
    context: Context,
    private val zegoWhiteboardContentView: ZegoWhiteboardContentView
) : FrameLayout(context) {

    private val scrollTag = "ScrollWboardViewParent"

    /**
     * Tag for console errors on bad arguments. The Logger.i and Logger.e calls are keyed by
     * whiteboardID instead.
     */
    private val viewTag = "ZegoWhiteboardView"

    /**
     * Owns the scrolling child view and the scale helper whose matrix dispatchDraw applies. The
     * scale getters, scaleCanvas, requestScaleSync and scrollTo all read or change this helper.
     */
    private var scaleContainer: ZegoWhiteboardScrollContainer = ZegoWhiteboardScrollContainer(zegoWhiteboardContentView)

    /**
     * onSizeChanged 执行后才允许滚动内容
     */
    private var sizeSetToSdk = false

    /**
     * 布局参数：
     * 内部 FrameLayout 的内容宽高，默认设置为全屏，
     * 外部 FrameLayout 的宽高，默认与其父 View 一样，也是全屏，
     * 在调用 setVisibleRegion 时，调整外部 FrameLayout 的宽高
     */
    private val centerLayoutParams: LayoutParams
    /**
     * setVisibleRegion writes a fixed width and height into these params. From then on onMeasure
     * uses that size instead of the parent's spec, because their width is no longer WRAP_CONTENT.
     * Only the child added in onMeasure gets centerLayoutParams.
     */
    private val wrapLayoutParams: LayoutParams

    /**
     * Listeners set by the app. Each one is null until its setter runs, and every call site checks
     * for null, so an unset listener only drops the event.
     */
    var mScrollListener: IZegoWhiteboardViewScrollListener? = null
    var mAnimationListener: IZegoWhiteboardViewAnimationListener? = null
    var mScaleListener: IZegoWhiteboardViewScaleListener? = null

    /**
     * The last scroll position, as fractions of the content view's width and height.
     * onScrollChanged updates them from local scrolling. onScrollIdle re-sends them, and
     * onSizeChanged and onVisibilityChanged pass them to loadCurrentGraphics. Example: scrollY 960
     * on a content height of 1920 gives verticalPercent 0.5.
     */
    var horizontalPercent = 0f
    var verticalPercent = 0f

    /**
     * One mode object is handed to both the content view and the container.
     * setWhiteboardOperationMode changes its flags and passes it to both again.
     */
    private var operationMode: UserOperationModel

    /**
     * The view starts in draw-and-zoom mode with scrolling off, and this mode is applied to both
     * the content view and the container before any measure. The default cursor is fetched only
     * when no pen cursor is registered yet. On a failed or empty download nothing is registered.
     */
    init {
        centerLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        centerLayoutParams.gravity = Gravity.CENTER
        wrapLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        wrapLayoutParams.gravity = Gravity.CENTER
        operationMode = UserOperationModel()
        layoutParams = wrapLayoutParams
        operationMode.isDraw = true
        operationMode.isScroll = false
        operationMode.isScale = true
        zegoWhiteboardContentView.setOperationMode(operationMode)
        scaleContainer.setMode(operationMode)
        // 使用默认光标
        if (ZegoWhiteboardContentView.getCursorInfoByTool(ZegoWhiteboardConstants.ZegoWhiteboardViewToolPen) == null) {
            val defaultCursorUrl = "https://storage.example/wbCursor/defaultCursor.png"
            downloadFile(
                defaultCursorUrl,
                ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic.type
            ) { errorCode, localAddress ->
                if (errorCode == 0 && localAddress.isNotEmpty()) {
                    val type = ZegoWhiteboardViewCursorType.Pen
                    val cursorInfo = CursorInfo(
                        type.value,
                        localAddress, defaultCursorUrl)
                    // The offset (0, 18) is written into the stored CursorInfo, and the JSON below
                    // reads it back from there, so the pox_x/pox_y sent to applyCursor always
                    // match the stored offset.
                    cursorInfo.offset.x = 0
                    cursorInfo.offset.y = 18
                    ZegoWhiteboardContentView.putCursorInfo(type, cursorInfo)

                    val cursorJson = JSONObject()
                    cursorJson.put("url", defaultCursorUrl)
                    cursorJson.put("pox_x", cursorInfo.offset.x)
                    cursorJson.put("pox_y", cursorInfo.offset.y)
                    zegoWhiteboardContentView.applyCursor(type.value, cursorJson.toString())
                }
            }
        }
    }

    /**
     * Read through to the content view on every access; the model is not cached in this class.
     */
    val whiteboardViewModel: ZegoWhiteboardViewModel
        get() = zegoWhiteboardContentView.whiteboardViewModel

    fun setWhiteboardMaxScaleFactor(maxScaleValue: Float) {
        scaleContainer.scaleHelper
            .setMaxScale(maxScaleValue)
    }

    /**
     * Decodes a bit mask of operation flags. None overrides everything and clears draw, scroll and
     * zoom. When draw and scroll are both set, scroll is kept and draw is dropped, so the two are
     * never on together. Zoom combines with either one. Example: Draw|Scroll|Zoom gives scroll and
     * zoom on, draw off.
     */
    fun setWhiteboardOperationMode(mode: Int) {
        val none: Boolean = mode and ZegoWhiteboardConstants.ZegoWhiteboardOperationModeNone != 0
        var draw: Boolean = mode and ZegoWhiteboardConstants.ZegoWhiteboardOperationModeDraw != 0
        var scroll: Boolean = mode and ZegoWhiteboardConstants.ZegoWhiteboardOperationModeScroll != 0
        var scale: Boolean = mode and ZegoWhiteboardConstants.ZegoWhiteboardOperationModeZoom != 0

        if (none) {
            draw = false
            scroll = false
            scale = false
        } else if (draw && scroll) {
            scroll = true
            draw = false
        }

        // isNone records the None bit separately from the three cleared flags. The updated mode is
        // then re-sent to the content view and to the container.
        operationMode.isNone = none
        operationMode.isDraw = draw
        operationMode.isScroll = scroll
        operationMode.isScale = scale
        zegoWhiteboardContentView.setOperationMode(operationMode)
        scaleContainer.setMode(operationMode)
        Logger.i(
            Logger.KEY_VIEW,
            "setWhiteboardOperationMode()",
            95,
            whiteboardID,
            "",
            "mode = $mode,operationMode:$operationMode"
        )
    }

    //region 订阅代理

    fun setScaleListener(listener: IZegoWhiteboardViewScaleListener?) {
        // Each listener setter logs the new listener and replaces the previous one. Passing null
        // clears it.
        Logger.i(
            Logger.KEY_VIEW,
            "setScaleListener()",
            56,
            whiteboardID,
            "",
            "listener = $listener"
        )
        mScaleListener = listener
    }

    fun setScrollListener(listener: IZegoWhiteboardViewScrollListener?) {
        Logger.i(
            Logger.KEY_VIEW,
            "setScrollListener()",
            68,
            whiteboardID,
            "",
            "listener = $listener"
        )
        mScrollListener = listener
    }

    fun setAnimationListener(listener: IZegoWhiteboardViewAnimationListener?) {

        Logger.i(
            Logger.KEY_VIEW,
            "setAnimationListener()",
            164,
            whiteboardID,
            "",
            "listener = $listener"
        )
        mAnimationListener = listener
    }

    /**
     * 通知业务方播放动画
     *
     * 注意:
     * 1: 该回调是需要业务方主动设置 listener
     *
     * @param animationText (string) 传过来的animation 字符串
     */
    fun playAnimation(animationText: String?) {
        Logger.i(
            Logger.KEY_VIEW,
            "playAnimation()",
            111,
            whiteboardID,
            "",
            "animation = $animationText"
        )
        // The listener is copied into a local so that the null check and the call use the same
        // instance. A null text or an unset listener drops the animation after logging. Nothing is
        // sent to the manager here, unlike updateAnimation.
        val listener = mAnimationListener
        if (animationText != null && listener != null) {
            listener.onPlayAnimation(animationText)
        }
    }

    /**
     * 将动画字符串同步给白板，不触发回调
     */
    fun updateAnimation(animationText: String?) {
        Logger.i(
            Logger.KEY_VIEW,
            "onPlayAnimation()",
            96,
            whiteboardID,
            "",
            "animation = $animationText"
        )
        // Passes the text, which may be null, to appendH5Extra for this board. No listener is
        // notified.
        val boardId = zegoWhiteboardContentView.whiteboardViewModel.whiteboardID
        WhiteboardManager.appendH5Extra(boardId, animationText)
    }

    //endregion

    val scaleFactor: Float
        get() = scaleContainer.scaleHelper.getScale()

    /**
     * The helper's raw translation values. The manager is sent these divided by the scale and by
     * the content size, not these values.
     */
    val scaleOffsetX: Float
        get() = scaleContainer.scaleHelper.getTranslateX()

    val scaleOffsetY: Float
        get() = scaleContainer.scaleHelper.getTranslateY()

    /**
     * The model's id as a string. It is used in logs and parsed back with toLong() for
     * loadCurrentGraphics.
     */
    private val whiteboardID: String
        get() = zegoWhiteboardContentView.whiteboardViewModel.whiteboardID.toString()

    /**
     * True for two fixed fileType codes. It decides four things: whether onScrollChanged or
     * onScrollCanvas/onCanvasScrolled report scrolls to mScrollListener, whether scrollTo compares
     * page indexes or raw fractions, whether scrollToPositionOf clears the H5 extra, and whether
     * those callbacks report the model's fractions.
     */
    private val isPptFileType: Boolean
        get() = (whiteboardViewModel.fileInfo.fileType == 512
                || whiteboardViewModel.fileInfo.fileType == 4096)

    /**
     * Scale 1 with zero translation is the identity transform. onVisibilityChanged calls this, so
     * a board that is hidden or shown again starts unzoomed.
     */
    private fun resetScale() {
        scaleContainer.scaleHelper.scaleTo(1f, 0f, 0f)
    }

    /**
     * Turns the container's pixel scroll into fractions of the content size. Example: scrollX 540
     * on width 1080 gives 0.5. The content view first receives the raw pixels. Then, for non-PPT
     * boards only, the fractions go to mScrollListener.
     */
    private fun onScrollChanged(scrollX: Int, scrollY: Int) {
        horizontalPercent = scrollX * 1f / zegoWhiteboardContentView.width
        verticalPercent = scrollY * 1f / zegoWhiteboardContentView.height
        zegoWhiteboardContentView.onContentScrolled(scrollX, scrollY)
        Logger.i(
            Logger.KEY_VIEW,
            "onCBScrollChanged()",
            94,
            whiteboardID, "", "scrollX = $scrollX, scrollY = $scrollY"
        )
        // PPT files do not report scrolling here. onScrollCanvas and onCanvasScrolled report the
        // model's percents instead.
        if (!isPptFileType) {
            mScrollListener?.onScroll(horizontalPercent, verticalPercent)
        }
    }

    /**
     * Picks a content size that fills the available area at the board's aspect ratio. The larger
     * of width/aspectWidth and height/aspectHeight is used, so the content covers the whole view
     * and overflows in at most one direction.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthSize: Int
        val heightSize: Int
        // Only the width is tested. setVisibleRegion sets width and height together, so once the
        // width is fixed, both sizes come from the visible region.
        if (wrapLayoutParams.width == LayoutParams.WRAP_CONTENT) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec)
            heightSize = MeasureSpec.getSize(heightMeasureSpec)
        } else {
            widthSize = wrapLayoutParams.width
            heightSize = wrapLayoutParams.height
        }

        val model = zegoWhiteboardContentView.whiteboardViewModel
        val aspectWidth = model.aspectWidth
        val aspectHeight = model.aspectHeight
        var scale = widthSize * 1f / aspectWidth
        val heightScale = heightSize * 1f / aspectHeight
        if (scale < heightScale) {
            scale = heightScale
        }
        //判断竖屏
        val vertical = abs((aspectWidth * scale).toInt() - widthSize) <= 2
        val contentWidth: Int
        val contentHeight: Int
        if (vertical) {
            contentWidth = widthSize
            contentHeight = (widthSize * (aspectHeight * 1f / aspectWidth)).toInt()
        } else {
            contentHeight = heightSize
            // Height-fitted case. Example: a 1080x1920 area with aspect 16:9 gives 1920/9 ≈ 213.3,
            // which wins. The content is 1920 tall and 1920*16/9 = 3413 wide, so it overflows
            // horizontally.
            contentWidth = (heightSize * (aspectWidth * 1f / aspectHeight)).toInt()
        }

        zegoWhiteboardContentView.setContentSize(contentWidth, contentHeight)

        // The child and its callbacks are set up only on the first measure. Later measures only
        // update setContentSize, so the direction passed to setVertical here stays the same.
        if (childCount == 0) {
            scaleContainer.setVertical(vertical)
            addView(scaleContainer.getActiveView(), centerLayoutParams)
            scaleContainer.scaleHelper
                .setMatrixListener { _, _, transX, transY, scale, needSync ->
                    mScaleListener?.onScaleChanged(scale, transX, transY)
                    zegoWhiteboardContentView.updateScaleFactor(scale)
                    if (needSync && ZegoWhiteboardManager.getInstance().isEnableSyncScale) {
                        val boardId = zegoWhiteboardContentView.whiteboardViewModel.whiteboardID
                        val xPercent = abs(transX / scale / zegoWhiteboardContentView.width)
                        val yPercent = abs(transY / scale / zegoWhiteboardContentView.height)
                        WhiteboardManager.scaleCanvas(boardId, scale, xPercent, yPercent)
                        Logger.i(
                            Logger.KEY_MANAGER, "setOnTransXYChangeListener()", 189,
                            whiteboardID, "", "xPercent:$xPercent,yPercent:$yPercent"
                        )
                    }
                    // dispatchDraw applies the matrix, so this redraw is what makes the new
                    // transform visible.
                    invalidate()
                }
            scaleContainer.setListener(object : ViewCallback {
                // When scrolling stops, the last local fractions are sent to the manager with step
                // 1 and no listener.
                override fun onScrollIdle() {
                    scrollToPositionOf(horizontalPercent, verticalPercent, 1, null)
                }

                override fun onScrolled(scrollX: Int, scrollY: Int) {
                    onScrollChanged(scrollX, scrollY)
                }
            })
        }

        // Runs after the child has been added, so the first measure also measures the container's
        // view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Logger.i(
            Logger.KEY_VIEW, "onMeasure()",
            193,
            whiteboardID, "", "file:${model.fileInfo.fileName},${model.fileInfo.fileID},aspectWidth:${model.aspectWidth}," +
                    "aspectHeight:${model.aspectHeight},parentWidth:$widthSize,parentHeight:$heightSize,measuredWidth:$measuredWidth," +
                    "measuredHeight:$measuredHeight,vertical:$vertical,contentSize:$contentWidth,$contentHeight"
        )
    }

    /**
     * Runs once layout has given this view its size. The viewport and the resize go to the manager
     * only when both sides are non-zero. sizeSetToSdk is set even for a zero size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.i(
            Logger.KEY_VIEW, "onSizeChanged()",
            459, whiteboardID, "", "w:$w,h:$h,oldw:$oldw,oldh:$oldh"
        )
        if (w != 0 && h != 0) {
            val model = zegoWhiteboardContentView.whiteboardViewModel
            WhiteboardManager.setViewportSize(model.whiteboardID, w, h)
            // The viewport uses w and h, while the resize uses the content view's whiteboardSize,
            // which is a separate value.
            val newSize = zegoWhiteboardContentView.whiteboardSize
            WhiteboardManager.resize(model.whiteboardID, newSize.width, newSize.height)
        }
        zegoWhiteboardContentView.onViewSizeChanged(w, h)

        // The scale helper's content size is set to this view's size, not the content view's size.
        scaleContainer.scaleHelper.setContentSize(w.toFloat(), h.toFloat())
        // This flag is set only here, and scrollViewToPosition does nothing until it is set.
        sizeSetToSdk = true
        WhiteboardManager.loadCurrentGraphics(whiteboardID.toLong(), horizontalPercent, verticalPercent)
        // Posted, so it runs after the current layout pass. The content is refreshed only when the
        // height grew. The model's saved scroll is then restored, and its saved scale is reapplied
        // only when a non-zero factor was recorded.
        post {
            if (h > oldh) {
                refreshContent()
            }
            val model = whiteboardViewModel
            scrollViewToPosition(model.horizontalScrollPercent, model.verticalScrollPercent, model.pptStep)
            if (model.scaleFactor != 0f) {
                scaleCanvas(model.horizontalScalePercent, model.verticalScalePercent, model.scaleFactor)
            }
        }

    }

    /**
     * Visibility events from ancestors are ignored. Only a change to this view itself resets the
     * scale.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView != this) {
            return
        }
        Logger.i(
            Logger.KEY_VIEW, "onVisibilityChanged()",
            475, whiteboardID, "", "visibility = $visibility"
        )
        if (changedView == this) {
            resetScale()

            // Posted, so it runs after the visibility change. visibility != 0 covers INVISIBLE and
            // GONE, because VISIBLE is 0; in that case the content is refreshed and then hidden.
            // In every case the scroll is restored from the model and the current graphics are
            // reloaded at the local fractions.
            post {
                if (visibility != 0) {
                    refreshContent()
                    hideContent()
                }
                val model = whiteboardViewModel
                scrollViewToPosition(model.horizontalScrollPercent, model.verticalScrollPercent, model.pptStep)
                WhiteboardManager.loadCurrentGraphics(whiteboardID.toLong(), horizontalPercent, verticalPercent)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        refreshContent()
    }

    //region 同步视图缩放

    override fun dispatchDraw(canvas: Canvas) {
        // Concatenating the helper's matrix before the children draw scales and translates
        // everything drawn under this view, including the container and the content.
        canvas.concat(scaleContainer.scaleHelper.getMatrix())
        super.dispatchDraw(canvas)
    }

    /**
     * Uses the same conversion as the matrix listener in onMeasure, but sends whenever sync is
     * enabled, without a needSync check. Example: translateY -300, scale 1.5 and height 400 give
     * -0.5, stored as 0.5 by abs.
     */
    fun syncScaleToServer() {
        if (ZegoWhiteboardManager.getInstance().isEnableSyncScale) {
            val whiteboardContentView = zegoWhiteboardContentView
            val matrixHelper = scaleContainer.scaleHelper
            val boardId = zegoWhiteboardContentView.whiteboardViewModel.whiteboardID
            val scaleFactor = matrixHelper.getScale()
            val xPercent =
                abs(matrixHelper.getTranslateX() / scaleFactor / whiteboardContentView.width)
            val yPercent =
                abs(matrixHelper.getTranslateY() / scaleFactor / whiteboardContentView.height)

            WhiteboardManager
                .scaleCanvas(boardId, matrixHelper.getScale(), xPercent, yPercent)
        }
    }

    //内部滚动请求
    private fun scrollViewToPosition(horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
        Logger.i(
            Logger.KEY_VIEW, "scrollViewToPosition()",
            324, whiteboardID, "",
            "isSizeSetToSDK:$sizeSetToSdk,horizontalPercent = $horizontalPercent, verticalPercent = $verticalPercent, currentStep = $currentStep"
        )
        // Does nothing until onSizeChanged has set sizeSetToSdk. Fractions are turned back into
        // pixels of the content view, rounded, and applied to the first child; currentStep is only
        // logged. Example: 0.25 of width 1200 gives scrollX 300.
        if (sizeSetToSdk) {
            getChildAt(0).scrollTo(
                round(horizontalPercent * zegoWhiteboardContentView.width).toInt(),
                round(verticalPercent * zegoWhiteboardContentView.height).toInt()
            )
        }
    }

    /**
     * Reads the board's stored scale from the manager and applies it, running posted on the
     * content view's queue. This reverses the sync formula: offsetX = -width * xPercent * scale,
     * so width 1000, xPercent 0.25 and scale 2 give -500. A null or zero stored factor leaves the
     * view unchanged.
     */
    fun requestScaleSync() {
        if (ZegoWhiteboardManager.getInstance().isEnableResponseScale) {
            val contentView = zegoWhiteboardContentView
            contentView.post {
                val boardId = zegoWhiteboardContentView.whiteboardViewModel.whiteboardID
                val helper = scaleContainer.scaleHelper
                val scale: ZegoWhiteboardScale? = WhiteboardManager.getScaleFactor(boardId)
                if (scale != null && scale.mScaleFactor != 0f) {
                    val offsetX = -contentView.width * scale.mXOffsetPercent * scale.mScaleFactor
                    val offsetY = -contentView.height * scale.mYOffsetPercent * scale.mScaleFactor
                    val oldScaledValueX = helper.getTranslateX()
                    val oldScaledValueY = helper.getTranslateY()
                    val oldScaleFactor = helper.getScale()
                    helper.scaleTo(scale.mScaleFactor, offsetX, offsetY)
                    val scaledValueX = helper.getTranslateX()
                    val scaledValueY = helper.getTranslateY()
                    val newScaleFactor = helper.getScale()
                    // Old and new translation and factor are captured around scaleTo, so the
                    // content view receives both transforms.
                    zegoWhiteboardContentView.onTransformChanged(
                        oldScaledValueX, oldScaledValueY, scaledValueX, scaledValueY, oldScaleFactor, newScaleFactor)
                }
            }
        }
    }

    // endregion
    //region scroll

    fun scrollTo(horizontalPercent: Float, verticalPercent: Float, currentStep: Int, listener: IZegoWhiteboardExecuteListener?) {
        // Handles an app request to move to a position and a PPT step. The local view moves first,
        // and the manager is told only when something changed.
        val model = whiteboardViewModel
        val stepChanged = currentStep != model.pptStep
        // For PPT boards with pages, only a change of page index counts, where the index is
        // round(percent * pageCount). Example: with 10 pages, a model value of 0.30 and a request
        // of 0.32 both round to page 3, so nothing changed; a request of 0.36 rounds to page 4.
        // Other boards compare the raw fractions exactly.
        val scrollChanged = if (isPptFileType && model.pageCount != 0) {
            round(verticalPercent * model.pageCount).toInt() != round(model.verticalScrollPercent * model.pageCount).toInt()
        } else {
            horizontalPercent != model.horizontalScrollPercent || verticalPercent != model.verticalScrollPercent
        }
        Logger.i(
            Logger.KEY_VIEW,
            "scrollTo()",
            396,
            whiteboardID,
            "",
            "scrollTo, scrollChanged:$scrollChanged, stepChanged:$stepChanged,canScroll:${WhiteboardManager.scrollAuth}, model:$model"
        )
        //判断是否可滚动,如果滚动位置有变化，则判断
        if (scrollChanged) {
            // Scroll permission is checked only when the position changes, so a step-only change
            // passes without it. On denial the model and the view are left untouched.
            if (!WhiteboardManager.scrollAuth) {
                listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthScroll)
                return
            }
        }

        // The step is stored in the model before anything else runs, even when neither value
        // changed.
        model.pptStep = currentStep

        // The local view moves in every case, but the manager hears about it only when the
        // position or the step changed. The listener gets 0 right away, without waiting for any
        // reply from the manager.
        scrollViewToPosition(horizontalPercent, verticalPercent, currentStep)
        if (scrollChanged || stepChanged) {
            scrollToPositionOf(horizontalPercent, verticalPercent, currentStep, listener)
        }
        listener?.onExecute(0)

        // restore scale
        val scaleValue = scaleContainer.scaleHelper.getScale()
        // The current local scale factor is paired with the model's saved scale fractions, sent to
        // the manager and applied to the container. Then both the content view and this view
        // redraw.
        val horizontalScalePercent = model.horizontalScalePercent
        WhiteboardManager.scaleCanvas(
            model.whiteboardID, scaleValue, horizontalScalePercent, model.verticalScalePercent
        )
        scaleContainer.scaleContent(horizontalScalePercent, model.verticalScalePercent, scaleValue)
        zegoWhiteboardContentView.redraw()
        this.invalidate()
    }

    /**
     * Sends the scroll to the manager with a callback that does nothing. For PPT boards the H5
     * extra is then replaced with an empty string.
     */
    private fun scrollToPositionOf(
        horizontalPercent: Float,
        verticalPercent: Float,
        currentStep: Int,
        listener: IZegoWhiteboardExecuteListener?
    ) {
        val boardId = zegoWhiteboardContentView.whiteboardViewModel.whiteboardID
        WhiteboardManager.scrollCanvas(
            boardId, horizontalPercent, verticalPercent, currentStep, object : CanvasScrollListener {
                override fun onScrollCanvas(seq: Int, errorCode: Int, whiteboardId: Long, horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
                }
            })
        if (isPptFileType) {
            WhiteboardManager.appendH5Extra(boardId, "")
        }
    }

    // endregion
    //region refresh

    private fun refreshContent() {
        zegoWhiteboardContentView.refresh()
    }

    private fun hideContent() {
        zegoWhiteboardContentView.onHide()
    }

    //endregion
    // region utils

    private fun downloadFile(urlString: String, type: Int, function: (Int, String) -> Unit) {
        val downloadListener = object : DownloadListener {
            override fun onDownloadFile(
                requestId: Int,
                errorCode: Int,
                isFinished: Boolean,
                progress: Float,
                localAddress: String
            ) {
                if (errorCode == 0 && isFinished) {
                    function(errorCode, localAddress)
                } else if (errorCode != 0) {
                    function(errorCode, "")
                }
            }
        }

        WhiteboardManager.downloadFile(urlString, "", type, downloadListener)

    }

    // endregion

    fun onManagerCleared() {
        zegoWhiteboardContentView.onManagerCleared()
    }

    /**
     * From here through addImageGraphic, graphic calls pass straight to the content view with no
     * checks and no logging.
     */
    fun addPenGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<PointF>) {
        zegoWhiteboardContentView.addPenGraphic(id, graphicProperties, points)
    }

    fun addTextGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, text: String) {
        zegoWhiteboardContentView.addTextGraphic(id, graphicProperties, pointBegin, text)
    }

    fun addLineGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        zegoWhiteboardContentView.addLineGraphic(id, graphicProperties, pointBegin, pointEnd)
    }

    fun addEllipseGraphic(
        id: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point,
    ) {
        zegoWhiteboardContentView.addEllipseGraphic(id, graphicProperties, pointBegin, pointEnd)
    }

    fun addRectGraphic(
        id: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point,
    ) {
        zegoWhiteboardContentView.addRectGraphic(id, graphicProperties, pointBegin, pointEnd)
    }

    fun removeGraphic(id: Long) {
        zegoWhiteboardContentView.removeGraphic(id)
    }

    fun clearAll() {
        zegoWhiteboardContentView.clearAll()
    }

    fun setGraphicZOrder(id: Long, zOrder: Long) {
        zegoWhiteboardContentView.setGraphicZOrder(id, zOrder)
    }

    fun addLaserGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, point: Point) {
        zegoWhiteboardContentView.addLaserGraphic(id, graphicProperties, point)
    }

    fun addBackgroundGraphic(
        id: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        url: String?,
        hash: String?,
        fitMode: Int,
    ) {
        zegoWhiteboardContentView.addBackgroundGraphic(id, graphicProperties, url, hash, fitMode)
    }

    fun addImageGraphic(
        id: Long,
        graphicProperties: ZegoWhiteboardGraphicProperties,
        pointBegin: Point,
        pointEnd: Point,
        url: String,
        hash: String,
    ) {
        zegoWhiteboardContentView.addImageGraphic(id, graphicProperties, pointBegin, pointEnd, url, hash)
    }

    fun deleteSelectedGraphics(listener: IZegoWhiteboardExecuteListener?) {

        Logger.i(
            Logger.KEY_VIEW,
            "deleteSelectedGraphics()",
            553,
            whiteboardID,
            "",
            ""
        )
        zegoWhiteboardContentView.deleteSelectedGraphics(listener)
    }

    // region add image

    fun addImage(type: ZegoWhiteboardViewImageType?, positionX: Int, positionY: Int, address: String?, listener: IZegoWhiteboardAddImageListener?) {
        // The type and the address are checked first. A missing listener is only logged and the
        // request continues. Custom images are cached by address. Other types are downloaded when
        // the address is not an existing local file, or uploaded when it is, and are then added at
        // positionX, positionY.
        Logger.i(
            Logger.KEY_VIEW, "addImage()",
            728, whiteboardID,
            "", "type = $type, positionX = $positionX, positionY = $positionY, address = $address, listener = $listener"
        )
        if (type == null) {
            Logger.consoleError(viewTag, "addImage() call failed, invalid parameter: type is NULL")
            listener?.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
            return
        }
        if (address.isNullOrEmpty()) {
            Logger.consoleError(viewTag, "addImage() call failed, invalid parameter: address")
            listener?.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
            return
        }
        if (listener == null) {
            Logger.consoleError(viewTag, "addImage(): Please add a parameter: listener ")
        }
        if (type == ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageCustom) {
            // An address equal to getCurrentUrl is reported as success at once, with no download.
            // Otherwise an empty local path is saved for the address first and is replaced by the
            // downloaded path on success. The listener receives ErrorCodeMapper's mapping of the
            // download code.
            if (ZegoWhiteboardContentView.getCurrentUrl() != address) {
                ZegoWhiteboardContentView.saveLocalAddress(address, "")
                downloadFile(address, type.type) { errorCode, localAddress ->
                    if (errorCode == 0) {
                        ZegoWhiteboardContentView.saveLocalAddress(address, localAddress)
                    }
                    listener?.onAddImage(ErrorCodeMapper.convertCode(errorCode))
                }
            } else {
                listener?.onAddImage(0)
            }
        } else {

            // A path that does not exist locally is treated as a URL. It is downloaded, then added
            // with the downloaded path, the original address as its URL and an empty hash.
            // createAuth is checked only after the download finishes.
            if (!File(address).exists()) {
                downloadFile(address, type.type) { errorCode, localAddress ->
                    if (errorCode == 0) {
                        if (WhiteboardManager.createAuth) {
                            val success = zegoWhiteboardContentView.addImage(localAddress, positionX, positionY, address, "", type)
                            if (!success) {
                                Logger.e(
                                    Logger.KEY_ERROR, "addImage()", 830, whiteboardID, "",
                                    "decode image fail:3030009")
                                listener?.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
                            } else {
                                listener?.onAddImage(0)
                            }
                        } else {
                            Logger.e(
                                Logger.KEY_ERROR, "addImage()", 813, whiteboardID, "",
                                "no auth add image:3050003")
                            listener?.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                        }
                    } else {
                        listener?.onAddImage(ErrorCodeMapper.convertCode(errorCode))
                    }
                }
            } else {
                // An existing local file is uploaded first. Only the finished callback adds the
                // image, using the local path together with the uploaded URL and hash; progress
                // callbacks are ignored.
                WhiteboardManager.uploadFile(address, type.type, object : UploadListener {
                    override fun onUploadFile(
                        requestId: Int,
                        errorCode: Int,
                        isFinished: Boolean,
                        progress: Float,
                        fileId: String,
                        url: String,
                        hash: String
                    ) {
                        if (errorCode == 0) {
                            if (isFinished) {
                                if (!WhiteboardManager.createAuth) {
                                    Logger.e(
                                        Logger.KEY_ERROR, "addImage()", 856, whiteboardID, "",
                                        "no auth add image:3050003")
                                    listener?.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                                    return
                                }
                                val success = zegoWhiteboardContentView.addImage(address, positionX, positionY, url, hash, type)
                                if (!success) {
                                    Logger.e(
                                        Logger.KEY_ERROR, "addImage()", 871, whiteboardID, "",
                                        "decode image fail:3030009")
                                    listener?.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
                                } else {
                                    listener?.onAddImage(0)
                                }
                            }
                        } else {
                            listener?.onAddImage(ErrorCodeMapper.convertCode(errorCode))
                        }
                    }
                })
            }
        }
    }

    //endregion
    //region 背景

    fun setBackgroundImage(
        address: String?,
        whiteboardViewImageFitMode: ZegoWhiteboardViewImageFitMode?,
        listener: IZegoWhiteboardExecuteListener?
    ) {
        // A null or empty address is rejected. A missing fit mode falls back to FitModeLeft, and a
        // missing listener is only logged.
        Logger.i(
            Logger.KEY_VIEW,
            "setBackgroundImage()",
            928,
            whiteboardID,
            "",
            ", address = $address,whiteboardViewImageFitMode = $whiteboardViewImageFitMode listener = $listener"
        )
        if (address.isNullOrEmpty()) {
            Logger.consoleError(
                viewTag, "setBackgroundImage() call failed, invalid parameter: address"
            )
            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
            return
        }
        val mode = whiteboardViewImageFitMode ?: run {
            Logger.consoleError(
                viewTag, "setBackgroundImage(): Please add a parameter: whiteboardViewImageFitMode "
            )
            ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeLeft
        }

        listener ?: Logger.consoleError(viewTag, "setBackgroundImage(): Please add a parameter: listener ")

        // The extension check is case-insensitive, so IMAGE.SVG is also rejected. It runs before
        // any download or upload.
        val lowercaseAddress = address.lowercase(Locale.getDefault())
        if (lowercaseAddress.endsWith(".svg")) {
            Logger.e(
                Logger.KEY_ERROR,
                "setBackgroundImage()",
                918,
                whiteboardID, "", "set not support background image:3030009"
            )
            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
            return
        }
        // As in addImage, an existing local path is uploaded and anything else is downloaded.
        val isLocalFile = File(address).exists()
        if (!isLocalFile) {
            downloadFile(address, ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic.type) { errorCode, localAddress ->
                if (errorCode == 0) {
                    // The permission needed depends on whether a background already exists.
                    // Replacing one needs canUpdateGraphic for its graphic id, and adding the
                    // first needs createAuth. The check runs after the download, against the
                    // background present at that moment.
                    val background = zegoWhiteboardContentView.backgroundGraphic
                    if (background != null) {
                        if (!WhiteboardManager
                                .canUpdateGraphic(zegoWhiteboardContentView.whiteboardViewModel.whiteboardID, background.getGraphicId().toString())
                        ) {
                            Logger.e(
                                Logger.KEY_ERROR,
                                "setBackgroundImage()",
                                950,
                                whiteboardID, "", "no auth edit image:3050004"
                            )
                            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthUpdateGraphic)
                            return@downloadFile
                        }
                    } else {
                        if (!WhiteboardManager.createAuth) {
                            Logger.e(
                                Logger.KEY_ERROR,
                                "setBackgroundImage()",
                                958,
                                whiteboardID, "", "no auth add graph:3050003"
                            )
                            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                            return@downloadFile
                        }
                    }
                    // The downloaded file is the local image, the original address is the URL and
                    // the hash is empty. A false result is reported as image-type-not-supported.
                    val isSet = zegoWhiteboardContentView.setBackgroundImage(localAddress, address, "", mode)
                    if (!isSet) {
                        Logger.e(
                            Logger.KEY_ERROR,
                            "setBackgroundImage()",
                            976,
                            whiteboardID, "", "set not support background image:3030009"
                        )
                        // 设置失败
                        listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
                    } else {
                        listener?.onExecute(0)
                    }
                } else {
                    listener?.onExecute(ErrorCodeMapper.convertCode(errorCode))
                }
            }

        } else {
            WhiteboardManager.uploadFile(
                address, ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic.type, object : UploadListener {
                    override fun onUploadFile(
                        requestId: Int,
                        errorCode: Int,
                        isFinished: Boolean,
                        progress: Float,
                        fileId: String,
                        url: String,
                        hash: String,

                        ) {
                        // Progress callbacks, with no error and not finished, do nothing. Any
                        // error code is passed through ErrorCodeMapper.
                        if (errorCode == 0) {
                            if (isFinished) {
                                val background = zegoWhiteboardContentView.backgroundGraphic
                                if (background != null) {
                                    if (!WhiteboardManager
                                            .canUpdateGraphic(zegoWhiteboardContentView.whiteboardViewModel.whiteboardID, background.getGraphicId().toString())
                                    ) {
                                        Logger.e(
                                            Logger.KEY_ERROR, "setBackgroundImage()",
                                            1010,
                                            whiteboardID, "", "no auth edit graph：3050004"
                                        )
                                        listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthUpdateGraphic)
                                        return
                                    }
                                } else if (!WhiteboardManager.createAuth) {
                                    Logger.e(
                                        Logger.KEY_ERROR, "setBackgroundImage()",
                                        1017,
                                        whiteboardID, "", "no auth add image:3050003"
                                    )
                                    listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                                    return
                                }
                                // Here the caller's address is the local file, and the uploaded
                                // URL and hash describe the remote copy.
                                val isSet = zegoWhiteboardContentView.setBackgroundImage(address, url, hash, mode)
                                if (!isSet) {
                                    Logger.e(
                                        Logger.KEY_ERROR, "setBackgroundImage()",
                                        1033,
                                        whiteboardID, "", "set not support background image:3030009"
                                    )
                                    // 设置失败
                                    listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
                                } else {
                                    listener?.onExecute(0)
                                }
                            }
                        } else {
                            listener?.onExecute(ErrorCodeMapper.convertCode(errorCode))
                        }
                    }

                })
        }

    }

    fun clearBackgroundImage(listener: IZegoWhiteboardExecuteListener?) {
        Logger.i(
            Logger.KEY_VIEW,
            "clearBackgroundImage()",
            1025,
            whiteboardID,
            "",
            ""
        )
        // A null listener is only logged, and the content view still clears the background.
        if (listener == null) {
            Logger.consoleError(viewTag, "clearBackgroundImage(): Please add a parameter: listener ")
        }
        zegoWhiteboardContentView.clearBackgroundImage(listener)
    }

    //endregion

    fun onToolTypeChanged(oldToolType: Int, newToolType: Int) {
        zegoWhiteboardContentView.onToolTypeChanged(oldToolType, newToolType)
    }

    // region text

    fun addTextInput(context: Context?, listener: IZegoWhiteboardExecuteListener?) {
        Logger.i(
            Logger.KEY_VIEW,
            "addTextInput()",
            1026,
            whiteboardID, "", "context = $context"
        )
        zegoWhiteboardContentView.addTextInput(context, listener)
    }

    fun addText(text: String?, positionX: Int, positionY: Int, listener: IZegoWhiteboardExecuteListener?) {
        Logger.i(
            Logger.KEY_VIEW, "addText()",
            1043, whiteboardID, "", "text=$text,positionX=$positionX,positionY:$positionY"
        )
        // A null text is logged to the console and returns before reaching the content view. The
        // positions are passed on unchanged.
        if (text == null) {
            Logger.consoleError(viewTag, "addText() call failed, invalid parameter: text is NULL")
            return
        }
        zegoWhiteboardContentView.addText(text, positionX, positionY, listener)
    }

    // endregion
    //region clear / undo / redo

    fun clearGraphs(listener: IZegoWhiteboardExecuteListener?) {
        Logger.i(
            Logger.KEY_VIEW,
            "clearGraphs()",
            367,
            whiteboardID,
            "",
            ""
        )
        zegoWhiteboardContentView.clearGraphs(listener)
    }

    /**
     * 清除白板画布上指定矩形区域内的图形对象。
     *
     * @param rect     指定清除的区域；
     * @param listener 消息通知的回调接口。
     */
    fun clearGraphsInRect(rect: RectF?, listener: IZegoWhiteboardExecuteListener?) {
        Logger.i(
            Logger.KEY_VIEW,
            "clearGraphs()",
            433,
            whiteboardID, "", "clear rectF: $rect"
        )
        // A null rect is logged and returns before reaching the content view.
        if (rect == null) {
            Logger.consoleError(viewTag, "clear() call failed, invalid parameter: rect is NULL")
            return
        }
        zegoWhiteboardContentView.clearGraphsInRect(rect, listener)
    }

    fun undo() {
        Logger.i(Logger.KEY_VIEW, "undo()", 372, whiteboardID, "", "")
        zegoWhiteboardContentView.undo()
    }

    fun redo() {
        Logger.i(Logger.KEY_VIEW, "redo()", 377, whiteboardID, "", "")
        zegoWhiteboardContentView.redo()
    }
    //endregion

    //region setVisibleRegion

    /**
     * 不调用则展示为全屏
     */
    fun setVisibleRegion(visibleRegion: Size?) {
        Logger.i(
            Logger.KEY_VIEW, "setVisibleRegion()",
            365, whiteboardID, "", "visibleRegion=$visibleRegion"
        )
        // A null region is logged and the current size stays unchanged.
        if (visibleRegion == null) {
            Logger.consoleError(viewTag, "setVisibleRegion() call failed, invalid parameter: visibleRegion is NULL")
            return
        }
        // A fixed width and height in wrapLayoutParams switch onMeasure from the parent's spec to
        // this size. Re-assigning layoutParams makes the change take effect on this view.
        wrapLayoutParams.width = visibleRegion.width
        wrapLayoutParams.height = visibleRegion.height
        layoutParams = wrapLayoutParams
        post { requestLayout() } // 调用requestLayout()方法后，View 的 measure() 和 layout() 方法将会被调
    }

    /**
     * 滚动失败时恢复内容 view 的位置
     */
    fun onScrollCanvas(errorCode: Int, horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
        val model = zegoWhiteboardContentView.whiteboardViewModel
        Logger.i(
            Logger.KEY_VIEW, "onScrollCanvas()",
            383,
            whiteboardID, "",
            "errorCode=$errorCode, horizontalPercent=$horizontalPercent, verticalPercent=$verticalPercent, currentStep=$currentStep, model=$model"
        )

        // Only on error does the view move back to the given position, and only then do PPT boards
        // report the model's fractions to mScrollListener. The content is refreshed and graphics
        // are reloaded at the passed fractions in every case.
        if (errorCode != 0) {
            scrollViewToPosition(horizontalPercent, verticalPercent, currentStep)
            if (isPptFileType) {
                mScrollListener?.onScroll(
                    model.horizontalScrollPercent, model.verticalScrollPercent
                )
            }
        }
        zegoWhiteboardContentView.refresh()
        WhiteboardManager.loadCurrentGraphics(whiteboardID.toLong(), horizontalPercent, verticalPercent)
    }

    /**
     * @param forceSyncServer 该回调是否同步到远端服务
     */
    fun onCanvasScrolled(horizontalPercent: Float, verticalPercent: Float, currentStep: Int, forceSyncServer: Boolean) {
        val model = zegoWhiteboardContentView.whiteboardViewModel
        Logger.i(
            Logger.KEY_VIEW, "onCanvasScrolled()", 491,
            whiteboardID, "",
            "horizontalPercent=$horizontalPercent, verticalPercent=$verticalPercent, currentStep=$currentStep, model=$model"
        )
        // The scroll before the move is recorded so the content view can be shifted by the pixel
        // difference. Example: scrollX 100 before, with horizontalPercent 0.5 on width 1000, gives
        // newScrollX 500 and an offset of 400.
        val originScrollX = scaleContainer.getActiveView().scrollX
        val originScrollY = scaleContainer.getActiveView().scrollY

        scrollViewToPosition(horizontalPercent, verticalPercent, currentStep)

        val newScrollX = round(horizontalPercent * zegoWhiteboardContentView.width).toInt()
        val newScrollY = round(verticalPercent * zegoWhiteboardContentView.height).toInt()

        zegoWhiteboardContentView.offsetContent(newScrollX - originScrollX, newScrollY - originScrollY)
        if (isPptFileType) {
            mScrollListener?.onScroll(
                model.horizontalScrollPercent, model.verticalScrollPercent
            )
        }
        // Only a forced sync refreshes the content, marks the scroll as synced and reloads the
        // graphics. Otherwise only the offset and the listener are updated.
        if (forceSyncServer) {
            zegoWhiteboardContentView.refresh()
            zegoWhiteboardContentView.onScrollSynced()
            WhiteboardManager.loadCurrentGraphics(whiteboardID.toLong(), horizontalPercent, verticalPercent)
        }
    }

    /**
     * 重新设置缩放对象
     */
    fun onScaleResult(errorCode: Int, horizontalPercent: Float, verticalPercent: Float, scaleFactor: Float) {
        // A zero errorCode does nothing. Any other code re-applies the given fractions and factor
        // to the container and redraws.
        if (errorCode != 0) {
            scaleContainer.scaleContent(horizontalPercent, verticalPercent, scaleFactor)
            invalidate()
        }
    }

    fun scaleCanvas(horizontalPercent: Float, verticalPercent: Float, scaleFactor: Float) {
        // The offsets and factor are read before and after scaleContent, so onTransformChanged receives
        // both states. Without response scaling enabled, remote scale requests are ignored.
        if (ZegoWhiteboardManager.getInstance().isEnableResponseScale) {
            val helper = scaleContainer.scaleHelper
            val oldScaledValueX = helper.getTranslateX()
            val oldScaledValueY = helper.getTranslateY()
            val oldScaleFactor = helper.getScale()

            scaleContainer.scaleContent(horizontalPercent, verticalPercent, scaleFactor)

            val scaledValueX = helper.getTranslateX()
            val scaledValueY = helper.getTranslateY()
            val newScaleFactor = helper.getScale()
            zegoWhiteboardContentView.onTransformChanged(
                oldScaledValueX, oldScaledValueY, scaledValueX, scaledValueY, oldScaleFactor, newScaleFactor)
            invalidate()
        }
    }

    fun setCustomCursorAttribute(type: ZegoWhiteboardViewCursorType, attribute: ZegoWhiteboardCursorAttribute, listener: IZegoWhiteboardAddImageListener) {
        Logger.i(
            Logger.KEY_VIEW,
            "setCustomCursorAttribute()",
            1219,
            whiteboardID,
            "",
            "setCustomCursorAttribute() called with: type = $type, attribute = $attribute, listener = $listener"
        )
        // A null url is rejected with ParamInvalid. The title style is then adjusted in place on
        // the caller's attribute object.
        if (attribute.url == null) {
            Logger.consoleError(viewTag, "setCustomCursorAttribute() call failed, invalid parameter: address")
            listener.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
            return
        }
        // The font size is clamped to the range 12 to 20: 8 becomes 12 and 25 becomes 20.
        if (attribute.titleStyle.size < 12) {
            attribute.titleStyle.size = 12
        } else if (attribute.titleStyle.size > 20) {
            attribute.titleStyle.size = 20
        }
        // Titles longer than 15 characters keep their first 15 characters plus "...", so a
        // 20-character title becomes 18 characters.
        if (attribute.titleStyle.title.length > 15) {
            attribute.titleStyle.title = attribute.titleStyle.title.subSequence(0, 15).toString() + "..."
        }

        // 获取 url 对应的本地路径
        val uri = Uri.parse(attribute.url)
        // ZegoFileUtil resolves the url to a file path. A null result sends the url down the
        // download branch.
        val filePath: String? = ZegoFileUtil.getPath(context, uri)
        if (filePath == null) {
            downloadFile(
                attribute.url,
                ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic.type
            ) { errorCode, localAddress ->
                if (errorCode == 0) {
                    // The size limit is 50 * 1024 = 51200 bytes, checked on the downloaded file
                    // before it is decoded.
                    if (ZegoFileUtil.getFileSize(localAddress) > 50 * 1024) {
                        Logger.e(
                            Logger.KEY_ERROR,
                            "setCustomCursorAttribute()",
                            1256,
                            whiteboardID, "", "set not support cursor image size:3030008"
                        )
                        listener.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageSizeLimit)
                        return@downloadFile
                    }
                    // inJustDecodeBounds fills only outWidth and outHeight, without decoding
                    // pixels. The absolute value of each offset must fit within the image: in a
                    // 32x32 image, pox_x 40 is rejected and pox_x -20 passes.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(localAddress, options)
                    if (options.outWidth < abs(attribute.pox_x)
                        || options.outHeight < abs(attribute.pox_y)
                    ) {
                        Logger.e(
                            Logger.KEY_ERROR, "setCustomCursorAttribute()",
                            1264,
                            whiteboardID, "", "set not support cursor image offset:3030011"
                        )
                        listener.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicCursorOffsetLimit)
                        return@downloadFile
                    }
                    val cursorInfo = CursorInfo(type.value, localAddress, attribute.url)
                    // Indexed assignment calls offset.set(pox_x, pox_y), which sets both
                    // coordinates at once.
                    cursorInfo.offset[attribute.pox_x] = attribute.pox_y

                    // The JSON carries the caller's url and the offset. text_style is added only
                    // for a non-empty title, and the same style object is stored on the
                    // CursorInfo.
                    val cursorJson = JSONObject()
                    cursorJson.put("url", attribute.url)
                    cursorJson.put("pox_x", attribute.pox_x)
                    cursorJson.put("pox_y", attribute.pox_y)
                    if (attribute.titleStyle.title.isNotEmpty()) {
                        val titleStyle = attribute.titleStyle
                        val textStyle = JSONObject()
                        textStyle.put("text", titleStyle.title)
                        textStyle.put("bold", titleStyle.bold)
                        textStyle.put("italic", titleStyle.italic)
                        textStyle.put("size", titleStyle.size)
                        textStyle.put("color", titleStyle.color)
                        textStyle.put("bg_color", titleStyle.backgroundColor)
                        textStyle.put("pos", titleStyle.position.value)
                        cursorJson.put("text_style", textStyle)
                        cursorInfo.textStyle = titleStyle
                    }
                    // The cursor is registered in the content view's shared cursor table, applied
                    // to the board, and the visible cursor is refreshed before success is
                    // reported.
                    ZegoWhiteboardContentView.putCursorInfo(type, cursorInfo)
                    zegoWhiteboardContentView.applyCursor(type.value, cursorJson.toString())
                    zegoWhiteboardContentView.refreshCursor()
                    listener.onAddImage(0)
                } else if (errorCode != 0) {
                    listener.onAddImage(ErrorCodeMapper.convertCode(errorCode))
                }

            }
        } else if (File(filePath).exists()) {

            // For a resolved local file, the same size and offset checks run before the upload, so
            // a rejected image is never uploaded.
            if (ZegoFileUtil.getFileSize(filePath) > 50 * 1024) {
                Logger.e(
                    Logger.KEY_ERROR,
                    "setCustomCursorAttribute()",
                    1287,
                    whiteboardID, "", "set not support cursor image size:3030008"
                )
                listener.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageSizeLimit)
                return
            }
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            if (options.outWidth < abs(attribute.pox_x) || options.outHeight < abs(attribute.pox_y)) {
                Logger.e(
                    Logger.KEY_ERROR, "setCustomCursorAttribute()",
                    1296,
                    whiteboardID, "", "set not support cursor image offset:3030011"
                )
                listener.onAddImage(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicCursorOffsetLimit)
                return
            }

            // The file is uploaded as the cursor type. The CursorInfo keeps the local path while
            // the JSON uses the uploaded url, whereas the download branch uses the caller's url in
            // both.
            WhiteboardManager.uploadFile(filePath,
                ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageCursor.type,
                object : UploadListener {
                    override fun onUploadFile(
                        requestId: Int,
                        errorCode: Int,
                        isFinished: Boolean,
                        progress: Float,
                        fileId: String,
                        url: String,
                        hash: String
                    ) {
                        if (errorCode == 0 && isFinished) {
                            val cursorInfo = CursorInfo(type.value, filePath, url)
                            cursorInfo.offset[attribute.pox_x] = attribute.pox_y
                            val cursorJson = JSONObject()
                            cursorJson.put("url", url)
                            cursorJson.put("pox_x", attribute.pox_x)
                            cursorJson.put("pox_y", attribute.pox_y)
                            if (attribute.titleStyle.title.isNotEmpty()) {
                                val titleStyle = attribute.titleStyle
                                val textStyle = JSONObject()
                                textStyle.put("text", titleStyle.title)
                                textStyle.put("bold", titleStyle.bold)
                                textStyle.put("italic", titleStyle.italic)
                                textStyle.put("size", titleStyle.size)
                                textStyle.put("color", titleStyle.color)
                                textStyle.put("bg_color", titleStyle.backgroundColor)
                                textStyle.put("pos", titleStyle.position.value)
                                cursorJson.put("text_style", textStyle)
                                cursorInfo.textStyle = titleStyle
                            }
                            ZegoWhiteboardContentView.putCursorInfo(type, cursorInfo)
                            zegoWhiteboardContentView.applyCursor(type.value, cursorJson.toString())
                            zegoWhiteboardContentView.refreshCursor()
                            listener.onAddImage(0)
                        } else if (errorCode != 0) {
                            listener.onAddImage(ErrorCodeMapper.convertCode(errorCode))
                        }
                    }
                })
        }
    }

    /**
     * These last calls forward cursor drawing and cursor settings to the content view unchanged.
     */
    fun addCursorGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<Point>, info: ZegoWhiteboardCursorInfo?) {
        zegoWhiteboardContentView.addCursorGraphic(id, graphicProperties, points, info)
    }

    fun setRemoteCursorVisible(visible: Boolean) {
        zegoWhiteboardContentView.setRemoteCursorVisible(visible)
    }

    fun setCustomCursorEnabled(enabled: Boolean) {
        zegoWhiteboardContentView.setCustomCursorEnabled(enabled)
    }
}
