/*
 * Wraps a content view as a callback that redraws it when invoked.
 */
package im.zego.zegowhiteboard.core

class ViewInvalidator(private val view: ZegoWhiteboardContentView) : () -> Unit {
    override fun invoke() {
        invalidateView()
    }

    private fun invalidateView() {
        view.invalidate()
    }
}
