package im.zego.zegowhiteboard;

/**
 * 光标标题位置
 */
public enum ZegoWhiteboardCursorTitlePosition {

    /**
     * 左上
     */
    LeftTop(1),

    /**
     * 右上
     */
    RightTop(2),

    /**
     * 右下
     */
    RightBottom(3),

    /**
     * 左下
     */
    LeftBottom(4),

    ;

    private int value;

    /**
     * value is the "pos" code sent in the cursor JSON and read back from the engine.
     */
    ZegoWhiteboardCursorTitlePosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
