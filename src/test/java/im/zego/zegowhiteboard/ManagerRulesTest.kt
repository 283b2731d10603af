/*
 * Checks the manager-wide rules on boards built by WhiteboardTestBase: how engine result codes
 * reach app callbacks, the byte limit on names, the clamp on the max scale factor, how permission
 * JSON is kept and reported, and how board content JSON is written and read. The error test first
 * calls engineAnswersWith, which puts a proxy in front of the manager's callback relay. The proxy
 * forces one result code into the engine's answers, and the manager then turns that code into what
 * each operation's callback receives. Callbacks and listener events only land after idle() drains
 * the queue.
 */
package im.zego.zegowhiteboard

import com.zego.edu.whiteboard.IZegoWhiteboardCallback
import com.zego.edu.whiteboard.ZegoWhiteboard
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.core.WhiteboardManager.ZegoCallbackRelay
import im.zego.zegowhiteboard.core.WhiteboardViewBridge
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.lang.reflect.Proxy

/** The rules the manager's jobs rest on: error codes, names, max scale, permissions, content JSON. */
class ManagerRulesTest : WhiteboardTestBase() {

    /** The engine answers create, destroy, list and switch with this code, whatever it did. */
    private fun engineAnswersWith(code: Int) {
        // The relay still does the real dispatch; the proxy overwrites only the second argument,
        // the result code, of the four named callbacks, so every other engine callback passes
        // through untouched.
        val relay = ZegoCallbackRelay()
        val answers = setOf("onCreate", "onDestroy", "onGetList", "onSetWhiteBoardZOrder")
        // setCallback replaces the previous callback, so each call installs a fresh relay and
        // code, which lets the test loop switch codes per case.
        ZegoWhiteboard.getInstance().setCallback(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IZegoWhiteboardCallback::class.java)) { _, method, args ->
            if (method.name in answers) args[1] = code
            method.invoke(relay, *args)
        } as IZegoWhiteboardCallback)
    }

    @Test
    fun engineErrors_mappedCodesPassMapped_unmappedGetEachCallsFallback() {
        val id = createBoard().whiteboardViewModel.whiteboardID
        // Each case pairs a forced engine code with the four codes expected in call order: create,
        // destroy, list, switch. The first code passes through unchanged for all four, while 12345
        // turns into a different fallback for each operation.
        val cases = listOf(112001102 to listOf(3020002, 3020002, 3020002, 3020002), 12345 to listOf(3040003, 3040004, 3040002, 3040012))
        for ((engineCode, expected) in cases) {
            engineAnswersWith(engineCode)
            val codes = ArrayList<Int>()
            // A failed create must hand back no view.
            manager.createWhiteboardView(boardModel("x")) { code, view ->
                codes.add(code)
                assertNull(view)
            }
            manager.destroyWhiteboardView(id) { code, _ -> codes.add(code) }
            // The view count is added to the code, so a failed list that still returned views
            // would shift the recorded number and fail the check.
            manager.getWhiteboardViewList { code, views -> codes.add(code + views.size) }
            manager.switchWhiteboardView(id) { code, _, _ -> codes.add(code) }
            idle()
            assertEquals(expected, codes)
        }
    }

    @Test
    fun nameLimitCountsBytes_exactly128Accepted() {
        // "板" takes three bytes in UTF-8, so 42 of them plus two ASCII letters make 42 * 3 + 2 =
        // 128 bytes in only 44 characters; the name coming back whole shows the limit counts bytes
        // and takes exactly 128.
        val name = "板".repeat(42) + "ab"
        assertEquals(name, createBoard(name).whiteboardViewModel.name)
    }

    @Test
    fun maxScaleFactorClampedToOneAndTen() {
        // 0.5 is raised to 1, so a widening pinch leaves the scale at 1.
        manager.setWhiteboardMaxScaleFactor(0.5f)
        val low = createShownBoard()
        pinch(low, 160f, 200f, 200f, 400f)
        assertEquals(1f, low.scaleFactor)
        // 12 is lowered to 10, so five widening pinches stop at exactly 10.
        manager.setWhiteboardMaxScaleFactor(12f)
        val high = createShownBoard()
        repeat(5) { pinch(high, 160f, 200f, 200f, 400f) }
        assertEquals(10f, high.scaleFactor)
    }

    @Test
    fun permissionJson_missingKeyKeepsTheRightButIsReportedZero_onlyOneAllows_replayFromTheRights() {
        val view = createShownBoard()
        // The first string holds view rights and the second graphic rights. The second call passes
        // null, which keeps scroll at 0; it sets delete to 0 and clear to 2, and it leaves out
        // create, which stays 0 from the first call.
        setPermissions("{\"scroll\":0}", "{\"create\":0,\"delete\":1}")
        setPermissions(null, "{\"delete\":0,\"clear\":2}")
        val none = hashMapOf("create" to 0, "clear" to 0, "delete" to 0, "move" to 0, "update" to 0)
        // The reported map lists every key as 0. Move and update are missing from the JSON and are
        // reported 0, and clear is 0 because only 1 allows.
        assertEquals(listOf(none), events.of("onWhiteboardGraphicAuthChanged").last())
        val codes = ArrayList<Int>()
        view.addText("kept refused", 10, 10) { codes.add(it) }
        view.clear { codes.add(it) }
        view.scrollTo(0f, 0.3f) { codes.add(it) }
        // addText is refused because create is 0, clear because 2 does not allow, and scrollTo
        // because scroll is 0. Each gets its own code.
        assertEquals(listOf(3050003, 3050007, 3050002), codes)

        // A listener set later gets one replay of each auth event, built from the kept rights
        // rather than from the last JSON. Move and update are still 1, and scale is 1 because no
        // call removed it.
        val later = Recorder(IZegoWhiteboardManagerListener::class.java)
        manager.setWhiteboardManagerListener(later.get())
        assertEquals(listOf(hashMapOf("scale" to 1, "scroll" to 0)), later.of("onWhiteboardAuthChanged").single())
        val rights = hashMapOf("create" to 0, "clear" to 0, "delete" to 0, "move" to 1, "update" to 1)
        assertEquals(listOf(rights), later.of("onWhiteboardGraphicAuthChanged").single())
    }

    @Test
    fun contentJson_writesWhatIsSet_readsItBack_keepsWhatWasReadBeforeAFault() {
        // Only the fields that are set appear: a fresh model with only pageCount set is written as
        // just the page count key.
        val model = ZegoWhiteboardViewModel().apply { pageCount = 5 }
        assertEquals("{\"whiteboard_page_count\":5}", WhiteboardViewBridge.toContentJson(model))
        model.roomId = "room"
        model.uniqueId = "unique"
        model.fileInfo.apply {
            fileID = "file"
            fileName = "deck.pptx"
            authKey = "key"
            fileType = 512
        }
        val back = ZegoWhiteboardViewModel()
        WhiteboardViewBridge.parseContent(WhiteboardViewBridge.toContentJson(model), back)
        assertEquals(listOf<Any>("room", "unique", 5, "file", "deck.pptx", "key", 512), listOf<Any>(back.roomId,
            back.uniqueId, back.pageCount, back.fileInfo.fileID, back.fileInfo.fileName, back.fileInfo.authKey, back.fileInfo.fileType))

        // file_type "x" is not a number: fileID "g" is read, but fileType, the page count and
        // room_id "late" never apply, so roomId stays "kept". What was read before the fault
        // stays, and nothing after it is applied.
        val partial = ZegoWhiteboardViewModel().apply { roomId = "kept" }
        WhiteboardViewBridge.parseContent("{\"file_info\":{\"file_id\":\"g\",\"file_type\":\"x\"}," +
            "\"whiteboard_page_count\":\"many\",\"room_id\":\"late\"}", partial)
        // Text that is not JSON leaves the model as it was, and no exception reaches the test.
        WhiteboardViewBridge.parseContent("not json", partial)
        assertEquals(listOf<Any>("g", 0, 0, "kept"), listOf<Any>(partial.fileInfo.fileID, partial.fileInfo.fileType,
            partial.pageCount, partial.roomId))
    }
}
