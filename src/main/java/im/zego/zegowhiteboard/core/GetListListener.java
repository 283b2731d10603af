package im.zego.zegowhiteboard.core;

import com.zego.edu.whiteboard.ZegoWhiteboardModel;

import org.jetbrains.annotations.Nullable;

/**
 * The array is nullable, so check it before iterating.
 */
public interface GetListListener {
    /**
     * 获取白板列表回调
     *
     * @param seq  请求ID
     * @param errorCode 错误码
     * @param whiteboardList  白板列表
     */
    void onGetList(int seq, int errorCode, ZegoWhiteboardModel @Nullable [] whiteboardList);
}
