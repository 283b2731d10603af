/*
 * Hosts the whiteboard content view inside either a vertical ScrollView or a HorizontalScrollView,
 * chosen by setVertical, and routes every touch and wheel event through the active one. Each
 * container claims all touches and passes them first to its ZoomHelper. It then maps them through
 * the helper's inverse matrix and, depending on the current UserOperationModel, hands them to the
 * content view for drawing, feeds them to the platform scroller, or drops them. Scroll and scale
 * permission flags come from WhiteboardManager, while the fileInfo of the content view decides
 * whether scrolling applies at all. When a scroll ends, a delayed task polls the offset every 200
 * ms and reports onScrollIdle to the ViewCallback; every offset change is also reported through
 * onScrolled.
 */
package im.zego.zegowhiteboard.core

import android.content.Context
import android.os.Build
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.view.ViewConfigurationCompat
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.ZegoWhiteboardManager
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Owns both containers at once; only the one selected by the vertical flag holds contentView, and
 * mode and listener are shared by both inner classes. Until setMode runs, mode is null and both
 * containers swallow every event.
 */
internal class ZegoWhiteboardScrollContainer(val contentView: ZegoWhiteboardContentView) {
    private var mode: UserOperationModel? = null
    private var listener: ViewCallback? = null

    private val verticalScrollView = ZegoVerticalScrollView(contentView.context)
    private val horizontalScrollView = ZegoHorizontalScrollView(contentView.context)
    /**
     * Defaults to true, yet neither container holds contentView until setVertical runs.
     */
    private var vertical = true

    /**
     * Minimum distance in pixels, exclusive, between the DOWN offset and the settled offset for
     * the idle check to fire; a 1 px drift is ignored, 2 px is reported.
     */
    private val scrollThreshold: Int = 1

    /**
     * Resolved on each read, so after setVertical(false) callers get the horizontal container's
     * helper; each container keeps its own helper and zoom state.
     */
    val scaleHelper: ZoomHelper
        get() = if (vertical) verticalScrollView.zegoScaleHelper else horizontalScrollView.zegoScaleHelper

    fun setVertical(flag: Boolean) {
        vertical = flag
        // A View may have only one parent, so contentView is detached from both containers before
        // it is added to the active one; adding it while it is still attached elsewhere would
        // throw IllegalStateException.
        verticalScrollView.removeAllViews()
        horizontalScrollView.removeAllViews()

        getActiveView().addView(contentView)
    }

    fun getActiveView(): FrameLayout {
        return if (vertical) verticalScrollView else horizontalScrollView
    }

    fun setMode(mode: UserOperationModel) {
        this.mode = mode
    }

    fun setListener(listener: ViewCallback?) {
        this.listener = listener
    }

    /**
     * Compares fileType against two fixed codes; a match turns scrolling off and, when the click
     * tool is selected, makes both containers return false so the events are not consumed.
     */
    fun isDocumentFile(): Boolean {
        val file = contentView.whiteboardViewModel.fileInfo
        return file.fileType == 512 || file.fileType == 4096
    }

    fun isScrollable(): Boolean {
        val file = contentView.whiteboardViewModel.fileInfo
        // Scrolling needs a non-document file with a non-empty fileID whose fileType is not 1; an
        // empty fileID alone turns every scroll path off.
        return !isDocumentFile() && file.fileID.isNotEmpty() && file.fileType != 1
    }

    /*
     * Scale to the given factor at the given relative position
     */
    fun scaleContent(fx: Float, fy: Float, scale: Float) {
        // Offsets are negative fractions of the unscaled size times the scale; for a 1000 px wide
        // view, fx 0.5 and scale 2 give tx -1000.
        val tx = -contentView.getWidth() * fx * scale
        val ty = -contentView.getHeight() * fy * scale
        scaleHelper.scaleTo(scale, tx, ty)
    }

    /**
     * Vertical scroll view used in the whiteboard. It intercepts all touch events
     * before the regular scrolling process is initiated.
     */
    inner class ZegoVerticalScrollView(context: Context) :
        ScrollView(context) {
        /**
         * Fixed to true so the idle-check logic reads scrollY; it shadows the outer vertical flag.
         */
        private val vertical = true
        private val logTag = "ZegoScrollView"

        // Position of the previous scroll
        private var lastScrollPos: Int = 0

        // Time to wait for scrolling to idle
        private val idleDelay: Long = 200

        // Scroll position at the last DOWN event
        private var downScrollX: Int = 0
        private var downScrollY: Int = 0

        /**
         * Set on DOWN in draw mode and cleared on a second pointer, UP or CANCEL; while it is set,
         * single-finger MOVE events go straight to contentView for drawing, bypassing the scroller
         * and the zoom helper.
         */
        private var passThrough: Boolean = false
        /**
         * True from scheduleScrollCheck until the idle check finishes; a new DOWN while it is
         * still true reports onScrollIdle at once.
         */
        private var scrollPending: Boolean = false
        private var touchDown: Boolean = false

        private lateinit var scrollerTask: Runnable

        // Scrolling factor to tune mouse-wheel operated scrolling speed
        private val scrollFactor: Float

        // Track the "regular" touch events triggered pinch&zoom operations here
        var zegoScaleHelper: ZoomHelper = ZoomHelper(this)

        /**
         * Copied from WhiteboardManager.scrollAuth only on DOWN for touches, so a permission
         * change takes effect from the next gesture; wheel events refresh it on every event.
         */
        private var scrollAllowed: Boolean = true
        private var scaleEnabled: Boolean = true
        /**
         * Becomes true the first time a touch falls through to the end of onTouchEvent; reset on
         * DOWN.
         */
        private var endHandled: Boolean = false
        /**
         * Ensures the zoom helper's input is disabled at most once per gesture.
         */
        private var scaleStarted: Boolean = false

        init {
            isVerticalFadingEdgeEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            // Polls the offset: if it has not moved since the previous run, the scroll has
            // settled; otherwise the task records the new offset and reposts itself after
            // idleDelay. Example: DOWN at scrollY 300 and a fling that stops at 450; once two runs
            // 200 ms apart both read 450, |300 - 450| exceeds the threshold and onScrollIdle
            // fires.
            scrollerTask = Runnable {
                val scrollPos = if (vertical) scrollY else scrollX
                val downPos = if (vertical) downScrollY else downScrollX
                if ((lastScrollPos - scrollPos) == 0) {
                    if (abs(downPos - scrollPos) > scrollThreshold) {
                        listener?.onScrollIdle()
                    }
                    scrollPending = false
                } else {
                    lastScrollPos = scrollPos
                    postDelayed(scrollerTask, idleDelay)
                }
            }
            // Pixels per wheel unit, used to turn AXIS_VSCROLL values into a scroll delta.
            scrollFactor = ViewConfigurationCompat.getScaledVerticalScrollFactor(
                ViewConfiguration.get(getContext()), getContext()
            )
        }

        /**
         * Captures the current offset as the baseline and restarts polling, dropping any check
         * already queued so that only one runs at a time.
         */
        private fun scheduleScrollCheck() {
            lastScrollPos = if (vertical) scrollY else scrollX
            scrollPending = true
            removeCallbacks(scrollerTask)
            postDelayed(scrollerTask, idleDelay)
        }

        /**
         * Maximum scrollY: child height minus viewport height, floored at 0, or 0 when there is no
         * child. A 3000 px child in a 1000 px view gives 2000.
         */
        private fun getScrollRange(): Int {
            var scrollRange = 0
            if (childCount > 0) {
                val child = getChildAt(0)
                scrollRange = max(0, child.height - height)
            }
            return scrollRange
        }

        /**
         * Claiming every touch means children never receive them through normal dispatch;
         * onTouchEvent forwards them to the child by hand.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            /* Intercept all touch events */
            return true
        }

        /**
         * Apart from the click-tool document case, which returns false, every path returns true,
         * so the whole gesture stays with this view.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (mode == null || mode!!.isNone) {
                return true
            }

            val clickToolSet =
                ZegoWhiteboardManager.getInstance().toolType == ZegoWhiteboardConstants.ZegoWhiteboardViewToolClick

            if (isDocumentFile() && clickToolSet) {
                // Let touch events pass through when the click tool is used on a document file
                return false
            }

            val action = ev.actionMasked
            val pointerCount = ev.pointerCount

            val gestureEnded = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

            /*
             * intercept touch events for scaling only if not passing through draw events
             * or we only have two (or more) touches on the screen
             */
            val scaleMode = mode!!.isScale
            // Read on every event, unlike scrollAllowed, so losing scale permission mid-gesture is
            // noticed on the next event.
            scaleEnabled = WhiteboardManager.scaleAuth

            if (action == MotionEvent.ACTION_DOWN) {
                // Save position for possible scrollEnd notification
                downScrollX = scrollX
                downScrollY = scrollY

                // A touch that lands while the previous scroll is still being polled ends that
                // scroll: the listener is told it is idle immediately, without the threshold
                // check, and the queued task is removed below.
                if (scrollPending) {
                    scrollPending = false
                    listener?.onScrollIdle()
                }

                touchDown = true

                // Cancel any pending idle check
                removeCallbacks(scrollerTask)
                scrollAllowed = WhiteboardManager.scrollAuth
                endHandled = false
                scaleStarted = false
            }

            if (scaleMode) {
                if (action == MotionEvent.ACTION_DOWN || gestureEnded) {
                    // on first action re-enable touch-events e.g. in case last action was cancelled
                    zegoScaleHelper.inputDisabled = false
                }

                // The zoom helper sees the raw, untransformed event; during a one-finger draw
                // stroke it is skipped so that drawing does not pan, but a second finger brings it
                // back in.
                if ((!passThrough || pointerCount > 1) && scaleEnabled) {
                    zegoScaleHelper.onTouchEvent(ev)
                }

                // If a scale is still running after scale permission was withdrawn, the helper's
                // input is turned off until the gesture ends instead of being fed further events.
                if (!scaleEnabled && zegoScaleHelper.isBusy() && !scaleStarted) {
                    // Disable input while scaling runs without scale permission
                    scaleStarted = true
                    zegoScaleHelper.inputDisabled = true
                }
            }

            // Map the event back through the inverse of the display matrix
            ev.transform(zegoScaleHelper.inverseMatrix)

            // Settling happens only on UP or CANCEL, after the zoom helper has already seen the
            // final event and the event has been transformed.
            if (gestureEnded) {
                // Settle the scaling at the end of the gesture
                zegoScaleHelper.settle()
            }

            // Re-enabled after settle, so a disable set by the permission check never outlives the
            // gesture it was set in.
            if (action == MotionEvent.ACTION_DOWN || gestureEnded) {
                zegoScaleHelper.inputDisabled = false
            }

            val view = contentView
            val scrollable = isScrollable()
            val scrollEnabled = mode!!.isScroll

            // Starts idle polling only when the finger lifts after a gesture the scroller may have
            // moved; a fling that continues after UP keeps the poll reposting until it stops.
            if (gestureEnded && scrollable && scrollEnabled && !zegoScaleHelper.isBusy() && scrollAllowed) {
                scheduleScrollCheck()
                touchDown = false
            }

            // Draw mode splits a gesture: single-finger strokes go to the content view, while
            // multi-finger gestures fall through to the zoom and scroll handling below.
            if (mode!!.isDraw) {
                if (action == MotionEvent.ACTION_DOWN) {
                    passThrough = true
                }
                // A second pointer ends pass-through for the rest of the gesture, since only DOWN
                // sets it again.
                if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || gestureEnded) {
                    passThrough = false
                }

                // DOWN, UP and CANCEL are shown to the scroller when scrolling is possible, so it
                // can track the start and settle or fling at the end; they then always reach the
                // child, so each stroke gets its start and end.
                if (action == MotionEvent.ACTION_DOWN || gestureEnded) {
                    if (scrollable && scrollEnabled && !zegoScaleHelper.isBusy() && scrollAllowed) {
                        try {
                            // Exceptions from the platform scroller are caught so that the child
                            // still receives the event.
                            super.onTouchEvent(ev)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Redirect touch event to the child view
                    val child = getChildAt(0)
                    // Shifts from viewport coordinates into the child's coordinates: with scrollY
                    // 400 and child.top 0, a touch at y 100 arrives at y 500.
                    ev.offsetLocation(
                        (scrollX - child.left).toFloat(),
                        (scrollY - child.top).toFloat()
                    )
                    child.onTouchEvent(ev)
                    return true
                }

                // POINTER_DOWN, POINTER_UP and any other non-move actions are consumed here, after
                // the zoom helper has seen them.
                if (action != MotionEvent.ACTION_MOVE) {
                    return true
                }

                if (passThrough) {
                    ev.offsetLocation(
                        (scrollX - view.left).toFloat(),
                        (scrollY - view.top).toFloat()
                    )
                    view.onTouchEvent(ev)
                    return true
                }

                // Multi-finger moves in draw mode scroll only when the file can scroll, the mode
                // allows it and no zoom is in progress.
                if (!scrollable || !scrollEnabled || zegoScaleHelper.isBusy()) {
                    // Pan&zoom in progress or no scrolling expected
                    return true
                }

                if (scrollAllowed) {
                    try {
                        super.onTouchEvent(ev)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                } else if (endHandled) {
                    return true
                }
            } else {
                // Outside draw mode nothing goes to the content view; moves either feed the
                // scroller or are dropped.
                passThrough = false

                if (!scrollable || !scrollEnabled || zegoScaleHelper.isBusy()) {
                    // Pan&zoom in progress or no scrolling expected
                    return true
                }

                if (scrollAllowed) {
                    try {
                        super.onTouchEvent(ev)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                } else if (endHandled) {
                    return true
                }
            }

            // Reached only when scroll permission was off for this gesture; the flag records that,
            // and the event is consumed like on every other path.
            endHandled = true
            return true
        }

        /**
         * Handles mouse-wheel and rotary input; it consumes every event except in the click-tool
         * document case, including wheel ticks that cannot move the view.
         */
        override fun onGenericMotionEvent(ev: MotionEvent): Boolean {
            if (mode == null || mode!!.isNone) {
                return true
            }

            val scrollable = isScrollable()
            // Unlike touches, wheel scrolling ignores mode.isScroll and the zoom state; it checks
            // only the file and the permission.
            scrollAllowed = WhiteboardManager.scrollAuth
            val scrollEnabled = scrollable && scrollAllowed

            if (scrollEnabled) {
                val clickToolSet =
                    ZegoWhiteboardManager.getInstance().toolType == ZegoWhiteboardConstants.ZegoWhiteboardViewToolClick

                if (isDocumentFile() && clickToolSet) {
                    // Let motion events pass through when the click tool is used on a document file
                    return false
                }

                if (ev.action == MotionEvent.ACTION_SCROLL) {
                    var vScroll = 0f
                    if (ev.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
                        vScroll = ev.getAxisValue(MotionEvent.AXIS_VSCROLL)
                    } else if (ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                        // AXIS_SCROLL is read only on API 26 and later; on older versions, rotary
                        // input leaves the delta at 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vScroll = ev.getAxisValue(MotionEvent.AXIS_SCROLL)
                        }
                    }
                    val scrollRange = getScrollRange()
                    // Wheel axis values are positive when scrolling up, so the sign is flipped to
                    // reduce scrollY. Example: vScroll 1 with a factor of 64 gives delta -64; from
                    // scrollY 30 the clamp gives newY 0.
                    val delta = -(vScroll * scrollFactor).roundToInt()
                    if (delta != 0) {
                        val oldY = scrollY
                        val newY = max(0, min(oldY + delta, scrollRange))
                        if (newY != oldY) {
                            // Resetting the down offset makes the idle threshold compare against
                            // the offset before this tick. The baseline taken in
                            // scheduleScrollCheck is also the old offset, so the first poll sees
                            // movement and the second, 400 ms in, reports idle.
                            downScrollX = scrollX
                            downScrollY = scrollY
                            scheduleScrollCheck()
                            super.scrollTo(scrollX, newY)
                            return true
                        }
                    }
                }
            }
            return true
        }

        /**
         * Forwards each new offset to the listener, including offsets set by the wheel scrollTo
         * and by flings; the old values are not passed on.
         */
        override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
            listener?.onScrolled(left, top)
        }
    }

    /**
     * Uses the same event pipeline as the vertical container, mirrored to the x axis: idle polling
     * reads scrollX, the range comes from widths, and wheel input uses the horizontal axes.
     */
    inner class ZegoHorizontalScrollView(context: Context) :
        HorizontalScrollView(context) {
        /**
         * Fixed to false so the idle-check logic tracks scrollX.
         */
        private var vertical = false
        private val logTag = "HorScrollView"

        // Position of the previous scroll
        private var lastScrollPos: Int = 0

        // Time to wait for scrolling to idle
        private val idleDelay: Long = 200

        // Scroll position at the last DOWN event
        private var downScrollX: Int = 0
        private var downScrollY: Int = 0

        // Whether move events are passed to the content view
        private var passThrough: Boolean = false
        private var scrollPending: Boolean = false
        private var touchDown: Boolean = false

        private lateinit var scrollerTask: Runnable

        // Scrolling factor to tune mouse-wheel operated scrolling speed
        private val scrollFactor: Float

        // Track the "regular" touch events triggered pinch&zoom operations here
        var zegoScaleHelper: ZoomHelper = ZoomHelper(this)

        private var scrollAllowed: Boolean = true
        private var scaleEnabled: Boolean = true
        private var endHandled: Boolean = false
        private var scaleStarted: Boolean = false

        init {
            isVerticalFadingEdgeEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            scrollerTask = Runnable {
                val scrollPos = if (vertical) scrollY else scrollX
                val downPos = if (vertical) downScrollY else downScrollX
                if ((lastScrollPos - scrollPos) == 0) {
                    if (abs(downPos - scrollPos) > scrollThreshold) {
                        listener?.onScrollIdle()
                    }
                    scrollPending = false
                } else {
                    lastScrollPos = scrollPos
                    postDelayed(scrollerTask, idleDelay)
                }
            }
            // Pixels per wheel unit for the horizontal axes; also applied to the vertical wheel
            // when Shift turns it sideways.
            scrollFactor = ViewConfigurationCompat.getScaledHorizontalScrollFactor(
                ViewConfiguration.get(
                    getContext()
                ), getContext()
            )
        }

        private fun scheduleScrollCheck() {
            lastScrollPos = if (vertical) scrollY else scrollX
            scrollPending = true
            removeCallbacks(scrollerTask)
            postDelayed(scrollerTask, idleDelay)
        }

        private fun getScrollRange(): Int {
            var scrollRange = 0
            if (childCount > 0) {
                val child = getChildAt(0)
                // Maximum scrollX: child width minus viewport width, floored at 0.
                scrollRange = max(0, child.width - width)
            }
            return scrollRange
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            /* Intercept all touch events */
            return true
        }

        /**
         * Follows the vertical container's onTouchEvent step for step, including which events
         * reach the zoom helper, the scroller and contentView.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (mode == null || mode!!.isNone) {
                return true
            }

            val clickToolSet =
                ZegoWhiteboardManager.getInstance().toolType == ZegoWhiteboardConstants.ZegoWhiteboardViewToolClick

            if (isDocumentFile() && clickToolSet) {
                // Let touch events pass through when the click tool is used on a document file
                return false
            }

            val action = ev.actionMasked
            val pointerCount: Int = ev.pointerCount

            val gestureEnded =
                action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL

            /*
             * intercept touch events for scaling only if not passing through draw events
             * or we only have two (or more) touches on the screen
             */
            val scaleMode = mode!!.isScale
            scaleEnabled = WhiteboardManager.scaleAuth

            if (action == MotionEvent.ACTION_DOWN) {
                // Save position for possible scrollEnd notification
                downScrollX = scrollX
                downScrollY = scrollY

                if (scrollPending) {
                    scrollPending = false
                    listener?.onScrollIdle()
                }

                touchDown = true

                // Cancel any pending idle check
                removeCallbacks(scrollerTask)
                // As in the vertical container, the scroll permission is fixed for the gesture at
                // DOWN.
                scrollAllowed = WhiteboardManager.scrollAuth
                endHandled = false
                scaleStarted = false
            }

            if (scaleMode) {
                if (action == MotionEvent.ACTION_DOWN || gestureEnded) {
                    // on first action re-enable touch-events e.g. in case last action was cancelled
                    zegoScaleHelper.inputDisabled = false
                }

                if ((!passThrough || pointerCount > 1) && scaleEnabled) {
                    zegoScaleHelper.onTouchEvent(ev)
                }

                if (!scaleEnabled && zegoScaleHelper.isBusy() && !scaleStarted) {
                    // Disable input while scaling runs without scale permission
                    scaleStarted = true
                    zegoScaleHelper.inputDisabled = true
                }
            }

            // Map the event back through the inverse of the display matrix
            ev.transform(zegoScaleHelper.inverseMatrix)

            if (gestureEnded) {
                // Settle the scaling at the end of the gesture
                zegoScaleHelper.settle()
            }

            if (action == MotionEvent.ACTION_DOWN || gestureEnded) {
                zegoScaleHelper.inputDisabled = false
            }

            val view = contentView
            val scrollable = isScrollable()
            val scrollEnabled = mode!!.isScroll

            if (gestureEnded && scrollable && scrollEnabled && !zegoScaleHelper.isBusy() && scrollAllowed) {
                scheduleScrollCheck()
                touchDown = false
            }

            if (mode!!.isDraw) {
                if (action == MotionEvent.ACTION_DOWN) {
                    passThrough = true
                }
                if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || gestureEnded) {
                    passThrough = false
                }

                if (action == MotionEvent.ACTION_DOWN || gestureEnded) {
                    if (scrollable && scrollEnabled && !zegoScaleHelper.isBusy() && scrollAllowed) {
                        try {
                            super.onTouchEvent(ev)
                        } catch (e: Exception) {
                            // Catch this exception to allow the child view to handle touch events
                            e.printStackTrace()
                        }
                    }

                    // Redirect touch event to the child view
                    val child = getChildAt(0)
                    // Example: with scrollX 600 and child.left 0, a touch at x 50 reaches the
                    // child at x 650.
                    ev.offsetLocation(
                        (scrollX - child.left).toFloat(),
                        (scrollY - child.top).toFloat()
                    )
                    child.onTouchEvent(ev)
                    return true
                }

                if (action != MotionEvent.ACTION_MOVE) {
                    return true
                }

                if (passThrough) {
                    ev.offsetLocation(
                        (scrollX - view.left).toFloat(),
                        (scrollY - view.top).toFloat()
                    )
                    view.onTouchEvent(ev)
                    return true
                }

                if (!scrollable || !scrollEnabled || zegoScaleHelper.isBusy()) {
                    // Pan&zoom in progress or no scrolling expected
                    return true
                }

                if (scrollAllowed) {
                    try {
                        super.onTouchEvent(ev)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                } else if (endHandled) {
                    return true
                }
            } else {
                passThrough = false

                if (!scrollable || !scrollEnabled || zegoScaleHelper.isBusy()) {
                    // Pan&zoom in progress or no scrolling expected
                    return true
                }

                if (scrollAllowed) {
                    try {
                        super.onTouchEvent(ev)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                } else if (endHandled) {
                    return true
                }
            }

            endHandled = true
            return true
        }

        /**
         * Wheel handling mirrored to the x axis; the delta is not negated here, so a positive
         * horizontal axis value increases scrollX.
         */
        override fun onGenericMotionEvent(ev: MotionEvent): Boolean {
            if (mode == null || mode!!.isNone) {
                return true
            }

            val scrollable = isScrollable()
            scrollAllowed = WhiteboardManager.scrollAuth
            val scrollEnabled = scrollable && scrollAllowed

            if (scrollEnabled) {
                val clickToolSet =
                    ZegoWhiteboardManager.getInstance().toolType == ZegoWhiteboardConstants.ZegoWhiteboardViewToolClick

                if (isDocumentFile() && clickToolSet) {
                    // Let motion events pass through when the click tool is used on a document file
                    return false
                }

                if (ev.action == MotionEvent.ACTION_SCROLL) {
                    var hScroll = 0f
                    if (ev.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
                        // Example: Shift plus a wheel tick with AXIS_VSCROLL -1 gives hScroll 1,
                        // so scrollX grows by one factor step.
                        hScroll = if (ev.metaState and KeyEvent.META_SHIFT_ON != 0) {
                            // With Shift pressed the vertical wheel scrolls horizontally
                            -ev.getAxisValue(MotionEvent.AXIS_VSCROLL)
                        } else {
                            ev.getAxisValue(MotionEvent.AXIS_HSCROLL)
                        }
                    } else if (ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            hScroll = ev.getAxisValue(MotionEvent.AXIS_SCROLL)
                        }
                    }
                    val scrollRange = getScrollRange()
                    val delta: Int = (hScroll * scrollFactor).roundToInt()
                    if (delta != 0) {
                        val oldX: Int = scrollX
                        // Clamped to 0..scrollRange; with range 500, scrollX 480 and delta 64 the
                        // result is 500, and at 500 a further tick leaves newX unchanged, so
                        // nothing is scheduled.
                        val newX: Int = max(0, min(oldX + delta, scrollRange))
                        if (newX != oldX) {
                            downScrollX = scrollX
                            downScrollY = scrollY
                            scheduleScrollCheck()
                            super.scrollTo(newX, scrollY)
                            return true
                        }
                    }
                }
            }
            return true
        }

        /**
         * Every horizontal offset change, whether from drags, flings or the wheel scrollTo,
         * reaches the listener here.
         */
        override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
            listener?.onScrolled(left, top)
        }
    }
}
