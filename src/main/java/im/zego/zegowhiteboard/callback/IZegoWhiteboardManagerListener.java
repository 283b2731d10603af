/*
 * Declares the callbacks a whiteboard manager delivers: errors, whiteboards added, removed or
 * switched, room state changes, and permission updates. Implementers must supply the first five.
 * The two permission callbacks default to doing nothing, so overriding them is optional.
 */
package im.zego.zegowhiteboard.callback;

import androidx.annotation.NonNull;

import im.zego.zegowhiteboard.ZegoWhiteboardView;

import java.util.HashMap;

public interface IZegoWhiteboardManagerListener {
    /**
     * 白板Error 回调
     *
     * @param error 错误码
     */
    void onError(int error);

    /**
     * 白板新增
     */
    void onWhiteboardAdded(@NonNull ZegoWhiteboardView whiteboardView);

    /**
     * 白板移除
     */
    void onWhiteboardRemoved(long whiteboardId);

    /**
     * 白板切换
     */
    void onWhiteboardSwitched(long curWhiteboardId, long preWhiteboardId);

    /**
     * 白板Room状态变更
     *
     * @param state 状态码
     */
    void onRoomStatusChanged( String roomId, int state);

    /**
     * 白板权限变更
     */
    default void onWhiteboardAuthChanged(@NonNull HashMap<String, Integer> updateInfo) {
    }

    /**
     * 白板图形编辑权限变更
     */
    default void onWhiteboardGraphicAuthChanged(@NonNull HashMap<String, Integer> updateInfo) {
    }
}
