package im.zego.zegowhiteboard.callback;

/**
 * 白板视图操作的执行回调
 */
public interface IZegoWhiteboardExecuteListener {
    /**
     * 执行结果回调
     *
     * @param errorCode 错误码，0 表示成功
     */
    void onExecute(int errorCode);
}
