package im.zego.zegowhiteboard.core;

/**
 * Answer to one destroy request, matched to it by seq.
 */
public interface DestroyCallback {
    /**
     * 销毁白板回调
     *
     * @param seq          请求ID
     * @param errorCode    错误码
     * @param whiteboardID 销毁的白板ID
     */
    void onDestroy(int seq, int errorCode, long whiteboardID);
}
