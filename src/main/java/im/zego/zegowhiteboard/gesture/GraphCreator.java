/*
 * Base for objects that turn a touch event into a whiteboard graph. Subclasses implement
 * createGraph, which may return null. The type is a plain int tag that is stored and read back
 * unchanged.
 */
package im.zego.zegowhiteboard.gesture;

import android.view.MotionEvent;

import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class GraphCreator {
    private int type;


    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public abstract @Nullable
    BaseWhiteboardGraph createGraph(@NotNull MotionEvent event);
}
