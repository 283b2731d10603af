/*
 * Keeps a view's zoom-and-pan state as a scale and a translation, and turns touch events and zoom
 * calls into changes of it. Every change goes through applyTransform. It clamps the translation
 * above scale 1, stores it as a fraction of the content size, rebuilds the matrix and its inverse,
 * notifies the MatrixListener and invalidates the view. Touch moves pan the content with the
 * fingers' focal point. zoomAt and zoomCentered rescale about a focus and set busy, which blocks
 * panning until onGestureEnd clears it. If a gesture ends at or below defaultScale, settle
 * animates back to that scale; otherwise it re-applies the current state.
 */
package im.zego.zegowhiteboard.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;

public class ZoomHelper {

    private float scale = 1f;
    private float translateX;
    private float translateY;
    /**
     * Translation as a fraction of the content size, so setContentSize can rescale it; updated
     * only while both content dimensions are non-zero, otherwise it keeps its last value
     * (initially 0).
     */
    private float relativeX;
    private float relativeY;
    private float contentWidth;
    private float contentHeight;
    /**
     * The translation last reported, compared in applyTransform so the listener hears only of
     * actual changes.
     */
    private float lastTranslateX;
    private float lastTranslateY;

    /**
     * Set by zoomAt, zoomCentered and a running animation; while true, touch moves do not pan.
     * Cleared by onGestureEnd and when the animation ends or is cancelled.
     */
    private boolean busy = false;
    private WeakReference<View> viewRef;
    private MatrixListener matrixListener;
    private Matrix matrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    private ZoomGestureHandler gestureDetector;

    private float lastFocusX;
    private float lastFocusY;
    /**
     * Focus relative to the view's left and top edges, set by the zoom calls; onGestureEnd
     * overwrites it so the fit animation ends at translation 0.
     */
    private float focusOffsetX;
    private float focusOffsetY;
    /**
     * Focus at the last down or pointer change, used to test whether a single-finger touch has
     * left the touch slop.
     */
    private float downFocusX;
    private float downFocusY;

    /**
     * Set by onGestureEnd when the scale is at or below defaultScale; read by settle and cleared
     * when the animation ends or is cancelled.
     */
    private boolean needsFit;
    private float defaultScale = 1f;
    private float minTranslateX;
    private float minTranslateY;
    private float maxTranslateX;
    private float maxTranslateY;
    /**
     * Static, so setMaxScale changes the limit for every instance; zoomAt and zoomCentered clamp
     * the target scale to this range.
     */
    private static float minScale = 1f;
    private static float maxScale = 3f;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animDuration = 300;
    private ValueAnimator scaleAnimator;
    private ZoomListener scaleListener;
    private boolean inputDisabled;

    private boolean isClick;
    private VelocityTracker velocityTracker;

    /**
     * Compared with a squared distance so no square root is needed.
     */
    private final int touchSlopSquared;

    public ZoomHelper(View scaleView) {

        if (scaleView == null) {
            throw new NullPointerException("scaleView == null");
        }

        viewRef = new WeakReference<>(scaleView);
        gestureDetector = new ZoomGestureHandler(scaleView.getContext(), this);

        final ViewConfiguration configuration = ViewConfiguration.get(scaleView.getContext());
        final int touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Because preScale comes after preTranslate, the matrix maps a content point p to scale * p +
     * translate; the inverse is rebuilt with it on every change.
     */
    private void updateMatrix() {
        matrix.reset();
        matrix.preTranslate(translateX, translateY);
        matrix.preScale(scale, scale);
        matrix.invert(inverseMatrix);
    }

    /**
     * Bounds for the new scale are computed before the clamps, because the clamps read the fields
     * set here. The listener gets the previous and new translation, and only when either moved or
     * the scale differs from the field's value on entry.
     */
    private void applyTransform(float x, float y, float scale, boolean fromUser) {
        boolean scaleChanged = this.scale != scale;
        this.scale = scale;
        updateBounds(scale);
        this.translateX = clampTranslateX(x);
        this.translateY = clampTranslateY(y);

        // Skipping zero sizes avoids dividing by zero before setContentSize has run.
        if (contentWidth != 0 && contentHeight != 0) {
            relativeX = translateX / contentWidth;
            relativeY = translateY / contentHeight;
        }

        updateMatrix();
        if ((lastTranslateX != translateX || lastTranslateY != translateY || scaleChanged) && matrixListener != null) {
            matrixListener.onMatrixChanged(lastTranslateX, lastTranslateY, translateX, translateY, this.scale, fromUser);
        }
        lastTranslateX = this.translateX;
        lastTranslateY = this.translateY;

        if (getView() != null) {
            getView().invalidate();
        }
    }

    private View getView() {
        if (viewRef == null || viewRef.get() == null) {
            return null;
        }
        return viewRef.get();
    }

    /**
     * Keeps the scaled content covering the view: translation may range from content * (1 - scale)
     * up to 0. Example: width 1000 at scale 2 gives [-1000, 0], so the 2000-pixel-wide content's
     * right edge never moves left of 1000.
     */
    private void updateBounds(float scale) {
        float detWidth = 1f - scale;
        this.minTranslateX = contentWidth * detWidth;
        this.maxTranslateX = 0;
        this.minTranslateY = contentHeight * detWidth;
        this.maxTranslateY = 0;
    }

    private float clampTranslateX(float x) {
        // At or below scale 1 the minimum is not below the maximum of 0, so the translation is
        // left unclamped.
        if (scale <= 1f) {
            return x;
        }
        if (x > maxTranslateX) {
            x = maxTranslateX;
        } else if (x < minTranslateX) {
            x = minTranslateX;
        }
        return x;
    }

    private float clampTranslateY(float y) {
        if (scale <= 1f) {
            return y;
        }
        if (y > maxTranslateY) {
            y = maxTranslateY;
        } else if (y < minTranslateY) {
            y = minTranslateY;
        }
        return y;
    }

    /**
     * Returns without change while an animation is running. The target translation shifts by the
     * scale change times focusOffset. Bounds are set for the target scale, but the clamps still
     * test the current scale field.
     */
    private void animateToScale(float currScale, float targetScale) {
        if (scaleAnimator == null) {
            initAnimator();
        }
        if (scaleAnimator.isRunning()) {
            return;
        }

        updateBounds(targetScale);
        float currTranX = this.translateX;
        float currTranY = this.translateY;

        float deltaScale = targetScale - currScale;
        float targetTranX = currTranX - deltaScale * focusOffsetX;
        float targetTranY = currTranY - deltaScale * focusOffsetY;

        targetTranX = clampTranslateX(targetTranX);
        targetTranY = clampTranslateY(targetTranY);
        // Example: at scale 1 with translation 5, onGestureEnd gives an infinite offset,
        // deltaScale is 0, and 0 times infinity makes the target NaN, so it falls back to 0.
        if (Float.isNaN(targetTranX)) targetTranX = 0;
        if (Float.isNaN(targetTranY)) targetTranY = 0;

        // The names are keys that the update listener reads back, not properties set on an object.
        PropertyValuesHolder animScale = PropertyValuesHolder.ofFloat("scale", currScale, targetScale);
        PropertyValuesHolder animTranX = PropertyValuesHolder.ofFloat("tranX", currTranX, targetTranX);
        PropertyValuesHolder animTranY = PropertyValuesHolder.ofFloat("tranY", currTranY, targetTranY);
        scaleAnimator.setValues(animScale, animTranX, animTranY);
        scaleAnimator.setDuration(animDuration);
        scaleAnimator.start();
    }

    private void initAnimator() {
        scaleAnimator = new ValueAnimator();
        scaleAnimator.setInterpolator(new DecelerateInterpolator());
        // Each frame goes through applyTransform with fromUser true; the scale field is assigned
        // first, so applyTransform sees no scale change and reports only translation changes.
        scaleAnimator.addUpdateListener(animation -> {
            scale = (float) animation.getAnimatedValue("scale");
            applyTransform((float) animation.getAnimatedValue("tranX"), (float) animation.getAnimatedValue("tranY"), scale, true);
        });
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                busy = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                busy = false;
                needsFit = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                busy = false;
                needsFit = false;
            }
        });
    }

    public void setInputDisabled(boolean inputDisabled) {
        this.inputDisabled = inputDisabled;
    }

    public boolean getInputDisabled() {
        return inputDisabled;
    }

    /**
     * While input is disabled, events reach neither the gesture handler nor the velocity tracker.
     */
    public void onTouchEvent(MotionEvent event) {
        if (inputDisabled) {
            return;
        }

        int action = event.getActionMasked();
        // Every event goes to the gesture handler before the focal point is computed and the state
        // below is updated.
        gestureDetector.onTouchEvent(event);

        ensureVelocityTracker();
        velocityTracker.addMovement(event);

        final int count = event.getPointerCount();
        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        float x = 0.0f;
        float y = 0.0f;

        // Determine focal point
        float sumX = 0, sumY = 0;
        // The lifting pointer is left out of the average. Example: with pointers at x 100 and 300
        // and the second lifting, the focus is 100, so the remaining finger does not make the pan
        // jump.
        final int div = pointerUp ? count - 1 : count;
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        x = sumX / div;
        y = sumY / div;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A single finger counts as a click until it leaves the touch slop.
                lastFocusX = x;
                downFocusX = x;
                lastFocusY = y;
                downFocusY = y;
                isClick = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastFocusX = x;
                downFocusX = x;
                lastFocusY = y;
                downFocusY = y;
                // A second finger ends the click state, so later moves can pan at once.
                isClick = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = lastFocusX - x;
                float deltaY = lastFocusY - y;
                // Past the touch slop, a move of at least one pixel advances the last focus below.
                final boolean advancesFocus = !isClick && (Math.abs(deltaX) >= 1.0f || Math.abs(deltaY) >= 1.0f);

                // Panning is applied only above scale 1, never while a zoom or animation has set
                // busy, and only on the moves that advance the last focus, so each stretch of the
                // finger's travel is applied once.
                if (!busy && scale > 1f && advancesFocus) {
                    // Subtracting the delta moves the content with the finger: a focus moving from
                    // 200 to 210 gives deltaX -10 and adds 10 to the translation.
                    float newTranslateX = translateX - deltaX;
                    float newTranslateY = translateY - deltaY;
                    newTranslateX = clampTranslateX(newTranslateX);
                    newTranslateY = clampTranslateY(newTranslateY);

                    applyTransform(newTranslateX, newTranslateY, scale, true);
                }

                // Once the squared distance from the down point exceeds the slop, the last focus
                // resets to the current point, so the slop distance is not applied as a jump.
                if (isClick) {
                    final int dX = (int) (x - downFocusX);
                    final int dY = (int) (y - downFocusY);
                    final int distance = (dX * dX) + (dY * dY);
                    if (distance > touchSlopSquared) {
                        lastFocusX = x;
                        lastFocusY = y;
                        isClick = false;
                    }
                } else if (advancesFocus) {
                    lastFocusX = x;
                    lastFocusY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Resetting the focus to the remaining pointers keeps the next move from jumping.
                lastFocusX = x;
                downFocusX = x;
                lastFocusY = y;
                downFocusY = y;
                // Velocity in pixels per second, capped at the maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int index = event.getActionIndex();
                final int id = event.getPointerId(index);
                final float xvel = velocityTracker.getXVelocity(id);
                final float yvel = velocityTracker.getYVelocity(id);
                for (int i = 0; i < count; i++) {
                    if (i == index) {
                        continue;
                    }
                    final int otherId = event.getPointerId(i);
                    final float dvx = velocityTracker.getXVelocity(otherId) * xvel;
                    final float dvy = velocityTracker.getYVelocity(otherId) * yvel;
                    final float dot = dvx + dvy;
                    // A remaining pointer moving against the lifting one, as in a pinch, gives a
                    // negative dot product, and the tracked velocity is cleared.
                    if (dot < 0) {
                        velocityTracker.clear();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int pointerId = event.getPointerId(0);
                float yVelocity = velocityTracker.getYVelocity(pointerId);
                float xVelocity = velocityTracker.getXVelocity(pointerId);
                boolean canFling = false;
                if (Math.abs(yVelocity) > minFlingVelocity) {
                    canFling = true;
                } else if (Math.abs(xVelocity) > minFlingVelocity) {
                    canFling = true;
                }

                // The tracker is released at the end of each gesture; ensureVelocityTracker
                // obtains a new one on the next event.
                recycleVelocityTracker();
                settle();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles the same way as a released one.
                recycleVelocityTracker();
                isClick = false;
                settle();
                break;
            default:
                break;
        }
    }

    /**
     * The translation is applied as given, and listeners get fromUser = false.
     */
    public void scaleTo(float scale, float x, float y) {
        // applyTransform rebuilds the matrix anyway; above scale 1 the given x and y are still
        // clamped to the bounds for that scale.
        matrix.reset();
        applyTransform(x, y, scale, false);
    }

    /**
     * Restores the translation from its stored fraction, so the same relative position survives a
     * size change. Example: relativeX -0.5 becomes -400 at width 800 and -500 at width 1000.
     */
    public void setContentSize(float width, float height) {
        this.contentWidth = width;
        this.contentHeight = height;
        float restoredTranslateX = relativeX * width;
        float restoredTranslateY = relativeY * height;
        applyTransform(restoredTranslateX, restoredTranslateY, scale, false);
    }

    public boolean zoomAt(float focusX, float focusY, float scaleFactor) {
        final float targetScale;
        final float currScale = this.scale;
        targetScale = currScale * scaleFactor;

        // Clamped to [minScale, maxScale]; this local shadows the field, which applyTransform then
        // updates.
        float scale = Math.max(minScale, Math.min(targetScale, maxScale));

        // Requires the view to still be held by the weak reference.
        focusOffsetX = focusX - getView().getLeft();
        focusOffsetY = focusY - getView().getTop();

        float detScale = currScale - scale;
        // Keeps the content point under the focus fixed: the result equals focus - newScale *
        // (focus - t) / currScale. Example: t 0, focus 100, scale 1 to 2 gives -100, and content
        // point 100 maps to 2 * 100 - 100 = 100.
        float nowTransX = translateX + (focusOffsetX - translateX) * detScale / currScale;
        float nowTransY = translateY + (focusOffsetY - translateY) * detScale / currScale;
        applyTransform(nowTransX, nowTransY, scale, true);
        // Set after applyTransform, so panning stays blocked until onGestureEnd.
        busy = true;

        if (scaleListener != null) {
            scaleListener.onScale(this);
        }
        getView().invalidate();
        return true;
    }

    public boolean zoomCentered(float focusX, float focusY, float scaleFactor) {
        // Takes the bounds from the view's own width and height before zooming, which also
        // re-applies the stored relative translation; unlike zoomAt it reports onZoomStart.
        setContentSize(getView().getWidth(), getView().getHeight());
        final float targetScale;
        final float currScale = this.scale;

        targetScale = currScale * scaleFactor;

        float scale = Math.max(minScale, Math.min(targetScale, maxScale));

        focusOffsetX = focusX - getView().getLeft();
        focusOffsetY = focusY - getView().getTop();

        float detScale = currScale - scale;
        float nowTransX = translateX + (focusOffsetX - translateX) * detScale / currScale;
        float nowTransY = translateY + (focusOffsetY - translateY) * detScale / currScale;
        applyTransform(nowTransX, nowTransY, scale, true);
        busy = true;

        if (scaleListener != null) {
            scaleListener.onZoomStart(this);
        }
        return true;
    }

    /**
     * At or below the default scale, the offsets are chosen so that animateToScale ends at
     * translation 0. This works because t - (1 - s) * (-t / (s - 1)) = 0.
     */
    public void onGestureEnd() {
        if (scale <= defaultScale) {
            focusOffsetX = -translateX / (scale - 1f);
            focusOffsetY = -translateY / (scale - 1f);
            if (Float.isNaN(focusOffsetX)) focusOffsetX = 0;
            if (Float.isNaN(focusOffsetY)) focusOffsetY = 0;
            needsFit = true;
        }
        // busy is cleared whether or not a fit is pending.
        busy = false;
        if (scaleListener != null) {
            scaleListener.onGestureEnd(this);
        }
    }

    public void settle() {
        // If a fit is pending, animates to defaultScale; otherwise re-applies the current state,
        // which re-clamps the translation and redraws.
        if (this.needsFit) {
            animateToScale(scale, defaultScale);
        } else {
            applyTransform(translateX, translateY, scale, true);
        }
    }

    public void setMaxScale(float maxScale) {
        ZoomHelper.maxScale = maxScale;
    }

    /**
     * Returns the field itself, which is reset and rebuilt in place on every change.
     */
    public Matrix getMatrix() {
        return matrix;
    }

    public Matrix getInverseMatrix() {
        return inverseMatrix;
    }

    public boolean isBusy() {
        return busy;
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setMatrixListener(MatrixListener matrixListener) {
        this.matrixListener = matrixListener;
    }

    public interface MatrixListener {
        void onMatrixChanged(float oldTransX, float oldTransY, float newTransX, float newTransY, float scale, boolean fromUser);
    }

    public interface ZoomListener {
        void onScale(ZoomHelper helper);

        void onZoomStart(ZoomHelper helper);

        void onGestureEnd(ZoomHelper helper);
    }
}
