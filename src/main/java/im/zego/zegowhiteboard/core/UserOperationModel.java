/*
 * Mutable holder of four independent flags for none, draw, scroll and scale operations, each with
 * its own getter and setter. Nothing here keeps the flags mutually exclusive, so any combination
 * can be set at once, and toString prints all four.
 */
package im.zego.zegowhiteboard.core;

import org.jetbrains.annotations.NotNull;

final public class UserOperationModel {
    private boolean none;
    private boolean draw;
    private boolean scroll;
    private boolean scale;

    public final boolean isNone() {
        return this.none;
    }

    public final void setNone(boolean none) {
        this.none = none;
    }

    public final boolean isDraw() {
        return this.draw;
    }

    public final void setDraw(boolean draw) {
        this.draw = draw;
    }

    public final boolean isScroll() {
        return this.scroll;
    }

    public final void setScroll(boolean scroll) {
        this.scroll = scroll;
    }

    public final boolean isScale() {
        return this.scale;
    }

    public final void setScale(boolean scale) {
        this.scale = scale;
    }

    @Override
    @NotNull
    public String toString() {
        return "UserOperationModel(isNone=" + this.none + ", isDraw=" + this.draw + ", isScroll=" + this.scroll + ", isScale=" + this.scale + ')';
    }
}
