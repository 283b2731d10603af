/*
 * Holds one cursor description of an int type and two strings, with an offset point and a title
 * style that the constructor always creates, so neither starts null; toString prints every field.
 */
package im.zego.zegowhiteboard.model;

import android.graphics.Point;

public class CursorInfo {
    public int type;
    public String address;
    public String url;
    public Point offset;
    public ZegoWhiteboardCursorTitleStyle textStyle;

    public CursorInfo(int type, String address, String url) {
        this.type = type;
        this.address = address;
        this.url = url;

        // Created here so callers can set coordinates without a null check.
        this.offset = new Point();
        this.textStyle = new ZegoWhiteboardCursorTitleStyle();
    }

    @Override
    public String toString() {
        return "CursorInfo{" +
                "type=" + type +
                ", address='" + address + '\'' +
                ", url='" + url + '\'' +
                ", offset=" + offset +
                ", titleStyle=" + textStyle +
                '}';
    }
}
