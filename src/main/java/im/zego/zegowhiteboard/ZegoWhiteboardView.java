package im.zego.zegowhiteboard;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import im.zego.zegowhiteboard.callback.IZegoWhiteboardAddImageListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardExecuteListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewAnimationListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScaleListener;
import im.zego.zegowhiteboard.callback.IZegoWhiteboardViewScrollListener;
import im.zego.zegowhiteboard.core.ScrollWhiteboardViewParent;
import im.zego.zegowhiteboard.model.ZegoWhiteboardCursorAttribute;
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel;
import im.zego.zegowhiteboard.utils.ZegoFileUtil;

/**
 * Thin wrapper: holds exactly one ScrollWhiteboardViewParent as its only child, and every public
 * method forwards to it.
 */
public class ZegoWhiteboardView extends FrameLayout {

    private ScrollWhiteboardViewParent scrollParent;

    /**
     * The Context comes from the wrapped view. That view is added to fill this layout, centered.
     */
    public ZegoWhiteboardView(ScrollWhiteboardViewParent view) {
        super(view.getContext());

        this.scrollParent = view;
        addView(view, new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        // 低于 Android P 时使用软件渲染
        if (Build.VERSION.SDK_INT < 28){
            // SDK_INT 28 is Android P. The software layer covers this view and the wrapped child
            // on API 27 and lower. On 28 and higher the default layer type is kept.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Deprecated
    public void addTextEdit(Context context) {
        // Deprecated path passes the Context with a null listener, so no result is reported.
        scrollParent.addTextInput(context, null);

    }

    public void addTextEdit(IZegoWhiteboardExecuteListener listener) {
        // Passes a null Context. The listener receives the result.
        scrollParent.addTextInput(null, listener);
    }

    @Deprecated
    public void clear() {
        // Deprecated overloads pass a null listener, so they get no completion callback.
        scrollParent.clearGraphs(null);
    }

    public void clear(IZegoWhiteboardExecuteListener listener) {
        scrollParent.clearGraphs(listener);
    }

    @Deprecated
    public void clear(@NonNull RectF rectF) {
        // Clears only graphics inside rectF. Without a listener no result is reported.
        scrollParent.clearGraphsInRect(rectF, null);
    }

    public void clear(@NonNull RectF rectF, IZegoWhiteboardExecuteListener listener) {
        scrollParent.clearGraphsInRect(rectF, listener);
    }

    /**
     * 设置自定义光标属性
     *
     * @param type 光标类型 见 {@link ZegoWhiteboardViewCursorType}
     * @param attribute 光标属性 见 {@link ZegoWhiteboardCursorAttribute}
     * @param listener 执行后的回调
     */
    public void setCustomCursorAttribute(@NonNull ZegoWhiteboardViewCursorType type, @NonNull ZegoWhiteboardCursorAttribute attribute, @NonNull IZegoWhiteboardAddImageListener listener){
        scrollParent.setCustomCursorAttribute(type, attribute, listener);
    }

    /**
     * 添加图片
     *
     * @param type 图片的类型 见 {@link ZegoWhiteboardViewImageType}
     * @param width 图片的宽度
     * @param height 图片的高度
     * @param url 图片的地址
     * @param listener 执行后的回调
     */
    public void addImage(@NonNull ZegoWhiteboardViewImageType type, int width, int height, @NonNull String url, @
            NonNull IZegoWhiteboardAddImageListener listener) {
        scrollParent.addImage(type, width, height, url, listener);
    }


    /**
     * 添加图片，Uri 会先转换为文件路径
     *
     * @param type 图片的类型 见 {@link ZegoWhiteboardViewImageType}
     * @param width 图片的宽度
     * @param height 图片的高度
     * @param uri 图片的 Uri
     * @param listener 执行后的回调
     */
    public void addImage(@NonNull ZegoWhiteboardViewImageType type, int width, int height, @NonNull Uri uri, @
            NonNull IZegoWhiteboardAddImageListener listener) {
        // The Uri is resolved to a file path first, and that path is passed on as the url without
        // further checks.
        String url = ZegoFileUtil.getPath(getContext(), uri);
        scrollParent.addImage(type, width, height, url, listener);
    }

    /**
     * 设置背景图
     *
     * @param url 图片的地址
     * @param fitMode  背景图的对齐方式 见 {@link ZegoWhiteboardViewImageFitMode}
     * @param listener 执行后的回调
     */
    public void setBackgroundImage(@NonNull String url, @NonNull ZegoWhiteboardViewImageFitMode fitMode,
                                   @ NonNull IZegoWhiteboardExecuteListener listener) {
        scrollParent.setBackgroundImage(url, fitMode, listener);
    }


    /**
     * 设置背景图，Uri 会先转换为文件路径
     *
     * @param uri 图片的 Uri
     * @param fitMode  背景图的对齐方式 见 {@link ZegoWhiteboardViewImageFitMode}
     * @param listener 执行后的回调
     */
    public void setBackgroundImage(@NonNull Uri uri, @NonNull ZegoWhiteboardViewImageFitMode fitMode, @
            NonNull IZegoWhiteboardExecuteListener listener) {
        // Same Uri-to-path conversion as addImage(Uri), with the result passed on unchecked.
        String url = ZegoFileUtil.getPath(getContext(), uri);
        scrollParent.setBackgroundImage(url, fitMode, listener);
    }

    /**
     * 清空背景图
     *
     * @param listener 执行后的回调
     */
    public void clearBackgroundImage(@NonNull IZegoWhiteboardExecuteListener listener) {
        scrollParent.clearBackgroundImage(listener);
    }

    /**
     * 撤销上一步操作
     */
    public void undo() {
        scrollParent.undo();
    }

    /**
     * 重做上一步撤销的操作
     */
    public void redo() {
        scrollParent.redo();
    }

    /**
     * 获取该白板视图的模型数据
     *
     * @return 白板模型
     */
    public ZegoWhiteboardViewModel getWhiteboardViewModel() {
        return scrollParent.getWhiteboardViewModel();
    }

    /**
     * 得到当前白板视图的竖直方向比例
     */
    public float getVerticalPercent() {
        return scrollParent.getVerticalPercent();
    }

    /**
     * 得到当前白板视图的水平方向比例
     */
    public float getHorizontalPercent() {
        return scrollParent.getHorizontalPercent();
    }


    /**
     * 设置可视区域大小
     *
     * @param size 可视区域大小
     */
    public void setVisibleRegion(@NonNull Size size) {
        scrollParent.setVisibleRegion(size);
    }

    /**
     * 设置白板缩放事件监听。
     *
     * @param listener 白板的缩放事件监听
     */
    public void setScaleListener(IZegoWhiteboardViewScaleListener listener) {
        scrollParent.setScaleListener(listener);
    }

    /**
     * 获取白板当前缩放比例
     *
     * @return 返回缩放的比例系数
     */
    public float getScaleFactor() {
        return scrollParent.getScaleFactor();
    }

    /**
     * 获取缩放的X轴偏移
     *
     * @return X轴偏移
     */
    public float getScaleOffsetX() {
        return scrollParent.getScaleOffsetX();
    }

    /**
     * 获取缩放的Y轴偏移
     *
     * @return Y轴偏移
     */
    public float getScaleOffsetY() {
        return scrollParent.getScaleOffsetY();
    }


    /**
     * 将白板视图滑动到目标百分比位置
     *
     * @param verticalPercent   垂直方向百分比
     * @param horizontalPercent 水平方向百分比
     * @deprecated 过时方法，请使用 {@link #scrollTo(float, float, IZegoWhiteboardExecuteListener)}
     */
    @Deprecated
    public void scrollTo(float verticalPercent, float horizontalPercent) {
        // The older scrollTo overloads default durationInMinute to 1 and pass a null listener. All
        // overloads end in scrollTo.
        scrollTo(verticalPercent, horizontalPercent, 1, null);
    }

     /**
      * 将白板视图滑动到目标百分比位置
      *
      * @param verticalPercent   垂直方向百分比
      * @param horizontalPercent 水平方向百分比
      * @param listener          执行后的回调
      */
    public void scrollTo(float verticalPercent, float horizontalPercent, IZegoWhiteboardExecuteListener listener) {
        // Same default duration of 1 as the deprecated overload, but with a callback.
        scrollTo(verticalPercent, horizontalPercent, 1, listener);
    }

    /**
     * 将白板视图滑动到目标百分比位置
     *
     * @param verticalPercent   垂直方向百分比
     * @param horizontalPercent 水平方向百分比
     * @param durationInMinute  跳转过程持续时间
     * @deprecated 过时方法，请使用 {@link #scrollTo(float, float, int, IZegoWhiteboardExecuteListener)}
     */
    @Deprecated
    public void scrollTo(float verticalPercent, float horizontalPercent, int durationInMinute) {
        scrollTo(verticalPercent, horizontalPercent, durationInMinute, null);

    }

    /**
     * 将白板视图滑动到目标百分比位置
     *
     * @param verticalPercent   垂直方向百分比
     * @param horizontalPercent 水平方向百分比
     * @param durationInMinute  跳转过程持续时间
     * @param listener          执行后的回调
     */
    public void scrollTo(float verticalPercent, float horizontalPercent, int durationInMinute,
                         IZegoWhiteboardExecuteListener listener) {
        // Every scrollTo overload arrives here. The public overloads take the vertical percent
        // first; scrollTo takes the horizontal first.
        scrollParent.scrollTo(horizontalPercent, verticalPercent, durationInMinute, listener);
    }

    /**
     * 设置白板滑动事件监听
     *
     * @param listener 白板的滚动事件监听
     */
    public void setScrollListener(IZegoWhiteboardViewScrollListener listener) {
        scrollParent.setScrollListener(listener);
    }

    /**
     * 设置白板动画监听。
     *
     * @param listener 白板动画的监听
     */
    public void setAnimationListener(IZegoWhiteboardViewAnimationListener listener) {
        scrollParent.setAnimationListener(listener);
    }

    /**
     * 播放白板动画
     *
     * @param playPosition 动画信息
     */
    public void playAnimation(String playPosition) {
        // Forwards playPosition as-is to updateAnimation.
        scrollParent.updateAnimation(playPosition);
    }

    /**
     * 向当前白板中添加文字
     *
     * @param text 文字内容
     * @param x    横坐标
     * @param y    纵坐标
     */
    @Deprecated
    public void addText(@NonNull String text, int x, int y) {
        // Null listener: the text is added with no completion callback.
        addText(text, x, y, null);
    }

    /**
     * 向当前白板中添加文字
     *
     * @param text     文字内容
     * @param x        横坐标
     * @param y        纵坐标
     * @param listener 执行后的回调
     */
    public void addText(@NonNull String text, int x, int y, IZegoWhiteboardExecuteListener listener) {
        scrollParent.addText(text, x, y, listener);
    }

    /**
     * 设置白板操作模式
     *
     * @param mode 操作的模式，见 {@link ZegoWhiteboardConstants}
     */
    public void setWhiteboardOperationMode(int mode) {
        // mode takes the ZegoWhiteboardOperationMode* constants. "None" there is 1, not 0.
        scrollParent.setWhiteboardOperationMode(mode);
    }

    /**
     * 删除已经选中的图元
     */
    @Deprecated
    public void deleteSelectedGraphics() {
        // Null listener: the deletion gives no completion callback.
        deleteSelectedGraphics(null);
    }

    /**
     * 删除已经选中的图元
     *
     * @param listener 执行后的回调
     */
    public void deleteSelectedGraphics(IZegoWhiteboardExecuteListener listener) {
        scrollParent.deleteSelectedGraphics(listener);
    }

}
