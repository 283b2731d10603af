package im.zego.zegowhiteboard.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import android.view.MotionEvent
import android.view.View
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import im.zego.zegowhiteboard.ZegoWhiteboardViewCursorType
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageType
import im.zego.zegowhiteboard.callback.IZegoWhiteboardExecuteListener
import im.zego.zegowhiteboard.gesture.PenTool
import im.zego.zegowhiteboard.gesture.EraserTool
import im.zego.zegowhiteboard.gesture.GraphCreator
import im.zego.zegowhiteboard.gesture.ImageTool
import im.zego.zegowhiteboard.gesture.RectTool
import im.zego.zegowhiteboard.gesture.EllipseTool
import im.zego.zegowhiteboard.gesture.LineTool
import im.zego.zegowhiteboard.gesture.LaserTool
import im.zego.zegowhiteboard.gesture.SelectorTool
import im.zego.zegowhiteboard.graph.BackgroundGraph
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.BitmapGraph
import im.zego.zegowhiteboard.graph.BrushGraph
import im.zego.zegowhiteboard.graph.CursorGraph
import im.zego.zegowhiteboard.graph.EllipseGraph
import im.zego.zegowhiteboard.graph.LaserGraph
import im.zego.zegowhiteboard.graph.LineGraph
import im.zego.zegowhiteboard.graph.RectGraph
import im.zego.zegowhiteboard.graph.SelectorGraph
import im.zego.zegowhiteboard.graph.WhiteboardTextGraph
import im.zego.zegowhiteboard.input.SoftInputDialog
import im.zego.zegowhiteboard.model.CursorInfo
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.SharedPreferencesUtil
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * The drawing surface of one whiteboard, measured to the content size inside the scroll container.
 * It draws the background, the graphs in z-order, then lasers, the selection and the cursors. The
 * engine's canvas events become graphs here, and the user's touches and calls become canvas
 * operations. Touches arrive already in content coordinates. Everything runs on the main thread.
 */
class ZegoWhiteboardContentView(context: Context, val whiteboardViewModel: ZegoWhiteboardViewModel) : View(context) {

    private var contentWidth = 0
    private var contentHeight = 0

    /** The content size, which is the canvas size the engine is told. */
    val whiteboardSize: Size
        get() = Size(contentWidth, contentHeight)

    /** The scrolled-to part of the content, in content coordinates. */
    val visibleRect = RectF()

    /** Bumped for every background change, so a background download that ends late is dropped. */
    var backgroundVersion = 0
        private set

    /** Slot 0 holds the background, drawn below everything else. */
    internal val backgroundGraphs = arrayOfNulls<BackgroundGraph>(1)

    internal val backgroundGraphic: BackgroundGraph?
        get() = backgroundGraphs[0]

    private val graphs = ArrayList<BaseWhiteboardGraph>()
    private val lasers = HashMap<Long, LaserGraph>()
    private val cursors = HashMap<Long, CursorGraph>()

    /** Download seqs by graphic id, and the latest update each image or cursor waits to show. */
    private val downloads = HashMap<Long, Int>()
    private val pendingImages = HashMap<Long, ImageUpdate>()
    private val pendingCursors = HashMap<Long, Array<Point>>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = SelectorGraph.getSelectorColor()
    }
    private val invalidator = ViewInvalidator(this)

    private var operationMode: UserOperationModel? = null
    private var zoomScale = 1f
    private var customCursorEnabled = ZegoWhiteboardManager.getInstance().isCustomCursorEnabled
    private var remoteCursorVisible = ZegoWhiteboardManager.getInstance().isRemoteCursorVisibleEnabled

    /** The tool classes go by their type. */
    private val selectorTool = SelectorTool()
    private val laserTool = LaserTool()
    private val drawTools: Map<Int, GraphCreator> =
        listOf(PenTool(), LineTool(), RectTool(), EllipseTool(), ImageTool()).associateBy { it.type }

    /** The graph a touch is drawing; it reaches the canvas when the finger lifts (the pen sooner). */
    private var drawingGraph: BaseWhiteboardGraph? = null
    private val strokePoints = ArrayList<PointF>()
    private var laserActive = false
    private var eraseDenied = false

    private var selector: SelectorGraph? = null
    private val selectedGraphs = ArrayList<BaseWhiteboardGraph>()
    private var resizingImage: BitmapGraph? = null
    private var movingSelection = false
    private var selectionMoved = false
    private val lastTouch = PointF()

    private var softInputDialog: SoftInputDialog? = null
    /** The existing text graph the dialog edits; null while the dialog makes a new one. */
    private var editingText: WhiteboardTextGraph? = null
    private var localCursor: CursorGraph? = null

    private val whiteboardCanvas: ZegoWhiteboardCanvas
        get() = WhiteboardManager.getCanvas(whiteboardViewModel.whiteboardID)

    /** Thickness scale relative to a 1280-wide reference. */
    internal val imageScale: Float
        get() = visibleRect.width() / 1280f

    init {
        // A board that already has graphics (a listed board, a re-created view) gets them replayed.
        WhiteboardManager.loadCurrentGraphics(whiteboardViewModel.whiteboardID, 1f, 1f)
    }

    //region layout, scroll and zoom

    fun setContentSize(contentWidth: Int, contentHeight: Int) {
        if (contentWidth != this.contentWidth || contentHeight != this.contentHeight) {
            this.contentWidth = contentWidth
            this.contentHeight = contentHeight
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The scroll views measure this child unconstrained and scroll over its size.
        setMeasuredDimension(contentWidth, contentHeight)
    }

    fun onViewSizeChanged(w: Int, h: Int) {
        visibleRect.right = visibleRect.left + w
        visibleRect.bottom = visibleRect.top + h
        invalidate()
    }

    fun onContentScrolled(scrollX: Int, scrollY: Int) {
        visibleRect.offsetTo(scrollX.toFloat(), scrollY.toFloat())
        invalidate()
    }

    /**
     * A remote scroll moved the content by (dx, dy) under the screen. The local pointers keep their
     * place on the screen.
     */
    fun offsetContent(dx: Int, dy: Int) {
        shownLocalCursor()?.moveAndDraw(whiteboardCanvas, dx.toFloat(), dy.toFloat())
        if (laserActive) {
            laserTool.graph.moveByAndSync(dx.toFloat(), dy.toFloat(), whiteboardCanvas)
        }
        invalidate()
    }

    /** The pointers were already synced by offsetContent. */
    fun onScrollSynced() {
        invalidate()
    }

    /**
     * The parent draws this view through the zoom matrix, so only handles, the selection stroke and
     * the cursors are drawn against the zoom.
     */
    fun updateScaleFactor(scale: Float) {
        zoomScale = scale
        selectedGraphs.forEach { (it as? BitmapGraph)?.setHandleSize(HANDLE_SIZE / scale) }
        invalidate()
    }

    /** A remote zoom: the local cursor keeps its place on the screen. */
    fun onTransformChanged(
        oldOffsetX: Float, oldOffsetY: Float, newOffsetX: Float, newOffsetY: Float, oldScale: Float, newScale: Float
    ) {
        shownLocalCursor()?.let {
            // On screen a content point is at (point - scroll) * scale + offset.
            val x = it.graphRange.left + it.cursorInfo.offset.x - visibleRect.left
            val y = it.graphRange.top + it.cursorInfo.offset.y - visibleRect.top
            it.moveAndDraw(
                whiteboardCanvas,
                (x * oldScale + oldOffsetX - newOffsetX) / newScale - x,
                (y * oldScale + oldOffsetY - newOffsetY) / newScale - y
            )
        }
        updateScaleFactor(newScale)
    }

    fun redraw() {
        invalidate()
    }

    /** The content is about to move or go away: a graph being drawn is finished. */
    fun refresh() {
        finishDrawing()
        invalidate()
    }

    fun onHide() {
        hideLaser()
        localCursor?.hideCursor(whiteboardCanvas)
        softInputDialog?.dismiss()
        clearSelection()
        invalidate()
    }

    /** The manager lets go of this view: pending drawing is closed and downloads are dropped. */
    fun onManagerCleared() {
        finishDrawing()
        softInputDialog?.dismiss()
        downloads.values.forEach { WhiteboardManager.cancelDownloadFile(it) }
        downloads.clear()
        pendingImages.clear()
        pendingCursors.clear()
        backgroundVersion++
        invalidate()
    }

    fun setOperationMode(mode: UserOperationModel) {
        operationMode = mode
        if (!mode.isDraw) {
            finishDrawing()
            selector = null
            hideLaser()
        }
    }

    //endregion
    //region drawing

    override fun onDraw(canvas: Canvas) {
        backgroundGraphic?.let {
            // The fit mode places the background within the content.
            it.setViewWidth(width.toFloat())
            it.setViewHeight(height.toFloat())
            it.draw(canvas, paint)
        }
        graphs.sortBy { it.layer }
        graphs.forEach { it.draw(canvas, paint) }
        drawingGraph?.draw(canvas, paint)
        if (editingText == null) {
            softInputDialog?.textGraph?.draw(canvas, paint)
        }
        selectionPaint.strokeWidth = SelectorGraph.getSelectorStrokeWidth() / zoomScale
        selectedGraphs.forEach {
            // Images draw their own border and handles.
            if (it !is BitmapGraph) {
                canvas.drawRect(it.graphRange, selectionPaint)
            }
        }
        selector?.draw(canvas, paint)
        lasers.values.forEach { it.draw(canvas, paint) }
        if (laserActive) {
            laserTool.graph.draw(canvas, paint)
        }
        if (remoteCursorVisible) {
            cursors.values.forEach { it.drawGraph(canvas, paint, zoomScale) }
        }
        if (customCursorEnabled) {
            localCursor?.drawGraph(canvas, paint, zoomScale)
        }
    }

    //endregion
    //region engine events

    fun addPenGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<PointF>) {
        graphFor(id) { BrushGraph() }.updateGraphData(graphicProperties, points)
        invalidate()
    }

    fun addTextGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, text: String) {
        val graph = graphFor(id) {
            WhiteboardTextGraph().apply {
                loadTypeface(context, SharedPreferencesUtil.getCustomRegularFontFromAsset(), false)
            }
        }
        graph.setTextSize(graphicProperties.size().toFloat())
        graph.applyProperties(graphicProperties, pointBegin, text)
        invalidate()
    }

    /** A line. */
    fun addLineGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        graphFor(id) { LineGraph() }.applyProperties(graphicProperties, pointBegin, pointEnd)
        invalidate()
    }

    /** An ellipse. */
    fun addEllipseGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        graphFor(id) { EllipseGraph() }.updateFromProperties(graphicProperties, pointBegin, pointEnd)
        invalidate()
    }

    /** A rectangle. */
    fun addRectGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        graphFor(id) { RectGraph() }.applyProperties(graphicProperties, pointBegin, pointEnd)
        invalidate()
    }

    /** A laser pointer. */
    fun addLaserGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, point: Point) {
        lasers.getOrPut(id) { LaserGraph() }.applyProperties(graphicProperties, point)
        invalidate()
    }

    fun addImageGraphic(
        id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point, url: String, hash: String
    ) {
        val graph = graphs.find { it.graphId == id } as? BitmapGraph
        if (graph != null) {
            graph.updateFromProperties(graphicProperties, pointBegin, pointEnd, url, hash, imageScale)
            invalidate()
            return
        }
        // A new image shows once downloaded, with the latest update that came meanwhile.
        pendingImages[id] = ImageUpdate(graphicProperties, pointBegin, pointEnd, url, hash)
        if (!downloads.containsKey(id)) {
            download(id, url, hash) { path ->
                val update = pendingImages.remove(id)
                if (path != null && update != null) {
                    showImage(id, path, update)
                }
            }
        }
    }

    /** The background: an empty url removes it. */
    fun addBackgroundGraphic(id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, url: String?, hash: String?, fitMode: Int) {
        val background = backgroundGraphic
        if (url != null && background != null && background.graphId == id && background.url == url) {
            // A replay of the background already shown only updates it.
            background.updateFromProperties(
                graphicProperties, url, ZegoWhiteboardViewImageFitMode.valueOf(fitMode), hash ?: "", imageScale
            )
            invalidate()
            return
        }
        backgroundVersion++
        if (url.isNullOrEmpty()) {
            removeBackground()
            return
        }
        WhiteboardManager.downloadFile(
            url, hash ?: "", ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic.type,
            BackgroundUpdateDownloadListener(backgroundVersion, this, url, fitMode, id, graphicProperties, hash)
        )
    }

    /** Another participant's cursor, shown while remote cursors are visible. */
    fun addCursorGraphic(
        id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<Point>, info: ZegoWhiteboardCursorInfo?
    ) {
        val cursor = cursors[id]
        val url = info?.mUrl
        if (cursor != null) {
            if (info == null) {
                val point = points.last()
                cursor.moveBy(
                    point.x - cursor.cursorInfo.offset.x - cursor.graphRange.left,
                    point.y - cursor.cursorInfo.offset.y - cursor.graphRange.top
                )
            } else {
                cursor.updateCursorInfo(points, info)
                if (!url.isNullOrEmpty() && cursor.isUrlChanged(url) && !downloads.containsKey(id)) {
                    download(id, url, "") { path ->
                        if (path != null) {
                            cursors[id]?.updateCursor(cursorInfoOf(info, path))
                        }
                    }
                }
            }
        } else if (info == null || url.isNullOrEmpty()) {
            // No image of its own: the default cursor, copied so its style stays apart.
            val fallback = getCursorInfoByTool(ZegoWhiteboardConstants.ZegoWhiteboardViewToolPen) ?: return
            val cursorInfo = CursorInfo(fallback.type, fallback.address, fallback.url)
            cursorInfo.offset.set(fallback.offset.x, fallback.offset.y)
            showRemoteCursor(id, graphicProperties, points, cursorInfo, info)
        } else {
            pendingCursors[id] = points
            if (!downloads.containsKey(id)) {
                download(id, url, "") { path ->
                    val latest = pendingCursors.remove(id)
                    if (path != null && latest != null) {
                        showRemoteCursor(id, graphicProperties, latest, cursorInfoOf(info, path), info)
                    }
                }
            }
        }
        invalidate()
    }

    /** An item was deleted: a graph, the background, a laser or a cursor. */
    fun removeGraphic(id: Long) {
        GraphAnimationManager.removeGraphListener(id)
        graphs.removeAll { it.graphId == id }
        selectedGraphs.removeAll { it.graphId == id }
        lasers.remove(id)
        cursors.remove(id)
        pendingImages.remove(id)
        pendingCursors.remove(id)
        downloads.remove(id)?.let { WhiteboardManager.cancelDownloadFile(it) }
        if (backgroundGraphic?.graphId == id) {
            backgroundVersion++
            removeBackground()
        }
        softInputDialog?.takeIf { it.matchesGraphId(id) }?.let {
            it.shouldSave = false
            it.dismiss()
        }
        invalidate()
    }

    /** Another participant cleared the board; the background stays. */
    fun clearAll() {
        removeAllGraphs()
        invalidate()
    }

    /** The z-order of an item changed. */
    fun setGraphicZOrder(id: Long, zOrder: Long) {
        graphs.find { it.graphId == id }?.layer = zOrder
        invalidate()
    }

    //endregion
    //region user operations

    fun addImage(
        localPath: String, positionX: Int, positionY: Int, url: String, hash: String, type: ZegoWhiteboardViewImageType
    ): Boolean {
        val graph = BitmapGraph(
            localPath, false, PointF(positionX.toFloat(), positionY.toFloat()),
            PointF(contentWidth.toFloat(), contentHeight.toFloat())
        )
        if (!graph.isLoaded()) {
            return false
        }
        graph.setImageSource(url, hash)
        commitImage(graph)
        return true
    }

    fun setBackgroundImage(localPath: String, url: String, hash: String, mode: ZegoWhiteboardViewImageFitMode): Boolean {
        val graph = BackgroundGraph(localPath, mode, WeakReference(this))
        if (!graph.isLoaded) {
            return false
        }
        graph.setSource(url, mode, hash)
        graph.beginCanvasDraw(0, 0, whiteboardCanvas)
        graph.drawOnCanvas(0f, 0f, whiteboardCanvas)
        graph.endCanvasDraw(whiteboardCanvas)
        graph.onFinish = invalidator
        backgroundVersion++
        backgroundGraphic?.let { GraphAnimationManager.removeGraphListener(it.graphId) }
        backgroundGraphs[0] = graph
        invalidate()
        return true
    }

    fun clearBackgroundImage(listener: IZegoWhiteboardExecuteListener?) {
        val background = backgroundGraphic
        if (background != null) {
            if (!WhiteboardManager.canUpdateGraphic(whiteboardViewModel.whiteboardID, background.graphId.toString())) {
                listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthUpdateGraphic)
                return
            }
            whiteboardCanvas.deleteItems(longArrayOf(background.graphId))
            backgroundVersion++
            removeBackground()
        }
        listener?.onExecute(0)
    }

    /** Opens the text dialog for a new text in the middle of the visible content. */
    fun addTextInput(context: Context?, listener: IZegoWhiteboardExecuteListener?) {
        if (!WhiteboardManager.createAuth) {
            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
            return
        }
        // A dialog needs an Activity; this view's own context is the application.
        val dialogContext = context ?: findActivity()
        if (dialogContext == null) {
            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
            return
        }
        val text = ZegoWhiteboardManager.getInstance().customText
        val graph = newTextGraph(text)
        val size = graph.measureText(text)
        graph.initAt(PointF(visibleRect.centerX() - size.width() / 2, visibleRect.centerY() - size.height() / 2))
        showTextDialog(dialogContext, graph)
        listener?.onExecute(0)
    }

    fun addText(text: String, positionX: Int, positionY: Int, listener: IZegoWhiteboardExecuteListener?) {
        val code = when {
            text.isBlank() -> ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid
            text.length > MAX_TEXT_LENGTH -> ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicTextLimit
            !WhiteboardManager.createAuth -> ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic
            else -> {
                val graph = newTextGraph(text)
                graph.initAt(PointF(positionX.toFloat(), positionY.toFloat()))
                commitText(graph)
                0
            }
        }
        listener?.onExecute(code)
    }

    fun clearGraphs(listener: IZegoWhiteboardExecuteListener?) {
        if (!WhiteboardManager.clearAuth) {
            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthClearGraphic)
            return
        }
        whiteboardCanvas.clear()
        removeAllGraphs()
        invalidate()
        listener?.onExecute(0)
    }

    fun clearGraphsInRect(rect: RectF, listener: IZegoWhiteboardExecuteListener?) {
        if (!WhiteboardManager.clearAuth) {
            listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthClearGraphic)
            return
        }
        val targets = graphs.filter { RectF.intersects(it.graphRange, rect) }
        if (targets.isNotEmpty()) {
            deleteGraphs(targets)
        }
        listener?.onExecute(0)
    }

    fun deleteSelectedGraphics(listener: IZegoWhiteboardExecuteListener?) {
        if (selectedGraphs.isNotEmpty()) {
            if (!WhiteboardManager.deleteAuth) {
                listener?.onExecute(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthDeleteGraphic)
                return
            }
            deleteGraphs(selectedGraphs.toList())
            clearSelection()
        }
        listener?.onExecute(0)
    }

    /** The engine sends the result back to every view of the board as item events. */
    fun undo() {
        if (whiteboardCanvas.undo() != 0) {
            WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorUndoFail)
        }
    }

    fun redo() {
        if (whiteboardCanvas.redo() != 0) {
            WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorRedoFail)
        }
    }

    //endregion
    //region tools and cursors

    /** The tool changed: what the old tool left open is finished or put away. */
    fun onToolTypeChanged(oldToolType: Int, newToolType: Int) {
        finishDrawing()
        selector = null
        clearSelection()
        softInputDialog?.dismiss()
        if (oldToolType == ZegoWhiteboardConstants.ZegoWhiteboardViewToolLaser) {
            hideLaser()
        }
        if (getCursorInfoByTool(newToolType) == null) {
            localCursor?.hideCursor(whiteboardCanvas)
        }
        invalidate()
    }

    /** Tells the engine this participant's cursor style, which other participants then see. */
    fun applyCursor(type: Int, cursorJson: String) {
        whiteboardCanvas.applyCursor(type, cursorJson)
    }

    /** The cursor info of the current tool changed: the local cursor takes it where it stands. */
    fun refreshCursor() {
        val cursor = localCursor ?: return
        val info = getCursorInfoByTool(ZegoWhiteboardManager.getInstance().toolType) ?: return
        val shown = cursor.graphRange.left >= 0
        val x = cursor.graphRange.left + cursor.cursorInfo.offset.x
        val y = cursor.graphRange.top + cursor.cursorInfo.offset.y
        cursor.updateCursor(info)
        if (shown) {
            cursor.drawOnCanvas(x, y, whiteboardCanvas)
        }
        invalidate()
    }

    /** Remote cursors shown or not. */
    fun setRemoteCursorVisible(visible: Boolean) {
        remoteCursorVisible = visible
        invalidate()
    }

    /** The local custom cursor on or off. */
    fun setCustomCursorEnabled(enabled: Boolean) {
        customCursorEnabled = enabled
        if (!enabled) {
            localCursor?.hideCursor(whiteboardCanvas)
        }
        invalidate()
    }

    //endregion
    //region touch

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mode = operationMode
        if (mode == null || mode.isNone || !mode.isDraw) {
            return false
        }
        val toolType = ZegoWhiteboardManager.getInstance().toolType
        moveLocalCursor(toolType, event)
        when (toolType) {
            ZegoWhiteboardConstants.ZegoWhiteboardViewToolText -> onTextTouch(event)
            ZegoWhiteboardConstants.ZegoWhiteboardViewToolSelector -> onSelectorTouch(event)
            ZegoWhiteboardConstants.ZegoWhiteboardViewToolEraser -> onEraserTouch(event)
            ZegoWhiteboardConstants.ZegoWhiteboardViewToolLaser -> onLaserTouch(event)
            // Click and unknown tools draw nothing.
            else -> drawTools[toolType]?.let { onDrawTouch(it, event) }
        }
        invalidate()
        return true
    }

    private fun onDrawTouch(tool: GraphCreator, event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            finishDrawing()
            if (!WhiteboardManager.createAuth) {
                WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                return
            }
            if (tool is ImageTool) {
                // Each drag makes a new image, from the current custom image.
                tool.setGraph(null)
                tool.setFilePath(currentLocalAddress)
            }
            strokePoints.clear()
            val manager = ZegoWhiteboardManager.getInstance()
            drawingGraph = tool.createGraph(event)?.apply {
                strokeColor = manager.brushColor
                thickness = manager.brushSize.toFloat()
            }
        } else if (drawingGraph != null) {
            tool.createGraph(event)
        }
        val graph = drawingGraph ?: return
        when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finishDrawing()
            else -> if (graph is BrushGraph) addStrokePoint(graph, event.x, event.y)
        }
    }

    /** The pen reaches the canvas once it is a valid stroke, then point by point, so others see it grow. */
    private fun addStrokePoint(graph: BrushGraph, x: Float, y: Float) {
        strokePoints.add(PointF(x, y))
        if (graph.graphId != 0L) {
            graph.drawOnCanvas(x, y, whiteboardCanvas)
        } else if (graph.isValid()) {
            graph.beginCanvasDraw(strokePoints[0].x.toInt(), strokePoints[0].y.toInt(), whiteboardCanvas)
            strokePoints.forEach { graph.drawOnCanvas(it.x, it.y, whiteboardCanvas) }
        }
    }

    /** Commits the graph being drawn if it is valid, and drops it otherwise. */
    private fun finishDrawing() {
        val graph = drawingGraph ?: return
        drawingGraph = null
        when {
            // A pen stroke is on the canvas already once it became valid.
            graph is BrushGraph -> if (graph.graphId == 0L) return
            !graph.isValid() -> return
            graph is BitmapGraph -> {
                graph.setImageSource(currentUrl ?: "", "")
                commitImage(graph)
                return
            }
            else -> {
                graph.beginCanvasDraw(graph.startX.toInt(), graph.startY.toInt(), whiteboardCanvas)
                graph.drawOnCanvas(graph.endX, graph.endY, whiteboardCanvas)
            }
        }
        graph.endCanvasDraw(whiteboardCanvas)
        addLocalGraph(graph)
    }

    private fun onTextTouch(event: MotionEvent) {
        if (event.actionMasked != MotionEvent.ACTION_UP) {
            return
        }
        val activity = findActivity() ?: return
        val text = graphs.lastOrNull {
            it is WhiteboardTextGraph && it.graphRange.contains(event.x, event.y)
        } as WhiteboardTextGraph?
        if (text == null) {
            if (!WhiteboardManager.createAuth) {
                WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                return
            }
            val graph = newTextGraph(ZegoWhiteboardManager.getInstance().customText)
            graph.initAt(PointF(event.x, event.y))
            showTextDialog(activity, graph)
        } else if (WhiteboardManager.canUpdateGraphic(whiteboardViewModel.whiteboardID, text.graphId.toString())) {
            text.enterEditStatus(whiteboardCanvas)
            editingText = text
            showTextDialog(activity, text)
        } else {
            WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthUpdateGraphic)
        }
    }

    /**
     * A handle of a selected image resizes it, a touch on the selection moves it, and anything else
     * starts a marquee that selects the graphs it touches.
     */
    private fun onSelectorTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resizingImage = null
                movingSelection = false
                selectionMoved = false
                lastTouch.set(event.x, event.y)
                val image = selectedGraphs.filterIsInstance<BitmapGraph>().firstOrNull {
                    it.handleTouch(event)
                    it.isActive
                }
                val boardId = whiteboardViewModel.whiteboardID
                when {
                    image == null && selectedGraphs.any { EraserTool.hitTest(it.graphRange, event) } -> {
                        val ids = selectedGraphs.joinToString(",") { it.graphId.toString() }
                        movingSelection = WhiteboardManager.canMoveGraphic(boardId, ids)
                        if (!movingSelection) {
                            WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthMoveGraphic)
                        }
                    }
                    image == null -> {
                        clearSelection()
                        selector = (selectorTool.createGraph(event) as SelectorGraph).apply { scale = 1f / zoomScale }
                    }
                    WhiteboardManager.canUpdateGraphic(boardId, image.graphId.toString()) -> resizingImage = image
                    else -> {
                        WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthUpdateGraphic)
                        // Lets go of the handle the touch grabbed.
                        val cancel = MotionEvent.obtain(event)
                        cancel.action = MotionEvent.ACTION_CANCEL
                        image.handleTouch(cancel)
                        cancel.recycle()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                resizingImage?.handleTouch(event)
                if (movingSelection) {
                    val dx = event.x - lastTouch.x
                    val dy = event.y - lastTouch.y
                    selectedGraphs.forEach { it.moveBy(dx, dy) }
                    lastTouch.set(event.x, event.y)
                    selectionMoved = true
                }
                if (selector != null) {
                    selectorTool.createGraph(event)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                resizingImage?.let {
                    it.handleTouch(event)
                    it.editImage(whiteboardCanvas)
                }
                resizingImage = null
                if (movingSelection && selectionMoved) {
                    // One batch move, each graph with its total offset from where it was drawn.
                    whiteboardCanvas.moveItems(selectedGraphs.map(graphToMoveInfo).toTypedArray())
                }
                movingSelection = false
                selector?.let { marquee ->
                    selectorTool.createGraph(event)
                    if (marquee.isValid()) {
                        val picked = graphs.filter { RectF.intersects(it.graphRange, marquee.graphRange) }
                        selectedGraphs.addAll(picked)
                        picked.filterIsInstance<BitmapGraph>().forEach {
                            it.setHandleSize(HANDLE_SIZE / zoomScale)
                            it.setShowBorder(true)
                        }
                    }
                }
                selector = null
            }
        }
    }

    private fun onEraserTouch(event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            eraseDenied = false
        }
        val targets = graphs.filter { EraserTool.hitTest(it.graphRange, event) }
        if (targets.isEmpty()) {
            return
        }
        if (WhiteboardManager.deleteAuth) {
            deleteGraphs(targets)
        } else if (!eraseDenied) {
            // Told once per gesture.
            eraseDenied = true
            WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthDeleteGraphic)
        }
    }

    /** The laser follows the finger and leaves the board when it lifts. */
    private fun onLaserTouch(event: MotionEvent) {
        val laser = laserTool.graph
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (laser.graphId == 0L && !WhiteboardManager.createAuth) {
                    WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorNoAuthCreateGraphic)
                    return
                }
                laserTool.createGraph(event)
                // The first touch creates the pointer on the canvas, later ones bring it back.
                laser.beginCanvasDraw(event.x.toInt(), event.y.toInt(), whiteboardCanvas)
                laserActive = true
            }
            MotionEvent.ACTION_MOVE -> if (laserActive) {
                laserTool.createGraph(event)
                laser.drawOnCanvas(event.x, event.y, whiteboardCanvas)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hideLaser()
        }
    }

    /** With the custom cursor on and a cursor for the tool, the local cursor follows the finger. */
    private fun moveLocalCursor(toolType: Int, event: MotionEvent) {
        val info = getCursorInfoByTool(toolType)
        if (!customCursorEnabled || info == null) {
            return
        }
        val cursor = localCursor ?: CursorGraph(info).also {
            it.beginCanvasDraw(event.x.toInt(), event.y.toInt(), whiteboardCanvas)
            localCursor = it
        }
        cursor.drawOnCanvas(event.x, event.y, whiteboardCanvas)
    }

    //endregion
    //region helpers

    /**
     * Finds the graph of an engine event, or makes it. The id is set only once, because every
     * setting adds another animation listener.
     */
    private inline fun <reified T : BaseWhiteboardGraph> graphFor(id: Long, create: () -> T): T {
        val found = graphs.find { it.graphId == id }
        if (found is T) {
            return found
        }
        return create().also {
            it.graphId = id
            it.onFinish = invalidator
            graphs.add(it)
        }
    }

    /** Adds a graph this view committed, on top until the engine's z-order comes with an update. */
    private fun addLocalGraph(graph: BaseWhiteboardGraph) {
        graph.layer = (graphs.maxOfOrNull { it.layer } ?: 0L) + 1
        graph.onFinish = invalidator
        graphs.add(graph)
        invalidate()
    }

    /** Sends an image to the canvas: begin corner, then the url and the end corner that give its size. */
    private fun commitImage(graph: BitmapGraph) {
        val range = graph.graphRange
        graph.beginCanvasDraw(range.left.toInt(), range.top.toInt(), whiteboardCanvas)
        graph.drawOnCanvas(range.right, range.bottom, whiteboardCanvas)
        graph.endCanvasDraw(whiteboardCanvas)
        addLocalGraph(graph)
    }

    private fun commitText(graph: WhiteboardTextGraph) {
        graph.beginCanvasDraw(graph.startPoint.x.toInt(), graph.startPoint.y.toInt(), whiteboardCanvas)
        graph.drawOnCanvas(graph.startPoint.x, graph.startPoint.y, whiteboardCanvas)
        graph.endCanvasDraw(whiteboardCanvas)
        addLocalGraph(graph)
    }

    private fun showImage(id: Long, path: String, update: ImageUpdate) {
        val begin = update.pointBegin
        val end = update.pointEnd
        val graph = BitmapGraph(
            path, false, PointF(min(begin.x, end.x).toFloat(), min(begin.y, end.y).toFloat()),
            PointF(contentWidth.toFloat(), contentHeight.toFloat())
        )
        if (!graph.isLoaded()) {
            WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
            return
        }
        graph.graphId = id
        graph.onFinish = invalidator
        graph.updateFromProperties(update.properties, begin, end, update.url, update.hash, imageScale)
        graphs.add(graph)
        invalidate()
    }

    private fun showRemoteCursor(
        id: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<Point>,
        cursorInfo: CursorInfo, info: ZegoWhiteboardCursorInfo?
    ) {
        val cursor = CursorGraph(cursorInfo)
        cursor.applyProperties(id, graphicProperties, points, cursorInfo)
        // The title style comes with the engine's info.
        info?.let { cursor.updateCursorInfo(points, it) }
        cursors[id] = cursor
        invalidate()
    }

    private fun cursorInfoOf(info: ZegoWhiteboardCursorInfo, path: String): CursorInfo {
        val cursorInfo = CursorInfo(info.mCursorType, path, info.mUrl)
        cursorInfo.offset.set(info.mPos.x, info.mPos.y)
        return cursorInfo
    }

    /** Downloads a graphic's file; done gets the local path, or null once a failure was reported. */
    private fun download(id: Long, url: String, hash: String, done: (String?) -> Unit) {
        val seq = WhiteboardManager.downloadFile(
            url, hash, ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic.type, object : DownloadListener {
                override fun onDownloadFile(seq: Int, errorCode: Int, completed: Boolean, progress: Float, address: String) {
                    if (errorCode == 0 && !completed) {
                        return
                    }
                    downloads.remove(id)
                    if (errorCode != 0) {
                        WhiteboardManager.managerListener?.onError(ErrorCodeMapper.convertCode(errorCode))
                    }
                    done(if (errorCode == 0) address else null)
                }
            })
        if (seq > 0) {
            downloads[id] = seq
        }
    }

    private fun deleteGraphs(targets: List<BaseWhiteboardGraph>) {
        whiteboardCanvas.deleteItems(targets.map { it.graphId }.toLongArray())
        targets.forEach { removeGraphic(it.graphId) }
    }

    /** Drops every graph but the background, as a clear leaves it. */
    private fun removeAllGraphs() {
        graphs.forEach { GraphAnimationManager.removeGraphListener(it.graphId) }
        graphs.clear()
        clearSelection()
        softInputDialog?.takeIf { editingText != null }?.let {
            it.shouldSave = false
            it.dismiss()
        }
        // The clear took this view's laser pointer too, so the next touch makes a new one.
        laserTool.graph.graphId = 0L
        laserActive = false
    }

    private fun removeBackground() {
        backgroundGraphic?.let { GraphAnimationManager.removeGraphListener(it.graphId) }
        backgroundGraphs[0] = null
        invalidate()
    }

    private fun clearSelection() {
        selectedGraphs.forEach { (it as? BitmapGraph)?.setShowBorder(false) }
        selectedGraphs.clear()
        resizingImage = null
        movingSelection = false
    }

    private fun hideLaser() {
        if (laserActive) {
            laserTool.graph.moveOffscreen(whiteboardCanvas)
        }
        laserActive = false
    }

    /** The local cursor when it is placed and not hidden (hiding moves it to negative coordinates). */
    private fun shownLocalCursor(): CursorGraph? {
        return localCursor?.takeIf { it.graphId != 0L && it.graphRange.left >= 0 }
    }

    /** A text graph in the manager's font settings and the brush colour. */
    private fun newTextGraph(text: String): WhiteboardTextGraph {
        val manager = ZegoWhiteboardManager.getInstance()
        val bold = manager.isFontBold
        val fontPath = if (bold) {
            SharedPreferencesUtil.getCustomBoldFontFromAsset()
        } else {
            SharedPreferencesUtil.getCustomRegularFontFromAsset()
        }
        return WhiteboardTextGraph().apply {
            setTextSize(manager.fontSize.toFloat())
            loadTypeface(context, fontPath, bold)
            // Without a custom font, bold is drawn as fake bold.
            setBold(bold && fontPath.isEmpty())
            setItalic(manager.isFontItalic)
            setColor(manager.brushColor)
            setText(text)
        }
    }

    private fun showTextDialog(context: Context, graph: WhiteboardTextGraph) {
        val dialog = SoftInputDialog(context)
        dialog.textChangeListener = object : SoftInputDialog.TextChangeListener {
            override fun onTextGraphChanged(textGraph: WhiteboardTextGraph) {
                invalidate()
            }
        }
        dialog.dismissListener = object : SoftInputDialog.DismissListener {
            override fun onDismissed(textGraph: WhiteboardTextGraph, shouldSave: Boolean) {
                onTextDialogDismissed(textGraph, shouldSave)
            }
        }
        softInputDialog = dialog
        dialog.showFor(graph, true)
    }

    private fun onTextDialogDismissed(graph: WhiteboardTextGraph, shouldSave: Boolean) {
        softInputDialog = null
        if (graph === editingText) {
            editingText = null
            if (shouldSave) {
                graph.commitEdit(whiteboardCanvas)
            } else {
                whiteboardCanvas.endUpdate()
            }
        } else if (shouldSave && graph.isValid()) {
            commitText(graph)
        }
        invalidate()
    }

    /** The Activity the view's window belongs to: the first one found up the parents. */
    private fun findActivity(): Activity? {
        var view: View? = this
        while (view != null) {
            var viewContext: Context? = view.context
            while (viewContext is ContextWrapper) {
                if (viewContext is Activity) {
                    return viewContext
                }
                viewContext = viewContext.baseContext
            }
            view = view.parent as? View
        }
        return null
    }

    private class ImageUpdate(
        val properties: ZegoWhiteboardGraphicProperties,
        val pointBegin: Point,
        val pointEnd: Point,
        val url: String,
        val hash: String
    )

    //endregion

    companion object {
        private const val HANDLE_SIZE = 12f
        private const val MAX_TEXT_LENGTH = 200

        /** Process-wide, shared by all boards. A cursor type has the value of the tool it serves. */
        private val cursorInfos = HashMap<Int, CursorInfo>()
        private var currentUrl: String? = null
        private var currentLocalAddress = ""

        fun getCursorInfoByTool(tool: Int): CursorInfo? {
            return cursorInfos[tool]
        }

        fun putCursorInfo(type: ZegoWhiteboardViewCursorType, info: CursorInfo) {
            cursorInfos[type.value] = info
        }

        fun clearCursorInfos() {
            cursorInfos.clear()
        }

        /** The url of the current custom image, the one the custom-image tool draws. */
        fun getCurrentUrl(): String? {
            return currentUrl
        }

        /** An empty local address means its download is pending. */
        fun saveLocalAddress(address: String, localAddress: String) {
            currentUrl = address
            currentLocalAddress = localAddress
        }
    }
}
