/*
 * Runs ZegoWhiteboardManager through what an app does: config and init, creating, listing,
 * switching and destroying boards, tool and style settings, listener events, permissions, clear
 * and the enable flags. A second participant, peer, shares the room; its engine callbacks are read
 * from peer.of and this manager's listener events from events.of, each record being the argument
 * list of one call. Each check that reads a callback or record follows an idle() call, and checks
 * made without one show that the answer came before the call returned.
 */
package im.zego.zegowhiteboard

import android.content.Context
import android.graphics.Color
import com.zego.edu.whiteboard.ZegoWhiteboard
import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import com.zego.edu.whiteboard.ZegoWhiteboardModel
import com.zego.edu.whiteboard.ZegoWhiteboardScale
import im.zego.zegowhiteboard.ZegoWhiteboardConstants.ZegoWhiteboardViewToolPen
import im.zego.zegowhiteboard.callback.IZegoWhiteboardInitListener
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** An engine built without checkWhiteboardViewVersion, as an older engine would be. */
class EngineWithoutVersionCheck : ZegoWhiteboard("local", "local")

/** What an app does through ZegoWhiteboardManager. */
class ManagerJobsTest : WhiteboardTestBase() {

    /**
     * Shortens the id comparisons below; it reads the id from the view's model each time it is
     * used.
     */
    private val ZegoWhiteboardView.boardId get() = whiteboardViewModel.whiteboardID

    /** Creates a board as another participant and returns its id. */
    private fun peerCreatesBoard(name: String): Long {
        val model = peer.client.createModel(1)
        model.setName(name)
        model.setAspectRatio(16, 9)
        peer.client.create(model, true, 16, 9)
        // The id is read from the peer's onCreate record, so creation has to finish first.
        idle()
        // The last onCreate record is taken, so boards the peer created earlier in the same test
        // are not picked up.
        return (peer.of("onCreate").last()[2] as ZegoWhiteboardModel).id()
    }

    @Test
    fun configGivenBeforeInitHoldsAndWriteLogAddsToItsLogFolder() {
        val late = File(root, "late-logs")
        // Both folders point at late while the manager is already initialised, and the uninit and
        // init that follow do not switch to it.
        manager.setConfig(ZegoWhiteboardConfig().apply { logPath = late.path; cacheFolder = late.path })
        manager.uninit()
        manager.init(activity) {}
        idle()
        manager.writeLog(1, "config marker")
        // The marker lands in logDir, the folder configured before the first init, and late is
        // never created.
        assertTrue(logDir.listFiles()!!.any { it.readText().contains("config marker") })
        assertFalse(late.exists())
    }

    @Test
    fun initResetsFontStyle_uninitStopsEvents_nullListenerAndRefusedVersionStopSetup() {
        manager.setFontBold(true)
        manager.setFontItalic(true)
        manager.uninit()
        peerCreatesBoard("unheard")
        // Called through reflection so a null listener can be passed; the board the peer creates
        // afterwards still brings no onWhiteboardAdded, so this init did not set up listening.
        val init = ZegoWhiteboardManager::class.java.getMethod("init", Context::class.java, IZegoWhiteboardInitListener::class.java)
        init.invoke(manager, activity, null)
        peerCreatesBoard("still unheard")
        assertTrue(events.of("onWhiteboardAdded").isEmpty())

        // Swaps the engine singleton for one without checkWhiteboardViewVersion; the finally block
        // restores it so the next init and later tests use the real engine.
        val engine = ZegoWhiteboard::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val realEngine = engine.get(null)
        var code = -1
        engine.set(null, EngineWithoutVersionCheck())
        try {
            manager.init(activity) { code = it }
        } finally {
            engine.set(null, realEngine)
        }
        // Read with no idle() in between, so init answers 3000007 for that engine before it
        // returns.
        assertEquals(3000007, code)

        manager.init(activity) { code = it }
        idle()
        assertEquals(0, code)
        // Bold and italic set before uninit are cleared by this init.
        assertFalse(manager.isFontBold || manager.isFontItalic)
        peerCreatesBoard("heard")
        // Exactly one add is heard: the two boards created while not set up are not reported
        // later.
        assertEquals(1, events.of("onWhiteboardAdded").size)
    }

    @Test
    fun toolAndStyleSettingsAreKeptAndCarriedByWhatIsDrawn() {
        val view = createShownBoard()
        manager.setBrushColor(Color.BLUE)
        manager.setBrushSize(9)
        manager.setFontSize(30)
        manager.setCustomText("custom")
        manager.enableHandwriting(true)
        manager.setToolType(ZegoWhiteboardViewToolPen)
        // Each getter returns what its setter stored.
        assertEquals(listOf<Any>(Color.BLUE, 9, 30, "custom", true, ZegoWhiteboardViewToolPen),
            listOf<Any>(manager.brushColor, manager.brushSize, manager.fontSize, manager.customText,
                manager.isHandwritingEnabled, manager.toolType))

        drag(view, 20f to 20f, 60f to 30f, 100f to 40f, 140f to 50f)
        // The brush colour and size, with stroke() true, come from the third argument of the last
        // path update the peer received.
        val pen = peer.of("onPathUpdatedF").last()[2] as ZegoWhiteboardGraphicProperties
        assertEquals(listOf<Any>(Color.BLUE, 9, true), listOf<Any>(pen.color(), pen.size(), pen.stroke()))

        view.addText("Wide", 20, 100, null)
        idle()
        val text = peer.of("onTextUpdated").last()[2] as ZegoWhiteboardGraphicProperties
        // Text takes the brush colour but the font size 30, not the brush size 9.
        assertEquals(listOf(Color.BLUE, 30), listOf(text.color(), text.size()))

        // The font from the assets, then bold and italic, change how the next texts are drawn.
        manager.setCustomFontFromAsset("fonts/SourceHanSansSC-Regular.otf", "fonts/SourceHanSansSC-Bold.otf")
        view.addText("Wide", 20, 200, null)
        manager.setFontBold(true)
        manager.setFontItalic(true)
        assertTrue(manager.isFontBold && manager.isFontItalic)
        view.addText("Wide", 20, 300, null)
        idle()
        val shown = pixels(view)
        // For a text placed at top, takes 61 rows by 201 columns and marks each pixel that matches
        // blue.
        val rows = { top: Int -> (top..top + 60).map { y -> (0..200).map { x -> isColor(shown.getPixel(x, y), Color.BLUE) } } }
        val (plain, custom, styled) = listOf(100, 200, 300).map(rows)
        // The asset font changes which pixels the same word covers.
        assertTrue(plain != custom)
        val ink = { text: List<List<Boolean>> -> text.sumOf { row -> row.count { it } } }
        // Bold and italic must add more than a fifth to the ink: if the custom text covers 1000
        // blue pixels, the styled one needs over 1200.
        assertTrue("custom ${ink(custom)}, styled ${ink(styled)}", ink(styled) > ink(custom) * 1.2)
    }

    @Test
    fun createGivesViewWithItsModel_nameOver128BytesRefused() {
        val model = boardModel("Lesson 1").apply {
            fileInfo.fileID = "file-1"
            fileInfo.fileName = "deck.pdf"
            fileInfo.fileType = 4
        }
        val board = createBoard(model = model).whiteboardViewModel
        assertTrue(board.whiteboardID > 0)
        // The view's model carries the name, aspect and file info it was created with.
        assertEquals(listOf<Any>("Lesson 1", 16, 9, "file-1", "deck.pdf", 4),
            listOf<Any>(board.name, board.aspectWidth, board.aspectHeight, board.fileInfo.fileID,
                board.fileInfo.fileName, board.fileInfo.fileType))
        // The peer hears one board added, with the same id.
        assertEquals(board.whiteboardID, (peer.of("onAdded").single()[0] as ZegoWhiteboardModel).id())

        var code = -1
        var refused: ZegoWhiteboardView? = null
        // 43 characters, but 129 bytes in UTF-8.
        manager.createWhiteboardView(boardModel("板".repeat(43))) { errorCode, view ->
            code = errorCode
            refused = view
        }
        idle()
        // The name is refused with 3020004 through the callback, and no view is given.
        assertEquals(3020004, code)
        assertNull(refused)
    }

    @Test
    fun destroyAnswersZeroAndId_unknownIdGivesErrorCode() {
        val id = createBoard().boardId
        val answers = ArrayList<Pair<Int, Long>>()
        manager.destroyWhiteboardView(id) { code, board -> answers.add(code to board) }
        idle()
        manager.destroyWhiteboardView(id) { code, board -> answers.add(code to board) }
        idle()
        // The second destroy of the same id answers 3020001 and still echoes the id back.
        assertEquals(listOf(0 to id, 3020001 to id), answers)
        // Only the first destroy reaches the peer.
        assertEquals(listOf<Any?>(id), peer.of("onRemoved").single())
    }

    @Test
    fun switchBringsBoardToFrontAndListenerHearsZeroFromTo() {
        val first = createBoard("first")
        val second = createBoard("second")
        var heard: List<Long>? = null
        manager.switchWhiteboardView(first.boardId) { code, from, to -> heard = listOf(code.toLong(), from, to) }
        idle()
        // The new z-order is taken from the callback's third value and checked against the model
        // and the peer below.
        val zOrder = heard!![2]
        assertEquals(listOf(0L, first.boardId, zOrder), heard)
        // second was created after first, so switching lifts first above it.
        assertTrue(zOrder > second.whiteboardViewModel.zOrder)
        assertEquals(zOrder, first.whiteboardViewModel.zOrder)
        // The peer receives the same id and z-order once.
        assertEquals(listOf<Any?>(first.boardId, zOrder), peer.of("onWhiteBoardZOrderChanged").single())
    }

    @Test
    fun listGivesViewForEveryBoardShowingTheGraphicsAlreadyOnIt() {
        val mine = createBoard("mine").boardId
        // The peer creates and draws on its board while this manager is not initialised, so the
        // board and its graphics are already there at the next init.
        manager.uninit()
        val peerBoard = peerCreatesBoard("peer board")
        peer.canvas(peerBoard).apply {
            beginDraw(8, 20, 20)
            drawRect(150, 120)
            endDraw()
        }
        manager.init(activity) {}
        idle()
        var listed = emptyArray<ZegoWhiteboardView>()
        manager.getWhiteboardViewList { code, views ->
            assertEquals(0, code)
            listed = views
        }
        idle()
        assertTrue(listed.map { it.boardId }.containsAll(listOf(peerBoard, mine)))
        val shown = listed.first { it.boardId == peerBoard }
        activity.setContentView(shown)
        idle()
        // A shown view from the list draws the peer's rectangle without any new drawing events.
        assertTrue(pixels(shown).inkAt(20, 70))
    }

    @Test
    fun listenerHearsBoardsOfOthers_roomStatus_permissionsReplayed_errors() {
        val id = peerCreatesBoard("remote")
        val added = events.of("onWhiteboardAdded").single()[0] as ZegoWhiteboardView
        assertEquals(listOf<Any>(id, "remote"), listOf<Any>(added.boardId, added.whiteboardViewModel.name))
        peer.client.switchModel(id)
        idle()
        // The z-order is the fourth argument of the peer's single set call, and the listener
        // reports the same value.
        val zOrder = (peer.of("onSetWhiteBoardZOrder").single()[3] as Long)
        assertEquals(listOf<Any?>(id, zOrder), events.of("onWhiteboardSwitched").single())
        peer.client.destroy(id)
        idle()
        assertEquals(listOf<Any?>(id), events.of("onWhiteboardRemoved").single())

        ZegoWhiteboard.setRoomState(2, null, null)
        idle()
        // The listener gets the room id and the state number as given.
        assertEquals(listOf<Any?>(ZegoWhiteboard.ROOM_ID, 2), events.of("onRoomStatusChanged").single())
        setPermissions("{\"scale\":0,\"scroll\":1}", "{\"create\":0,\"clear\":1,\"delete\":1,\"move\":1,\"update\":1}")
        val whiteboardAuth = hashMapOf("scale" to 0, "scroll" to 1)
        val graphicAuth = hashMapOf("create" to 0, "clear" to 1, "delete" to 1, "move" to 1, "update" to 1)
        // The JSON permissions arrive as maps with the same keys and values.
        assertEquals(listOf(whiteboardAuth), events.of("onWhiteboardAuthChanged").last())
        assertEquals(listOf(graphicAuth), events.of("onWhiteboardGraphicAuthChanged").last())
        val later = Recorder(IZegoWhiteboardManagerListener::class.java)
        // A listener set after the permissions arrived hears each of them once, before any idle(),
        // so the last values are replayed on set.
        manager.setWhiteboardManagerListener(later.get())
        assertEquals(listOf(whiteboardAuth), later.of("onWhiteboardAuthChanged").single())
        assertEquals(listOf(graphicAuth), later.of("onWhiteboardGraphicAuthChanged").single())

        // A failure no call waits for: another participant's image that can't be fetched.
        val board = createBoard()
        peer.canvas(board.boardId).apply {
            beginDraw(256, 10, 10)
            addImage("file:///no/such/image.png", "", 60, 60)
            endDraw()
        }
        idle()
        // The failed fetch of the peer's image reaches onError with 3030010, once, with no call of
        // this manager waiting on it.
        assertEquals(listOf<Any?>(3030010), later.of("onError").single())
    }

    @Test
    fun clearLetsGoOfViewsAndResetsPermissionsAndMaxScale() {
        val view = createShownBoard()
        setPermissions(null, "{\"create\":0}")
        manager.setWhiteboardMaxScaleFactor(5f)
        manager.clear()

        var listed = emptyArray<ZegoWhiteboardView>()
        manager.getWhiteboardViewList { _, views -> listed = views }
        idle()
        // After clear the list builds a new view object for the same board.
        val fresh = listed.first { it.boardId == view.boardId }
        assertNotSame(view, fresh)
        activity.setContentView(fresh)
        idle()
        var code = -1
        fresh.addText("allowed again", 20, 20) { code = it }
        // create was set to 0 before clear, yet adding text answers 0, so clear restored the
        // permissions.
        assertEquals(0, code)
        repeat(3) { pinch(fresh, 160f, 200f, 200f, 400f) }
        // Three pinches stop at 3f, not at the 5f set before clear.
        assertEquals(3f, fresh.scaleFactor)
    }

    @Test
    fun clearCacheFolderEmptiesIt() {
        File(cacheDir, "cached.png").writeText("cached")
        manager.clearCacheFolder()
        assertEquals(0, cacheDir.listFiles()!!.size)
    }

    @Test
    fun flagsOff_noScaleSyncOrResponse_noCursors_maxScaleLimitsZoom() {
        manager.setWhiteboardMaxScaleFactor(2f)
        val view = createShownBoard()
        pinch(view, 160f, 200f, 200f, 400f)
        pinch(view, 160f, 200f, 200f, 400f)
        // Two pinches stop at the 2f maximum set before the board was created.
        assertEquals(2f, view.scaleFactor)
        // With scale sync off, local zoom sends nothing to the peer.
        assertTrue(peer.of("onCanvasScaled").isEmpty())
        peer.client.scaleCanvas(view.boardId, ZegoWhiteboardScale().apply { mScaleFactor = 1.5f })
        idle()
        // The peer's scale to 1.5 leaves the local zoom at 2f.
        assertEquals(2f, view.scaleFactor)

        // Another participant's cursor shows only while remote cursors are visible.
        val cursor = png("flag-cursor.png", 12, 12, Color.GREEN)
        manager.enableRemoteCursorVisible(false)
        peer.canvas(view.boardId).apply {
            applyCursor(1, "{\"url\":\"${cursor.path}\",\"pox_x\":0,\"pox_y\":0}")
            setCursor(1, 160, 200)
        }
        idle()
        assertEquals(0, pixels(view).count { isColor(it, Color.GREEN) })
        manager.enableRemoteCursorVisible(true)
        // No idle() follows, so turning remote cursors on shows the peer's cursor before the call
        // returns.
        assertTrue(pixels(view).count { isColor(it, Color.GREEN) } > 0)

        // Without the custom cursor, touches move no cursor that others would see.
        var code = -1
        view.setCustomCursorAttribute(ZegoWhiteboardViewCursorType.Pen,
            im.zego.zegowhiteboard.model.ZegoWhiteboardCursorAttribute().apply { url = cursor.path }) { code = it }
        idle()
        // The pen cursor image is accepted with 0 before custom cursors are turned off.
        assertEquals(0, code)
        manager.enableCustomCursor(false)
        drag(view, 30f to 30f, 60f to 60f)
        // With custom cursors off, the drag sends the peer no cursor update.
        assertTrue(peer.of("onCursorUpdated").isEmpty())
    }

    @Test
    fun versionIsTheWrappersOwn() {
        // A literal check, so this test must change whenever the reported version does.
        assertEquals("2.5.0.131", manager.version)
    }
}
