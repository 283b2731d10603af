/*
 * Turns a selected graph into a move record that holds its id and its current offsets, truncated
 * to whole numbers.
 */
package im.zego.zegowhiteboard.core

import android.graphics.Point
import com.zego.edu.whiteboard.ZegoWhiteboardMoveInfo
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph

internal val graphToMoveInfo = { selectedGraph: BaseWhiteboardGraph ->
    ZegoWhiteboardMoveInfo().also { info ->
        info.graphicId = selectedGraph.graphId
        info.pos = Point(selectedGraph.getOffsetX().toInt(), selectedGraph.getOffsetY().toInt())
    }
}
