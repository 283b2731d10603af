/*
 * Turns the core's destroy result into a call on the caller's destroy listener. On success it also
 * detaches the whiteboard's bridge and drops it from the manager's list.
 */
package im.zego.zegowhiteboard

import im.zego.zegowhiteboard.callback.IZegoWhiteboardDestroyListener
import im.zego.zegowhiteboard.core.DestroyCallback
import im.zego.zegowhiteboard.core.ErrorCodeMapper
import im.zego.zegowhiteboard.core.WhiteboardViewBridge

internal class DestroyAdapter(
    private val listener: IZegoWhiteboardDestroyListener,
    private val manager: WhiteboardManager
) : DestroyCallback {
    override fun onDestroy(seq: Int, errorCode: Int, whiteboardID: Long) {
        // The listener hears about success before the bridge is detached, so findWhiteboard still
        // returns that bridge during the listener call. If the ID is not in the list, only the
        // listener call happens.
        if (errorCode == 0) {
            listener.onDestroy(0, whiteboardID)
            val model: WhiteboardViewBridge? = manager.findWhiteboard(whiteboardID)
            if (model != null) {
                model.clearParent()
                manager.whiteboards.remove(model)
            }
        } else {
            var error: Int = ErrorCodeMapper.convertCode(errorCode)
            // When convertCode hands back the raw code unchanged, that code has no mapping, so the
            // generic destroy-fail code is reported instead.
            if (error == errorCode) {
                error = ZegoWhiteboardConstants.ZegoWhiteboardViewErrorDestroyFail
            }
            listener.onDestroy(error, whiteboardID)
        }
    }
}
