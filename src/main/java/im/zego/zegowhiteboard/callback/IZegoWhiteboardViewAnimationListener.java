package im.zego.zegowhiteboard.callback;

import androidx.annotation.NonNull;

/**
 * 白板动画监听
 */
public interface IZegoWhiteboardViewAnimationListener {
    /**
     * 播放动画回调
     *
     * @param animation 动画信息
     */
    void onPlayAnimation(@NonNull String animation);
}
