package im.zego.zegowhiteboard.callback;

/**
 * 添加图片的回调
 */
public interface IZegoWhiteboardAddImageListener {
    /**
     * 添加图片结果回调
     *
     * @param errorCode 错误码，0 表示成功
     */
    void onAddImage(int errorCode);
}
