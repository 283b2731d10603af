/*
 * Detects zoom gestures from raw touch events and reports begin, update and end to a Listener,
 * which reads focus and scale factor back from the detector inside each callback. Besides ordinary
 * pinching it supports two one-finger modes, entered by a double tap or by pressing the stylus
 * primary button. In those modes, vertical drag away from the start point sets the zoom. Each
 * event recomputes focus and span, then ends, restarts or begins the gesture, and stores spans in
 * fields that getScaleFactor reads.
 */
package im.zego.zegowhiteboard.core;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MultiTouchDetector {

    private final Context context;
    private final Listener listener;

    private final Handler handler;
    private float focusX;
    private float focusY;
    private float span;
    private float startSpan;
    private float initialSpan;
    private float devX;
    private float devY;
    private float startDevX;
    private float startDevY;
    private long eventTime;
    private long lastEventTime;

    private int          minSpan;
    private int          spanSlop;
    // 0: none, 1: started by double tap, 2: started by stylus button
    private int          mode = 0;
    private GestureDetector gestureDetector;
    private float   downX;
    private float   downY;
    private boolean scrollUp;
    private boolean scaling;

    private boolean stylusScaleEnabled;
    private boolean doubleTapEnabled;


    public MultiTouchDetector(Context context, Listener listener) {
        this(context, listener, null);
    }

    public MultiTouchDetector(Context context, Listener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Twice the touch slop: the span change a fresh gesture must exceed before it begins, and
        // the start-span floor for the one-finger modes.
        spanSlop = 2 * configuration.getScaledTouchSlop();
        minSpan = configuration.getScaledMinimumScalingSpan();
        this.handler = handler;
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

        // Double tap needs target SDK above 18. The stylus mode needs above 22.
        // stylusScaleEnabled gates only the stylus mode; pinch is never gated by it.
        if (targetSdkVersion > 18)
            setDoubleTapEnabled(true);

        if (targetSdkVersion > 22)
            setStylusScaleEnabled(true);
    }

    private boolean inOneFingerMode() {
        return mode != 0;
    }


    public boolean onTouchEvent(MotionEvent event) {
        eventTime = event.getEventTime();
        int action = event.getActionMasked();

        // Feeding the double-tap detector first lets onDoubleTap set mode 1 on the second tap's
        // ACTION_DOWN before that event is handled below. The reset block clears the mode only on
        // up, so this same event already measures from the tap point.
        if (doubleTapEnabled)
            gestureDetector.onTouchEvent(event);

        int count = event.getPointerCount();
        boolean stylusButtonDown = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;

        // A stylus-started gesture ends once the stylus button is released.
        boolean stylusReleased = mode == 2 && !stylusButtonDown;
        boolean pointerUp =
                action == MotionEvent.ACTION_POINTER_UP;
        boolean isUp = (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || stylusReleased);

        // End any running gesture on down, up or cancel.
        if (isUp || action == MotionEvent.ACTION_DOWN) {

            if (scaling) {
                listener.onScaleEnd(this);
                scaling = false;
                initialSpan = 0;
                mode = 0;
            } else if (inOneFingerMode() && isUp) {
                scaling = false;
                initialSpan = 0;
                mode = 0;
            }

            // Up, cancel and stylus release stop here, so no gesture can begin on the event that
            // ends one.
            if (isUp)
                return true;
        }

        if (!scaling && stylusScaleEnabled && !inOneFingerMode() && !isUp
                && stylusButtonDown) {

            downX = event.getX();
            downY = event.getY();
            mode = 2;
            initialSpan = 0;
        }
        int pointerCount = count;
        boolean pointersChanged = (action == MotionEvent.ACTION_DOWN
                || pointerUp || action == MotionEvent.ACTION_POINTER_DOWN || stylusReleased);
        // When a new pointer appears, consider span and deviation as start distances.
        int skipIndex = pointerUp ? event.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0;
        float sumY = 0;

        // The lifting pointer is left out of both the sums and the divisor, so focus and span
        // describe only the pointers that remain.
        if (pointerUp)
            count--;

        float focusX;
        float focusY;

        if (inOneFingerMode()) {
            focusX = downX;
            focusY = downY;
            // Records whether the finger is above the anchor; getScaleFactor uses this to turn a
            // shrinking or growing span into a zoom direction.
            scrollUp = event.getY() < focusY;

        } else {

            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex == i)
                    continue;
                sumX += event.getX(i);
                sumY += event.getY(i);
            }

            focusX = sumX / count;
            focusY = sumY / count;
        }

        // Determine average deviation from focal point
        float devSumX = 0;
        float devSumY = 0;
        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i)
                continue;

            devSumX += Math.abs(event.getX(i) - focusX);
            devSumY += Math.abs(event.getY(i) - focusY);
        }
        // Twice the mean absolute distance from the focus. With fingers at (0,0) and (300,400),
        // the focus is (150,200), devX is 300 and devY is 400, and hypot gives a span of 500,
        // their real distance. In one-finger mode only devY counts, which is twice the vertical
        // distance from the anchor.
        float devX = devSumX / count * 2;
        float devY = devSumY / count * 2;
        float spanX = devX;
        float spanY = devY;
        float span;
        if (!inOneFingerMode())
            span = (float) Math.hypot(spanX, spanY);
        else
            span = spanY;

        // Dispatch begin/end events as needed.
        // If the configuration changes, notify the app to reset its current state by beginning
        // a fresh scale event stream.
        boolean wasScaling = scaling;
        this.focusX = focusX;
        this.focusY = focusY;
        // Ending here while wasScaling stays true lets the begin check below restart at once
        // without the slop test. A finger added or lifted mid-pinch therefore yields end, then
        // begin, with a new baseline.
        if (!inOneFingerMode() && scaling && (span < minSpan || pointersChanged)) {
            listener.onScaleEnd(this);
            scaling = false;
            initialSpan = span;
        }
        if (pointersChanged) {
            this.devX = this.startDevX = devX;
            this.devY = this.startDevY = devY;
            this.span = this.startSpan = span;
            initialSpan = span;
        }

        // This local shadows the field. One-finger modes use spanSlop instead.
        int minSpan = inOneFingerMode() ? spanSlop : this.minSpan;
        // A new gesture needs a span at or above the floor and, unless it is a restart, a change
        // of more than spanSlop from initialSpan. After a double tap initialSpan is 0, so the
        // finger must move more than half of spanSlop vertically.
        if (!scaling && span >= minSpan
                && (wasScaling || Math.abs(span - initialSpan) > spanSlop)) {
            this.devX = this.startDevX = devX;
            this.devY = this.startDevY = devY;
            this.span = this.startSpan = span;
            lastEventTime = eventTime;
            scaling = listener.onScaleBegin(this);
        }

        // Only moves report updates. The baseline advances when onScale returns true, so each
        // factor is relative to the last accepted event rather than to the gesture's start.
        if (action == MotionEvent.ACTION_MOVE) {
            this.devX = devX;
            this.devY = devY;
            this.span = span;
            boolean updatePrev = true;

            if (scaling)
                updatePrev = listener.onScale(this);

            if (updatePrev) {
                startDevX = this.devX;
                startDevY = this.devY;
                startSpan = this.span;
                lastEventTime = eventTime;
            }
        }

        return true;
    }


    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;

        if (doubleTapEnabled && gestureDetector == null) {

            GestureDetector.SimpleOnGestureListener listener =
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            downX = e.getX();
                            downY = e.getY();
                            mode = 1;

                            return true;
                        }
                    };

            gestureDetector = new GestureDetector(context, listener, handler);
        }
    }


    public void setStylusScaleEnabled(boolean enabled) {
        stylusScaleEnabled = enabled;
    }


    public float getFocusX() {
        return focusX;
    }


    public float getFocusY() {
        return focusY;
    }


    public float getScaleFactor() {
        if (inOneFingerMode()) {
            float scale;
            boolean zoomIn = (scrollUp && span < startSpan)
                    || (!scrollUp && span > startSpan);
            // Half the relative span change, turned into a direction. With startSpan 100, span 120
            // and the finger below the anchor, the result is a zoom in of 1 + 0.1 = 1.1; the same
            // change above the anchor gives 0.9.
            float delta = Math.abs(1 - span / startSpan) * .5f;

            // A start span within spanSlop keeps the factor at 1.
            if (startSpan <= spanSlop)
                scale = 1f;
            else
                scale = zoomIn ? 1 + delta : 1 - delta;

            return scale;
        }

        // For a pinch, the factor is the plain span ratio, e.g. 500 over 400 gives 1.25. A zero
        // start span yields 1.
        return (startSpan > 0) ? span / startSpan : 1;
    }

    public interface Listener {
        boolean onScale(MultiTouchDetector detector);

        boolean onScaleBegin(MultiTouchDetector detector);

        void onScaleEnd(MultiTouchDetector detector);
    }
}
