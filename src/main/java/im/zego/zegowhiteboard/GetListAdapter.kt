/*
 * Turns the core's whiteboard list into ZegoWhiteboardView objects for the caller and brings the
 * manager's bridge list in line with it. Known IDs reuse their bridge's view, and unknown IDs get
 * a new bridge and a new view. After the caller is notified, every bridge in the manager is asked
 * to sync its scale. A failed or null list is reported as an error with an empty array.
 */
package im.zego.zegowhiteboard

import com.zego.edu.whiteboard.ZegoWhiteboardModel
import im.zego.zegowhiteboard.callback.IZegoWhiteboardGetListListener
import im.zego.zegowhiteboard.core.ErrorCodeMapper
import im.zego.zegowhiteboard.core.GetListListener
import im.zego.zegowhiteboard.core.WhiteboardViewBridge

internal class GetListAdapter(
    private val listListener: IZegoWhiteboardGetListListener?,
    private val manager: WhiteboardManager
) : GetListListener {
    override fun onGetList(
        seq: Int,
        errorCode: Int,
        whiteboardList: Array<ZegoWhiteboardModel>?
    ) {
        if (errorCode == 0 && whiteboardList != null) {
            val result: MutableList<ZegoWhiteboardView> = ArrayList()
            for (model: ZegoWhiteboardModel in whiteboardList) {
                var whiteboard: WhiteboardViewBridge? = null
                // This is a linear search by ID. A duplicate ID later in the same list finds the
                // bridge added for its first occurrence, so the same view appears twice in the
                // result.
                for (w: WhiteboardViewBridge in manager.whiteboards) {
                    if (w.viewModel.whiteboardID == model.id()) {
                        whiteboard = w
                        break
                    }
                }
                var view: ZegoWhiteboardView? = null
                if (whiteboard == null) {
                    whiteboard = WhiteboardViewBridge(model)
                    // The bridge is added before getWhiteboardView runs, so that method's
                    // findWhiteboard can attach the new scroll parent to it.
                    manager.whiteboards.add(whiteboard)
                    view = manager.getWhiteboardView(whiteboard.viewModel)
                } else {
                    view = whiteboard.getWhiteboardView()
                }
                // The !! throws if a reused bridge has no view.
                result.add(view!!)
            }
            listListener?.onGetList(ErrorCodeMapper.convertCode(errorCode), result.toTypedArray<ZegoWhiteboardView>())
            // This loop covers every bridge the manager holds, including any that the returned
            // list did not mention. It runs even when listListener is null.
            for (whiteboard: WhiteboardViewBridge in manager.whiteboards) {
                whiteboard.requestScaleSync()
            }
        } else {
            var error: Int = ErrorCodeMapper.convertCode(errorCode)
            // An unmapped raw code becomes the generic get-list failure code.
            if (error == errorCode) {
                error = ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGetListFail
            }
            listListener?.onGetList(error, arrayOf<ZegoWhiteboardView>())
        }
    }
}
