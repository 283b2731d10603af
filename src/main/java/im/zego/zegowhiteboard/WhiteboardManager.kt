/*
 * Runs the whiteboard feature on top of the core manager. init checks platform support, version
 * match, the log folder and the cache folder in that order before it hands the listener to the
 * core. Create, destroy, switch and list calls go to the core with listeners that translate error
 * codes. The manager keeps the list of WhiteboardViewBridge objects, which adapters and the inner
 * callbacks fill and empty, and routes each core event to the bridge whose ID matches. setConfig
 * only takes effect before init, and getWhiteboardView needs init to have set appContext first.
 */
package im.zego.zegowhiteboard

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.widget.Toast
import com.zego.edu.logger.ZegoEduLogger
import com.zego.edu.whiteboard.IZegoWhiteboardCallback
import com.zego.edu.whiteboard.IZegoWhiteboardCanvasCallback
import com.zego.edu.whiteboard.ZegoWhiteboard
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardModel
import com.zego.edu.whiteboard.ZegoWhiteboardSettings
import im.zego.zegowhiteboard.callback.IZegoWhiteboardCreateListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardDestroyListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardSwitchListener
import im.zego.zegowhiteboard.core.CreateListener
import im.zego.zegowhiteboard.core.ErrorCodeMapper
import im.zego.zegowhiteboard.core.GraphAnimationManager
import im.zego.zegowhiteboard.core.ScrollWhiteboardViewParent
import im.zego.zegowhiteboard.core.SwitchCallback
import im.zego.zegowhiteboard.core.WhiteboardViewBridge
import im.zego.zegowhiteboard.core.WhiteboardManager as CoreWhiteboardManager
import im.zego.zegowhiteboard.core.ZegoWhiteboardContentView
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph.GraphType
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import im.zego.zegowhiteboard.utils.Logger
import im.zego.zegowhiteboard.utils.SharedPreferencesUtil
import im.zego.zegowhiteboard.utils.ZegoWBVersionUtil
import org.json.JSONObject
import java.io.File

class WhiteboardManager {
    private val tag = "ZegoWhiteboardManager"
    /**
     * Only setConfig sets this, and only before init. resolveLogPath and resolveCacheFolder read
     * it.
     */
    private var config: ZegoWhiteboardConfig? = null
    /**
     * Each getWhiteboardView call replaces this, so it holds only the most recently built parent.
     */
    private var scrollParent: ScrollWhiteboardViewParent? = null
    /**
     * init sets this only after the platform support check passes, and before the version and
     * folder checks. A later failure in init still leaves it set, so setConfig is refused
     * afterwards.
     */
    private lateinit var appContext: Context

    fun getVersionName(): String {
        return versionName
    }

    /**
     * Returns 0 when the versions match; init treats any other value as failure and passes it to
     * its listener. A missing core method and an empty three-stage string both give
     * VersionMismatch without calling the core check.
     */
    private fun checkVersion(): Int {
        // The method's presence is checked by reflection first, so the static call further down is
        // made only when the loaded core class has it.
        if (!ZegoWBVersionUtil.checkMethodSupported(
                ZegoWhiteboard.getInstance().javaClass,
                "checkWhiteboardViewVersion"
            )
        ) {
            Logger.e(
                Logger.KEY_MANAGER, "init()", 201, "", "",
                "can't find checkWhiteboardViewVersion method in ZegoWhiteboard"
            )
            return ZegoWhiteboardConstants.ZegoWhiteboardViewErrorVersionMismatch
        }
        // An empty string from the conversion means the version name could not be converted.
        val threeStagesVersion: String = ZegoWBVersionUtil.convertToThreeStagesVersion(getVersionName())
        if (threeStagesVersion.isEmpty()) {
            Logger.w(Logger.KEY_MANAGER, "init()", 170, "", "", "invalid four stages version: " + getVersionName())
            return ZegoWhiteboardConstants.ZegoWhiteboardViewErrorVersionMismatch
        }
        Logger.i(Logger.KEY_MANAGER, "init()", 179, "", "", "three stage version: " + threeStagesVersion)
        val errorCode: Int = ZegoWhiteboard.checkWhiteboardViewVersion(threeStagesVersion)
        return ErrorCodeMapper.convertCode(errorCode)
    }

    /**
     * Precedence is: a non-blank configured logPath, then "zegologs" under the app's external
     * files dir, then "zegologs" under the internal files dir. The internal dir is used when
     * getExternalFilesDir returns null, for example when external storage is unavailable.
     */
    private fun resolveLogPath(context: Context): String? {
        val configuredPath: String? = this.config?.logPath
        if (configuredPath != null && configuredPath.isNotBlank()) {
            return configuredPath
        }
        val externalFilesDir: File? = context.getExternalFilesDir(null)
        return if (externalFilesDir == null) {
            context.filesDir.absolutePath + File.separator + "zegologs"
        } else {
            externalFilesDir.absolutePath + File.separator + "zegologs"
        }
    }

    /**
     * Uses the same precedence as resolveLogPath: a non-blank configured cacheFolder, else
     * "zegowhiteboard/cache" under the external files dir, else the same path under the internal
     * files dir.
     */
    private fun resolveCacheFolder(context: Context): String? {
        val configuredPath: String? = this.config?.cacheFolder
        if (configuredPath != null && configuredPath.isNotBlank()) {
            return configuredPath
        }
        val externalFilesDir: File? = context.getExternalFilesDir(null)
        return if (externalFilesDir == null) {
            context.filesDir.absolutePath + File.separator + "zegowhiteboard" + File.separator + "cache"
        } else {
            externalFilesDir.absolutePath + File.separator + "zegowhiteboard" + File.separator + "cache"
        }
    }

    /**
     * The brush, font and bold/italic fields hold the current tool settings. init pushes brush
     * color, brush size and font size to ZegoWhiteboardSettings from these fields.
     */
    private var brushColor: Int = Color.parseColor("#f54326")
    private var brushSize: Int = 6
    private var fontSize: Int = 24
    private var isFontBold: Boolean = false
    private var isFontItalic: Boolean = false
    /**
     * getToolType and getCurrentToolType both return this. setToolType passes its old value to
     * each bridge before replacing it.
     */
    private var toolType: Int = 1
    /**
     * These are the bridges for every known whiteboard. findWhiteboard, the adapters and both
     * inner callbacks read and change this list. onAdded and GetListAdapter skip IDs already
     * present. The create callback adds without checking.
     */
    val whiteboards: ArrayList<WhiteboardViewBridge> = ArrayList()
    private var customText: String = ""
    /**
     * These hold the last auth JSON received. setManagerListener only checks whether each is null;
     * the values it replays come from the core manager's auth flags. clearAll resets
     * mGraphicAuthJson but leaves this one.
     */
    private var mWhiteboardAuthJson: String? = null
    private var mGraphicAuthJson: String? = null
    private var isSyncScaleEnabled: Boolean = false
    private var isResponseScaleEnabled: Boolean = false
    private var isCustomCursorEnabled: Boolean = true
    private var isRemoteCursorVisible: Boolean = true
    /**
     * setMaxScale clamps this to [1, 10], and clearAll resets it to 3. getWhiteboardView applies
     * it to each new view.
     */
    private var maxScale: Float = 3f

    /**
     * The key constants name the entries of the maps sent to the manager listener. The JSON
     * parsing in ManagerCallback uses literal strings with the same spelling.
     */
    companion object {
        private val versionInner: String = "230717_170759-feature_v2.5.0-0-gc1b9babe47-bn131"
        private val versionName: String = "2.5.0.131"
        val scaleKey: String = "scale"
        val scrollKey: String = "scroll"
        val clearKey: String = "clear"
        val createKey: String = "create"
        val deleteKey: String = "delete"
        val moveKey: String = "move"
        val updateKey: String = "update"
    }

    /**
     * Returns the first bridge with a matching ID, or null. The cost grows linearly with the
     * number of whiteboards.
     */
    internal fun findWhiteboard(whiteboardID: Long): WhiteboardViewBridge? {
        for (model: WhiteboardViewBridge in whiteboards) {
            if (model.viewModel.whiteboardID == whiteboardID) {
                return model
            }
        }
        return null
    }

    /**
     * Builds the header text written into the log by init. BASE_OS is added only when the SDK
     * level is above 23. Each supported ABI gets its own entry.
     */
    private fun buildSystemInfo(): String {
        val info: StringBuilder = StringBuilder()
        info.append(" brand : " + Build.BRAND + ',')
        info.append(" android version: " + Build.VERSION.SDK_INT + ',')
        if (Build.VERSION.SDK_INT > 23) {
            info.append(" Base OS: " + Build.VERSION.BASE_OS + ',')
        }
        info.append(" manufacturer : " + Build.MANUFACTURER + ',')
        info.append(" model : " + Build.MODEL + ',')
        info.append(" product : " + Build.PRODUCT + ',')
        info.append(" device : " + Build.DEVICE + ',')
        info.append(" board : " + Build.BOARD + ',')
        for (abi: String? in Build.SUPPORTED_ABIS) {
            info.append("support abi: " + abi + ' ')
        }
        info.append(" unknown : unknown,")
        return info.toString()
    }

    fun getToolType(): Int {
        return toolType
    }

    /**
     * Every failure path reports a specific code through the listener and returns without calling
     * the core init. If the listener is null, the support and version failures are only shown as a
     * toast, and later steps stop after a console error. On success, the listener is handed to
     * CoreWhiteboardManager.init, which reports the final result.
     */
    fun init(
        context: Context,
        listener: IZegoWhiteboardInitListener?
    ) {
        if (!ZegoWBVersionUtil.checkWhiteboardSupported()) {
            Toast.makeText(context, "初始化失败，请使用包含白板功能的 ZegoExpress SDK", Toast.LENGTH_LONG).show()
            listener?.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorExpressImcompatible)
            return
        }
        // appContext is set before the version check, so from here on a later failure still blocks
        // setConfig.
        this.appContext = context.applicationContext
        SharedPreferencesUtil.setApplicationContext(appContext)
        val checkVersionResult: Int = checkVersion()
        if (checkVersionResult != 0) {
            Toast.makeText(context, "初始化失败，请使用与白板匹配版本的 ZegoExpress SDK", Toast.LENGTH_LONG).show()
            Logger.consoleError(
                Logger.KEY_ERROR,
                "init() call failed: whiteboard version and rtc version mismatch"
            )
            listener?.onInit(checkVersionResult)
            return
        }
        ZegoEduLogger.setHeadinfo("SDK Version: versionName = " + versionName + ",versionInner = " + versionInner + ", \n  System info: " + buildSystemInfo() + ' ')
        if (listener == null) {
            Logger.consoleError(tag, "init() call failed, invalid parameter: listener is NULL")
            return
        }
        val logPath: String? = this.resolveLogPath(context)
        if (logPath.isNullOrBlank()) {
            Logger.consoleError(Logger.KEY_ERROR, "init() call failed: logPath can't access")
            listener.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorLogPathNotAccess)
            return
        }
        // The log level depends on Logger.isFinalReleaseVersion: the generic level for final
        // release builds, debug otherwise.
        val logErrorCode: Int = ZegoEduLogger.setFolder(logPath, if (Logger.isFinalReleaseVersion) Logger.kZegoDocsLogLevelGeneric else Logger.kZegoDocsLogLevelDebug, 5242880)
        // 11000007 and 11000008 mean the folder can't be accessed
        if (logErrorCode == 11000007 || logErrorCode == 11000008) {
            Logger.consoleError(Logger.KEY_ERROR, "init() call failed: logPath can't access,logErrorCode：" + logErrorCode)
            listener.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorLogPathNotAccess)
        } else if (logErrorCode != 0) {
            Logger.consoleError(Logger.KEY_ERROR, "init() call failed, invalid parameter: logPath，logErrorCode：" + logErrorCode)
            listener.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
        } else {
            // The default log folder always comes from the external files dir, whatever logPath
            // was configured. It is skipped when that dir is null.
            val exDir: File? = context.getExternalFilesDir(null)
            if (exDir != null) {
                ZegoEduLogger.setDefaultFolder(exDir.absolutePath + File.separator + "zegologs")
            }
            val cacheFolder: String? = this.resolveCacheFolder(context)
            if (cacheFolder.isNullOrBlank()) {
                Logger.consoleError(Logger.KEY_ERROR, "init() call failed: cacheFolder can't access")
                listener.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorCacheFolderNotAccess)
                return
            }
            val cacheErrCode: Int = CoreWhiteboardManager.setCacheDirectory(cacheFolder)
            if (cacheErrCode == 11000007 || cacheErrCode == 11000008) {
                Logger.consoleError(Logger.KEY_ERROR, "init() call failed: cacheFolder can't access，logErrorCode：$cacheErrCode")
                listener.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorCacheFolderNotAccess)
            } else if (cacheErrCode != 0) {
                Logger.consoleError(Logger.KEY_ERROR, "init() call failed, invalid parameter: cacheFolder，logErrorCode：$cacheErrCode")
                listener.onInit(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorParamInvalid)
            } else {
                // config?.cacheFolder and config?.logPath are logged here, so they show null when
                // no config was set, even though a default folder was resolved and used.
                Logger.i(
                    Logger.KEY_MANAGER,
                    "initManager()",
                    64,
                    "",
                    "",
                    ("externalFilesDir = " + context.getExternalFilesDir(null) + "," + "cacheFolder = " + config?.cacheFolder + ",logFolder:" + config?.logPath + ", listener = " + listener)
                )
                // This overwrites any text set through setCustomText before init.
                this.customText = context.getString(R.string.text)
                // Callbacks and tool settings are installed before init passes the listener to
                // the core.
                CoreWhiteboardManager.callback = ManagerCallback()
                CoreWhiteboardManager.canvasCallback = CanvasCallback()
                // These calls re-apply the stored brush color, brush size and font size, so values
                // set before init survive. Bold and italic are forced to false, which discards
                // earlier setFontBold or setFontItalic calls.
                this.setBrushColor(brushColor)
                this.setBrushSize(brushSize)
                this.setFontSize(fontSize)
                this.setFontBold(false)
                this.setFontItalic(false)
                CoreWhiteboardManager.init(listener)
            }
        }
    }

    /**
     * The bridges are cleared while they still exist, then the core is shut down.
     */
    fun unInit() {
        Logger.i(Logger.KEY_MANAGER, "unInitManager()", 56, "", "", "")
        this.clearAll()
        CoreWhiteboardManager.unInit()
    }

    /**
     * A null text is logged and the previous text is kept.
     */
    fun setCustomText(text: String?) {
        Logger.i(Logger.KEY_MANAGER, "setCustomText()", 102, "", "", "text:$text")
        if (text == null) {
            Logger.consoleError(tag, "setCustomText() call failed, invalid parameter: text is NULL")
        } else {
            this.customText = text
        }
    }

    fun getCustomText(): String {
        return customText
    }

    fun clearCacheFolder() {
        Logger.i(Logger.KEY_MANAGER, "clearCacheFolder()", 135, "", "", "")
        CoreWhiteboardManager.clearCache()
    }

    /**
     * Replays the current auth state to a listener registered after the auth events arrived. Each
     * flag becomes 1 when set and 0 otherwise. Whiteboard auth is replayed once any whiteboard
     * auth JSON has ever arrived. Graphic auth is replayed only if one arrived since the last
     * clearAll. The core's managerListener is replaced even when listener is null.
     */
    fun setManagerListener(listener: IZegoWhiteboardManagerListener?) {
        Logger.i(Logger.KEY_MANAGER, "setWhiteboardManagerListener()", 63, "", "", "listener = $listener")
        CoreWhiteboardManager.managerListener = listener
        if (mWhiteboardAuthJson != null) {
            val map: HashMap<String, Int?> = HashMap<String, Int?>()
            map.put(scaleKey, if (CoreWhiteboardManager.scaleAuth) 1 else 0)
            map.put(scrollKey, if (CoreWhiteboardManager.scrollAuth) 1 else 0)
            if (listener != null) {
                listener.onWhiteboardAuthChanged(map)
            }
        }
        if (mGraphicAuthJson != null) {
            val graphicMap: HashMap<String, Int?> = HashMap<String, Int?>()
            graphicMap.put(clearKey, if (CoreWhiteboardManager.clearAuth) 1 else 0)
            graphicMap.put(createKey, if (CoreWhiteboardManager.createAuth) 1 else 0)
            graphicMap.put(deleteKey, if (CoreWhiteboardManager.deleteAuth) 1 else 0)
            graphicMap.put(updateKey, if (CoreWhiteboardManager.updateAuth) 1 else 0)
            graphicMap.put(moveKey, if (CoreWhiteboardManager.moveAuth) 1 else 0)
            if (listener != null) {
                listener.onWhiteboardGraphicAuthChanged(graphicMap)
            }
        }
    }

    /**
     * Each bridge is notified before the list is emptied. Animations and cursor infos are cleared,
     * all seven core auth flags are reset to true, and maxScale goes back to 3. Tool settings and
     * mWhiteboardAuthJson are left as they are.
     */
    fun clearAll() {
        Logger.i(Logger.KEY_MANAGER, "clear()", 75, "", "", "")
        for (model: WhiteboardViewBridge in whiteboards) {
            model.onManagerCleared()
        }
        this.whiteboards.clear()
        GraphAnimationManager.clearAll()
        ZegoWhiteboardContentView.clearCursorInfos()
        this.mGraphicAuthJson = null
        CoreWhiteboardManager.scaleAuth = true
        CoreWhiteboardManager.scrollAuth = true
        CoreWhiteboardManager.clearAuth = true
        CoreWhiteboardManager.createAuth = true
        CoreWhiteboardManager.deleteAuth = true
        CoreWhiteboardManager.moveAuth = true
        CoreWhiteboardManager.updateAuth = true
        this.maxScale = 3f
    }

    /**
     * A null model or a null listener is only logged, and no callback fires.
     */
    fun createWhiteboardView(
        whiteboardViewModel: ZegoWhiteboardViewModel?,
        listener: IZegoWhiteboardCreateListener?
    ) {
        if (whiteboardViewModel == null) {
            Logger.consoleError(tag, "createWhiteboardView() call failed, invalid parameter: whiteboardViewModel is NULL")
            return
        }
        if (listener == null) {
            Logger.consoleError(tag, "createWhiteboardView() call failed, invalid parameter: listener is NULL")
            return
        }
        // The limit counts UTF-8 bytes, not characters. 128 ASCII letters pass, but 43 CJK
        // characters at 3 bytes each make 129 bytes and are rejected with ViewNameLimit.
        if (whiteboardViewModel.name.toByteArray(Charsets.UTF_8).size > 128) {
            Logger.e(
                Logger.KEY_ERROR, "createWhiteboardView()", 229, "", "",
                "createWhiteboardView failed:3020004, name is too long"
            )
            listener.onCreate(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorViewNameLimit, null)
            return
        }
        val whiteboardModel: ZegoWhiteboardModel = CoreWhiteboardManager.createModel(1)
        whiteboardModel.setName(whiteboardViewModel.name)
        whiteboardModel.setAspectRatio(
            whiteboardViewModel.aspectWidth,
            whiteboardViewModel.aspectHeight
        )
        whiteboardModel.setContent(WhiteboardViewBridge.toContentJson(whiteboardViewModel))
        // The aspect ratio is read back from the model just configured.
        CoreWhiteboardManager.createWhiteboardView(
            whiteboardModel,
            true,
            whiteboardModel.aspectRatioWidth(),
            whiteboardModel.aspectRatioHeight(),
            object : CreateListener {
                override fun onCreate(seq: Int, errorCode: Int, whiteboard: ZegoWhiteboardModel?) {
                    if (errorCode == 0) {
                        // On success the core model is asserted non-null. The bridge is added to
                        // the list before getWhiteboardView, so the new parent gets attached to
                        // it.
                        val model: WhiteboardViewBridge = WhiteboardViewBridge(whiteboard!!)
                        whiteboards.add(model)
                        val whiteboardView: ZegoWhiteboardView = getWhiteboardView(model.viewModel)
                        listener.onCreate(ErrorCodeMapper.convertCode(errorCode), whiteboardView)
                    } else {
                        // An unmapped code becomes the generic create failure code.
                        var error: Int = ErrorCodeMapper.convertCode(errorCode)
                        if (error == errorCode) {
                            error = ZegoWhiteboardConstants.ZegoWhiteboardViewErrorCreateFail
                        }
                        listener.onCreate(error, null)
                    }
                }
            })
    }

    /**
     * A null listener is only logged, and the core is not called. Otherwise DestroyAdapter handles
     * the result.
     */
    fun destroyWhiteboardView(
        whiteboardViewID: Long,
        listener: IZegoWhiteboardDestroyListener?
    ) {
        if (listener == null) {
            Logger.consoleError(tag, "destroyWhiteboardView() call failed, invalid parameter: listener is NULL")
            return
        }
        CoreWhiteboardManager.destroyWhiteboardView(whiteboardViewID, DestroyAdapter(listener, this))
    }

    /**
     * A null listener is only logged. The z-order from the core is stored on the bridge before the
     * listener runs, even when errorCode is nonzero.
     */
    fun switchWhiteboardView(
        whiteboardID: Long,
        listener: IZegoWhiteboardSwitchListener?
    ) {
        if (listener == null) {
            Logger.consoleError(tag, "switchWhiteboardView() call failed, invalid parameter: listener is NULL")
            return
        }
        CoreWhiteboardManager.switchWhiteboardView(
            whiteboardID,
            object : SwitchCallback {
                override fun onSetWhiteBoardZOrder(seq: Int, errorCode: Int, whiteboardId: Long, zOrder: Long) {
                    val model: WhiteboardViewBridge? = findWhiteboard(whiteboardId)
                    model?.setZOrder(zOrder)
                    if (errorCode == 0) {
                        listener.onSwitch(0, whiteboardId, zOrder)
                    } else {
                        var error: Int = ErrorCodeMapper.convertCode(errorCode)
                        if (error == errorCode) {
                            error = ZegoWhiteboardConstants.ZegoWhiteboardViewErrorSwitchFail
                        }
                        listener.onSwitch(error, whiteboardId, zOrder)
                    }
                }
            })
    }

    /**
     * setting: tools
     */
    fun setToolType(toolType: Int) {
        // Each bridge gets the old and the new type before the field changes. Updating the field
        // first would pass the same value twice.
        Logger.i(Logger.KEY_MANAGER, "setToolType()", 138, "", "", "toolType = $toolType")
        for (model: WhiteboardViewBridge in whiteboards) {
            model.onToolTypeChanged(this.toolType, toolType)
        }
        this.toolType = toolType
    }

    fun getCurrentToolType(): Int {
        return toolType
    }

    /**
     * One color is set for six graphic types, text and laser included. Changing the brush color
     * therefore also changes the text color.
     */
    fun setBrushColor(color: Int) {
        Logger.i(Logger.KEY_MANAGER, "setBrushColor()", 160, "", "", "color = $color")
        this.brushColor = color
        ZegoWhiteboardSettings.setGraphicColor(GraphType.TEXT.value, color)
        ZegoWhiteboardSettings.setGraphicColor(GraphType.BRUSH.value, color)
        ZegoWhiteboardSettings.setGraphicColor(GraphType.RECT.value, color)
        ZegoWhiteboardSettings.setGraphicColor(GraphType.LINE.value, color)
        ZegoWhiteboardSettings.setGraphicColor(GraphType.ELLIPSE.value, color)
        ZegoWhiteboardSettings.setGraphicColor(GraphType.LASER.value, color)
    }

    fun getBrushColor(): Int {
        return brushColor
    }

    /**
     * The size applies to brush, rect, line and ellipse. Text size comes from setFontSize, and
     * laser size is not set here.
     */
    fun setBrushSize(size: Int) {
        Logger.i(Logger.KEY_MANAGER, "setBrushSize()", 180, "", "", "width = $size")
        this.brushSize = size
        ZegoWhiteboardSettings.setGraphicSize(GraphType.BRUSH.value, size)
        ZegoWhiteboardSettings.setGraphicSize(GraphType.RECT.value, brushSize)
        ZegoWhiteboardSettings.setGraphicSize(GraphType.LINE.value, brushSize)
        ZegoWhiteboardSettings.setGraphicSize(GraphType.ELLIPSE.value, brushSize)
    }

    fun getBrushSize(): Int {
        return brushSize
    }

    fun setFontSize(size: Int) {
        Logger.i(Logger.KEY_MANAGER, "setFontSize()", 205, "", "", "size = $size")
        this.fontSize = size
        ZegoWhiteboardSettings.setGraphicSize(GraphType.TEXT.value, size)
    }

    fun getFontSize(): Int {
        return fontSize
    }

    fun setFontBold(isBold: Boolean) {
        Logger.i(Logger.KEY_MANAGER, "setFontBold()", 218, "", "", "bold = $isBold")
        this.isFontBold = isBold
        ZegoWhiteboardSettings.setGraphicBold(GraphType.TEXT.value, isBold)
    }

    fun isFontBold(): Boolean {
        return isFontBold
    }

    fun setFontItalic(isItalic: Boolean) {
        Logger.i(Logger.KEY_MANAGER, "setFontItalic()", 231, "", "", "italic = $isItalic")
        this.isFontItalic = isItalic
        ZegoWhiteboardSettings.setGraphicItalic(GraphType.TEXT.value, isItalic)
    }

    fun isFontItalic(): Boolean {
        return isFontItalic
    }

    /**
     * No field backs this setting, and isGraphicStroke reads it back from ZegoWhiteboardSettings.
     * Only the brush type is affected.
     */
    fun setGraphicStroke(isStroke: Boolean) {
        ZegoWhiteboardSettings.setGraphicStroke(GraphType.BRUSH.value, isStroke)
    }

    fun isGraphicStroke(): Boolean {
        return ZegoWhiteboardSettings.getGraphicStroke(GraphType.BRUSH.value)
    }

    /**
     * Null paths are stored as empty strings.
     */
    fun setCustomFontFromAsset(regularAssetPath: String?, boldAssetPath: String?) {
        Logger.i(Logger.KEY_MANAGER, "setCustomFontFromAsset()", 247, "", "", "regularAssetPath = $regularAssetPath, boldAssetPath = $boldAssetPath")
        SharedPreferencesUtil.setCustomFontFromAsset(regularAssetPath ?: "", boldAssetPath ?: "")
    }

    /**
     * A null config is ignored, and so is any config given after init set appContext. The logging
     * runs only when the platform supports the whiteboard.
     */
    fun setConfig(newConfig: ZegoWhiteboardConfig?) {
        if (newConfig == null) {
            if (ZegoWBVersionUtil.checkWhiteboardSupported()) {
                Logger.consoleError(tag, "setConfig() call failed, invalid parameter: config is NULL")
            }
            return
        }
        if (ZegoWBVersionUtil.checkWhiteboardSupported()) {
            Logger.i(
                Logger.KEY_MANAGER, "setConfig()", 409, "", "",
                "cacheFolder = " + newConfig.cacheFolder + ",logFolder:" + newConfig.logPath
            )
        }
        if (!this::appContext.isInitialized) {
            this.config = newConfig
        } else if (ZegoWBVersionUtil.checkWhiteboardSupported()) {
            Logger.consoleError(tag, "setConfig: Please call this method before initializing the init() method")
        }
    }

    /**
     * Each call builds a new content view and scroll parent, even for a bridge that already has a
     * view. It throws if called before init has set appContext. The parent is attached to the
     * bridge only when that bridge is already in the list. The caller must therefore add the
     * bridge first.
     */
    fun getWhiteboardView(whiteboardViewModel: ZegoWhiteboardViewModel): ZegoWhiteboardView {
        val contentView: ZegoWhiteboardContentView = ZegoWhiteboardContentView(appContext, whiteboardViewModel)
        this.scrollParent =
            ScrollWhiteboardViewParent(appContext, contentView)
        val whiteboardView: ZegoWhiteboardView = ZegoWhiteboardView(this.scrollParent)
        val parent: ScrollWhiteboardViewParent? = this.scrollParent
        if (parent != null) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardViewModel.whiteboardID)
            model?.setParent(parent)
        }
        val currentParent: ScrollWhiteboardViewParent? = this.scrollParent
        // maxScale is at least 1 unless NaN was passed to setMaxScale. In that case NaN > 0 is
        // false, so no max scale is applied.
        if (maxScale > 0 && currentParent != null) {
            currentParent.setWhiteboardMaxScaleFactor(maxScale)
        }
        return whiteboardView
    }

    /**
     * A null listener still runs the adapter, so the manager's bridge list is updated anyway.
     */
    fun getWhiteboardList(listListener: IZegoWhiteboardGetListListener?) {
        CoreWhiteboardManager.getWhiteboardViewList(GetListAdapter(listListener, this))
    }

    fun isSyncScaleEnabled(): Boolean {
        return isSyncScaleEnabled
    }

    fun setSyncScaleEnabled(enabled: Boolean) {
        this.isSyncScaleEnabled = enabled
        // Turning it off does not notify the bridges.
        if (enabled) {
            // Enabling asks every existing bridge to push its scale.
            for (model: WhiteboardViewBridge in this.whiteboards) {
                model.syncScaleToServer()
            }
        }
    }

    fun isResponseScaleEnabled(): Boolean {
        return isResponseScaleEnabled
    }

    /**
     * Enabling asks every existing bridge to request a scale sync. Disabling only clears the flag.
     */
    fun setResponseScaleEnabled(enabled: Boolean) {
        this.isResponseScaleEnabled = enabled
        if (enabled) {
            for (model: WhiteboardViewBridge in this.whiteboards) {
                model.requestScaleSync()
            }
        }
    }

    fun writeLog(level: Int, content: String) {
        ZegoEduLogger.writeLog(level, content)
    }

    /**
     * The cursor flags are stored and pushed to all existing bridges at once.
     */
    fun setCustomCursorEnabled(enabled: Boolean) {
        this.isCustomCursorEnabled = enabled
        for (model: WhiteboardViewBridge in this.whiteboards) {
            model.setCustomCursorEnabled(enabled)
        }
    }

    fun setRemoteCursorVisible(visible: Boolean) {
        this.isRemoteCursorVisible = visible
        for (model: WhiteboardViewBridge in this.whiteboards) {
            model.setRemoteCursorVisible(visible)
        }
    }

    fun isCustomCursorEnabled(): Boolean {
        return isCustomCursorEnabled
    }

    fun isRemoteCursorVisible(): Boolean {
        return isRemoteCursorVisible
    }

    /**
     * Values are clamped to [1, 10]: for example, 0.5 becomes 1 and 12 becomes 10. The new value
     * reaches only views built by later getWhiteboardView calls.
     */
    fun setMaxScale(scale: Float) {
        var scale = scale
        if (scale < 1) {
            scale = 1f
        } else if (scale > 10) {
            scale = 10f
        }
        this.maxScale = scale
    }

    /**
     * Receives whiteboard-level events from the core. Many handlers are empty. Scroll and scale
     * results, remote canvas changes and z-order changes are routed by ID through findWhiteboard,
     * so events for unknown IDs are dropped. Auth, room status, add, remove and switch events go
     * to the core's managerListener when one is set.
     */
    inner class ManagerCallback : IZegoWhiteboardCallback {
        override fun onInit(seq: Int, errorCode: Int) {
        }

        override fun onCreate(seq: Int, errorCode: Int, whiteboard: ZegoWhiteboardModel) {
        }

        override fun onDestroy(seq: Int, errorCode: Int, whiteboardID: Long) {
        }

        override fun onGetList(
            seq: Int,
            errorCode: Int,
            whiteboardList: Array<ZegoWhiteboardModel>
        ) {
        }

        override fun onAddOperator(seq: Int, errorCode: Int, whiteboardID: Long, userId: String, grantPermission: Int) {
        }

        override fun onRemoveOperator(seq: Int, errorCode: Int, whiteboardID: Long, userId: String) {
        }

        override fun onSetPermissions(seq: Int, errorCode: Int, whiteboardID: Long, userId: String, grantPermission: Int) {
        }

        /**
         * This handles the result of a scroll request. The errorCode is passed on to the bridge.
         */
        override fun onScrollCanvas(seq: Int, errorCode: Int, whiteboardID: Long, horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onScrollCanvas(errorCode, horizontalPercent, verticalPercent, currentStep)
        }

        override fun onScaleCanvas(seq: Int, errorCode: Int, whiteboardID: Long, horizontalPercent: Float, verticalPercent: Float, scaleFactor: Float) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onScaleCanvas(errorCode, horizontalPercent, verticalPercent, scaleFactor)
        }

        override fun onSetWhiteBoardZOrder(seq: Int, errorCode: Int, whiteboardID: Long, zOrder: Long) {
        }

        override fun onSetExtra(seq: Int, errorCode: Int, whiteboardID: Long) {
        }

        override fun onExtraChanged(whiteboardID: Long, extra: String?) {
        }

        override fun onAppendH5Extra(seq: Int, errorCode: Int, whiteboardID: Long) {
        }

        override fun onAppendH5Extra2(
            seq: Int,
            errorCode: Int,
            whiteboardID: Long,
            content: String
        ) {
            // Only a nonzero errorCode reaches the bridge as an H5 extra change. With 0, nothing
            // happens.
            if (errorCode != 0) {
                val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
                model?.onH5ExtraChanged(whiteboardID, content)
            }
        }

        /**
         * Remote H5 extra appends go to the matching bridge with the same call used for failed
         * appends.
         */
        override fun onH5ExtraAppended(whiteboardID: Long, content: String?) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onH5ExtraChanged(whiteboardID, content)
        }

        // Each permission key is 1 when granted
        override fun onWhiteboardAuthChanged(jsonWhiteboardAuth: String) {
            // The JSON is stored for setManagerListener's replay check. A missing key or any value
            // other than 1 counts as 0: {"scale":1,"scroll":2} gives scale 1 and scroll 0.
            // Malformed JSON throws JSONException out of this callback. The core's auth flags are
            // not updated here.
            mWhiteboardAuthJson = jsonWhiteboardAuth
            val jsonObject: JSONObject = JSONObject(jsonWhiteboardAuth)
            val scaleAuth: Int = if (jsonObject.has("scale") && jsonObject.getInt("scale") == 1) 1 else 0
            val scrollAuth: Int = if (jsonObject.has("scroll") && jsonObject.getInt("scroll") == 1) 1 else 0
            val map: HashMap<String, Int?> = HashMap<String, Int?>()
            map.put(scaleKey, scaleAuth)
            map.put(scrollKey, scrollAuth)
            CoreWhiteboardManager.managerListener?.onWhiteboardAuthChanged(map)
        }

        override fun onWhiteboardGraphicAuthChanged(jsonGraphicAuth: String) {
            // Parsing follows the same rule for five keys: each is 1 only when present and equal
            // to 1. The map goes to the listener, and the core's auth flags stay unchanged.
            mGraphicAuthJson = jsonGraphicAuth
            val jsonObject: JSONObject = JSONObject(jsonGraphicAuth)
            val clearAuth: Int = if (jsonObject.has("clear") && jsonObject.getInt("clear") == 1) 1 else 0
            val createAuth: Int = if (jsonObject.has("create") && jsonObject.getInt("create") == 1) 1 else 0
            val deleteAuth: Int = if (jsonObject.has("delete") && jsonObject.getInt("delete") == 1) 1 else 0
            val moveAuth: Int = if (jsonObject.has("move") && jsonObject.getInt("move") == 1) 1 else 0
            val updateAuth: Int = if (jsonObject.has("update") && jsonObject.getInt("update") == 1) 1 else 0
            val map: HashMap<String, Int?> = HashMap<String, Int?>()
            map.put(createKey, createAuth)
            map.put(clearKey, clearAuth)
            map.put(deleteKey, deleteAuth)
            map.put(moveKey, moveAuth)
            map.put(updateKey, updateAuth)
            CoreWhiteboardManager.managerListener?.onWhiteboardGraphicAuthChanged(map)
        }

        override fun onUploadFile(
            seq: Int,
            errorCode: Int,
            finished: Boolean,
            progress: Float,
            fileID: String,
            fileURL: String,
            hash: String
        ) {
        }

        override fun onDownloadFile(
            seq: Int,
            errorCode: Int,
            finished: Boolean,
            progress: Float,
            path: String?
        ) {
        }

        /**
         * Forwarded as is, without looking up any bridge.
         */
        override fun onRoomStatusChanged(roomID: String, state: Int) {
            CoreWhiteboardManager.managerListener?.onRoomStatusChanged(roomID, state)
        }

        /**
         * The whole list is scanned for the ID. A whiteboard already added, for example by the
         * create callback, is logged and ignored, so no second bridge or view is built. A new
         * bridge is added before getWhiteboardView so its parent gets attached.
         */
        override fun onAdded(whiteboard: ZegoWhiteboardModel) {
            var existed: Boolean = false
            for (w: WhiteboardViewBridge in whiteboards) {
                if (whiteboard.id() == w.whiteboardId) {
                    existed = true
                }
            }
            if (existed) {
                Logger.i(
                    Logger.KEY_MODULE, "onAdded()", 648, whiteboard.id().toString(), "",
                    "ignore duplicate whiteboard = " + whiteboard.id() + ',' + whiteboard.name()
                )
                return
            }
            val model: WhiteboardViewBridge = WhiteboardViewBridge(whiteboard)
            whiteboards.add(model)
            val whiteboardView: ZegoWhiteboardView = getWhiteboardView(model.viewModel)
            CoreWhiteboardManager.managerListener?.onWhiteboardAdded(whiteboardView)
        }

        /**
         * The bridge, if found, is detached and removed before the listener is told. The listener
         * is notified even for an ID the manager never knew.
         */
        override fun onRemoved(whiteboardID: Long) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            if (model != null) {
                model.clearParent()
                whiteboards.remove(model)
            }
            CoreWhiteboardManager.managerListener?.onWhiteboardRemoved(whiteboardID)
        }

        override fun onContentChanged(
            whiteboardID: Long,
            content: String?
        ) {
        }

        override fun onSetContent(seq: Int, errorCode: Int, whiteboardID: Long) {
        }

        override fun onOperatorAdded(whiteboardID: Long, userID: String, grantPermission: Int) {
        }

        override fun onOperatorRemoved(whiteboardID: Long, userID: String) {
        }

        override fun onPermissionsChanged(whiteboardID: Long, userID: String, grantPermission: Int) {
        }

        override fun onCanvasScrolled(whiteboardID: Long, horizontalPercent: Float, verticalPercent: Float, currentStep: Int) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onCanvasScrolled(horizontalPercent, verticalPercent, currentStep)
        }

        override fun onCanvasScaled(whiteboardID: Long, horizontalPercent: Float, verticalPercent: Float, scaleFactor: Float) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onCanvasScaled(horizontalPercent, verticalPercent, scaleFactor)
        }

        /**
         * The bridge's z-order is updated first. The listener is then told through
         * onWhiteboardSwitched, whether or not a bridge was found.
         */
        override fun onWhiteBoardZOrderChanged(whiteboardID: Long, number: Long) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.setZOrder(number)
            CoreWhiteboardManager.managerListener?.onWhiteboardSwitched(whiteboardID, number)
        }
    }

    /**
     * Canvas events go to the bridge with the matching ID, and unknown IDs are dropped.
     * onPathUpdated with integer points does nothing; onPathUpdatedF carries the path data.
     */
    inner class CanvasCallback : IZegoWhiteboardCanvasCallback {
        override fun onPathUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            points: Array<Point>
        ) {
        }

        override fun onPathUpdatedF(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            points: Array<PointF>
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onPointsUpdated(whiteboardID, graphicID, graphicProperties, points)
        }

        override fun onLaserUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            point: Point
        ) {
            // The laser call passes no whiteboardID on to the bridge, unlike the other handlers.
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onLaserUpdated(graphicID, graphicProperties, point)
        }

        override fun onTextUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point, text: String
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            // Text and image updates reach the bridge through its onTextAdded and onImageAdded
            // methods.
            model?.onTextAdded(whiteboardID, graphicID, graphicProperties, pointBegin, text)
        }

        override fun onLineUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point, pointEnd: Point
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onLineUpdated(whiteboardID, graphicID, graphicProperties, pointBegin, pointEnd)
        }

        override fun onRectUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onRectUpdated(whiteboardID, graphicID, graphicProperties, pointBegin, pointEnd)
        }

        override fun onEllipseUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onEllipseUpdated(whiteboardID, graphicID, graphicProperties, pointBegin, pointEnd)
        }

        override fun onImageUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            pointBegin: Point,
            pointEnd: Point,
            url: String,
            hash: String
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onImageAdded(whiteboardID, graphicID, graphicProperties, pointBegin, pointEnd, url, hash)
        }

        override fun onBackGroundUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            url: String?, hash: String?, fitMode: Int
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onBackgroundUpdated(whiteboardID, graphicID, graphicProperties, url, hash, fitMode)
        }

        override fun onCursorUpdated(
            whiteboardID: Long,
            graphicID: Long,
            graphicProperties: ZegoWhiteboardGraphicProperties,
            points: Array<Point>,
            cursorInfo: ZegoWhiteboardCursorInfo?
        ) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            // The cursor info may be null and is passed on unchanged.
            model?.onCursorUpdated(whiteboardID, graphicID, graphicProperties, points, cursorInfo)
        }

        override fun onItemMoved(whiteboardID: Long, graphicID: Long, dstPos: Point, userId: String, userName: String) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            // The moving or deleting user's ID and name are passed to the bridge along with the
            // graphic ID.
            model?.onItemMoved(whiteboardID, graphicID, dstPos, userId, userName)
        }

        override fun onItemDeleted(whiteboardID: Long, graphicID: Long, userId: String, userName: String) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onItemDeleted(whiteboardID, graphicID, userId, userName)
        }

        override fun onClear(whiteboardID: Long, userId: String, userName: String) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            // A clear applies to the whole whiteboard and carries no graphic ID.
            model?.onClear(whiteboardID, userId, userName)
        }

        override fun onItemZOrderChanged(whiteboardID: Long, graphicID: Long, zOrder: Long) {
            val model: WhiteboardViewBridge? = findWhiteboard(whiteboardID)
            model?.onItemZOrderChanged(whiteboardID, graphicID, zOrder)
        }
    }
}
