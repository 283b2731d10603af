/*
 * Turns touch points into an android Path as a polyline (mode 0, default), a spline built by
 * PathSmoother (mode 1), or a filled outline whose width shrinks as points spread apart (mode 2).
 * buildPath takes a whole list, while addPoint keeps its own copies and rebuilds the full path on
 * each call, so clear must be called between strokes.
 */
package im.zego.zegowhiteboard.patheffect

import android.graphics.Path
import android.graphics.PointF
import java.util.ArrayList
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class StrokePathBuilder {

    private val tag = "PathEffect"
    private var scale = 1f
    private var mode = DEFAULT_MODE
    private val points = ArrayList<PointF>()

    fun setScale(scale: Float) {
        this.scale = scale
    }

    /**
     * Values outside 0..2 fall back to mode 0, so 5 gives a polyline.
     */
    fun setMode(m: Int) {
        mode = if (m < 0 || m > 2) {
            DEFAULT_MODE
        } else {
            m
        }
    }

    fun clear() {
        points.clear()
    }

    /**
     * Too few points (under 3 for spline and outline, under 2 for polyline) leave resultPath
     * untouched, so it keeps its old contents.
     */
    fun buildPath(
        points: List<PointF>,
        strokeWidth: Float,
        resultPath: Path
    ) {
        if (mode == MODE_SPLINE) {
            if (points.size > 2) {
                addSpline(points, resultPath)
            }
        } else if (mode == MODE_OUTLINE) {
            if (points.size > 2) {
                val left = ArrayList<PointF>()
                val right = ArrayList<PointF>()
                buildOffsetEdges(points, left, right, strokeWidth * scale)
                buildOutlinePath(left, right, resultPath)
                // Fewer than three edge points means only the two ends passed the spacing filter,
                // so the outline is dropped.
                if (left.size < 3) {
                    resultPath.reset()
                }
            }
        } else {
            if (points.size > 1) {
                addPolyline(points, resultPath)
            }
        }
    }

    /**
     * Stores a copy so later changes to the caller's PointF leave the stroke as it was.
     */
    fun addPoint(point: PointF, strokeWidth: Float, resultPath: Path) {
        points.add(PointF(point.x, point.y))
        buildPath(points, strokeWidth, resultPath)
    }

    private fun addPolyline(pts: List<PointF>, path: Path) {
        path.reset()
        path.moveTo(pts[0].x, pts[0].y)
        for (i in 0 until pts.size) {
            path.lineTo(pts[i].x, pts[i].y)
        }
    }

    private fun addSpline(pts: List<PointF>, path: Path) {
        path.reset()
        path.moveTo(pts[0].x, pts[0].y)
        PathSmoother.smooth(pts.toMutableList(), 0.5, path)
    }

    /**
     * Offsets each kept point perpendicular to the segment from the previous kept point. Both ends
     * go onto each edge unchanged, tapering the outline to a point. A skipped point leaves
     * tempIndex alone, so the next distance is still measured from the last kept point.
     */
    private fun buildOffsetEdges(
        source: List<PointF>,
        leftEdge: MutableList<PointF>,
        rightEdge: MutableList<PointF>,
        width: Float
    ) {
        var tempIndex = 0
        for (i in source.indices) {
            if (i == 0 || i == source.size - 1) {
                leftEdge.add(PointF(source[i].x, source[i].y))
                rightEdge.add(PointF(source[i].x, source[i].y))
                tempIndex = i
                continue
            }
            val p1 = source[tempIndex]
            val p2 = source[i]
            val d = hypot(p1.x - p2.x, p1.y - p2.y)
            // The threshold uses the view scale, not the scaled width. For example, scale 2
            // gives a gap of 5, so points closer than 15 are skipped.
            val smoothGap = scale * 5 / 2.0f
            if (d < smoothGap * 3) {
                continue
            }
            val w = computeWidth(d, width)
            // For example, p1 (0,0), p2 (10,0) and w 4 give deltaX 2 and deltaY 0, so the left
            // point is (10,2) and the right is (10,-2).
            val deltaY = w / 2f * (p2.y - p1.y) / d
            val deltaX = w / 2f * (p2.x - p1.x) / d
            leftEdge.add(PointF(p2.x - deltaY, p2.y + deltaX))
            rightEdge.add(PointF(p2.x + deltaY, p2.y - deltaX))
            tempIndex = i
        }
    }

    private fun buildOutlinePath(
        leftEdge: List<PointF>,
        rightEdge: List<PointF>,
        path: Path
    ) {
        path.reset()
        val number = leftEdge.size
        path.moveTo(leftEdge[0].x, leftEdge[0].y)
        path.fillType = Path.FillType.WINDING
        // Exactly three points per edge are joined with straight lines: left forward, then right
        // backward.
        if (number > 3) {
            addOutlineCurves(leftEdge, rightEdge, number, path)
            return
        }
        for (p in leftEdge) {
            path.lineTo(p.x, p.y)
        }
        for (i in rightEdge.indices.reversed()) {
            val p = rightEdge[i]
            path.lineTo(p.x, p.y)
        }
    }

    /**
     * Runs quadratic curves with each interior point as control and the midpoint to its neighbour
     * as end, along the left edge forward and then the right edge backward, ending with a line to
     * the shared start point.
     */
    private fun addOutlineCurves(
        leftEdge: List<PointF>,
        rightEdge: List<PointF>,
        number: Int,
        path: Path
    ) {
        for (i in leftEdge.indices) {
            val next = i + 1
            val p0 = leftEdge[i]
            if (i == number - 1) {
                path.lineTo(p0.x, p0.y)
            } else if (i == 0) {
                path.lineTo(
                    (leftEdge[i].x + leftEdge[next].x) / 2f,
                    (leftEdge[i].y + leftEdge[next].y) / 2f
                )
            } else {
                path.quadTo(
                    p0.x,
                    p0.y,
                    (leftEdge[i].x + leftEdge[next].x) / 2f,
                    (leftEdge[i].y + leftEdge[next].y) / 2f
                )
            }
        }
        for (i in number - 1 downTo 1) {
            val prevI = i - 1
            val p0 = rightEdge[i]
            val midX = (rightEdge[i].x + rightEdge[prevI].x) / 2f
            val midY = (rightEdge[i].y + rightEdge[prevI].y) / 2f
            if (i == number - 1) {
                path.lineTo(midX, midY)
            } else if (i == 1) {
                path.quadTo(
                    p0.x,
                    p0.y,
                    midX,
                    midY
                )
                path.lineTo(rightEdge[0].x, rightEdge[0].y)
            } else {
                path.quadTo(
                    p0.x,
                    p0.y,
                    midX,
                    midY
                )
            }
        }
    }

    companion object {
        private var DEFAULT_MODE = 0
        val MODE_SPLINE = 1
        val MODE_OUTLINE = 2

        val SPEED_SCALE = 0.016f
        val MAX_WIDTH_RATIO = 1.2f
        val MIN_WIDTH_RATIO = 0.05f

        /**
         * With width 10, d 0 gives about 11.7, d 50 about 7.3, and d 75 or more gives 5, because
         * d*SPEED_SCALE is capped at MAX_WIDTH_RATIO.
         */
        fun computeWidth(
            d: Float,
            width: Float
        ): Float {
            val offset = width * 0.5f
            val maxWidth = width * MAX_WIDTH_RATIO
            val rate = max(min(d * SPEED_SCALE, MAX_WIDTH_RATIO), MIN_WIDTH_RATIO) / MAX_WIDTH_RATIO
            return (maxWidth - offset) * (1 - rate) + offset
        }
    }
}
