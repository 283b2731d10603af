package im.zego.zegowhiteboard;

/**
 * 光标类型
 */
public enum ZegoWhiteboardViewCursorType {

    /**
     * 画笔光标
     */
    Pen(1),

    ;

    private int value;

    /**
     * value is the tool type the cursor belongs to (1 = ZegoWhiteboardViewToolPen).
     */
    ZegoWhiteboardViewCursorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
