package im.zego.zegowhiteboard.core;

import com.zego.edu.whiteboard.ZegoWhiteboardModel;

import org.jetbrains.annotations.Nullable;

/**
 * whiteboard is nullable, so check it before use.
 */
public interface CreateListener {
    /**
     * 新增白板回调
     *
     * @param seq  请求ID
     * @param errorCode 错误码
     * @param whiteboard 新增白板的信息
     */
    void onCreate(int seq, int errorCode, @Nullable ZegoWhiteboardModel whiteboard);
}
