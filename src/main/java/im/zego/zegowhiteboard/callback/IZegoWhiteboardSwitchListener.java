package im.zego.zegowhiteboard.callback;

/**
 * 切换白板视图的回调
 */
public interface IZegoWhiteboardSwitchListener {
    /**
     * 切换结果回调
     *
     * @param errorCode 错误码，0 表示成功
     * @param from      切换前的值
     * @param to        切换后的值
     */
    void onSwitch(int errorCode, long from, long to);
}
