package im.zego.zegowhiteboard;

/**
 * 图片类型
 */
public enum ZegoWhiteboardViewImageType {

    /**
     * 图元图片
     */
    ZegoWhiteboardViewImageGraphic(1),

    /**
     * 自定义图片
     */
    ZegoWhiteboardViewImageCustom(2),

    /**
     * 光标图片
     */
    ZegoWhiteboardViewImageCursor(3),

    ;

    private int type;

    /**
     * type is the file type passed to the engine's upload and download.
     */
    ZegoWhiteboardViewImageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
