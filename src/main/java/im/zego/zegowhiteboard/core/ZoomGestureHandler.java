/*
 * Routes touch events to one of two scale detectors and turns their callbacks into calls on a
 * ZoomHelper. Begin goes to zoomCentered, each update to zoomAt, and the end to onGestureEnd. The
 * detector is chosen once in the constructor, and only the chosen one is created, so the other
 * field stays null for the handler's life.
 */
package im.zego.zegowhiteboard.core;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomGestureHandler {

    private boolean    usingMultiTouch = false;
    private MultiTouchDetector multiTouchDetector;
    private ScaleGestureDetector scaleDetector;

    public ZoomGestureHandler(Context context, ZoomHelper zoomHelper) {
        boolean supportMultiTouch = false;
        // Only devices whose brand string is exactly "samsung" and that run API level Q use the
        // custom detector. Any other brand or version, including later ones, falls back to the
        // platform ScaleGestureDetector.
        if(Build.BRAND.equals("samsung")) {
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                supportMultiTouch = true;
            }
        }

        if(supportMultiTouch) {
            usingMultiTouch = true;
            multiTouchDetector = new MultiTouchDetector(context, new MultiTouchDetector.Listener() {
                @Override
                public boolean onScale(MultiTouchDetector detector) {
                    // Returning true lets the detector take this event as the new baseline, so the
                    // next factor is relative to it. Returning false keeps measuring from the
                    // older baseline.
                    return zoomHelper.zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                }

                @Override
                public boolean onScaleBegin(MultiTouchDetector detector) {
                    // With the custom detector, the value zoomCentered returns becomes its scaling
                    // state, so false means later events try to begin again.
                    return zoomHelper.zoomCentered(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                }

                @Override
                public void onScaleEnd(MultiTouchDetector detector) {
                    zoomHelper.onGestureEnd();
                }
            });
        }
        else {
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    return zoomHelper.zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return zoomHelper.zoomCentered(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    zoomHelper.onGestureEnd();
                }
            });
        }
    }


    public boolean onTouchEvent(MotionEvent event) {
        if(usingMultiTouch) {
            return multiTouchDetector.onTouchEvent(event);
        }
        else {
            return scaleDetector.onTouchEvent(event);
        }
    }
}
