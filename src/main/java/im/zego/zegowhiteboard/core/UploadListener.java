package im.zego.zegowhiteboard.core;

import org.jetbrains.annotations.NotNull;

/**
 * Calls are matched to their request by seq. fileId, url and hash are declared non-null, even
 * while in progress.
 */
public interface UploadListener {
    /**
     * 文件上传回调
     *
     * @param seq  请求ID
     * @param errorCode 错误码
     * @param progress 上传进度
     * @param fileId 上传成功后的 fileId
     * @param url 上传成功后的 url
     * @param hash 上传成功后的 hash
     */
    void onUploadFile(int seq, int errorCode, boolean completed, float progress, @NotNull String fileId, @NotNull String url, @NotNull String hash);
}
