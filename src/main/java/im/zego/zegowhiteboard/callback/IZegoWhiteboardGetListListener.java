package im.zego.zegowhiteboard.callback;

import androidx.annotation.NonNull;

import im.zego.zegowhiteboard.ZegoWhiteboardView;

/**
 * 获取白板视图列表的回调
 */
public interface IZegoWhiteboardGetListListener {
    /**
     * 获取列表结果回调
     *
     * @param errorCode          错误码，0 表示成功
     * @param whiteboardViewList 白板视图列表，失败时为空数组
     */
    void onGetList(int errorCode, @NonNull ZegoWhiteboardView[] whiteboardViewList);
}
