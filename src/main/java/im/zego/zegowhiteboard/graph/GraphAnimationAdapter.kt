/*
 * Forwards GraphAnimationManager callbacks for one graphId to its graph: float values go to
 * onScale, points to onPointMoved, curve points to translate and finish to onAnimationEnd.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.PointF

import im.zego.zegowhiteboard.core.GraphAnimationManager

internal  class GraphAnimationAdapter (override val graphId: Long,private val graph:BaseWhiteboardGraph)  :
    GraphAnimationManager.GraphListener {
    override fun onValueUpdate(value: Float) {
        graph.onScale(value)
    }

    override fun onPointUpdate(pointF: PointF) {
        graph.onPointMoved(pointF)
    }

    override fun onCurvePointUpdate(pointF: PointF) {
        graph.translate(pointF)
    }

    override fun onFinish() {
        graph.onAnimationEnd()
    }
}
