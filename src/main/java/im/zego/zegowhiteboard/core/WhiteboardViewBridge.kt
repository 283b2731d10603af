/*
 * Holds one whiteboard's view-facing state and relays engine callbacks to the on-screen container
 * that draws it. Construction copies the model's aspect ratio, scroll and scale positions, PPT
 * step, identity and JSON content into viewModel. After that, scroll and scale callbacks update
 * the snapshot before forwarding, while graphic callbacks are forwarded unchanged. The container
 * is reached only through a weak reference set by setParent, so every forward silently does
 * nothing until setParent runs, or once the container is collected or clearParent is called. The
 * companion object converts the content fields to and from the JSON string kept on the model.
 */
package im.zego.zegowhiteboard.core

import android.graphics.Point
import android.graphics.PointF
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardModel
import im.zego.zegowhiteboard.ZegoWhiteboardView
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.Logger
import java.lang.ref.WeakReference
import kotlin.math.round
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge between a [ZegoWhiteboardModel] and its [ScrollWhiteboardViewParent] view container.
 */
class WhiteboardViewBridge(model: ZegoWhiteboardModel) {

    /** View-facing state snapshot (includes pptStep). */
    val viewModel: ZegoWhiteboardViewModel = ZegoWhiteboardViewModel()

    /**
     * Held weakly so the bridge does not keep the view container alive; it stays null until
     * setParent is called.
     */
    private var parentRef: WeakReference<ScrollWhiteboardViewParent>? = null

    init {
        viewModel.aspectWidth = model.aspectRatioWidth()
        viewModel.aspectHeight = model.aspectRatioHeight()
        viewModel.verticalScrollPercent = model.canvasVerticalScrollPercent()
        viewModel.horizontalScrollPercent = model.canvasHorizontalScrollPercent()
        // Clamps the step to at least 1, so a model reporting 0 or a negative step is stored as 1.
        viewModel.pptStep = Math.max(model.pptStep(), 1)
        viewModel.whiteboardID = model.id()
        viewModel.name = model.name()
        viewModel.scaleFactor = model.canvasScaleFactor()
        viewModel.horizontalScalePercent = model.canvasXOffSetPercent()
        viewModel.verticalScalePercent = model.canvasYOffSetPercent()
        viewModel.zOrder = model.zOrder()
        viewModel.createTime = model.createTime()
        viewModel.h5Extra = model.h5Extra()
        // Runs last so the parsed content adds fileInfo, pageCount, roomId and uniqueId on top of
        // the fields copied above; empty or malformed content leaves those fields as they were.
        ContentSerializer.parseContent(model.content(), viewModel)
    }

    val whiteboardId: Long get() = viewModel.whiteboardID

    internal fun setParent(parent: ScrollWhiteboardViewParent) {
        this.parentRef = WeakReference(parent)
    }

    fun clearParent() {
        // Clears the referent but keeps the field, so later forwards find no container; calling
        // setParent installs a fresh reference.
        parentRef?.clear()
    }

    // ── Scroll answer and cursor settings ──

    fun onScrollCanvas(errorCode: Int, horizontalScrollPercent: Float, verticalScrollPercent: Float, pptStep: Int) {
        Logger.i(
            Logger.KEY_VIEW,
            "onScrollCanvas()",
            254,
            "",
            "",
            "horizontalPercent=$horizontalScrollPercent, verticalPercent=$verticalScrollPercent, currentStep=$pptStep, Model=$viewModel"
        )
        // Stores the answered position before forwarding, so viewModel already holds it when the
        // container handles the result; unlike onCanvasScrolled, this method computes no
        // position-changed flag.
        viewModel.horizontalScrollPercent = horizontalScrollPercent
        viewModel.verticalScrollPercent = verticalScrollPercent
        viewModel.pptStep = pptStep
        parentRef?.get()?.onScrollCanvas(errorCode, horizontalScrollPercent, verticalScrollPercent, pptStep)
    }

    fun setCustomCursorEnabled(enabled: Boolean) {
        parentRef?.get()?.setCustomCursorEnabled(enabled)
    }

    fun setRemoteCursorVisible(visible: Boolean) {
        parentRef?.get()?.setRemoteCursorVisible(visible)
    }

    // ── Scroll callback ──

    fun onCanvasScrolled(horizontalPercent: Float, verticalPercent: Float, pptStep: Int) {
        Logger.i(
            Logger.KEY_VIEW,
            "onCanvasScrolled()",
            273,
            "",
            "",
            "horizontalPercent=$horizontalPercent, verticalPercent=$verticalPercent, Model=$viewModel"
        )
        val positionChanged: Boolean
        // For paged file types (512, 4096) only a change of the page counts as a move.
        if ((viewModel.fileInfo.fileType == 512 || viewModel.fileInfo.fileType == 4096) && viewModel.pageCount != 0) {
            // Compares page indices instead of raw percents, for example with pageCount 10: moving
            // from 0.31 to 0.34 gives round(3.1)=3 and round(3.4)=3, so the flag is false; moving
            // from 0.34 to 0.36 gives 3 against 4, so it is true. A pageCount of 0 uses the plain
            // comparison instead.
            positionChanged = round(verticalPercent * viewModel.pageCount).toInt() != round(viewModel.verticalScrollPercent * viewModel.pageCount).toInt()
        } else {
            // Any exact difference in either percent counts as a move, however small.
            positionChanged = verticalPercent != viewModel.verticalScrollPercent || horizontalPercent != viewModel.horizontalScrollPercent
        }
        // The snapshot is overwritten only after positionChanged is computed, because that check
        // needs the previous percents.
        viewModel.horizontalScrollPercent = horizontalPercent
        viewModel.verticalScrollPercent = verticalPercent
        viewModel.pptStep = pptStep
        parentRef?.get()?.onCanvasScrolled(horizontalPercent, verticalPercent, pptStep, positionChanged)
    }

    fun onH5ExtraChanged(whiteboardId: Long, h5Extra: String?) {
        // Only the h5Extra string is forwarded, to drive playback; viewModel.h5Extra is not
        // updated here, and the whiteboardId argument is not used.
        parentRef?.get()?.playAnimation(h5Extra)
    }

    fun onToolTypeChanged(oldToolType: Int, newToolType: Int) {
        parentRef?.get()?.onToolTypeChanged(oldToolType, newToolType)
    }

    fun onCanvasScaled(horizontalScalePercent: Float, verticalScalePercent: Float, scaleFactor: Float) {
        // Overwrites the snapshot's scale fields before the container rescales, so the view state
        // matches what is drawn.
        viewModel.verticalScalePercent = verticalScalePercent
        viewModel.horizontalScalePercent = horizontalScalePercent
        viewModel.scaleFactor = scaleFactor
        parentRef?.get()?.scaleCanvas(horizontalScalePercent, verticalScalePercent, scaleFactor)
    }

    fun setZOrder(zOrder: Long) {
        // Updates only the snapshot; the container is not notified.
        viewModel.zOrder = zOrder
    }

    // ── Graphic callbacks ──

    fun onPointsUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<PointF>) {
        parentRef?.get()?.addPenGraphic(graphicId, graphicProperties, points)
    }

    fun onLaserUpdated(graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, point: Point) {
        parentRef?.get()?.addLaserGraphic(graphicId, graphicProperties, point)
    }

    fun onTextAdded(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, text: String) {
        parentRef?.get()?.addTextGraphic(graphicId, graphicProperties, pointBegin, text)
    }

    fun onLineUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        parentRef?.get()?.addLineGraphic(graphicId, graphicProperties, pointBegin, pointEnd)
    }

    fun onEllipseUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        parentRef?.get()?.addEllipseGraphic(graphicId, graphicProperties, pointBegin, pointEnd)
    }

    fun onRectUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point) {
        parentRef?.get()?.addRectGraphic(graphicId, graphicProperties, pointBegin, pointEnd)
    }

    fun onImageAdded(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, pointBegin: Point, pointEnd: Point, url: String, hash: String) {
        parentRef?.get()?.addImageGraphic(graphicId, graphicProperties, pointBegin, pointEnd, url, hash)
    }

    fun onBackgroundUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, url: String?, hash: String?, fitMode: Int) {
        parentRef?.get()?.addBackgroundGraphic(graphicId, graphicProperties, url, hash, fitMode)
    }

    fun onClear(whiteboardId: Long, userId: String, userName: String) {
        parentRef?.get()?.clearAll()
    }

    fun onItemDeleted(whiteboardId: Long, graphicId: Long, userId: String, userName: String) {
        parentRef?.get()?.removeGraphic(graphicId)
    }

    fun onItemZOrderChanged(whiteboardId: Long, graphicId: Long, zOrder: Long) {
        parentRef?.get()?.setGraphicZOrder(graphicId, zOrder)
    }

    fun onItemMoved(whiteboardId: Long, graphicId: Long, dstPos: Point, userId: String, userName: String) {
    }

    /**
     * Updates the snapshot the same way as onCanvasScaled, but passes the request's errorCode to
     * the container through onScaleResult instead of scaleCanvas.
     */
    fun onScaleCanvas(errorCode: Int, horizontalScalePercent: Float, verticalScalePercent: Float, scaleFactor: Float) {
        viewModel.verticalScalePercent = verticalScalePercent
        viewModel.horizontalScalePercent = horizontalScalePercent
        viewModel.scaleFactor = scaleFactor
        parentRef?.get()?.onScaleResult(errorCode, horizontalScalePercent, verticalScalePercent, scaleFactor)
    }

    fun getWhiteboardView(): ZegoWhiteboardView? {
        // Returns null when no container is attached or it has been collected; otherwise casts the
        // container's own parent view to ZegoWhiteboardView.
        val parent = parentRef?.get() ?: return null
        return parent.parent as ZegoWhiteboardView
    }

    fun onCursorUpdated(whiteboardId: Long, graphicId: Long, graphicProperties: ZegoWhiteboardGraphicProperties, points: Array<Point>, info: ZegoWhiteboardCursorInfo?) {
        parentRef?.get()?.addCursorGraphic(graphicId, graphicProperties, points, info)
    }

    // ── Manager notifications ──

    fun onManagerCleared() {
        parentRef?.get()?.onManagerCleared()
    }

    fun requestScaleSync() {
        parentRef?.get()?.requestScaleSync()
    }

    fun syncScaleToServer() {
        parentRef?.get()?.syncScaleToServer()
    }

    // ── Content JSON serialization ──

    companion object ContentSerializer {

        /**
         * Omits room_id or unique_id when they are empty and writes file_info only when fileID is
         * nonempty, but always writes the page count. So a model with nothing else set and
         * pageCount 0 becomes {"whiteboard_page_count":0}.
         */
        fun toContentJson(model: ZegoWhiteboardViewModel): String {
            val json = JSONObject()
            val fileInfoJson = JSONObject()
            if (model.roomId.isNotEmpty()) {
                json.put("room_id", model.roomId)
            }
            if (model.uniqueId.isNotEmpty()) {
                json.put("unique_id", model.uniqueId)
            }
            json.put("whiteboard_page_count", model.pageCount)
            if (model.fileInfo.fileID.isNotEmpty()) {
                fileInfoJson.put("file_id", model.fileInfo.fileID)
                fileInfoJson.put("file_name", model.fileInfo.fileName)
                fileInfoJson.put("auth_key", model.fileInfo.authKey)
                fileInfoJson.put("file_type", model.fileInfo.fileType)
                json.put("file_info", fileInfoJson)
            }
            return json.toString()
        }

        fun parseContent(content: String?, model: ZegoWhiteboardViewModel) {
            // Null or empty content returns at once and leaves the model untouched.
            if (content == null || content.isEmpty()) return
            // A JSONException, for example from malformed text or a non-integer page count, stops
            // the remaining steps; fields already assigned keep their new values.
            try {
                val json = JSONObject(content)
                val fileInfoStr = json.optString("file_info")
                // optString returns an empty string when file_info is absent, so the nested object
                // is read only when present; missing inner keys become empty strings, and
                // file_type becomes 0.
                if (fileInfoStr.isNotEmpty()) {
                    val fileInfo = JSONObject(json.optString("file_info"))
                    model.fileInfo.fileID = fileInfo.optString("file_id")
                    model.fileInfo.fileName = fileInfo.optString("file_name")
                    model.fileInfo.authKey = fileInfo.optString("auth_key")
                    model.fileInfo.fileType = fileInfo.optInt("file_type")
                }
                // The has() checks leave existing values in place when a key is absent.
                if (json.has("whiteboard_page_count")) {
                    model.pageCount = json.getInt("whiteboard_page_count")
                }
                if (json.has("room_id")) {
                    model.roomId = json.getString("room_id")
                }
                if (json.has("unique_id")) {
                    model.uniqueId = json.getString("unique_id")
                }
            } catch (e: JSONException) {
                // ignore
            }
        }
    }
}
