package im.zego.zegowhiteboard;

import android.content.Context;

import androidx.annotation.NonNull;

import im.zego.zegowhiteboard.callback.IZegoWhiteboardCreateListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardDestroyListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardSwitchListener;
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel;

/**
 * 白板 SDK 管理类
 * <p>
 * 可以通过 ZegoWhiteboardManager 提供的接口实现对多个白板视图的管理<p>
 * <p>
 * 通过 {@link ZegoWhiteboardManager#getInstance()} 获取本实例<br>
 * 调用 {@link ZegoWhiteboardManager#init(Context, IZegoWhiteboardInitListener)} 进行初始化<br>
 * 调用 {@link ZegoWhiteboardManager#uninit()} 反初始化<br>
 * 调用 {@link ZegoWhiteboardManager#createWhiteboardView(ZegoWhiteboardViewModel, IZegoWhiteboardCreateListener)} 创建白板<br>
 * 调用 {@link ZegoWhiteboardManager#destroyWhiteboardView(long, IZegoWhiteboardDestroyListener)} 销毁白板<br>
 *
 * @see ZegoWhiteboardView ZegoWhiteboardView - 白板视图
 * @see ZegoWhiteboardViewModel ZegoWhiteboardViewModel - 白板模型
 */
public class ZegoWhiteboardManager {

    private static final String TAG = ZegoWhiteboardManager.class.getSimpleName();

    /**
     * The private constructor leaves getInstance() as the only way to get an instance.
     */
    private ZegoWhiteboardManager() {

    }

    /**
     * Holder idiom: the instance is built on the first call to getInstance(), and JVM class
     * initialization creates it exactly once, even with concurrent callers.
     */
    private static final class SingletonHolder {
        private static final ZegoWhiteboardManager instance = new ZegoWhiteboardManager();
    }

    /**
     * 获取白板 SDK 管理类单例对象
     *
     * @return ZegoWhiteboardManager 单例对象
     */
    public static ZegoWhiteboardManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Every public method forwards here. Since the manager is a singleton, the tool, brush, font
     * and flag settings are shared by the whole process.
     */
    private WhiteboardManager whiteboardManagerImpl = new WhiteboardManager();

    /**
     * 初始化白板 SDK
     *
     * @param context  Context
     * @param listener 初始化的回调监听
     */
    public void init(@NonNull Context context, @NonNull IZegoWhiteboardInitListener listener) {
         // The outcome is reported through the listener, not by a return value.
         whiteboardManagerImpl.init(context, listener);
    }

    /**
     * 反初始化白板 SDK
     */
    public void uninit() {
         whiteboardManagerImpl.unInit();
    }

    /*********************** 画笔工具 ***********************/

    /**
     * 设置工具的类型
     *
     * @param type 工具的类型。 见 {@link ZegoWhiteboardConstants}
     *
     */
    public void setToolType(int type) {
         // type is expected to be one of the ZegoWhiteboardViewTool* constants.
         whiteboardManagerImpl.setToolType(type);
    }

    /**
     * 获取当前工具的类型
     *
     * @return 返回当前工具的类型。 见 {@link ZegoWhiteboardConstants}
     */
    public int getToolType() {
        return  whiteboardManagerImpl.getCurrentToolType();
    }

    /**
     * 设置画笔的颜色
     *
     * @param color 画笔的颜色
     */
    public void setBrushColor(int color) {
         whiteboardManagerImpl.setBrushColor(color);
    }

    /**
     * 获取画笔的颜色
     *
     * @return 返回画笔的颜色
     */
    public int getBrushColor() {
        return  whiteboardManagerImpl.getBrushColor();
    }

    /**
     * 设置画笔的粗细
     *
     * @param size 画笔大小
     */
    public void setBrushSize(int size) {
         whiteboardManagerImpl.setBrushSize(size);
    }

    /**
     * 获取画笔的粗细
     *
     * @return 返回画笔的粗细
     */
    public int getBrushSize() {
        return  whiteboardManagerImpl.getBrushSize();
    }

    /**
     * 设置文字工具字号
     *
     * @param size 文字大小
     */
    public void setFontSize(int size) {
         whiteboardManagerImpl.setFontSize(size);
    }

    /**
     * 获取文字工具字号
     *
     * @return 返回文字工具的字号
     */
    public int getFontSize() {
        return  whiteboardManagerImpl.getFontSize();
    }

    /**
     * 设置文字工具是否加粗
     *
     * @param bold 是否加粗
     */
    public void setFontBold(boolean bold) {
         whiteboardManagerImpl.setFontBold(bold);
    }

    /**
     * 获取文字工具是否加粗
     */
    public boolean isFontBold() {
        return  whiteboardManagerImpl.isFontBold();
    }

    /**
     * 设置文字工具是否倾斜
     *
     * @param italic 是否倾斜
     */
    public void setFontItalic(boolean italic) {
         whiteboardManagerImpl.setFontItalic(italic);
    }

    /**
     * 获取文字工具是否倾斜
     *
     */
    public boolean isFontItalic() {
        return  whiteboardManagerImpl.isFontItalic();
    }

    /**
     * 设置 SDK 的配置
     *
     * @param config 配置信息
     */
    public void setConfig(@NonNull ZegoWhiteboardConfig config) {
         // Takes the config object as given. Paths set on it afterwards go through the config's
         // own setters.
         whiteboardManagerImpl.setConfig(config);
    }

    /**
     * 从 Asset 设置自定义字体
     *
     * @param path     字体路径
     * @param typeFace 字体
     */
    public void setCustomFontFromAsset(String path, String typeFace) {
         whiteboardManagerImpl.setCustomFontFromAsset(path,typeFace);
    }

    /*********************** 白板 ***********************/

    /**
     * 创建白板视图
     *
     * @param param    创建所需参数模型
     * @param listener 创建的回调监听
     */
    public void createWhiteboardView(@NonNull ZegoWhiteboardViewModel param, @NonNull IZegoWhiteboardCreateListener listener) {
         whiteboardManagerImpl.createWhiteboardView(param, listener);
    }

    /**
     * 销毁对应 id 的白板视图
     *
     * @param id       需要销毁的白板视图的 id
     * @param listener 销毁的回调监听
     */
    public void destroyWhiteboardView(long id, @NonNull IZegoWhiteboardDestroyListener listener) {
         whiteboardManagerImpl.destroyWhiteboardView(id, listener);
    }

    /**
     * 切换到对应 id 的白板视图
     *
     * @param id       需要切换的白板视图的 id
     * @param listener 切换的回调监听
     */
    public void switchWhiteboardView(long id, @NonNull IZegoWhiteboardSwitchListener listener) {
         whiteboardManagerImpl.switchWhiteboardView(id, listener);
    }

    /**
     * 获取所有的白板视图列表
     *
     * @param listener 获取列表的回调监听
     */
    public void getWhiteboardViewList(IZegoWhiteboardGetListListener listener) {
         whiteboardManagerImpl.getWhiteboardList(listener);
    }

    /**
     * 设置白板监听回调
     *
     * @param listener 白板监听回调方法
     */
    public void setWhiteboardManagerListener(IZegoWhiteboardManagerListener listener) {
         whiteboardManagerImpl.setManagerListener(listener);
    }

    /**
     * 清除白板
     */
    public void clear() {
         // Manager-level clear, delegated to clearAll. Per-view clearing is
         // ZegoWhiteboardView.clear.
         whiteboardManagerImpl.clearAll();
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        return  whiteboardManagerImpl.getVersionName();
    }

    /**
     * 设置插入文字的默认值
     *
     * @param text 默认文字值
     */
    public void setCustomText(@NonNull String text) {
         whiteboardManagerImpl.setCustomText(text);
    }

    /**
     * 获取插入文字的默认值
     *
     * @return 默认文字值
     */
    public String getCustomText() {
        return  whiteboardManagerImpl.getCustomText();
    }

    /**
     * 清空缓存文件夹
     */
    public void clearCacheFolder() {
         whiteboardManagerImpl.clearCacheFolder();
    }

    /**
     * 是否允许同步缩放
     *
     *  @param isEnable true 表示允许，false 表示不允许
     */
    public void enableSyncScale(boolean isEnable) {
         whiteboardManagerImpl.setSyncScaleEnabled(isEnable);
    }

    /**
     * 获取是否允许同步缩放
     *
     * @return true 表示允许，false 表示不允许
     */
    public boolean isEnableSyncScale() {
        return  whiteboardManagerImpl.isSyncScaleEnabled();
    }

    /**
     * 是否响应同步缩放
     *
     * @param isEnable true 表示允许，false 表示不允许
     */
    public void enableResponseScale(boolean isEnable) {
         whiteboardManagerImpl.setResponseScaleEnabled(isEnable);
    }

    /**
     * 获取是否响应同步缩放
     *
     * @return true 表示允许，false 表示不允许
     */
    public boolean isEnableResponseScale() {
        return  whiteboardManagerImpl.isResponseScaleEnabled();
    }

    /**
     * 是否启用笔锋
     *
     * @param isEnable true 表示允许，false 表示不允许
     */
    public void enableHandwriting(boolean isEnable) {
         // Handwriting maps to the graphicStroke flag in both setter and getter.
         whiteboardManagerImpl.setGraphicStroke(isEnable);
    }

    /**
     * 获取是否启用笔锋
     *
     * @return true 表示允许，false 表示不允许
     */
    public boolean isHandwritingEnabled() {
        return  whiteboardManagerImpl.isGraphicStroke();
    }

    /**
     * 写日志
     */
    public final void writeLog(int level, String message) {
         whiteboardManagerImpl.writeLog(level, message);
    }

    /**
     * 是否启用自定义光标
     *
     * @param isEnable true 表示允许，false 表示不允许
     */
    public void enableCustomCursor(boolean isEnable) {
         whiteboardManagerImpl.setCustomCursorEnabled(isEnable);
    }

    /**
     * 获取是否启用自定义光标
     *
     * @return true 表示允许，false 表示不允许
     */
    public boolean isCustomCursorEnabled() {
        return  whiteboardManagerImpl.isCustomCursorEnabled();
    }

    /**
     * 是否显示远端光标
     *
     * @param isEnable true 表示允许，false 表示不允许
     */
    public void enableRemoteCursorVisible(boolean isEnable) {
         whiteboardManagerImpl.setRemoteCursorVisible(isEnable);
    }

    /**
     * 获取是否显示远端光标
     *
     * @return true 表示允许，false 表示不允许
     */
    public boolean isRemoteCursorVisibleEnabled() {
        return  whiteboardManagerImpl.isRemoteCursorVisible();
    }


    /**
     * 设置白板的最大缩放倍数
     */
    public void setWhiteboardMaxScaleFactor(Float maxFactor) {
         // The parameter is a boxed Float, so null reaches setMaxScale unchanged.
         whiteboardManagerImpl.setMaxScale(maxFactor);
    }
}
