package im.zego.zegowhiteboard.callback;

/**
 * 白板缩放事件监听
 */
public interface IZegoWhiteboardViewScaleListener {
    /**
     * 缩放变化回调
     *
     * @param scaleFactor 缩放比例系数
     * @param transX      X轴偏移
     * @param transY      Y轴偏移
     */
    void onScaleChanged(float scaleFactor, float transX, float transY);
}
