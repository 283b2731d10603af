package im.zego.zegowhiteboard.core;

import org.jetbrains.annotations.NotNull;

/**
 * Calls are matched to their request by seq. fileId, pptId and url are declared non-null, even
 * while in progress.
 */
public interface UploadListener {
    /**
     * 文件上传回调
     *
     * @param code 错误码
     * @param seq  请求ID
     * @param progress 上传进度
     * @param fileId 上传成功后的 fileId
     * @param pptId 上传成功后的 pptId
     * @param url 上传成功后的 url
     */
    void onUploadFile(int code, int seq, boolean completed, float progress, @NotNull String fileId, @NotNull String pptId, @NotNull String url);
}
