/*
 * Checks the whiteboard view's rules against a board shown in the test Activity, using the
 * gesture, permission and pixel helpers of WhiteboardTestBase. Touch gestures and scroll or image
 * calls go through the view, and the checks read what reached the second participant (peer)
 * through its recorded callbacks. They also check the result codes each call hands back and the
 * rendered bitmap. The peer's record keeps growing through a test, so each check counts everything
 * the peer has received so far. The last three tests call EraserTool.hitTest, MaxLengthFilter and
 * StrokePathBuilder directly, with no board.
 */
package im.zego.zegowhiteboard

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.text.SpannedString
import android.view.MotionEvent
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardOperationModeDraw
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardOperationModeNone
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardOperationModeScroll
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardOperationModeZoom
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolSelector
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeCenter
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic
import im.zego.zegowhiteboard.gesture.EraserTool
import im.zego.zegowhiteboard.input.MaxLengthFilter
import im.zego.zegowhiteboard.model.ZegoWhiteboardCursorAttribute
import im.zego.zegowhiteboard.patheffect.StrokePathBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.hypot

/** The rules the view's jobs rest on: modes, paged scrolling, refusals, erasing, text length, smoothing. */
class ViewRulesTest : WhiteboardTestBase() {

    /**
     * Counts the distinct second arguments among the peer's onRectUpdated calls, so repeated
     * updates carrying the same value count once.
     */
    private fun rects() = peer.of("onRectUpdated").map { it[1] }.distinct().size

    @Test
    fun operationModeBits_noneOverridesAll_drawWithScrollScrolls_drawWithZoomDoesBoth() {
        val view = createShownBoard(boardModel("file").apply { fileInfo.fileID = "file-1"; fileInfo.fileType = 4 })
        manager.setToolType(ZegoWhiteboardConstants.ZegoWhiteboardViewToolRect)
        val swipe = arrayOf(300f to 200f, 250f to 180f, 200f to 160f, 150f to 140f, 100f to 120f)

        // None combined with Draw and Zoom: the check below expects no rectangle and an unchanged
        // scale of 1, so None outweighs the other bits.
        view.setWhiteboardOperationMode(ZegoWhiteboardOperationModeNone or ZegoWhiteboardOperationModeDraw or ZegoWhiteboardOperationModeZoom)
        drag(view, *swipe)
        pinch(view, 160f, 200f, 200f, 400f)
        // Compares an Int count with a Float scale in one list, so the literals must keep those
        // types.
        assertEquals(listOf(0, 1f), listOf(rects(), view.scaleFactor))

        // With Draw and Scroll, the right-to-left swipe of 200 pixels moves the canvas instead of
        // drawing.
        view.setWhiteboardOperationMode(ZegoWhiteboardOperationModeDraw or ZegoWhiteboardOperationModeScroll)
        drag(view, *swipe)
        assertEquals(0, rects())
        assertTrue(view.horizontalPercent > 0.1f)

        // With Draw and Zoom, a pinch widening from 200 to 400 pixels zooms in, and a following
        // one-finger drag still draws.
        view.setWhiteboardOperationMode(ZegoWhiteboardOperationModeDraw or ZegoWhiteboardOperationModeZoom)
        pinch(view, 160f, 200f, 200f, 400f)
        assertTrue(view.scaleFactor > 1.5f)
        drag(view, 60f to 60f, 100f to 100f, 140f to 140f)
        assertTrue(rects() > 0)
    }

    @Test
    fun pagedFile_onlyAPageChangeIsAScroll_andOnlyItNeedsTheScrollRight() {
        // A ten-page file; fileType is set as the tests use it, and the scroll checks depend on
        // the page count.
        val deck = boardModel("deck").apply {
            pageCount = 10
            fileInfo.fileID = "deck-1"
            fileInfo.fileType = 512
        }
        val view = createShownBoard(deck)
        val codes = ArrayList<Int>()
        // Scroll permission is withdrawn before the first two moves.
        setPermissions("{\"scroll\":0}", null)
        // The expected codes show this move accepted while scroll is 0, but the move to 0.31
        // refused.
        view.scrollTo(0.04f, 0f) { codes.add(it) }
        view.scrollTo(0.31f, 0f) { codes.add(it) }
        setPermissions("{\"scroll\":1}", null)
        // With scroll allowed, all three moves succeed, but the peer hears only of 0.31 and 0.36,
        // not 0.34.
        for (percent in listOf(0.31f, 0.34f, 0.36f)) {
            view.scrollTo(percent, 0f) { codes.add(it) }
            // Idles after each move so its broadcast settles before the next one.
            idle()
        }
        // One code per scrollTo call, in call order.
        assertEquals(listOf(0, 3050002, 0, 0, 0), codes)
        // The third argument of onCanvasScrolled carries the horizontal percent.
        assertEquals(listOf(0.31f, 0.36f), peer.of("onCanvasScrolled").map { it[2] })
    }

    @Test
    fun imageMovedThenResized_othersAndALaterViewPlaceItWhereThisViewShowsIt() {
        val view = createShownBoard()
        // The image is 100 by 75 pixels, so at (20, 20) it covers x 20..119 and y 20..94.
        val image = png("moved.png", 100, 75, Color.BLUE)
        view.addImage(ZegoWhiteboardViewImageGraphic, 20, 20, image.path) {}
        // The image loads on another thread, so the test polls instead of idling once.
        waitFor("the image") { peer.of("onImageUpdated").isNotEmpty() }
        manager.setToolType(ZegoWhiteboardViewToolSelector)
        // A drag across the image's whole area with the selector.
        drag(view, 10f to 10f, 70f to 60f, 130f to 110f)
        // Drags from x 70 to 130, moving the selection 60 pixels right, so the image starts at x
        // 80. The repeated last point ends the drag with a zero-length move.
        drag(view, 70f to 57f, 100f to 57f, 130f to 57f, 130f to 57f)
        // Starts at (180, 95), the moved image's bottom-right corner, and pulls it by (20, 15) to
        // resize it.
        drag(view, 180f to 95f, 190f to 102f, 200f to 110f, 200f to 110f)
        // The columns and rows that show the image.
        fun blue(shown: Bitmap) = (0 until shown.width).filter { x -> shown.count(x, 0, x) { isColor(it, Color.BLUE) } > 0 } to
            (0 until shown.height).filter { y -> shown.count(0, y, bottom = y) { isColor(it, Color.BLUE) } > 0 }
        val here = blue(pixels(view))
        // 20 plus the 60-pixel move.
        assertEquals(80, here.first.first())
        // The other participant places the image at the smaller corner plus its move offset.
        val update = peer.of("onImageUpdated").last()
        // Arguments 3 and 4 are the two corner points, and argument 2 holds the offset returned by
        // pos().
        val (begin, end) = update[3] as Point to update[4] as Point
        val pos = (update[2] as ZegoWhiteboardGraphicProperties).pos()
        // The smaller corner (20, 20) plus the offset (60, 0) gives (80, 20).
        assertEquals(Point(80, 20), Point(minOf(begin.x, end.x) + pos.x, minOf(begin.y, end.y) + pos.y))
        // Clears the manager and lists the room's boards again, so the view is built anew from
        // what the room holds.
        manager.clear()
        var listed = emptyArray<ZegoWhiteboardView>()
        manager.getWhiteboardViewList { _, views -> listed = views }
        idle()
        // Finds the same board by whiteboardID among the listed views.
        val later = listed.first { it.whiteboardViewModel.whiteboardID == view.whiteboardViewModel.whiteboardID }
        activity.setContentView(later)
        idle()
        waitFor("the replayed image") { blue(pixels(later)).first.isNotEmpty() }
        // The rebuilt view must show the image on exactly the same columns and rows.
        assertEquals(here, blue(pixels(later)))
    }

    @Test
    fun cursorAndBackgroundRefusals() {
        val view = createShownBoard()
        val codes = ArrayList<Int>()
        // 60 KiB of zero bytes, which is not an image.
        val big = File(root, "big.png").apply { writeBytes(ByteArray(60 * 1024)) }
        val small = png("small.png", 8, 8, Color.RED)
        // Three cursor attempts: no url, the large non-image file, and the 8-pixel image with an x
        // offset of 9.
        for ((url, offset) in listOf(null to 0, big.path to 0, small.path to 9)) {
            view.setCustomCursorAttribute(ZegoWhiteboardViewCursorType.Pen, ZegoWhiteboardCursorAttribute().apply {
                this.url = url
                pox_x = offset
            }) { codes.add(it) }
            idle()
        }
        view.setBackgroundImage("", ZegoWhiteboardViewImageFitModeCenter) { codes.add(it) }
        // The file is never written, and its extension is uppercase.
        view.setBackgroundImage(File(root, "plan.SVG").path, ZegoWhiteboardViewImageFitModeCenter) { codes.add(it) }
        view.setBackgroundImage(small.path, ZegoWhiteboardViewImageFitModeCenter) { codes.add(it) }
        idle()
        // Only graphic updates are forbidden; the whiteboard permissions stay as they are.
        setPermissions(null, "{\"update\":0}")
        view.setBackgroundImage(small.path, ZegoWhiteboardViewImageFitModeCenter) { codes.add(it) }
        view.clearBackgroundImage { codes.add(it) }
        idle()
        // In call order: the three cursor refusals, the refusals for the empty path and the SVG,
        // success, then two refusals while updates are forbidden.
        assertEquals(listOf(3000002, 3030008, 3030011, 3000002, 3030009, 0, 3050004, 3050004), codes)
    }

    @Test
    fun eraserHitTest_thinShapesGetTwentyPixelsOfSlack_rightAndBottomEdgesExclusive() {
        fun hits(range: RectF, x: Float, y: Float): Boolean {
            val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)
            return EraserTool.hitTest(range, event).also { event.recycle() }
        }
        // A zero-height line from x 100 to 200 at y 50. Hits reach from 80 up to but not including
        // 220, and from 30 to below 70.
        val line = RectF(100f, 50f, 200f, 50f)
        assertTrue(hits(line, 80f, 30f) && hits(line, 219f, 69f))
        assertFalse(hits(line, 220f, 50f) || hits(line, 150f, 70f) || hits(line, 79f, 50f))
        // A box of real size gets no slack: its left and top edges hit, and its right and bottom
        // edges miss.
        val box = RectF(100f, 50f, 200f, 150f)
        assertTrue(hits(box, 100f, 50f))
        assertFalse(hits(box, 200f, 100f) || hits(box, 150f, 150f) || hits(box, 99f, 100f))
    }

    @Test
    fun maxLengthFilter_newlinesAreFree_surrogatePairsStayWhole_aFullFieldKeepsLeadingNewlines() {
        // Allows at most 5 characters, not counting newlines.
        val filter = MaxLengthFilter(activity, 5)
        // Inserts text at the end of the field's current content.
        fun type(into: String, text: String) =
            filter.filter(text, 0, text.length, SpannedString(into), into.length, into.length)?.toString()
        // "ab\n\ncd" counts 4, so one more fits. A null result is the InputFilter contract for
        // keeping the input unchanged.
        assertNull(type("ab\n\ncd", "e"))
        assertEquals(0, ShadowToast.shownToastCount())
        // Three places are left and the newline costs none, so "a\nbc" is kept.
        assertEquals("a\nbc", type("ab", "a\nbcd"))
        // Only one place is left after "x", and the surrogate pair needs two, so it is dropped
        // whole.
        assertEquals("x", type("abc", "x\uD83D\uDE00"))
        assertEquals("", type("abcd", "\uD83D\uDE00"))
        // The field is full, yet leading newlines still pass.
        assertEquals("\n\n", type("abcde", "\n\nx"))
        assertEquals(2, ShadowToast.shownToastCount())
        // A full field takes nothing, and this refusal shows a third toast.
        assertEquals("", type("abcde", "x"))
        assertEquals(3, ShadowToast.shownToastCount())
        // "cd" and "ab" make 4, and the pair would make 6, so only the newlines and "ab" are kept.
        assertEquals("\n\nab", type("cd", "\n\nab\uD83D\uDE00"))
    }

    @Test
    fun pathSmoothing_splineRunsThroughEveryPoint_outlineWidthFollowsSpeed() {
        val points = listOf(PointF(0f, 0f), PointF(100f, 0f), PointF(100f, 100f), PointF(200f, 100f), PointF(202f, 103f))
        val spline = StrokePathBuilder().apply { setMode(StrokePathBuilder.MODE_SPLINE) }
        val path = Path()
        // Two points are too few for a spline, so the path stays empty.
        spline.buildPath(points.take(2), 1f, path)
        assertTrue(path.isEmpty)
        spline.buildPath(points, 1f, path)
        // Path.approximate returns (fraction, x, y) triples, grouped here as one list per point.
        val traced = path.approximate(0.25f).toList().chunked(3)
        for (point in points) {
            // Each input point must lie within one pixel of the traced curve.
            assertTrue("$point", traced.any { hypot(it[1] - point.x, it[2] - point.y) < 1f })
        }
        // The last, short segment is drawn straight.
        assertTrue(traced.filter { it[1] > 200f }.all { Math.abs(it[2] - 100f - (it[1] - 200f) * 1.5f) < 0.01f })

        // With a base width of 10, the width falls as the first argument grows: 11.708 at 0, 7.333
        // at 50 and 5 at 500.
        assertEquals(11.708f, StrokePathBuilder.computeWidth(0f, 10f), 0.001f)
        assertEquals(7.333f, StrokePathBuilder.computeWidth(50f, 10f), 0.001f)
        assertEquals(5f, StrokePathBuilder.computeWidth(500f, 10f), 0.001f)

        val outline = StrokePathBuilder().apply { setMode(StrokePathBuilder.MODE_OUTLINE) }
        // Three points only 5 apart give no outline.
        outline.buildPath(listOf(PointF(0f, 0f), PointF(5f, 0f), PointF(10f, 0f)), 10f, path)
        assertTrue(path.isEmpty)
        // Four points 50 apart along the x axis give an outline from 0 to 150 that is more than 5
        // pixels tall.
        outline.buildPath(listOf(PointF(0f, 0f), PointF(50f, 0f), PointF(100f, 0f), PointF(150f, 0f)), 10f, path)
        val bounds = RectF().also { path.computeBounds(it) }
        assertEquals(listOf(0f, 150f), listOf(bounds.left, bounds.right))
        assertTrue(bounds.height() > 5f)
    }
}
