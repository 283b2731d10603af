/*
 * Builds an ellipse graph from one touch gesture: a down event starts a new EllipseGraph that
 * later events keep updating.
 */
package im.zego.zegowhiteboard.gesture

import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.EllipseGraph

class EllipseTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolEllipse
    }

    private var graph: EllipseGraph? = null

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = EllipseGraph()
        }
        // Events arriving before any down find graph null, so nothing is handled and null is
        // returned.
        graph?.handleTouch(event)
        return graph
    }
}
