/*
 * Drives a shown ZegoWhiteboardView the way an app and a simulated peer would, and checks two
 * things for each job: the events that reached the peer and the pixels drawn on screen. Local
 * input goes through the base class's touch helpers (drawWith, drag, tap, pinch) or through direct
 * view calls. Remote input comes from peer.client and peer.canvas. sent() reduces the peer's
 * recorded events to distinct graphic ids. This lets later steps, such as moving, erasing, undoing
 * or clearing, be checked against the id returned when the graphic was drawn. Tests that wait on
 * image loading or downloads use waitFor, because idle() alone does not cover that work.
 */
package im.zego.zegowhiteboard

import android.graphics.Color
import android.graphics.Point
import android.graphics.RectF
import android.net.Uri
import android.util.Size
import android.view.View
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import com.zego.edu.whiteboard.ZegoWhiteboardCursorInfo
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardScale
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolCustomImage
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolEllipse
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolEraser
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolLaser
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolLine
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolPen
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolRect
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolSelector
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolText
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeBottom
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode.ZegoWhiteboardViewImageFitModeTop
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageCustom
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageType.ZegoWhiteboardViewImageGraphic
import im.zego.zegowhiteboard.model.ZegoWhiteboardCursorAttribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** What an app and the other participants do on a ZegoWhiteboardView. */
class ViewJobsTest : WhiteboardTestBase() {

    /**
     * Shorthand for matching per-board events against this view.
     */
    private val ZegoWhiteboardView.boardId get() = whiteboardViewModel.whiteboardID

    /** The ids of the graphics whose events of that name reached the other participant. */
    private fun sent(event: String) = peer.of(event).map { it[1] as Long }.distinct()

    /**
     * Returns the id of the rectangle just drawn, assuming it is the last id sent for
     * onRectUpdated.
     */
    private fun drawRect(view: View, x1: Float, y1: Float, x2: Float, y2: Float): Long {
        drawWith(view, ZegoWhiteboardViewToolRect, x1, y1, x2, y2)
        return sent("onRectUpdated").last()
    }

    /** Types into the text dialog that is showing and taps its finish button. */
    private fun typeAndFinish(text: String) {
        // The latest dialog is the one just opened by the text tool or by addTextEdit. The !!
        // fails fast if that layout lacks the input or finish view.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.softinput_edittext)!!.setText(text)
        dialog.findViewById<View>(R.id.wb_input_finish)!!.performClick()
        idle()
    }

    @Test
    fun penLineRectEllipseShowAndReachOthers() {
        val view = createShownBoard()
        manager.setBrushColor(Color.RED)
        val tools = listOf(ZegoWhiteboardViewToolPen to "onPathUpdatedF", ZegoWhiteboardViewToolLine to "onLineUpdated",
            ZegoWhiteboardViewToolRect to "onRectUpdated", ZegoWhiteboardViewToolEllipse to "onEllipseUpdated")
        // Each tool draws a shape 200 wide and 60 high in its own band, 90 apart. For example, i =
        // 2 gives top 200 and a box from 20,200 to 220,260.
        tools.forEachIndexed { i, (tool, event) ->
            val top = 20f + i * 90
            drawWith(view, tool, 20f, top, 220f, top + 60)
            // Index 2 holds the graphic properties. isEndDraw on the last event shows the peer
            // received a finished shape.
            assertTrue(event, (peer.of(event).last()[2] as ZegoWhiteboardGraphicProperties).isEndDraw)
        }
        // Each point is checked in a 5 x 5 box around it, so antialiasing or a stroke that lands a
        // pixel off still counts. With the bands above, y 230 is midway down the rectangle's side
        // at x 20, and y 290 is the ellipse's top.
        val shown = pixels(view)
        // On the stroke, on the line, on the rectangle's left side and on the ellipse's top.
        listOf(120 to 50, 120 to 140, 20 to 230, 120 to 290).forEach { (x, y) ->
            assertTrue("ink at $x,$y", shown.count(x - 2, y - 2, x + 2, y + 2) { isColor(it, Color.RED) } > 0)
        }
    }

    @Test
    fun textToolTapOpensDialogAndCommitsTheText() {
        val view = createShownBoard()
        manager.setToolType(ZegoWhiteboardViewToolText)
        tap(view, 40f, 60f)
        typeAndFinish("typed")
        val text = peer.of("onTextUpdated").last()
        // Arguments 3 and 4 of the text event are the position and the text; the tap point 40,60
        // arrives as an integer Point.
        assertEquals(listOf<Any?>(Point(40, 60), "typed"), text.subList(3, 5))
        // Any ink at all in the box counts, whatever colour the text takes.
        assertTrue(pixels(view).count(40, 60, 140, 100) { Color.alpha(it) > 0 } > 0)
    }

    @Test
    fun selectorSelectsAndMovesGraphics() {
        val view = createShownBoard()
        val rect = drawRect(view, 20f, 20f, 120f, 100f)
        manager.setToolType(ZegoWhiteboardViewToolSelector)
        // The first drag sweeps from 10,10 to 130,110, enclosing the rectangle at 20..120 x
        // 20..100, which selects it. The second drag grabs its left side at 20,60 and lets go at
        // 100,100, a move of (80, 40).
        drag(view, 10f to 10f, 70f to 60f, 130f to 110f)
        drag(view, 20f to 60f, 60f to 80f, 100f to 100f, 100f to 100f)
        assertEquals(listOf<Any?>(rect, Point(80, 40)), peer.of("onItemMoved").single().subList(1, 3))
        val shown = pixels(view)
        // After the move the left side sits at x 100 over y 60..140. There is ink there and none
        // left at the old 20,40.
        assertTrue(shown.inkAt(100, 100))
        assertFalse(shown.inkAt(20, 40))
    }

    @Test
    fun eraserDeletesWhatItTouches() {
        val view = createShownBoard()
        val rect = drawRect(view, 20f, 20f, 120f, 100f)
        manager.setToolType(ZegoWhiteboardViewToolEraser)
        // The drag runs right to left along y 60 and crosses both vertical sides of the rectangle,
        // yet only its one id is deleted.
        drag(view, 200f to 60f, 60f to 60f, 10f to 60f)
        assertEquals(listOf(rect), sent("onItemDeleted"))
        assertFalse(pixels(view).inkAt(20, 60))
    }

    @Test
    fun laserFollowsTheFingerAndLeavesOnLift() {
        val view = createShownBoard()
        manager.setToolType(ZegoWhiteboardViewToolLaser)
        drag(view, 50f to 50f, 80f to 70f, 110f to 90f)
        val laser = sent("onLaserUpdated").single()
        // (30, 20) is the offset from the first touch at 50,50 to 80,70. On lift the laser is
        // moved to (-150, -150), outside the board, and that last move carries the laser's own id.
        assertEquals(listOf(Point(30, 20), Point(-150, -150)), peer.of("onItemMoved").map { it[2] }.takeLast(2))
        assertEquals(laser, peer.of("onItemMoved").last()[1])
    }

    @Test
    fun customImageToolDrawsTheAddedImage() {
        val view = createShownBoard()
        val image = png("custom.png", 40, 40, Color.BLUE)
        var code = -1
        // The custom image type registers the file for the custom-image tool. The drag from 20,20
        // to 100,100 then places it, and index 5 of the image event carries the path.
        view.addImage(ZegoWhiteboardViewImageCustom, 0, 0, image.path) { code = it }
        idle()
        assertEquals(0, code)
        manager.setToolType(ZegoWhiteboardViewToolCustomImage)
        drag(view, 20f to 20f, 40f to 40f, 60f to 60f, 80f to 80f, 100f to 100f)
        assertEquals(image.path, peer.of("onImageUpdated").last()[5])
        assertTrue(pixels(view).count(20, 20, 100, 100) { isColor(it, Color.BLUE) } > 1000)
    }

    @Test
    fun drawingRefusedWhenTheRoomForbidsCreating() {
        val view = createShownBoard()
        // With create at 0 the rectangle is refused: one error reaches the listener, nothing is
        // sent and no ink appears.
        setPermissions(null, "{\"create\":0}")
        drawWith(view, ZegoWhiteboardViewToolRect, 20f, 20f, 120f, 100f)
        assertEquals(listOf<Any?>(3050003), events.of("onError").single())
        assertTrue(peer.of("onRectUpdated").isEmpty())
        assertFalse(pixels(view).inkAt(20, 60))
    }

    @Test
    fun addTextAndTextEditDialog_200CharacterLimitTold() {
        val view = createShownBoard()
        val codes = ArrayList<Int>()
        view.addText("hello", 60, 80) { codes.add(it) }
        // 201 characters is one over the limit. In the expected codes it gives the middle value,
        // between hello's 0 and the dialog's 0.
        view.addText("x".repeat(201), 60, 80) { codes.add(it) }
        idle()
        assertEquals(listOf<Any?>(Point(60, 80), "hello"), peer.of("onTextUpdated").last().subList(3, 5))

        // The custom text pre-fills the dialog's input.
        manager.setCustomText("say")
        view.addTextEdit { codes.add(it) }
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.softinput_edittext)!!
        assertEquals("say", input.text.toString())
        // 250 characters are cut to 200, and a toast explains why.
        input.setText("y".repeat(250))
        assertEquals(200, input.text.length)
        assertEquals("You can enter at most 200 characters", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(0, 3030007, 0), codes)
    }

    @Test
    fun clearAllAndClearRect_withTheirCodes() {
        val view = createShownBoard()
        val first = drawRect(view, 20f, 20f, 120f, 100f)
        drawRect(view, 160f, 20f, 260f, 100f)
        val codes = ArrayList<Int>()
        // The box 10..130 x 10..110 encloses only the first rectangle. The second, at 160..260,
        // lies outside and keeps its ink.
        view.clear(RectF(10f, 10f, 130f, 110f)) { codes.add(it) }
        idle()
        assertEquals(listOf(first), sent("onItemDeleted"))
        assertFalse(pixels(view).inkAt(20, 60))
        assertTrue(pixels(view).inkAt(160, 60))
        // Clearing everything sends one onClear instead of a delete per graphic.
        view.clear { codes.add(it) }
        idle()
        assertEquals(1, peer.of("onClear").size)
        assertFalse(pixels(view).inkAt(160, 60))
        // Once clear is forbidden, both forms of clear get the same refusal code.
        setPermissions(null, "{\"clear\":0}")
        view.clear { codes.add(it) }
        view.clear(RectF(0f, 0f, 300f, 300f)) { codes.add(it) }
        assertEquals(listOf(0, 0, 3050007, 3050007), codes)
    }

    @Test
    fun undoAndRedo() {
        val view = createShownBoard()
        val rect = drawRect(view, 20f, 20f, 120f, 100f)
        // Undo sends the rectangle's removal as a delete of its id.
        view.undo()
        idle()
        assertEquals(listOf(rect), sent("onItemDeleted"))
        assertFalse(pixels(view).inkAt(20, 60))
        // Redo sends the rectangle again, which brings the count of rect updates to 3, and its ink
        // returns.
        view.redo()
        idle()
        assertEquals(3, peer.of("onRectUpdated").size)
        assertTrue(pixels(view).inkAt(20, 60))
        // With nothing left to redo, the error reaches the listener's onError.
        view.redo()
        assertEquals(listOf<Any?>(3040009), events.of("onError").single())
    }

    @Test
    fun deleteSelectedGraphics() {
        val view = createShownBoard()
        val rect = drawRect(view, 20f, 20f, 120f, 100f)
        manager.setToolType(ZegoWhiteboardViewToolSelector)
        drag(view, 10f to 10f, 70f to 60f, 130f to 110f)
        var code = -1
        view.deleteSelectedGraphics { code = it }
        idle()
        assertEquals(0, code)
        assertEquals(listOf(rect), sent("onItemDeleted"))
        assertFalse(pixels(view).inkAt(20, 60))
    }

    @Suppress("DEPRECATION")
    @Test
    fun addImageFromFileUriAndUrl_badAddressAndTypeRefused() {
        val view = createShownBoard()
        val image = png("image.png", 30, 20, Color.BLUE)
        val codes = ArrayList<Int>()
        view.addImage(ZegoWhiteboardViewImageGraphic, 20, 20, image.path) { codes.add(it) }
        idle()

        // The shadow resolver answers every column query on this Uri with the name picked.png and
        // serves the PNG's bytes. This lets addImage with a Uri read both a name and the content.
        val uri = Uri.parse("content://images/picked")
        shadowOf(view.context.contentResolver).apply {
            setCursor(uri, object : BaseCursor() {
                override fun getColumnIndex(columnName: String) = 0
                override fun moveToFirst() = true
                override fun getString(columnIndex: Int) = "picked.png"
                override fun close() {}
            })
            registerInputStream(uri, image.inputStream())
        }
        view.addImage(ZegoWhiteboardViewImageGraphic, 100, 20, uri) { codes.add(it) }
        idle()

        // Port 0 lets the system pick a free port. The download completes off the main looper, so
        // the test polls until three codes exist, and the finally block stops the server even if
        // waiting fails.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { exchange ->
            exchange.sendResponseHeaders(200, image.length())
            exchange.responseBody.use { it.write(image.readBytes()) }
        }
        server.start()
        try {
            view.addImage(ZegoWhiteboardViewImageGraphic, 180, 20, "http://127.0.0.1:${server.address.port}/image.png") { codes.add(it) }
            waitFor("the download") { codes.size == 3 }
        } finally {
            server.stop(0)
        }

        val notAnImage = File(root, "notes.txt").apply { writeText("not an image") }
        // An empty path, a missing file and a text file are refused with three different codes, in
        // that order.
        view.addImage(ZegoWhiteboardViewImageGraphic, 0, 0, "") { codes.add(it) }
        view.addImage(ZegoWhiteboardViewImageGraphic, 0, 0, File(root, "missing.png").path) { codes.add(it) }
        view.addImage(ZegoWhiteboardViewImageGraphic, 0, 0, notAnImage.path) { codes.add(it) }
        idle()
        assertEquals(listOf(0, 0, 0, 3000002, 3030010, 3030009), codes)
        assertEquals(3, sent("onImageUpdated").size)
        val shown = pixels(view)
        // The three accepted 30 x 20 images start at x 20, 100 and 180. A pixel 5 in from each
        // left edge, at y 25, must be blue.
        listOf(25, 105, 185).forEach { assertTrue("image at $it", isColor(shown.getPixel(it, 25), Color.BLUE)) }
    }

    @Test
    fun backgroundImageInEachFitModeAndCleared() {
        val view = createShownBoard()
        val id = view.boardId
        // 40x10 on 736x414 content: 736x184, at the top for Top, at the bottom for Bottom, else centred.
        val background = png("background.png", 40, 10, Color.RED)
        // Index 5 of the background event carries the fit mode's type. The expected flags say
        // where red must appear for each mode: y 50 for Top, y 200 for any mode that centres
        // (115..299), and y 350 for Bottom (230..414).
        for (mode in ZegoWhiteboardViewImageFitMode.values()) {
            var code = -1
            view.setBackgroundImage(background.path, mode) { code = it }
            idle()
            assertEquals(0, code)
            assertEquals(listOf<Any?>(id, mode.type), peer.of("onBackGroundUpdated").last().let { listOf(it[0], it[5]) })
            val expected = listOf(mode == ZegoWhiteboardViewImageFitModeTop, mode != ZegoWhiteboardViewImageFitModeTop &&
                mode != ZegoWhiteboardViewImageFitModeBottom, mode == ZegoWhiteboardViewImageFitModeBottom)
            // Decoding and drawing the background finish later, so the check polls the pixels.
            waitFor("$mode shown") { listOf(50, 200, 350).map { isColor(pixels(view).getPixel(10, it), Color.RED) } == expected }
        }
        val backgroundId = sent("onBackGroundUpdated").last()
        var code = -1
        // Clearing deletes the background's own graphic id, and no red pixel is left.
        view.clearBackgroundImage { code = it }
        idle()
        assertEquals(0, code)
        assertEquals(backgroundId, sent("onItemDeleted").last())
        assertEquals(0, pixels(view).count { isColor(it, Color.RED) })
    }

    @Test
    fun customCursorShowsLocallyAndToOthers() {
        val view = createShownBoard()
        val image = png("cursor.png", 10, 10, Color.GREEN)
        var code = -1
        // pox_x and pox_y set the cursor's hotspot to 2,3, and the title is sent along with it.
        view.setCustomCursorAttribute(ZegoWhiteboardViewCursorType.Pen, ZegoWhiteboardCursorAttribute().apply {
            url = image.path
            pox_x = 2
            pox_y = 3
            titleStyle.title = "Teacher"
        }) { code = it }
        idle()
        assertEquals(0, code)
        manager.setBrushColor(Color.RED)
        drag(view, 100f to 100f, 150f to 120f, 200f to 140f)
        // Argument 3 of the cursor event holds the points and argument 4 the cursor info. The last
        // point is where the finger stopped.
        val (points, info) = peer.of("onCursorUpdated").last().let { it[3] as Array<*> to it[4] as ZegoWhiteboardCursorInfo }
        assertEquals(Point(200, 140), points.last())
        assertEquals(listOf<Any>(image.path, Point(2, 3), "Teacher"), listOf<Any>(info.mUrl, info.mPos, info.mCursorText))
        // The green cursor image is drawn around the finger's final position.
        assertTrue(pixels(view).count(195, 135, 210, 150) { isColor(it, Color.GREEN) } > 50)
    }

    @Test
    fun scrollToWithAndWithoutListener_scrollListener_percents_visibleRegion() {
        val view = createShownBoard()
        val scrolls = ArrayList<Float>()
        view.setScrollListener { horizontal, _ -> scrolls.add(horizontal) }
        var code = -1
        // The first argument sets the vertical percent and the second the horizontal one, as the
        // results show: horizontal 0.25 and vertical 0.
        view.scrollTo(0f, 0.25f) { code = it }
        idle()
        assertEquals(0, code)
        assertEquals(listOf(0.25f, 0f), listOf(view.horizontalPercent, view.verticalPercent))
        assertEquals(0.25f, scrolls.last())
        // The scroll reaches the peer as board id, horizontal percent, vertical percent and a
        // trailing 1.
        assertEquals(listOf<Any?>(view.boardId, 0.25f, 0f, 1), peer.of("onCanvasScrolled").last())
        @Suppress("DEPRECATION")
        view.scrollTo(0f, 0.5f)
        idle()
        assertEquals(0.5f, view.horizontalPercent)

        // The visible region sizes the view's first child to 200 x 100.
        view.setVisibleRegion(Size(200, 100))
        idle()
        assertEquals(listOf(200, 100), view.getChildAt(0).let { listOf(it.width, it.height) })
    }

    @Test
    fun pinchZoomsWithListenerAndSyncsToAndFromOthers() {
        // Sync sends local zooms to the peer, and response applies the peer's zooms here.
        manager.enableSyncScale(true)
        manager.enableResponseScale(true)
        val view = createShownBoard()
        val scales = ArrayList<Float>()
        view.setScaleListener { scale, _, _ -> scales.add(scale) }
        pinch(view, 160f, 200f, 200f, 400f)
        val factor = view.scaleFactor
        assertTrue("$factor", factor > 1.5f && factor <= 3f)
        assertEquals(factor, scales.last())
        // Both offsets are negative because the content grows around the pinch focus and shifts up
        // and left.
        assertTrue(view.scaleOffsetX < 0 && view.scaleOffsetY < 0)
        assertEquals(factor, peer.of("onCanvasScaled").last()[3])

        // A second pinch, on the zoomed and moved content, keeps the point under the fingers there.
        fun under(x: Float, y: Float) = listOf((x - view.scaleOffsetX) / view.scaleFactor, (y - view.scaleOffsetY) / view.scaleFactor)
        // under() maps a screen point to content coordinates as (screen - offset) / scale. The
        // second pinch must keep that content point under 200,300 to within 1 pixel.
        val held = under(200f, 300f)
        pinch(view, 200f, 300f, 200f, 280f)
        assertTrue("${view.scaleFactor}", view.scaleFactor > factor)
        under(200f, 300f).forEachIndexed { i, at -> assertEquals(held[i], at, 1f) }
        // A one-finger drag pans the zoomed content no farther than the finger went.
        view.setWhiteboardOperationMode(ZegoWhiteboardConstants.ZegoWhiteboardOperationModeZoom)
        val offset = view.scaleOffsetX
        // Twelve points from x 100 to 133 move the finger 33 pixels. The pan must be real, more
        // than 10, and no more than the finger moved.
        drag(view, *Array(12) { 100f + it * 3 to 100f })
        val panned = view.scaleOffsetX - offset
        assertTrue("$panned", panned > 10f && panned <= 33f)

        peer.client.scaleCanvas(view.boardId, ZegoWhiteboardScale().apply {
            mScaleFactor = 1.25f
            mXOffsetPercent = 0.1f
            mYOffsetPercent = 0.1f
        })
        idle()
        assertEquals(1.25f, view.scaleFactor)
    }

    @Test
    fun playAnimationReachesOthersAndTheirsReachTheListener() {
        // Animations need no shown view. The listener gets only the peer's step, not the one
        // played locally.
        val view = createBoard()
        val played = ArrayList<String>()
        view.setAnimationListener { played.add(it) }
        view.playAnimation("{\"step\":2}")
        idle()
        assertEquals(listOf<Any?>(view.boardId, "{\"step\":2}"), peer.of("onH5ExtraAppended").single())
        peer.client.appendH5Extra(view.boardId, "{\"step\":3}")
        idle()
        assertEquals(listOf("{\"step\":3}"), played)
    }

    @Test
    fun operationModesNoneDrawScrollZoom() {
        manager.setToolType(ZegoWhiteboardViewToolRect)
        // The rect tool and a board with file info let one set of drags test both drawing and
        // horizontal scrolling.
        val fileView = createShownBoard(boardModel("file board").apply { fileInfo.fileID = "file-1"; fileInfo.fileType = 4 })
        val drags = listOf(300f to 200f, 250f to 180f, 200f to 160f, 150f to 140f, 100f to 120f)

        // In None mode neither the drag nor the pinch changes anything, and no rectangle is sent.
        fileView.setWhiteboardOperationMode(ZegoWhiteboardConstants.ZegoWhiteboardOperationModeNone)
        drag(fileView, *drags.toTypedArray())
        pinch(fileView, 160f, 200f, 200f, 400f)
        assertEquals(listOf(0f, 1f), listOf(fileView.horizontalPercent, fileView.scaleFactor))
        assertTrue(peer.of("onRectUpdated").isEmpty())

        // Draw mode sends one rectangle without scrolling.
        fileView.setWhiteboardOperationMode(ZegoWhiteboardConstants.ZegoWhiteboardOperationModeDraw)
        drag(fileView, *drags.toTypedArray())
        assertEquals(0f, fileView.horizontalPercent)
        assertEquals(1, sent("onRectUpdated").size)

        // Scroll mode turns the right-to-left drag into a horizontal scroll, and no new rectangle
        // id appears.
        fileView.setWhiteboardOperationMode(ZegoWhiteboardConstants.ZegoWhiteboardOperationModeScroll)
        drag(fileView, *drags.toTypedArray())
        assertTrue(fileView.horizontalPercent > 0.1f)
        assertEquals(1, sent("onRectUpdated").size)

        fileView.setWhiteboardOperationMode(ZegoWhiteboardConstants.ZegoWhiteboardOperationModeZoom)
        pinch(fileView, 160f, 200f, 200f, 400f)
        assertTrue(fileView.scaleFactor > 1.5f)
        assertEquals(1, sent("onRectUpdated").size)
    }

    @Test
    fun viewModelFollowsTheBoard() {
        // Response scale lets the peer's zoom apply to this view.
        manager.enableResponseScale(true)
        val view = createShownBoard()
        val id = view.boardId
        peer.client.scrollCanvas(id, 0.2f, 0f, 3)
        peer.client.scaleCanvas(id, ZegoWhiteboardScale().apply {
            mScaleFactor = 2f
            mXOffsetPercent = 0.1f
            mYOffsetPercent = 0.3f
        })
        peer.client.switchModel(id)
        idle()
        // Argument 3 of the peer's z-order event is the z-order the model must adopt. The fourth
        // argument of scrollCanvas lands in pptStep.
        val zOrder = peer.of("onSetWhiteBoardZOrder").single()[3]
        val model = view.whiteboardViewModel
        assertEquals(listOf<Any?>(id, 0.2f, 0f, 3, 2f, 0.1f, 0.3f, zOrder), listOf<Any?>(model.whiteboardID,
            model.horizontalScrollPercent, model.verticalScrollPercent, model.pptStep, model.scaleFactor,
            model.horizontalScalePercent, model.verticalScalePercent, model.zOrder))
    }

    @Test
    fun othersGraphicsOfEveryKindShowAnimated() {
        manager.setBrushColor(Color.RED)
        manager.setBrushSize(6)
        val view = createShownBoard()
        val image = png("peer-image.png", 20, 20, Color.BLUE)
        val background = png("peer-background.png", 40, 10, Color.GREEN)
        peer.canvas(view.boardId).apply {
            // The peer's rectangle spans 20..140; moveItem shifts it 100 to the right, so its left
            // side moves from x 20 to 120, which the check at y 110 relies on.
            beginDraw(1, 20, 20)
            for (x in 20..140 step 10) drawPathF(x.toFloat(), 20f)
            endDraw()
            beginDraw(4, 20, 60)
            drawLine(140, 60)
            endDraw()
            val rect = beginDraw(8, 20, 80)
            drawRect(140, 140)
            endDraw()
            moveItem(rect, 100, 0)
            beginDraw(16, 160, 20)
            drawEllipse(300, 100)
            endDraw()
            beginDraw(2, 160, 110)
            drawText("Hi")
            endDraw()
            beginDraw(128, 250, 180)
            endDraw()
            beginDraw(256, 20, 160)
            addImage(image.path, "", 60, 200)
            endDraw()
            beginDraw(512, 0, 0)
            setBackGround(background.path, "", 2)
            endDraw()
            // A path with a single point must still leave a visible dot at 100,170.
            beginDraw(1, 100, 170)
            drawPathF(100f, 170f)
            endDraw()
        }
        // The graphs play their drawing and moving animations.
        idleFor(1000)
        waitFor("the background") { isColor(pixels(view).getPixel(5, 400), Color.GREEN) }
        val shown = pixels(view)
        val red = { x: Int, y: Int -> shown.count(x - 2, y - 2, x + 2, y + 2) { isColor(it, Color.RED) } > 0 }
        assertTrue("pen", red(140, 20))
        assertTrue("line", red(80, 60))
        assertTrue("moved rect", red(120, 110) && !red(20, 110))
        assertTrue("ellipse", red(230, 20))
        assertTrue("dot", red(100, 170))
        assertTrue("text", shown.count(160, 110, 200, 150) { isColor(it, Color.RED) } > 0)
        assertTrue("laser", shown.count(245, 175, 255, 185) { Color.alpha(it) > 0 } > 50)
        assertTrue("image", isColor(shown.getPixel(40, 180), Color.BLUE))
    }

    @Test
    fun othersCursorAndScrollShow() {
        val view = createShownBoard()
        val image = png("peer-cursor.png", 10, 10, Color.GREEN)
        peer.canvas(view.boardId).apply {
            // The cursor JSON sets the image and a 0,0 hotspot. After the move the cursor shows
            // only at 150,120, with nothing left at 100,100.
            applyCursor(1, "{\"url\":\"${image.path}\",\"pox_x\":0,\"pox_y\":0}")
            setCursor(1, 100, 100)
            moveCursor(150, 120)
        }
        idle()
        val shown = pixels(view)
        assertTrue(shown.count(150, 120, 160, 130) { isColor(it, Color.GREEN) } > 50)
        assertEquals(0, shown.count(100, 100, 110, 110) { isColor(it, Color.GREEN) })

        // A peer's scroll applies here as well.
        peer.client.scrollCanvas(view.boardId, 0.25f, 0f, 1)
        idle()
        assertEquals(0.25f, view.horizontalPercent)
    }
}
