// Stand-in for the outside whiteboard engine, written from the library's call sites.
package com.zego.edu.whiteboard;

/**
 * A whiteboard as the room knows it. The room keeps one per board and hands out copies.
 */
public class ZegoWhiteboardModel {
    long id;
    String name = "";
    int aspectWidth = 16;
    int aspectHeight = 9;
    String content;
    float horizontalScrollPercent;
    float verticalScrollPercent;
    int pptStep = 1;
    float scaleFactor = 1f;
    float xOffsetPercent;
    float yOffsetPercent;
    long zOrder;
    long createTime;
    String h5Extra = "";

    ZegoWhiteboardModel() {
    }

    ZegoWhiteboardModel copy() {
        ZegoWhiteboardModel model = new ZegoWhiteboardModel();
        model.id = id;
        model.name = name;
        model.aspectWidth = aspectWidth;
        model.aspectHeight = aspectHeight;
        model.content = content;
        model.horizontalScrollPercent = horizontalScrollPercent;
        model.verticalScrollPercent = verticalScrollPercent;
        model.pptStep = pptStep;
        model.scaleFactor = scaleFactor;
        model.xOffsetPercent = xOffsetPercent;
        model.yOffsetPercent = yOffsetPercent;
        model.zOrder = zOrder;
        model.createTime = createTime;
        model.h5Extra = h5Extra;
        return model;
    }

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
    }

    public int aspectRatioWidth() {
        return aspectWidth;
    }

    public int aspectRatioHeight() {
        return aspectHeight;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String content() {
        return content;
    }

    public float canvasHorizontalScrollPercent() {
        return horizontalScrollPercent;
    }

    public float canvasVerticalScrollPercent() {
        return verticalScrollPercent;
    }

    public int pptStep() {
        return pptStep;
    }

    public float canvasScaleFactor() {
        return scaleFactor;
    }

    public float canvasXOffSetPercent() {
        return xOffsetPercent;
    }

    public float canvasYOffSetPercent() {
        return yOffsetPercent;
    }

    public long zOrder() {
        return zOrder;
    }

    public long createTime() {
        return createTime;
    }

    public String h5Extra() {
        return h5Extra;
    }
}
