/*
 * Laser tool: one LaserGraph, made with the tool, is fed every touch event and returned, so all
 * gestures share that graph.
 */
package im.zego.zegowhiteboard.gesture

import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.LaserGraph

class LaserTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolLaser
    }

    val graph = LaserGraph()

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        graph.handleTouch(event)
        return graph
    }
}
