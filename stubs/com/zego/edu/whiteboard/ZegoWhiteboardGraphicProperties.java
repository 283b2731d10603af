// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.graphics.Point;

/**
 * Immutable snapshot of a graphic's properties as sent with a canvas callback.
 */
public class ZegoWhiteboardGraphicProperties {
    private final int color;
    private final int size;
    private final long zOrder;
    private final boolean stroke;
    private final String operatorName;
    private final int posX;
    private final int posY;
    private final boolean endDraw;

    ZegoWhiteboardGraphicProperties(int color, int size, long zOrder, boolean stroke, String operatorName,
                                    int posX, int posY, boolean endDraw) {
        this.color = color;
        this.size = size;
        this.zOrder = zOrder;
        this.stroke = stroke;
        this.operatorName = operatorName == null ? "" : operatorName;
        this.posX = posX;
        this.posY = posY;
        this.endDraw = endDraw;
    }

    /** The offset the graphic was moved by from where it was drawn; a fresh Point each call. */
    public Point pos() {
        return new Point(posX, posY);
    }

    public int size() {
        return size;
    }

    public int color() {
        return color;
    }

    public long zOrder() {
        return zOrder;
    }

    public long timeout() {
        return 0;
    }

    public boolean stroke() {
        return stroke;
    }

    public String operatorName() {
        return operatorName;
    }

    public boolean isEndDraw() {
        return endDraw;
    }
}
