/*
 * Selector tool: each ACTION_DOWN replaces the held SelectorGraph with a fresh one, every event
 * goes to it, and the same graph is returned until the next down.
 */
package im.zego.zegowhiteboard.gesture

import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.SelectorGraph

class SelectorTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolSelector
    }

    private var graph: SelectorGraph? = null

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            graph = SelectorGraph()
        }

        graph?.handleTouch(event)

        return graph
    }

}
