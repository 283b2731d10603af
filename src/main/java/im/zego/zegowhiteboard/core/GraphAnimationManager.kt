/*
 * Plays incoming stroke data for each graphic as a chain of short animations, with one queue per
 * graph id. Each add call measures the time since the previous add for that graph and clamps it to
 * 36–60 ms as the new segment's duration. It then appends the segment and tries to start the queue
 * head. When a segment ends it is removed and the next one starts, so segments for one graph run
 * strictly in order while different graphs run independently. Animated values and the finish
 * signal go to every registered GraphListener whose graphId matches; the lists and map hold no
 * locks.
 */
package im.zego.zegowhiteboard.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PointFEvaluator
import android.animation.ValueAnimator
import android.graphics.PointF
import android.util.ArrayMap
import android.view.animation.LinearInterpolator
import im.zego.zegowhiteboard.utils.Logger

internal object GraphAnimationManager {

    /**
     * Found by a linear search on graphId; a queue is created on first use and stays until
     * clearAll.
     */
    private val animationQueues = ArrayList<AnimationQueue<GraphAnimation>>()

    /**
     * Time of the latest add for each graph, from which the next segment's duration is derived.
     */
    private val startTimes = ArrayMap<Long, Long>()

    fun addPolylineAnimation(graphId: Long, isFinish: Boolean, points: Array<PointF>) {
        val passTime = getPassTimeAndUpdateStartTime(graphId)
        val duration = makeAnimateDurationInRange(passTime)
        getAnimationQueue(graphId).add(PolylineAnimation(graphId, isFinish, points, duration))
        playNextAnimate(graphId)
    }

    fun addFloatsAnimation(graphId: Long, isFinish: Boolean, floats: FloatArray) {
        val passTime = getPassTimeAndUpdateStartTime(graphId)
        val duration = makeAnimateDurationInRange(passTime)
        getAnimationQueue(graphId).add(FloatsAnimation(graphId, isFinish, floats, duration))
        playNextAnimate(graphId)
    }

    fun addCurveAnimation(graphId: Long, isFinish: Boolean, points: Array<PointF>) {
        val passTime = getPassTimeAndUpdateStartTime(graphId)
        val duration = makeAnimateDurationInRange(passTime)
        getAnimationQueue(graphId).add(CurveAnimation(graphId, isFinish, points, duration))
        playNextAnimate(graphId)
    }

    /**
     * Does nothing when the queue is empty or its head is already running, so adds made during
     * playback only enqueue; the head's end callback resumes the chain.
     */
    private fun playNextAnimate(graphId: Long) {
        val peekAnimation = getAnimationQueue(graphId).peek() ?: return
        if (peekAnimation.isStarted) {
            return
        }
        // Marked before starting, so add calls that arrive while this segment plays see it as
        // running and do not start it again.
        peekAnimation.isStarted = true
        var result = ""
        if (peekAnimation is FloatsAnimation) {
            result = peekAnimation.floats.joinToString()
        } else if (peekAnimation is PolylineAnimation) {
            result = peekAnimation.points.joinToString()
        } else if (peekAnimation is CurveAnimation) {
            result = peekAnimation.points.joinToString()
        }

        Logger.i(Logger.KEY_GRAPHIC, "playNextAnimate", 147, "", graphId.toString(), "result=$result")
        peekAnimation.start()
    }

    private fun getAnimationQueue(graphId: Long): AnimationQueue<GraphAnimation> {
        var queue = animationQueues.find { it.graphId == graphId }
        if (queue == null) {
            queue = AnimationQueue(graphId)
            animationQueues.add(queue)
        }
        return queue
    }

    /**
     * A graph with no recorded time falls back to now, so its first segment gets a pass time near
     * 0 and the minimum 36 ms.
     */
    private fun getStartTime(graphId: Long): Long {
        return startTimes[graphId] ?: System.currentTimeMillis()
    }

    private fun getPassTimeAndUpdateStartTime(graphId: Long): Long {
        val startTime = getStartTime(graphId)
        val currentTime = System.currentTimeMillis()
        val passTime = currentTime - startTime
        startTimes[graphId] = currentTime
        return passTime
    }

    /**
     * Clamps to the range 36..60; for example, 20 becomes 36, 45 stays 45 and 200 becomes 60.
     */
    private fun makeAnimateDurationInRange(duration: Long): Long {
        if (duration in 36..60) {
            return duration
        }
        return if (duration < 36) {
            36
        } else {
            60
        }
    }

    private val graphListeners = ArrayList<GraphListener>()

    fun addGraphListener(listener: GraphListener) {
        graphListeners.add(listener)
    }

    fun removeGraphListener(graphId: Long) {
        graphListeners.removeAll { it.graphId == graphId }
    }

    private fun getGraphListenersFor(graphId: Long): List<GraphListener> {
        return graphListeners.filter { it.graphId == graphId }
    }

    /**
     * clear all datas
     */
    fun clearAll() {
        graphListeners.clear()
        animationQueues.forEach {
            // Only the head segment can be running, so only it needs cancelling. The queue is
            // emptied first, because cancelling ends the head, and its end would start the next.
            val head = it.peek()
            it.clear()
            head?.cancel()
        }
        animationQueues.clear()
    }

    /**
     * True when the queue is empty or its head is a finishing segment; for an unknown id this call
     * also creates an empty queue.
     */
    fun isAnimationFinished(graphId: Long): Boolean {
        return getAnimationQueue(graphId).peek()?.isFinished ?: true
    }

    /**
     * A segment with isFinished set plays none of its data; starting it only removes it and sends
     * onFinish to the graph's listeners.
     */
    private open class GraphAnimation(val graphId: Long, val isFinished: Boolean, val duration: Long) {
        var animator: ValueAnimator? = null

        var isStarted = false

        /**
         * Only configures an animator that the subclass has already created; when none exists,
         * start() skips the segment.
         */
        fun setupAnimator() {
            animator?.apply {
                interpolator = LinearInterpolator()
                duration = this@GraphAnimation.duration
                addListener(object : AnimatorListenerAdapter() {
                    // Removing the ended head before calling playNextAnimate is what advances the
                    // chain; a cancelled animator also reaches this callback.
                    override fun onAnimationEnd(animation: Animator?) {
                        Logger.i(Logger.KEY_GRAPHIC, "", 179, "", graphId.toString(), "onAnimationEnd()")
                        getAnimationQueue(graphId).poll()
                        playNextAnimate(graphId)
                    }
                })
            }
        }

        fun start() {
            if (isFinished) {
                getAnimationQueue(graphId).poll()
                getGraphListenersFor(graphId).forEach { it.onFinish() }
            } else if (animator == null) {
                // A segment of fewer than two points has nothing to play, so it ends at once and
                // the next segment follows.
                getAnimationQueue(graphId).poll()
                playNextAnimate(graphId)
            } else {
                animator?.start()
            }
        }

        fun cancel() {
            animator?.cancel()
        }
    }

    private class PolylineAnimation(
        graphId: Long,
        isFinish: Boolean,
        val points: Array<PointF>,
        duration: Long,
    ) : GraphAnimation(graphId, isFinish, duration) {
        init {
            createAnimator()
            setupAnimator()
        }

        fun createAnimator() {
            if (points.size < 2) {
                return
            }
            // The evaluator moves linearly through the points, spreading the duration evenly over
            // the legs; for example, 3 points over 48 ms give 24 ms per leg.
            animator = ValueAnimator.ofObject(PointFEvaluator(), *points)
            animator!!.addUpdateListener { onAnimationUpdate(this, it) }
        }

        private fun onAnimationUpdate(owner: PolylineAnimation, animation: ValueAnimator) {
            getGraphListenersFor(owner.graphId).forEach {
                it.onPointUpdate(animation.animatedValue as PointF)
            }
        }
    }

    private class CurveAnimation(
        graphId: Long,
        isFinish: Boolean,
        val points: Array<PointF>,
        duration: Long,
    ) : GraphAnimation(graphId, isFinish, duration) {
        init {
            createAnimator()
            setupAnimator()
        }

        fun createAnimator() {
            if (points.size < 2) {
                return
            }
            // Plays the points the same way as a polyline segment, but sends each position to
            // onCurvePointUpdate.
            animator = ValueAnimator.ofObject(PointFEvaluator(), *points)
            animator!!.addUpdateListener { onAnimationUpdate(this, it) }
        }

        private fun onAnimationUpdate(owner: CurveAnimation, animation: ValueAnimator) {
            getGraphListenersFor(owner.graphId).forEach {
                it.onCurvePointUpdate(animation.animatedValue as PointF)
            }
        }
    }

    private class FloatsAnimation(graphId: Long, isFinish: Boolean, val floats: FloatArray, duration: Long)
        : GraphAnimation(graphId, isFinish, duration) {
        init {
            createAnimator()
            setupAnimator()
        }

        fun createAnimator() {
            animator = ValueAnimator.ofFloat(*floats)
            animator!!.addUpdateListener { onAnimationUpdate(this, it) }
        }

        private fun onAnimationUpdate(owner: FloatsAnimation, animation: ValueAnimator) {
            getGraphListenersFor(owner.graphId).forEach {
                it.onValueUpdate(animation.animatedValue as Float)
            }
        }
    }

    /**
     * A first-in, first-out list; poll and peek return null on an empty queue instead of throwing.
     */
    private class AnimationQueue<T>(val graphId: Long) {
        private val items = ArrayList<T>()

        fun isEmpty(): Boolean {
            return items.isEmpty()
        }

        fun add(item: T): Boolean {
            return items.add(item)
        }

        fun poll(): T? {
            return if (isEmpty()) null else items.removeAt(0)
        }

        fun peek(): T? {
            return if (isEmpty()) null else items[0]
        }

        fun clear() {
            items.clear()
        }

        override fun toString(): String {
            return items.toString()
        }
    }

    /**
     * graphId decides which updates a listener receives; when several listeners share an id, every
     * one of them is called.
     */
    interface GraphListener {
        val graphId: Long

        fun onValueUpdate(value: Float)

        fun onPointUpdate(pointF: PointF)

        fun onCurvePointUpdate(pointF: PointF)

        fun onFinish()
    }
}
