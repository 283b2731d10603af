package im.zego.zegowhiteboard.core;

import org.jetbrains.annotations.NotNull;

/**
 * Calls are matched to their request by seq. completed flags the final call.
 */
public interface DownloadListener {
    /**
     * 文件下载回调
     *
     * @param code 错误码
     * @param seq  请求ID
     * @param progress 下载进度
     * @param url 下载url
     */
    void onDownloadFile(int code, int seq, boolean completed, float progress, @NotNull String url);
}
