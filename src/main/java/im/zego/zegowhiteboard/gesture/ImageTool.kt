/*
 * Places an image graph: setFilePath keeps a path only if it names a readable file, and each
 * ACTION_DOWN with a kept path starts a new BitmapGraph at the touch point.
 */
package im.zego.zegowhiteboard.gesture

import android.graphics.PointF
import android.view.MotionEvent
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.graph.BaseWhiteboardGraph
import im.zego.zegowhiteboard.graph.BitmapGraph
import java.io.File

class ImageTool : GraphCreator() {
    init {
        type = ZegoWhiteboardConstants.ZegoWhiteboardViewToolCustomImage
    }

    private var graph: BitmapGraph? = null
    private var filePath: String? = null

    fun setGraph(graph: BitmapGraph?) {
        this.graph = graph
    }

    /**
     * The path is stored first and cleared if the file check fails; it stays set after use, so
     * every later tap places another image.
     */
    fun setFilePath(filePath: String) {
        this.filePath = filePath
        try {
            val file = File(filePath)
            if (!file.exists() || !file.isFile || !file.canRead()) {
                this.filePath = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun createGraph(event: MotionEvent): BaseWhiteboardGraph? {
        val filePath = filePath
        if (event.actionMasked == MotionEvent.ACTION_DOWN && filePath != null) {
            setGraph(BitmapGraph(filePath, true, PointF(event.x, event.y)))
        }
        graph?.handleTouch(event)
        return graph
    }
}
