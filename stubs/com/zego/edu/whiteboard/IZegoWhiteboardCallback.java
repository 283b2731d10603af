// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

/**
 * Whiteboard manager events: answers to a client's requests (by seq) and changes made by other
 * clients of the room. All are delivered on the main looper.
 */
public interface IZegoWhiteboardCallback {
    void onInit(int seq, int errorCode);

    void onCreate(int seq, int errorCode, ZegoWhiteboardModel whiteboard);

    void onDestroy(int seq, int errorCode, long whiteboardId);

    void onGetList(int seq, int errorCode, ZegoWhiteboardModel[] whiteboardList);

    void onAddOperator(int seq, int errorCode, long whiteboardId, String userId, int operatorCount);

    void onRemoveOperator(int seq, int errorCode, long whiteboardId, String userId);

    void onSetPermissions(int seq, int errorCode, long whiteboardId, String userId, int permission);

    void onScrollCanvas(int seq, int errorCode, long whiteboardId, float horizontalPercent, float verticalPercent, int currentStep);

    void onScaleCanvas(int seq, int errorCode, long whiteboardId, float offsetXPercent, float offsetYPercent, float scaleFactor);

    void onSetWhiteBoardZOrder(int seq, int errorCode, long whiteboardId, long zOrder);

    void onSetExtra(int seq, int errorCode, long whiteboardId);

    void onExtraChanged(long whiteboardId, String extra);

    void onAppendH5Extra(int seq, int errorCode, long whiteboardId);

    void onAppendH5Extra2(int seq, int errorCode, long whiteboardId, String h5Extra);

    void onH5ExtraAppended(long whiteboardId, String extra);

    void onWhiteboardAuthChanged(String json);

    void onWhiteboardGraphicAuthChanged(String json);

    void onUploadFile(int seq, int error, boolean bFinsh, float rate, String file_id, String url, String hash);

    void onDownloadFile(int seq, int error, boolean finish, float rate, String address);

    void onRoomStatusChanged(String roomID, int status);

    void onAdded(ZegoWhiteboardModel whiteboard);

    void onRemoved(long whiteboardId);

    void onContentChanged(long whiteboardId, String content);

    void onSetContent(int seq, int errorCode, long whiteboardId);

    void onOperatorAdded(long whiteboardId, String userId, int operatorCount);

    void onOperatorRemoved(long whiteboardId, String userId);

    void onPermissionsChanged(long whiteboardId, String operatorId, int permission);

    void onCanvasScrolled(long whiteboardId, float horizontalPercent, float verticalPercent, int currentStep);

    void onCanvasScaled(long whiteboardId, float offsetXPercent, float offsetYPercent, float scaleFactor);

    void onWhiteBoardZOrderChanged(long whiteboardId, long zOrder);
}
