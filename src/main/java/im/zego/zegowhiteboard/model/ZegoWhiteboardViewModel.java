/*
 * Plain mutable holder for one whiteboard's state: room and numeric ids, name, aspect size, scroll
 * and scale percentages, step and page counts, file info, creation time, extra text, a unique id
 * and a z-order. Each field has a getter and every field but the file info has a setter; nothing
 * is validated or synchronized, so callers own consistency. Defaults are empty strings, zeros and
 * a scale factor of one, except the extra text, which starts null.
 */
package im.zego.zegowhiteboard.model;

public class ZegoWhiteboardViewModel {

    /**
     * Strings default to empty rather than null so readers can compare or concatenate them before
     * any setter runs; h5Extra below is the one exception.
     */
    private String roomId = "";
    private long whiteboardID = 0;
    private String name = "";
    private int aspectWidth = 0;
    private int aspectHeight = 0;
    private float horizontalScrollPercent = 0;
    private float verticalScrollPercent = 0;
    /**
     * Starts at 1 rather than 0, unlike the other counters.
     */
    private int pptStep = 1;
    private int pageCount = 0;
    /**
     * Created once with the model and never replaced, since no setter exists; callers change file
     * details through the returned object.
     */
    private ZegoFileInfoModel fileInfo = new ZegoFileInfoModel();
    private long createTime = 0;
    private String h5Extra;
    /**
     * Defaults to 1f, a neutral multiplier, while the scale percentages start at 0.
     */
    private float scaleFactor = 1f;
    private float horizontalScalePercent = 0;
    private float verticalScalePercent = 0;
    private String uniqueId = "";
    private long zOrder = 0;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getWhiteboardID() {
        return whiteboardID;
    }

    public void setWhiteboardID(long whiteboardID) {
        this.whiteboardID = whiteboardID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAspectWidth() {
        return aspectWidth;
    }

    public void setAspectWidth(int aspectWidth) {
        this.aspectWidth = aspectWidth;
    }

    public int getAspectHeight() {
        return aspectHeight;
    }

    public void setAspectHeight(int aspectHeight) {
        this.aspectHeight = aspectHeight;
    }

    public float getHorizontalScrollPercent() {
        return horizontalScrollPercent;
    }

    public void setHorizontalScrollPercent(float horizontalScrollPercent) {
        this.horizontalScrollPercent = horizontalScrollPercent;
    }

    public float getVerticalScrollPercent() {
        return verticalScrollPercent;
    }

    public void setVerticalScrollPercent(float verticalScrollPercent) {
        this.verticalScrollPercent = verticalScrollPercent;
    }

    public int getPptStep() {
        return pptStep;
    }

    public void setPptStep(int pptStep) {
        this.pptStep = pptStep;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Returns the held instance itself, so edits through it change this model.
     */
    public ZegoFileInfoModel getFileInfo() {
        return fileInfo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getH5Extra() {
        return h5Extra;
    }

    public void setH5Extra(String h5Extra) {
        this.h5Extra = h5Extra;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getHorizontalScalePercent() {
        return horizontalScalePercent;
    }

    public void setHorizontalScalePercent(float horizontalScalePercent) {
        this.horizontalScalePercent = horizontalScalePercent;
    }

    public float getVerticalScalePercent() {
        return verticalScalePercent;
    }

    public void setVerticalScalePercent(float verticalScalePercent) {
        this.verticalScalePercent = verticalScalePercent;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getZOrder() {
        return zOrder;
    }

    public void setZOrder(long zOrder) {
        this.zOrder = zOrder;
    }
}
