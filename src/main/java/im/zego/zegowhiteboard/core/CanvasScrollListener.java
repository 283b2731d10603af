package im.zego.zegowhiteboard.core;

/**
 * Answer to one scrollCanvas request, matched to it by seq.
 */
public interface CanvasScrollListener {
    /**
     * 画布滚动回调
     *
     * @param seq               请求ID
     * @param errorCode         错误码
     * @param whiteboardId      白板ID
     * @param horizontalPercent 水平方向百分比
     * @param verticalPercent   垂直方向百分比
     * @param currentStep       PPT 步数
     */
    void onScrollCanvas(int seq, int errorCode, long whiteboardId, float horizontalPercent, float verticalPercent, int currentStep);
}
