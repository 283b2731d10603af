/*
 * Appends a smoothed open curve through a list of points to an Android Path. It first takes the
 * midpoints of consecutive segments, then places an anchor between adjacent midpoints weighted by
 * segment lengths. Next it derives two control points per point, pulled toward the point by
 * tension, and finally draws cubic or straight segments between consecutive points. Indices wrap
 * modulo n, so the last and first points are neighbours when computing controls, yet no closing
 * segment is drawn.
 */
package im.zego.zegowhiteboard.patheffect;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

public class PathSmoother {


    public static void smooth(List<PointF> points, double tension, Path path) {
        int n = points.size();
        //Step 1
        //Compute midpoints of all the segments and store them
        PointF[] mids = new PointF[n];
        for (int i = 0; i < n; i++) {
            PointF current = points.get(i);
            PointF next = points.get((i + 1) % n);
            mids[i] = new PointF((current.x + next.x) / 2.0f,
                    (current.y + next.y) / 2.0f);
        }
        //Step2
        //Determine new points for all the ai's
        PointF[] anchors = new PointF[n];
        for (int i = 0; i < n; i++) {
            PointF current = points.get(i);
            PointF next = points.get((i + 1) % n);
            PointF nextNext = points.get((i + 2) % n);
            double a = distance(current, next);
            double b = distance(next, nextNext);
            // The share of the first segment's length; for segment lengths 3 and 1 the anchor sits
            // three quarters of the way from mids[i] to mids[i+1].
            double t = a / (a + b);
            anchors[i] = interpolate(mids[i], mids[(i + 1) % n], t);
        }
        //Step 3
        //Determine control points
        int x = 0;
        PointF[] controls = new PointF[2 * n];
        for (int i = 0; i < n; i++) {
            PointF current = anchors[i];
            PointF next = points.get((i + 1) % n);

            float deltaX = current.x - next.x;
            float deltaY = current.y - next.y;

            PointF mid0 = new PointF(mids[i].x - deltaX, mids[i].y - deltaY);
            PointF mid1 = new PointF(mids[(i + 1) % n].x - deltaX, mids[(i + 1) % n].y - deltaY);

            // The midpoints are shifted so the anchor lands on point i+1, then pulled toward that
            // point: tension 0 puts the controls on the point, tension 1 leaves them at the
            // shifted midpoints.
            PointF newControl0 = interpolate(next, mid0, tension);
            PointF newControl1 = interpolate(next, mid1, tension);

            controls[x++] = newControl0;
            controls[x++] = newControl1;
        }
        int m = controls.length;

        // Segment i uses the outgoing control of point i (index 2i-1, wrapping to the last entry
        // for i 0) and the incoming control of point i+1. Fewer than two points draw nothing.
        for (int i = 0; i < n - 1; i++) {
            PointF cur = points.get(i);
            PointF next = points.get(i + 1);
            int i1 = i * 2;
            PointF c1 = controls[(i1 + m - 1) % m];
            PointF c2 = controls[(i1) % m];
            if (i == 0) {
                path.moveTo(cur.x, cur.y);
            }
            // Segments of length 4 or less are drawn straight; points 3 apart horizontally and 4
            // vertically are 5 apart and get a cubic.
            if (Math.hypot(next.x - cur.x, next.y - cur.y) > 4) {
                path.cubicTo(c1.x, c1.y, c2.x, c2.y, next.x, next.y);
            } else {
                path.lineTo(next.x, next.y);
            }
        }
    }


    private static double distance(PointF p1, PointF p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }


    private static PointF interpolate(PointF p1, PointF p2, double t) {
        PointF p = new PointF();
        // Coordinates are truncated toward zero, so 2.7 becomes 2 and -2.7 becomes -2, putting
        // anchors and controls on whole-number positions.
        p.x = (int) (p1.x + t * (p2.x - p1.x));
        p.y = (int) (p1.y + t * (p2.y - p1.y));
        return p;
    }


}
