/*
 * Holds the log path and cache root folder as plain strings that start empty. Each setter first
 * logs the new value through Logger, but only when ZegoWBVersionUtil.checkWhiteboardSupported()
 * returns true, and then stores it. Each getter returns whatever was stored last.
 */
package im.zego.zegowhiteboard;

import androidx.annotation.NonNull;

import im.zego.zegowhiteboard.utils.Logger;
import im.zego.zegowhiteboard.utils.ZegoWBVersionUtil;

/**
 * SDK 的配置信息
 */
public class ZegoWhiteboardConfig {

    /**
     * Unused; setter logging uses Logger.Companion.getKEY_CONFIG() as its key
     * instead.
     */
    private static final String TAG = ZegoWhiteboardConfig.class.getSimpleName();

    /**
     * 日志路径，由 {@link #setLogPath(String)} 设置
     */
    private String logPath = "";
    public void setLogPath(@NonNull String logPath) {
        if (ZegoWBVersionUtil.checkWhiteboardSupported()) {
            Logger.i(Logger.Companion.getKEY_CONFIG(), "setLogPath", 21, "", "", "logPath:" + logPath);
        }
        // The value is stored whether or not the support check passed, so only the log line
        // depends on it.
        this.logPath = logPath;
    }

    /**
     * 获取日志路径
     *
     * @return 日志路径
     */
    public String getLogPath() {
        return logPath;
    }

    /**
     * 缓存根目录，由 {@link #setCacheFolder(String)} 设置
     */
    private String cacheFolder = "";
    public void setCacheFolder(@NonNull String cacheFolder) {
        if (ZegoWBVersionUtil.checkWhiteboardSupported()) {
            Logger.i(Logger.Companion.getKEY_CONFIG(), "setCacheFolder", 43, "", "", "cacheFolder:" + cacheFolder);
        }
        // Same order as setLogPath: an optional log line, then an unconditional store.
        this.cacheFolder = cacheFolder;
    }

    /**
     * 获取缓存根目录
     *
     * @return 缓存根目录
     */
    public String getCacheFolder() {
        return cacheFolder;
    }
}
