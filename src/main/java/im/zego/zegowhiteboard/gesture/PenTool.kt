/*
 * Pen tool: a new BrushGraph is made on each ACTION_DOWN and gets the gesture's events; that graph
 * is returned until the next down, and null before the first.
 */
package im.zego.zegowhiteboard.gesture

import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.BrushGraph

class PenTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolPen
    }

    private var graph: BrushGraph? = null
    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = BrushGraph()
        }
        graph?.handleTouch(event)

        return graph
    }
}
