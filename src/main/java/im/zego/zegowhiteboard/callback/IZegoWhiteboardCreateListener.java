package im.zego.zegowhiteboard.callback;

import androidx.annotation.Nullable;

import im.zego.zegowhiteboard.ZegoWhiteboardView;

/**
 * 创建白板视图的回调
 */
public interface IZegoWhiteboardCreateListener {
    /**
     * 创建结果回调
     *
     * @param errorCode      错误码，0 表示成功
     * @param whiteboardView 创建的白板视图，失败时为 null
     */
    void onCreate(int errorCode, @Nullable ZegoWhiteboardView whiteboardView);
}
