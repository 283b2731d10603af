// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import android.graphics.Point;

/**
 * The look of another client's cursor, filled from the cursor JSON that client gave applyCursor.
 */
public class ZegoWhiteboardCursorInfo {
    public String mUrl;
    public int mCursorType;
    public Point mPos = new Point();
    public String mCursorText = "";
    public int mCursorTextColor;
    public int mCursorTextBgColor;
    public int mCursorTextSize;
    public int mCursorTextPos;
    public boolean mCursorTextBold;
    public boolean mCursorTextItalic;

    ZegoWhiteboardCursorInfo() {
    }
}
