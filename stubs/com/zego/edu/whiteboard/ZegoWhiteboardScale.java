// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

/**
 * A board's scale: the factor and the offsets as percents of the content size.
 */
public class ZegoWhiteboardScale {
    public float mScaleFactor;
    public float mXOffsetPercent;
    public float mYOffsetPercent;

    public ZegoWhiteboardScale() {
    }
}
