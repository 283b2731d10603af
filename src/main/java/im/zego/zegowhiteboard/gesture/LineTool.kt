/*
 * Line tool: each ACTION_DOWN starts a new LineGraph, later events go to that graph, and events
 * before any down return null.
 */
package im.zego.zegowhiteboard.gesture

import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.LineGraph

class LineTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolLine
    }

    private var graph: LineGraph? = null

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = LineGraph()
        }
        graph?.handleTouch(event)
        return graph
    }
}
