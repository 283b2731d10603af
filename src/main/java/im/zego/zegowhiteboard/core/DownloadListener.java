package im.zego.zegowhiteboard.core;

import org.jetbrains.annotations.NotNull;

/**
 * Calls are matched to their request by seq. completed flags the final call.
 */
public interface DownloadListener {
    /**
     * 文件下载回调
     *
     * @param seq  请求ID
     * @param errorCode 错误码
     * @param progress 下载进度
     * @param address 下载到本地的路径
     */
    void onDownloadFile(int seq, int errorCode, boolean completed, float progress, @NotNull String address);
}
