/*
 * Eraser tool type: createGraph never yields a graph, and hitTest checks a touch against a graph's
 * bounds.
 */
package im.zego.zegowhiteboard.gesture

import android.graphics.RectF
import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph

class EraserTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolEraser
    }

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        return null
    }

    companion object HitTester {
        /**
         * Rects under 20 wide or tall get 20 px of slack on each side, so a 10-wide rect at left 0
         * is hit at x -15.
         */
        fun hitTest(rect: RectF, event: MotionEvent): Boolean {
            if (rect.width() < 20f || rect.height() < 20f) {
                val tolerance = 20f
                return (event.x >= rect.left - tolerance && event.x < rect.right + tolerance &&
                        event.y >= rect.top - tolerance && event.y < rect.bottom + tolerance)
            } else {
                return rect.contains(event.x, event.y)
            }
        }
    }


}
