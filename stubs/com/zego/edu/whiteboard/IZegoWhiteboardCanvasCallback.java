// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Drawing events: other clients' graphics, moves, deletes and cursors, undo/redo results and
 * loadCurrentGraphics replays. All are delivered on the main looper.
 */
public interface IZegoWhiteboardCanvasCallback {
    void onPathUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point[] points);

    void onPathUpdatedF(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, PointF[] points);

    void onLaserUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point endPoint);

    void onTextUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, String text);

    void onLineUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd);

    void onRectUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd);

    void onEllipseUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd);

    void onImageUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point pointBegin, Point pointEnd, String url, String hash);

    void onBackGroundUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, String url, String hash, int whiteboardViewImageFitMode);

    void onCursorUpdated(long whiteboardId, long graphicId, ZegoWhiteboardGraphicProperties graphicProperties, Point[] points, ZegoWhiteboardCursorInfo cursorInfo);

    void onItemMoved(long whiteboardId, long graphicId, Point dstPos, String userId, String userName);

    void onItemDeleted(long whiteboardId, long graphicId, String userId, String userName);

    void onClear(long whiteboardId, String userId, String userName);

    void onItemZOrderChanged(long whiteboardId, long graphicId, long zorder);
}
