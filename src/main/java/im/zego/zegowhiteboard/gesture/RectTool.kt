/*
 * Builds a rectangle graph from one touch gesture: each down event replaces the held RectGraph,
 * which later events keep updating.
 */
package im.zego.zegowhiteboard.gesture

import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.RectGraph

class RectTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolRect
    }

    private var graph: RectGraph? = null

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = RectGraph()
        }

        // Events arriving before any down find graph null and return null.
        graph?.handleTouch(event)

        return graph
    }

}
