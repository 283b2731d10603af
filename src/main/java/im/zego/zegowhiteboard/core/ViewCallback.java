package im.zego.zegowhiteboard.core;

/**
 * Scroll events of the scroll container.
 */
public interface ViewCallback {
    /**
     * The view stopped scrolling after moving past the threshold.
     */
    void onScrollIdle();

    /**
     * The view scrolled to (scrollX, scrollY) pixels.
     */
    void onScrolled(int scrollX, int scrollY);
}
