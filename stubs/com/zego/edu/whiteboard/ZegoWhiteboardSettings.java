// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Per graphic type defaults that new graphics take at beginDraw. Unset: black, size 4, not bold,
 * not italic, no handwriting stroke.
 */
public class ZegoWhiteboardSettings {
    private static final Map<Integer, Integer> colors = new HashMap<>();
    private static final Map<Integer, Integer> sizes = new HashMap<>();
    private static final Map<Integer, Boolean> bolds = new HashMap<>();
    private static final Map<Integer, Boolean> italics = new HashMap<>();
    private static final Map<Integer, Boolean> strokes = new HashMap<>();

    private ZegoWhiteboardSettings() {
    }

    public static synchronized void setGraphicColor(int type, int color) {
        colors.put(type, color);
    }

    public static synchronized void setGraphicSize(int type, int size) {
        sizes.put(type, size);
    }

    public static synchronized void setGraphicBold(int type, boolean bold) {
        bolds.put(type, bold);
    }

    public static synchronized void setGraphicItalic(int type, boolean italic) {
        italics.put(type, italic);
    }

    public static synchronized void setGraphicStroke(int type, boolean stroke) {
        strokes.put(type, stroke);
    }

    public static synchronized boolean getGraphicStroke(int type) {
        return strokes.getOrDefault(type, false);
    }

    static synchronized int graphicColor(int type) {
        return colors.getOrDefault(type, 0xFF000000);
    }

    static synchronized int graphicSize(int type) {
        return sizes.getOrDefault(type, 4);
    }
}
