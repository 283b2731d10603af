/*
 * Wraps one shared PathMeasure used for path lengths and sub-paths; each call first binds it to
 * the given path as an open contour.
 */
package im.zego.zegowhiteboard.graph

import android.graphics.Path
import android.graphics.PathMeasure

internal object PathMeasureHelper {
    private var pathMeasure = PathMeasure()

    private var scale: Float = 0f

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun measureLength(path: Path): Float {
        pathMeasure.setPath(path, false)
        return pathMeasure.length
    }

    /**
     * Returns the stretch of the first contour from distance x to y as a new path that starts with
     * a moveTo, or null when getSegment gives nothing.
     */
    fun extractSegment(path: Path, x: Float, y: Float): Path? {
        pathMeasure.setPath(path, false)
        val dst = Path()
        return if (pathMeasure.getSegment(x, y, dst, true)) {
            dst
        } else {
            null
        }
    }
}
