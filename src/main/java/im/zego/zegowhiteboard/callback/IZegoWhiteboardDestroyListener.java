package im.zego.zegowhiteboard.callback;

/**
 * 销毁白板视图的回调
 */
public interface IZegoWhiteboardDestroyListener {
    /**
     * 销毁结果回调
     *
     * @param errorCode    错误码，0 表示成功
     * @param whiteboardID 销毁的白板视图的 id
     */
    void onDestroy(int errorCode, long whiteboardID);
}
