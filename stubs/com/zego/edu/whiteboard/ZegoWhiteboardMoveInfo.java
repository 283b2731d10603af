// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.graphics.Point;

/**
 * One entry of ZegoWhiteboardCanvas.moveItems: the graphic and its total offset from where it was drawn.
 */
public class ZegoWhiteboardMoveInfo {
    public long graphicId;
    public Point pos;

    public ZegoWhiteboardMoveInfo() {
    }
}
