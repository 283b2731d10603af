package im.zego.zegowhiteboard.callback;

/**
 * 初始化白板 SDK 的回调
 */
public interface IZegoWhiteboardInitListener {
    /**
     * 初始化结果回调
     *
     * @param errorCode 错误码，0 表示成功
     */
    void onInit(int errorCode);
}
