/*
 * Wraps the ZegoWhiteboard engine singleton: most methods log a request and forward it to
 * ZegoWhiteboard.getInstance(), and asynchronous requests are tracked by the sequence number the
 * engine returns. A positive number stores the caller's listener in one of seven SparseArrays
 * keyed by that number, while zero or less calls the listener at once with
 * ZegoWhiteboardViewErrorInternal. init installs ZegoCallbackRelay and CanvasCallbackRelay, which
 * receive engine events, pass them to the global callback or canvasCallback, and hand each
 * sequenced result to its stored listener before removing it. Results therefore reach listeners
 * only between init and unInit, and unInit drops every pending listener and detaches both relays.
 * The object also keeps permission flags read from auth-change JSON and one reusable scale object
 * for scaleCanvas.
 */
package im.zego.zegowhiteboard.core

import android.graphics.Point
import android.graphics.PointF
import android.util.SparseArray
import com.zego.edu.whiteboard.IZegoWhiteboardCallback
import com.zego.edu.whiteboard.IZegoWhiteboardCanvasCallback
import com.zego.edu.whiteboard.ZegoWhiteboard
import com.zego.edu.whiteboard.ZegoWhiteboardCanvas
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardModel
import com.zego.edu.whiteboard.ZegoWhiteboardScale
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.utils.Logger
import org.json.JSONObject

/**
 * Being a Kotlin object, every field below is a single process-wide instance, so the listener
 * maps, permission flags and scale state are shared by every caller and by both relays.
 */
internal object WhiteboardManager {

    /**
     * Alerts the application of various important events.
     */
    var callback: IZegoWhiteboardCallback? = null
    /**
     * Receives every drawing event forwarded by CanvasCallbackRelay, which never uses callback. It
     * is not cleared by unInit, so it stays set across a later init.
     */
    var canvasCallback: IZegoWhiteboardCanvasCallback? = null

    /**
     * userExpand manager callback result.
     */
    var managerListener: IZegoWhiteboardManagerListener? = null
    /**
     * Set only by init and cleared by unInit.
     */
    var initListener: IZegoWhiteboardInitListener? = null
        /**
         * Only init and unInit assign this, so no outside code can swap it while an init result is
         * pending.
         */
        private set

    /**
     * The create callback
     */
    private val createListeners = SparseArray<CreateListener>()

    /**
     * The destroy callback
     */
    private val destroyListeners = SparseArray<DestroyCallback>()

    /**
     * The setZOrder callback.
     */
    private val switchListeners = SparseArray<SwitchCallback>()

    /**
     * The file upload callback.
     */
    private val uploadListeners = SparseArray<UploadListener>()

    /**
     * The list callback.
     */
    private val listListeners = SparseArray<GetListListener>()

    /**
     * The file download callback.
     */
    private val downloadListeners = SparseArray<DownloadListener>()

    /**
     * The canvas scroll callback
     */
    private val scrollListeners = SparseArray<CanvasScrollListener>()

    /**
     * Permission flags start as allowed and are changed only by the two auth-change relays.
     * Nothing here resets them, so the last values survive unInit and a later init.
     */
    var scaleAuth = true
    /**
     * scaleAuth and scrollAuth are written only by onWhiteboardAuthChanged, from the "scale" and
     * "scroll" keys.
     */
    var scrollAuth = true
    /**
     * clearAuth through updateAuth are written only by onWhiteboardGraphicAuthChanged, one flag
     * per JSON key. A message without a key leaves that flag as it was.
     */
    var clearAuth = true
    var createAuth = true
    var deleteAuth = true
    var moveAuth = true
    var updateAuth = true

    /**
     * One instance reused by every scaleCanvas call: its three fields are overwritten and then the
     * same object is handed to the engine. It starts with a factor of 1.0; the offsets keep
     * whatever ZegoWhiteboardScale gives them until the first scaleCanvas.
     */
    private val scaleState = ZegoWhiteboardScale().apply { mScaleFactor = 1.0f }

    /**
     * Sets the listener first, then the two relays, and only then calls ZegoWhiteboard.init(), so
     * that the onInit result can travel through ZegoCallbackRelay.onInit to initListener. Each
     * call creates new relay objects; they carry no state of their own and read this object's
     * fields when events arrive.
     */
    fun init(listener: IZegoWhiteboardInitListener?) {
        Logger.i(Logger.KEY_MANAGER, "init()", 32, "", "", "init() called with: initListener = $listener")
        this.initListener = listener
        // The relays must be in place before ZegoWhiteboard.init() below, because the init result
        // reaches initListener only through ZegoCallbackRelay.onInit.
        ZegoWhiteboard.getInstance().setCallback(ZegoCallbackRelay())
        ZegoWhiteboard.getInstance().setCanvasCallback(CanvasCallbackRelay())
        ZegoWhiteboard.init()
    }

    /**
     * 取消初始化
     */
    fun unInit() {
        Logger.i(Logger.KEY_MANAGER, "unInit()", 83, "", "", "unInit() called")
        // Pending listeners are discarded without being called, so anyone still waiting on a
        // create, destroy, switch, upload, list, download or scroll result never hears back. A
        // later init starts with all seven maps empty.
        createListeners.clear()
        destroyListeners.clear()
        switchListeners.clear()
        uploadListeners.clear()
        listListeners.clear()
        downloadListeners.clear()
        scrollListeners.clear()

        // initListener is cleared and both relays detached before the engine is shut down.
        // callback, canvasCallback and managerListener are not touched here.
        initListener = null
        ZegoWhiteboard.getInstance().setCallback(null)
        ZegoWhiteboard.getInstance().setCanvasCallback(null)
        ZegoWhiteboard.unInit()
    }

    /**
     * 获取 canvas
     */
    fun getCanvas(whiteboardId: Long): ZegoWhiteboardCanvas {
        // Returns the engine's canvas for the id without logging or checking.
        return ZegoWhiteboard.getInstance().getCanvas(whiteboardId)
    }

    /**
     * 创建 model
     */
    fun createModel(mode: Int): ZegoWhiteboardModel {
        // Forwards the mode to the engine and returns the new model unchanged.
        return ZegoWhiteboard.getInstance().createModel(mode)
    }

    /**
     * Returns the engine's result code as it stands; no listener is involved.
     */
    fun resize(whiteboardId: Long, width: Int, height: Int): Int {
        Logger.i(Logger.KEY_MANAGER, "resize()", 115, "", "", " whiteboardId = $whiteboardId, width = $width, height = $height")
        return ZegoWhiteboard.getInstance().resize(whiteboardId, width, height)
    }

    /**
     * 设置 viewport size
     */
    fun setViewportSize(whiteboardId: Long, width: Int, height: Int): Int {
        Logger.i(
            Logger.KEY_MANAGER,
            "setViewportSize()",
            127,
            "",
            "",
            " whiteboardId = $whiteboardId, width = $width, height = $height"
        )
        return ZegoWhiteboard.getInstance().setViewportSize(whiteboardId, width, height)
    }

    /**
     * Create whiteboard view.
     *
     * @param whiteboardViewModel whiteboard view model
     * @param setDefault          set default
     * @param width               containing width
     * @param height              containing height
     * @param listener            the create callback
     */
    fun createWhiteboardView(
        whiteboardViewModel: ZegoWhiteboardModel,
        setDefault: Boolean,
        width: Int,
        height: Int,
        listener: CreateListener
    ) {
        // Same pattern as destroy, switch, list, upload, download and scroll: the engine returns a
        // sequence number, and the asynchronous answer later arrives in ZegoCallbackRelay carrying
        // that same number.
        Logger.i(
            Logger.KEY_MANAGER,
            "createWhiteboardView()",
            90,
            "",
            "",
            "whiteboardViewModel = ${whiteboardViewModel.name()}, listener = $listener"
        )
        // setDefault, width and height go to the engine as given. Only the model name appears in the
        // log.
        val seq = ZegoWhiteboard.getInstance().create(whiteboardViewModel, setDefault, width, height)
        // A sequence number of zero or less means the engine did not accept the request. The
        // listener is called synchronously with that number, the internal error code and a null
        // model, and nothing is stored. For example, seq 0 leads to onCreate(0,
        // ZegoWhiteboardViewErrorInternal, null) before this method returns.
        if (seq <= 0) {
            listener.onCreate(seq, ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal, null)
            Logger.e(Logger.KEY_ERROR, "create()", 83, "", "", "seq <= 0")
        } else {
            // Kept until ZegoCallbackRelay.onCreate finds it by the same seq and removes it, or
            // until unInit. Putting a second listener under an equal seq replaces the first one in
            // the SparseArray.
            createListeners.put(seq, listener)
        }
    }

    /**
     * Destroy whiteboard view.
     *
     * @param whiteboardId whiteboard view id
     * @param listener     the destroy callback
     */
    fun destroyWhiteboardView(whiteboardId: Long, listener: DestroyCallback) {
        Logger.i(
            Logger.KEY_MANAGER,
            "destroyWhiteboardView()",
            92,
            "",
            "",
            "whiteboardId = $whiteboardId, listener = $listener"
        )
        // On failure the listener receives the whiteboardId it asked about, so it can tell which
        // destroy failed even though no sequence number was issued.
        val seq = ZegoWhiteboard.getInstance().destroy(whiteboardId)
        if (seq <= 0) {
            Logger.e(Logger.KEY_ERROR, "destroy()", 100, "", "", "seq <= 0")
            // The listener runs on the calling thread here, before this method returns.
            listener.onDestroy(seq, ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal, whiteboardId)
        } else {
            destroyListeners.put(seq, listener)
        }
    }

    /**
     * The engine's switchModel result comes back as onSetWhiteBoardZOrder, so the stored
     * SwitchCallback is answered from that relay method rather than from a switch-specific one.
     */
    fun switchWhiteboardView(whiteboardId: Long, listener: SwitchCallback) {
        Logger.i(
            Logger.KEY_MANAGER,
            "switchWhiteboardView()",
            172,
            "",
            "",
            "whiteboardId = $whiteboardId, listener = $listener"
        )
        val seq = ZegoWhiteboard.getInstance().switchModel(whiteboardId)
        if (seq <= 0) {
            Logger.e(Logger.KEY_ERROR, "switchModel()", 182, "", "", "seq <= 0")
            // With no result from the engine there is no z-order to report, so 0L is passed in its
            // place.
            listener.onSetWhiteBoardZOrder(seq, ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal, whiteboardId, 0L)
        } else {
            switchListeners.put(seq, listener)
        }
    }

    /**
     * Get whiteboard view list.
     *
     * @param listener the list callback
     */
    fun getWhiteboardViewList(listener: GetListListener) {
        Logger.i(Logger.KEY_MANAGER, "getWhiteboardViewList()", 149, "", "", "listener = $listener")
        // The list itself arrives later in ZegoCallbackRelay.onGetList; on immediate failure the
        // listener gets a null list instead of an empty array.
        val seq = ZegoWhiteboard.getInstance().getList()
        if (seq <= 0) {
            Logger.e(Logger.KEY_ERROR, "getWhiteboardViewList()", 152, "", "", "seq <= 0")
            listener.onGetList(seq, ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal, null)
        } else {
            listListeners.put(seq, listener)
        }
    }

    /**
     * Only the engine's return code comes back here. The later onAppendH5Extra and
     * onAppendH5Extra2 results go to the global callback alone, since no per-call listener is
     * stored.
     */
    fun appendH5Extra(whiteboardId: Long, h5Extra: String?): Int {
        Logger.i(Logger.KEY_MANAGER, "appendH5Extra()", 215, "", "", "whiteboardId = $whiteboardId, h5Extra = $h5Extra")
        return ZegoWhiteboard.getInstance().appendH5Extra(whiteboardId, h5Extra)
    }

    /**
     * The listener is optional. On immediate failure it is called only when present, and the
     * failure report echoes the requested percentages and pptStep, not any engine state.
     */
    fun scrollCanvas(
        whiteboardId: Long,
        horizontalPercent: Float,
        verticalPercent: Float,
        pptStep: Int,
        listener: CanvasScrollListener?
    ) {
        Logger.i(
            Logger.KEY_VIEW,
            "scrollCanvas()",
            228,
            whiteboardId.toString(),
            "",
            "whiteboardId = $whiteboardId, horizontalPercent = $horizontalPercent, verticalPercent = $verticalPercent, pptStep = $pptStep"
        )
        // The result arrives in ZegoCallbackRelay.onScrollCanvas with this seq.
        val seq = ZegoWhiteboard.getInstance()
            .scrollCanvas(whiteboardId, horizontalPercent, verticalPercent, pptStep)
        if (seq <= 0) {
            if (null != listener) {
                listener.onScrollCanvas(
                    seq,
                    ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal,
                    whiteboardId,
                    horizontalPercent,
                    verticalPercent,
                    pptStep
                )
            }
        } else {
            // A null listener is stored too. The relay's safe call then does nothing for it, and
            // its remove still frees the slot.
            scrollListeners.put(seq, listener)
        }
    }

    /**
     * Passes the two ratios straight to the engine with no logging and no return value.
     */
    fun loadCurrentGraphics(whiteboardId: Long, widthRatio: Float, heightRatio: Float) {
        ZegoWhiteboard.getInstance()
            .loadCurrentGraphics(whiteboardId, widthRatio, heightRatio)
    }

    /**
     * Returns the engine's result code so the caller can tell whether the directory was accepted.
     */
    fun setCacheDirectory(directory: String): Int {
        Logger.i(Logger.KEY_MANAGER, "setCacheDirectory()", 243, "", "", "directory:$directory")
        return ZegoWhiteboard.getInstance().setCacheDirectory(directory)
    }

    fun clearCache() {
        Logger.i(Logger.KEY_MANAGER, "clearCache()", 251, "", "", "")
        // Runs synchronously against the engine and reports nothing back.
        ZegoWhiteboard.getInstance().clearCache()
    }

    /**
     * Upload file.
     *
     * @param filePath the file path
     * @param type     the file type
     * @param listener the upload callback
     */
    fun uploadFile(filePath: String, type: Int, listener: UploadListener) {
        Logger.i(Logger.KEY_MANAGER, "uploadFile()", 173, "", "", "address = $filePath")
        // One upload can produce several reports under the same seq, so the listener stays
        // registered until an error or the finished report, as onUploadFile shows.
        val seq = ZegoWhiteboard.getInstance().uploadFile(filePath, type)
        if (seq <= 0) {
            Logger.e(Logger.KEY_ERROR, "uploadFile()", 176, "", "", "")
            // The failure report uses neutral values: not finished, rate 0 and empty file id, url
            // and hash.
            listener.onUploadFile(seq, ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal, false, 0f, "", "", "")
        } else {
            uploadListeners.put(seq, listener)
        }
    }

    /**
     * Download file for create whiteboard.
     *
     * @param url      the file url
     * @param type     the file type
     * @param hash     the file hash
     * @param listener the download listener
     * @return >0 success other fail
     */
    fun downloadFile(url: String, hash: String, type: Int, listener: DownloadListener): Int {
        Logger.i(Logger.KEY_MANAGER, "downloadFile()", 191, "", "", "url = $url，type:$type ,hash:$hash")
        // As with uploads, progress reports share this seq until the download ends.
        val seq = ZegoWhiteboard.getInstance().downloadFile(url, hash, type)
        if (seq <= 0) {
            Logger.e(Logger.KEY_ERROR, "downloadFile()", 194, "", "", "downloadFile error,url = $url，type:$type ,hash:$hash")
            // The failure report says not finished, rate 0 and an empty address.
            listener.onDownloadFile(seq, ZegoWhiteboardConstants.ZegoWhiteboardViewErrorInternal, false, 0f, "")
        } else {
            downloadListeners.put(seq, listener)
        }
        // The sequence number is returned so the caller can later pass it to cancelDownloadFile.
        // Zero or less means the listener has already been called with the failure.
        return seq
    }

    /**
     * The listener is removed before the engine is told to cancel, so any report for this seq that
     * still arrives reaches only the global callback. An unknown seq makes the remove a no-op.
     */
    fun cancelDownloadFile(seq: Int) {
        Logger.i(Logger.KEY_MANAGER, "cancelDownloadFile()", 294, "", "", "")
        downloadListeners.remove(seq)
        ZegoWhiteboard.getInstance().cancelDownloadFile(seq)
    }

    /**
     * These wrappers take a non-null id list, while canOperateGraphic itself accepts null.
     */
    fun canUpdateGraphic(whiteboardId: Long, graphicIdList: String): Boolean {
        // Each of these wrappers passes one fixed operate type to canOperateGraphic: 4 for
        // update, 2 for create and 8 for move.
        return canOperateGraphic(4, whiteboardId, graphicIdList)
    }

    fun canCreateGraphic(whiteboardId: Long, graphicIdList: String): Boolean {
        return canOperateGraphic(2, whiteboardId, graphicIdList)
    }

    fun canMoveGraphic(whiteboardId: Long, graphicIdList: String): Boolean {
        return canOperateGraphic(8, whiteboardId, graphicIdList)
    }

    /**
     * The answer comes from the engine and is logged together with its inputs. The createAuth,
     * moveAuth and updateAuth flags of this object are not consulted here.
     */
    fun canOperateGraphic(operateType: Int, whiteboardId: Long, graphicIdList: String?): Boolean {
        val can = ZegoWhiteboard.getInstance().canOperateGraphic(operateType, whiteboardId, graphicIdList)
        Logger.i(
            Logger.KEY_MANAGER,
            "canOperateGraphic()",
            332,
            whiteboardId.toString(),
            "",
            "operateType = $operateType, whiteboardId = $whiteboardId, graphic_id_list = $graphicIdList,returned:$can"
        )
        return can
    }

    /**
     * Writes the request into the shared scaleState and passes that object on. For example,
     * scaleCanvas(id, 2.0f, 0.5f, 0.25f) leaves scaleState holding factor 2.0 and offsets 0.5 and
     * 0.25 until the next call. The engine's answer comes back later in onScaleCanvas, which does
     * not write to scaleState.
     */
    fun scaleCanvas(
        whiteboardId: Long,
        scaleFactor: Float,
        xOffsetPercent: Float,
        yOffsetPercent: Float
    ) {
        Logger.i(
            Logger.KEY_MANAGER,
            "scaleCanvas()",
            390,
            whiteboardId.toString(),
            "",
            "scaleFactor = $scaleFactor, xOffsetPercent = $xOffsetPercent, yOffsetPercent = $yOffsetPercent"
        )
        scaleState.mXOffsetPercent = xOffsetPercent
        scaleState.mYOffsetPercent = yOffsetPercent
        scaleState.mScaleFactor = scaleFactor
        ZegoWhiteboard.getInstance().scaleCanvas(whiteboardId, scaleState)
    }

    /**
     * Returns whatever the engine reports for that whiteboard, which may be null. It does not read
     * scaleState.
     */
    fun getScaleFactor(whiteboardId: Long): ZegoWhiteboardScale? {
        return ZegoWhiteboard.getInstance().getScaleFactor(whiteboardId)
    }

    /**
     * Builds the text used in the graphic log lines. The value printed under the isHandWriting
     * label is stroke().
     */
    fun describeGraphicProperties(graphicProperties: ZegoWhiteboardGraphicProperties): String {
        return "graphicProperties = pos:${graphicProperties.pos()},size:${graphicProperties.size()},color:${graphicProperties.color()}, zorder:${graphicProperties.zOrder()},operatorName:${graphicProperties.operatorName()},isEndDraw:${graphicProperties.isEndDraw},isHandWriting:${graphicProperties.stroke()}"
    }

    /**
     * Receives engine events and results after init. For results that have per-call listeners the
     * steps are: log, log an error for a non-zero code, notify the global callback, call the
     * listener stored under seq, then remove it. onScrollCanvas calls the listener before the
     * global callback.
     */
    internal class ZegoCallbackRelay :
        IZegoWhiteboardCallback {

        /**
         * The only relay method that passes the engine's error code through
         * ErrorCodeMapper.convertCode; every other method forwards the raw code. The global
         * callback is not told about init.
         */
        override fun onInit(seq: Int, errorCode: Int) {
            Logger.i(Logger.KEY_MANAGER, "onInit()", 359, "", "", "errorCode = $errorCode")
            initListener?.onInit(ErrorCodeMapper.convertCode(errorCode))
        }

        /**
         * The model's id and name are read for the log before any callback runs, so this relies on
         * the engine always passing a model, even for a failed create.
         */
        override fun onCreate(seq: Int, errorCode: Int, whiteboard: ZegoWhiteboardModel) {
            Logger.i(
                Logger.KEY_MODULE,
                "onCreate()",
                333,
                whiteboard.id().toString(),
                "",
                "seq = $seq, errorCode = $errorCode, whiteboard = ${whiteboard.id()},${whiteboard.name()}"
            )
            if (errorCode != 0) {
                Logger.e(Logger.KEY_ERROR, "onCreate()", 216, "", "", "")
            }
            callback?.onCreate(seq, errorCode, whiteboard)
            // A seq with no stored listener, for example one issued before unInit cleared the
            // maps, yields null and is skipped. The remove after it is then a no-op.
            createListeners[seq]?.onCreate(seq, errorCode, whiteboard)
            createListeners.remove(seq)
        }

        override fun onDestroy(seq: Int, errorCode: Int, whiteboardId: Long) {
            Logger.i(
                Logger.KEY_MODULE,
                "onDestroy()",
                377,
                whiteboardId.toString(),
                "",
                "seq = $seq, errorCode = $errorCode, whiteboardId = $whiteboardId"
            )
            if (errorCode != 0) {
                Logger.e(Logger.KEY_ERROR, "onDestroy()", 244, "", "", "")
            }
            callback?.onDestroy(seq, errorCode, whiteboardId)
            // The destroy listener is reached only after the global callback has seen the same
            // result.
            destroyListeners[seq]?.onDestroy(seq, errorCode, whiteboardId)
            destroyListeners.remove(seq)
        }

        /**
         * Only the size of the list is logged; the array itself goes on to both receivers.
         */
        override fun onGetList(seq: Int, errorCode: Int, whiteboardList: Array<ZegoWhiteboardModel>) {
            Logger.i(
                Logger.KEY_MODULE,
                "onGetList()",
                295,
                "",
                "",
                "seq = $seq, errorCode = $errorCode, whiteboardList = ${whiteboardList.size}"
            )
            if (errorCode != 0) {
                Logger.e(Logger.KEY_ERROR, "onGetList()", 302, "", "", "")
            }
            callback?.onGetList(seq, errorCode, whiteboardList)
            // The listener receives the engine's array as it is, not a copy made here.
            listListeners[seq]?.onGetList(
                seq,
                errorCode,
                whiteboardList
            )
            listListeners.remove(seq)
        }

        /**
         * Operator and permission results are forwarded to the global callback only, without
         * logging and without any per-call listener.
         */
        override fun onAddOperator(
            seq: Int,
            errorCode: Int,
            whiteboardId: Long,
            userId: String,
            operatorCount: Int
        ) {
            callback?.onAddOperator(
                seq,
                errorCode,
                whiteboardId,
                userId,
                operatorCount
            )
        }

        override fun onRemoveOperator(seq: Int, errorCode: Int, whiteboardId: Long, userId: String) {
            callback?.onRemoveOperator(seq, errorCode, whiteboardId, userId)
        }

        override fun onSetPermissions(seq: Int, errorCode: Int, whiteboardId: Long, userId: String, permission: Int) {
            callback?.onSetPermissions(
                seq,
                errorCode,
                whiteboardId,
                userId,
                permission
            )
        }

        /**
         * Unlike create, destroy, list and switch, the stored scroll listener is called and
         * removed before the global callback is notified.
         */
        override fun onScrollCanvas(
            seq: Int,
            errorCode: Int,
            whiteboardId: Long,
            horizontalPercent: Float,
            verticalPercent: Float,
            currentStep: Int
        ) {
            Logger.i(
                Logger.KEY_MODULE,
                "onScrollCanvas()",
                379,
                whiteboardId.toString(),
                "",
                "seq = $seq, errorCode = $errorCode, whiteboardId = $whiteboardId, horizontalPercent = $horizontalPercent, verticalPercent = $verticalPercent, currentStep = $currentStep"
            )
            // An error is logged, but the listener and callback still receive the result with its
            // raw error code.
            if (errorCode != 0) {
                Logger.e(Logger.KEY_ERROR, "onScrollCanvas()", 386, "", "", "")
            }
            scrollListeners[seq]?.onScrollCanvas(
                seq, errorCode, whiteboardId,
                horizontalPercent, verticalPercent, currentStep
            )
            scrollListeners.remove(seq)
            callback?.onScrollCanvas(
                seq, errorCode, whiteboardId,
                horizontalPercent, verticalPercent, currentStep
            )
        }

        /**
         * The scale result goes to the global callback only; scaleCanvas stores no listener.
         */
        override fun onScaleCanvas(
            seq: Int,
            errorCode: Int,
            whiteboardId: Long,
            offsetXPercent: Float,
            offsetYPercent: Float,
            scaleFactor: Float
        ) {
            Logger.i(
                Logger.KEY_MODULE,
                "onScaleCanvas()",
                579,
                whiteboardId.toString(),
                "",
                "seq = $seq, errorCode = $errorCode, whiteboardId = $whiteboardId, offset_x_Percent = $offsetXPercent, offset_y_Percent = $offsetYPercent, scale_Factor = $scaleFactor"
            )
            callback?.onScaleCanvas(
                seq, errorCode, whiteboardId, offsetXPercent,
                offsetYPercent, scaleFactor
            )
        }

        /**
         * This answers switchWhiteboardView: the SwitchCallback stored under seq is called after
         * the global callback and then removed.
         */
        override fun onSetWhiteBoardZOrder(seq: Int, errorCode: Int, whiteboardId: Long, zOrder: Long) {
            Logger.i(
                Logger.KEY_MODULE,
                "onSetWhiteBoardZOrder()",
                613,
                whiteboardId.toString(),
                "",
                "seq = $seq, errorCode = $errorCode, whiteboardId = $whiteboardId, zOrder = $zOrder"
            )
            callback?.onSetWhiteBoardZOrder(seq, errorCode, whiteboardId, zOrder)
            switchListeners[seq]?.onSetWhiteBoardZOrder(
                seq, errorCode, whiteboardId, zOrder
            )
            switchListeners.remove(seq)
        }

        /**
         * Forwarded without logging.
         */
        override fun onSetExtra(seq: Int, errorCode: Int, whiteboardId: Long) {
            callback?.onSetExtra(seq, errorCode, whiteboardId)
        }

        /**
         * Change notices like this one carry no seq, so only the global callback can receive them.
         */
        override fun onExtraChanged(whiteboardId: Long, extra: String?) {
            Logger.i(Logger.KEY_MODULE, "onExtraChanged()", 569, whiteboardId.toString(), "", "extra = $extra")
            callback?.onExtraChanged(whiteboardId, extra)
        }

        override fun onAppendH5Extra(seq: Int, errorCode: Int, whiteboardId: Long) {
            Logger.i(
                Logger.KEY_MODULE,
                "onAppendH5Extra()",
                576,
                whiteboardId.toString(),
                "",
                "seq = $seq, errorCode = $errorCode whiteboardId = $whiteboardId"
            )
            callback?.onAppendH5Extra(seq, errorCode, whiteboardId)
        }

        override fun onAppendH5Extra2(seq: Int, errorCode: Int, whiteboardId: Long, h5Extra: String) {
            Logger.i(
                Logger.KEY_MODULE,
                "onAppendH5Extra2()",
                583,
                whiteboardId.toString(),
                "",
                "seq = $seq, errorCode = $errorCode whiteboardId = $whiteboardId,h5Extra:$h5Extra"
            )
            callback?.onAppendH5Extra2(seq, errorCode, whiteboardId, h5Extra)
        }

        override fun onH5ExtraAppended(whiteboardId: Long, extra: String?) {
            Logger.i(Logger.KEY_MODULE, "onH5ExtraAppended()", 590, whiteboardId.toString(), "", "extra = $extra")
            callback?.onH5ExtraAppended(whiteboardId, extra)
        }

        /**
         * The raw JSON goes to the global callback before it is parsed here. If the text is not a
         * JSON object, JSONObject throws after that callback has already run, and neither flag
         * changes. Only the integer 1 grants a permission: {"scale":0,"scroll":2} sets both
         * scaleAuth and scrollAuth to false.
         */
        override fun onWhiteboardAuthChanged(json: String) {
            Logger.i(Logger.KEY_MODULE, "onWhiteboardAuthChanged()", 570, "", "", " called with: json = $json")

            callback?.onWhiteboardAuthChanged(json)
            val jsonObject = JSONObject(json)
            // Each key is checked with has first, so a message carrying only "scroll" leaves
            // scaleAuth unchanged.
            if (jsonObject.has("scale")) {
                scaleAuth = jsonObject.getInt("scale") == 1
            }
            if (jsonObject.has("scroll")) {
                scrollAuth = jsonObject.getInt("scroll") == 1
            }
        }

        /**
         * Handles the graphic permissions the same way as onWhiteboardAuthChanged, one flag per
         * key. For example {"create":1,"delete":0} sets createAuth true and deleteAuth false and
         * leaves clearAuth, moveAuth and updateAuth as they were.
         */
        override fun onWhiteboardGraphicAuthChanged(json: String) {
            Logger.i(Logger.KEY_MODULE, "onWhiteboardGraphicAuthChanged()", 582, "", "", " called with: json = $json")

            callback?.onWhiteboardGraphicAuthChanged(json)
            val jsonObject = JSONObject(json)
            if (jsonObject.has("clear")) {
                clearAuth = jsonObject.getInt("clear") == 1
            }
            if (jsonObject.has("create")) {
                createAuth = jsonObject.getInt("create") == 1
            }
            if (jsonObject.has("delete")) {
                deleteAuth = jsonObject.getInt("delete") == 1
            }
            if (jsonObject.has("move")) {
                moveAuth = jsonObject.getInt("move") == 1
            }
            if (jsonObject.has("update")) {
                updateAuth = jsonObject.getInt("update") == 1
            }
        }

        /**
         * Called repeatedly for one upload; every report, progress included, goes to the global
         * callback first and then to the listener stored under seq.
         */
        override fun onUploadFile(
            seq: Int,
            error: Int,
            bFinsh: Boolean,
            rate: Float,
            file_id: String,
            url: String,
            hash: String
        ) {
            Logger.i(
                Logger.KEY_MODULE,
                "onUploadFile()",
                461,
                "",
                "",
                "onUploadFile() called with: seq = $seq, error = $error, bFinsh = $bFinsh, rate = $rate, file_id = $file_id, url = $url, hash = $hash"
            )
            callback?.onUploadFile(seq, error, bFinsh, rate, file_id, url, hash)
            // The lookup returns null after unInit or after an earlier final report, and then only
            // the global callback receives this report.
            uploadListeners[seq]?.onUploadFile(seq, error, bFinsh, rate, file_id, url, hash)
            // An error or the finished report removes the listener; progress reports keep it.
            if (error != 0 || bFinsh) {
                // 说明出错或已完成
                uploadListeners.remove(seq)
            }
        }

        /**
         * Progress reports share one seq; the global callback sees each of them, and the listener
         * sees them only while it is still registered.
         */
        override fun onDownloadFile(seq: Int, error: Int, finish: Boolean, rate: Float, address: String) {
            Logger.i(
                Logger.KEY_MODULE,
                "onDownloadFile()",
                481,
                "",
                "",
                "onDownloadFile() called with: seq = $seq, error = $error, finish = $finish, rate = $rate, address = $address"
            )
            callback?.onDownloadFile(seq, error, finish, rate, address)
            // Once cancelDownloadFile has removed the listener, later reports for this seq reach
            // only the global callback.
            downloadListeners[seq]?.onDownloadFile(seq, error, finish, rate, address)
            // As with uploads, progress reports keep the entry. It is removed by an error, by the
            // finished report, by cancelDownloadFile or by unInit.
            if (error != 0 || finish) {
                // 说明出错或已完成
                downloadListeners.remove(seq)
            }
        }

        /**
         * From here down, most methods are notices that carry no seq; they go to the global
         * callback alone.
         */
        override fun onRoomStatusChanged(roomID: String, status: Int) {
            Logger.i(Logger.KEY_MODULE, "onRoomStatusChanged()", 756, "", "", "roomId = $roomID, status = $status")
            callback?.onRoomStatusChanged(roomID, status)
        }

        /**
         * Logs the id and name of the added whiteboard before forwarding it.
         */
        override fun onAdded(whiteboard: ZegoWhiteboardModel) {
            Logger.i(
                Logger.KEY_MODULE,
                "onAdded()",
                537,
                whiteboard.id().toString(),
                "",
                "whiteboard = ${whiteboard.id()},${whiteboard.name()}"
            )
            callback?.onAdded(whiteboard)
        }

        override fun onRemoved(whiteboardId: Long) {
            Logger.i(Logger.KEY_MODULE, "onRemoved()", 559, whiteboardId.toString(), "", "whiteboardId = $whiteboardId")
            callback?.onRemoved(whiteboardId)
        }

        /**
         * Forwarded without logging, as are the operator and permission notices below.
         */
        override fun onContentChanged(whiteboardId: Long, content: String?) {
            callback?.onContentChanged(whiteboardId, content)
        }

        override fun onSetContent(seq: Int, errorCode: Int, whiteboardId: Long) {
            callback?.onSetContent(seq, errorCode, whiteboardId)
        }

        override fun onOperatorAdded(whiteboardId: Long, userId: String, operatorCount: Int) {
            callback?.onOperatorAdded(whiteboardId, userId, operatorCount)
        }

        override fun onOperatorRemoved(whiteboardId: Long, userId: String) {
            callback?.onOperatorRemoved(whiteboardId, userId)
        }

        override fun onPermissionsChanged(whiteboardId: Long, operatorId: String, permission: Int) {
            callback?.onPermissionsChanged(whiteboardId, operatorId, permission)
        }

        /**
         * The log line also prints the current callback reference, which shows whether a receiver
         * was set when the scroll arrived.
         */
        override fun onCanvasScrolled(
            whiteboardId: Long, horizontalPercent: Float, verticalPercent: Float,
            currentStep: Int
        ) {
            Logger.i(
                Logger.KEY_MODULE, "onCanvasScrolled()", 641, whiteboardId.toString(), "",
                "whiteboardId = $whiteboardId, horizontalPercent = " +
                        "$horizontalPercent, verticalPercent = $verticalPercent, currentStep = $currentStep, " +
                        "whiteboardCallback= $callback"
            )
            callback?.onCanvasScrolled(whiteboardId, horizontalPercent, verticalPercent, currentStep)
        }

        /**
         * Scale notices only reach the global callback; scaleState is not updated from them.
         */
        override fun onCanvasScaled(whiteboardId: Long, offsetXPercent: Float, offsetYPercent: Float, scaleFactor: Float) {
            Logger.i(
                Logger.KEY_MODULE,
                "onCanvasScaled()",
                830,
                whiteboardId.toString(),
                "",
                "whiteboardId = $whiteboardId, offset_x_Percent = $offsetXPercent, offset_y_Percent = $offsetYPercent, scale_Factor = $scaleFactor"
            )
            callback?.onCanvasScaled(
                whiteboardId,
                offsetXPercent,
                offsetYPercent,
                scaleFactor
            )
        }

        /**
         * This notice carries no seq, so no SwitchCallback is involved; those are answered only
         * through onSetWhiteBoardZOrder.
         */
        override fun onWhiteBoardZOrderChanged(whiteboardId: Long, zOrder: Long) {
            Logger.i(
                Logger.KEY_MODULE,
                "onWhiteBoardZOrderChanged()",
                878,
                whiteboardId.toString(),
                "",
                "whiteboardId = $whiteboardId, zOrder = $zOrder"
            )
            callback?.onWhiteBoardZOrderChanged(whiteboardId, zOrder)
        }

    }

    /**
     * Forwards drawing events to canvasCallback after logging each one under KEY_GRAPHIC. Nothing
     * is stored or removed here, and a null canvasCallback makes every event a log-only no-op.
     */
    internal class CanvasCallbackRelay :
        IZegoWhiteboardCanvasCallback {

        /**
         * Integer points are converted to PointF and routed through onPathUpdatedF, so
         * canvasCallback only ever receives onPathUpdatedF for paths, and such an event is logged
         * twice. For example, Point(3, 4) becomes PointF(3.0f, 4.0f).
         */
        override fun onPathUpdated(whiteboardId: Long, graphicId: Long,
                                   graphicProperties: ZegoWhiteboardGraphicProperties,
                                   points: Array<Point>) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onPathUpdated()",
                660,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)},points.size:${points.size}}"
            )
            onPathUpdatedF(whiteboardId,graphicId,graphicProperties, points.map{PointF(it.x.toFloat(), it.y.toFloat())}.toTypedArray())
        }

        /**
         * Receives float paths directly from the engine as well as the converted ones from
         * onPathUpdated. The array is forwarded as given.
         */
        override fun onPathUpdatedF(whiteboardId: Long, graphicId: Long,
                                    graphicProperties: ZegoWhiteboardGraphicProperties,
                                    points: Array<PointF>) {
            Logger.i(
                    Logger.KEY_GRAPHIC,
                    "onPathUpdatedF()",
                    860,
                    whiteboardId.toString(),
                    graphicId.toString(),
                    "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)},points.size:${points.size}}"
            )
            canvasCallback?.onPathUpdatedF(whiteboardId, graphicId, graphicProperties, points)
        }

        /**
         * Laser updates are logged with Logger.d rather than Logger.i, unlike the other drawing
         * events here.
         */
        override fun onLaserUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            endPoint: Point
        ) {
            Logger.d(
                Logger.KEY_GRAPHIC,
                "onLaserUpdated()",
                694,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, point = $endPoint"
            )
            canvasCallback?.onLaserUpdated(whiteboardId, graphicId, graphicProperties, endPoint)
        }

        /**
         * The text is logged in full along with the start point before being forwarded.
         */
        override fun onTextUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point, text: String
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onTextUpdated()",
                713,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, text = $text"
            )
            canvasCallback?.onTextUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                pointBegin,
                text
            )
        }

        /**
         * Lines, rectangles and ellipses are all described by a begin point and an end point, and
         * each is forwarded unchanged.
         */
        override fun onLineUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onLineUpdated()",
                741,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd"
            )
            canvasCallback?.onLineUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                pointBegin,
                pointEnd
            )
        }

        override fun onRectUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onRectUpdated()",
                781,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd"
            )
            canvasCallback?.onRectUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                pointBegin,
                pointEnd
            )
        }

        override fun onEllipseUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onEllipseUpdated()",
                797,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd"
            )
            canvasCallback?.onEllipseUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                pointBegin,
                pointEnd
            )
        }

        /**
         * The image's url and hash are passed through as received; no download is started here.
         */
        override fun onImageUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point,
            url: String,
            hash: String
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onImageUpdated()",
                822,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${describeGraphicProperties(graphicProperties)}, pointBegin = $pointBegin, pointEnd = $pointEnd,url:$url,hash:$hash"
            )
            canvasCallback?.onImageUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                pointBegin,
                pointEnd,
                url,
                hash
            )
        }

        /**
         * The properties, url and hash may be null here. describeGraphicProperties runs only when
         * properties are present, and the log shows null otherwise.
         */
        override fun onBackGroundUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties?,
            url: String?,
            hash: String?,
            whiteboardViewImageFitMode: Int
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onBackGroundUpdated()",
                822,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, graphicProperties = ${
                    graphicProperties?.let { describeGraphicProperties(it) }
                },url:$url,hash:$hash, whiteboardViewImageFitMode = $whiteboardViewImageFitMode"
            )
            canvasCallback?.onBackGroundUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                url,
                hash,
                whiteboardViewImageFitMode
            )
        }

        /**
         * Only the last point is written to the log, but the whole array goes to canvasCallback.
         * cursorInfo may be null, and each of its fields is read through a safe call, so the log
         * then prints null for every field.
         */
        override fun onCursorUpdated(
            whiteboardId: Long,
            graphicId: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            points: Array<Point>,
            cursorInfo: ZegoWhiteboardCursorInfo?
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onCursorUpdated()",
                1176,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, points = ${points[points.size - 1]} " +
                        "cursorInfo.mUrl = ${cursorInfo?.mUrl}," +
                        "mCursorType:${cursorInfo?.mCursorType}," +
                        "mPos:${cursorInfo?.mPos}," +
                        "mText:${cursorInfo?.mCursorText}," +
                        "textColor:${cursorInfo?.mCursorTextColor}," +
                        "mBgColor:${cursorInfo?.mCursorTextBgColor}," +
                        "mTextSize:${cursorInfo?.mCursorTextSize}," +
                        "mCursorTextPos:${cursorInfo?.mCursorTextPos}," +
                        "mCursorTextBold:${cursorInfo?.mCursorTextBold}," +
                        "mCursorTextItalic:${cursorInfo?.mCursorTextItalic}"
            )
            canvasCallback?.onCursorUpdated(
                whiteboardId,
                graphicId,
                graphicProperties,
                points,
                cursorInfo
            )
        }

        /**
         * Move, delete and clear events carry the acting user's id and name, which are logged and
         * forwarded together.
         */
        override fun onItemMoved(
            whiteboardId: Long,
            graphicId: Long,
            dstPos: Point,
            userId: String,
            userName: String
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onItemMoved()",
                831,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, dstPos = $dstPos, userId = $userId, userName = $userName"
            )
            canvasCallback?.onItemMoved(whiteboardId, graphicId, dstPos, userId, userName)
        }

        /**
         * Deletion is reported by id alone, with no properties or points.
         */
        override fun onItemDeleted(
            whiteboardId: Long,
            graphicId: Long,
            userId: String,
            userName: String
        ) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onItemDeleted()",
                857,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, userId = $userId, userName = $userName"
            )
            canvasCallback?.onItemDeleted(
                whiteboardId,
                graphicId,
                userId,
                userName
            )
        }

        /**
         * Clear has no graphic id, so the log's graphic field is left empty.
         */
        override fun onClear(whiteboardId: Long, userId: String, userName: String) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onClear()",
                881,
                whiteboardId.toString(),
                "",
                "whiteboardId = $whiteboardId, userId = $userId, userName = $userName"
            )
            canvasCallback?.onClear(whiteboardId, userId, userName)
        }

        /**
         * Changes to an item's z-order are forwarded here; whiteboard-level z-order arrives in
         * ZegoCallbackRelay instead.
         */
        override fun onItemZOrderChanged(whiteboardId: Long, graphicId: Long, zorder: Long) {
            Logger.i(
                Logger.KEY_GRAPHIC,
                "onItemZOrderChanged()",
                904,
                whiteboardId.toString(),
                graphicId.toString(),
                "whiteboardId = $whiteboardId, graphicId = $graphicId, zOrder = $zorder"
            )
            canvasCallback?.onItemZOrderChanged(whiteboardId, graphicId, zorder)
        }
    }
}
