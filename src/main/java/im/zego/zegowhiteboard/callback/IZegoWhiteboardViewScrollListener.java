package im.zego.zegowhiteboard.callback;

/**
 * 白板滚动事件监听
 */
public interface IZegoWhiteboardViewScrollListener {
    /**
     * 滚动回调
     *
     * @param horizontalPercent 水平方向百分比
     * @param verticalPercent   垂直方向百分比
     */
    void onScroll(float horizontalPercent, float verticalPercent);
}
