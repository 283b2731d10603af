/*
 * Lists five background-image alignments, each carrying an int code from 0 to 4. getType reads the
 * code, and the static valueOf(int) turns a code back into a constant.
 */
package im.zego.zegowhiteboard;

/**
 * 背景图片模式
 *
 */
public enum ZegoWhiteboardViewImageFitMode {

    /**
     * 左
     */
    ZegoWhiteboardViewImageFitModeLeft(0),

    /**
     * 右
     */
    ZegoWhiteboardViewImageFitModeRight(1),

    /**
     * 下
     */
    ZegoWhiteboardViewImageFitModeBottom(2),

    /**
     * 上
     */
    ZegoWhiteboardViewImageFitModeTop(3),

    /**
     * 中
     */
    ZegoWhiteboardViewImageFitModeCenter(4),

    ;

    private int type;

    /**
     * The constants are declared in code order, so each one's ordinal() equals its type.
     */
    ZegoWhiteboardViewImageFitMode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Any code outside 0 to 4 gives null, for example valueOf(5), so callers must check the
     * result.
     */
    public static ZegoWhiteboardViewImageFitMode valueOf(int type) {
        switch (type) {
            case 0:
                return ZegoWhiteboardViewImageFitModeLeft;
            case 1:
                return ZegoWhiteboardViewImageFitModeRight;
            case 2:
                return ZegoWhiteboardViewImageFitModeBottom;
            case 3:
                return ZegoWhiteboardViewImageFitModeTop;
            case 4:
                return ZegoWhiteboardViewImageFitModeCenter;
            default:
                return null;
        }
    }
}
