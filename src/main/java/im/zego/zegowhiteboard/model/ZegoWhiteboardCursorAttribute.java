package im.zego.zegowhiteboard.model;

/**
 * 自定义光标属性
 */
public class ZegoWhiteboardCursorAttribute {

    /**
     * 光标图片的地址（本地路径、Uri 或 url）
     */
    public String url;

    /**
     * 光标热点相对图片左上角的 X 偏移
     */
    public int pox_x;

    /**
     * 光标热点相对图片左上角的 Y 偏移
     */
    public int pox_y;

    /**
     * 光标标题样式
     */
    public ZegoWhiteboardCursorTitleStyle titleStyle = new ZegoWhiteboardCursorTitleStyle();
}
