package im.zego.zegowhiteboard.core;

/**
 * Answer to one switch request. The engine answers a switch with the board's new z-order.
 */
public interface SwitchCallback {
    /**
     * 切换白板回调
     *
     * @param seq          请求ID
     * @param errorCode    错误码
     * @param whiteboardId 白板ID
     * @param zOrder       白板的层级
     */
    void onSetWhiteBoardZOrder(int seq, int errorCode, long whiteboardId, long zOrder);
}
