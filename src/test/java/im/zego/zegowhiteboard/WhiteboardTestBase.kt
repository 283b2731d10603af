package im.zego.zegowhiteboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.zego.edu.whiteboard.IZegoWhiteboardCallback
import com.zego.edu.whiteboard.IZegoWhiteboardCanvasCallback
import com.zego.edu.whiteboard.ZegoWhiteboard
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.Duration

/** Records every call made on the interfaces it stands for, as (method name, arguments). */
class Recorder(vararg interfaces: Class<*>) {
    val calls = ArrayList<Pair<String, List<Any?>>>()
    val proxy: Any = Proxy.newProxyInstance(javaClass.classLoader, interfaces) { self, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args[0]
            "toString" -> "Recorder"
            else -> calls.add(method.name to (args?.toList() ?: emptyList())).let { null }
        }
    }

    fun of(name: String): List<List<Any?>> = calls.filter { it.first == name }.map { it.second }

    inline fun <reified T> get(): T = proxy as T
}

/** Another participant: a second client of the stand-in's room that records what reaches it. */
class Peer(id: String = "peer") {
    val client = ZegoWhiteboard(id, "Peer")
    val recorder = Recorder(IZegoWhiteboardCallback::class.java, IZegoWhiteboardCanvasCallback::class.java)

    init {
        client.setCallback(recorder.get())
        client.setCanvasCallback(recorder.get())
    }

    fun of(name: String) = recorder.of(name)

    fun canvas(boardId: Long) = client.getCanvas(boardId)
}

/**
 * Plays the host app under Robolectric: a plain Activity, the manager initialised with log and cache
 * folders, a manager listener, and a second participant of the room.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class WhiteboardTestBase {
    val manager: ZegoWhiteboardManager = ZegoWhiteboardManager.getInstance()
    lateinit var activity: Activity
    val events = Recorder(IZegoWhiteboardManagerListener::class.java)
    val peer = Peer()

    @Before
    fun initManager() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.setConfig(ZegoWhiteboardConfig().apply {
            logPath = logDir.path
            cacheFolder = cacheDir.path
        })
        var code = -1
        manager.init(activity) { code = it }
        idle()
        assertEquals(0, code)
        manager.setWhiteboardManagerListener(events.get())
    }

    /** The room's permissions, as the server pushes them; put back to all allowed after the test. */
    fun setPermissions(whiteboardAuth: String?, graphicAuth: String?) {
        permissionsChanged = true
        ZegoWhiteboard.setRoomState(null, whiteboardAuth, graphicAuth)
        idle()
    }

    private var permissionsChanged = false

    @After
    fun uninitManager() {
        if (permissionsChanged) {
            setPermissions(ALLOWED_WHITEBOARD, ALLOWED_GRAPHIC)
        }
        // The manager is a process-wide singleton: its settings and flags go back to their defaults.
        manager.setToolType(ZegoWhiteboardConstants.ZegoWhiteboardViewToolPen)
        manager.setBrushColor(Color.parseColor("#f54326"))
        manager.setBrushSize(6)
        manager.setFontSize(24)
        manager.setCustomFontFromAsset("", "")
        manager.enableHandwriting(false)
        manager.enableSyncScale(false)
        manager.enableResponseScale(false)
        manager.enableCustomCursor(true)
        manager.enableRemoteCursorVisible(true)
        manager.uninit()
        peer.client.setCallback(null)
        peer.client.setCanvasCallback(null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets animations and delayed posts run for the given time. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles until the condition holds, for work that ends on another thread. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
            idle()
        }
    }

    /** Creates a 16:9 board and shows its view as the Activity's content. */
    fun createShownBoard(model: ZegoWhiteboardViewModel = boardModel("board")): ZegoWhiteboardView {
        val view = createBoard(model = model)
        activity.setContentView(view)
        idle()
        return view
    }

    fun createBoard(name: String = "board", model: ZegoWhiteboardViewModel = boardModel(name)): ZegoWhiteboardView {
        var created: ZegoWhiteboardView? = null
        manager.createWhiteboardView(model) { code, view ->
            assertEquals(0, code)
            created = view
        }
        idle()
        return created ?: throw AssertionError("no view created")
    }

    fun boardModel(name: String) = ZegoWhiteboardViewModel().apply {
        this.name = name
        aspectWidth = 16
        aspectHeight = 9
    }

    /** A touch gesture on the view: down at the first point, moves through the middle ones, up at the last. */
    fun drag(view: View, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(down, down + i * 20L, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            // A frame is drawn between touches, as on a device.
            idle()
            pixels(view)
        }
    }

    fun tap(view: View, x: Float, y: Float) = drag(view, x to y, x to y)

    /** A two-finger pinch around (x, y), the fingers going from span `from` to span `to` on a diagonal. */
    fun pinch(view: View, x: Float, y: Float, from: Float, to: Float) {
        val down = SystemClock.uptimeMillis()
        var time = down
        fun send(action: Int, count: Int, span: Float) {
            val half = span / 2.8284f
            val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) {
                MotionEvent.PointerCoords().apply {
                    this.x = if (it == 0) x - half else x + half
                    this.y = if (it == 0) y - half else y + half
                    pressure = 1f
                    size = 1f
                }
            }
            val event = MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            time += 16
        }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1, from)
        send(MotionEvent.ACTION_POINTER_DOWN or second, 2, from)
        for (step in 1..10) {
            send(MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 10)
        }
        send(MotionEvent.ACTION_POINTER_UP or second, 2, to)
        send(MotionEvent.ACTION_UP, 1, to)
        idle()
    }

    /** Draws a shape with the tool by dragging from one corner to the other. */
    fun drawWith(view: View, tool: Int, x1: Float, y1: Float, x2: Float, y2: Float) {
        manager.setToolType(tool)
        drag(view, *Array(5) { x1 + (x2 - x1) * it / 4 to y1 + (y2 - y1) * it / 4 })
    }

    /** A PNG of one colour, written into the test's folder. */
    fun png(name: String, width: Int, height: Int, color: Int): File {
        val file = File(root, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Whether anything is drawn within r pixels of (x, y). */
    fun Bitmap.inkAt(x: Int, y: Int, r: Int = 2): Boolean = count(x - r, y - r, x + r, y + r) { Color.alpha(it) > 0 } > 0

    /** How many pixels in the box (clipped to the bitmap) match. */
    fun Bitmap.count(left: Int = 0, top: Int = 0, right: Int = width - 1, bottom: Int = height - 1, match: (Int) -> Boolean): Int {
        var n = 0
        for (x in maxOf(left, 0)..minOf(right, width - 1)) {
            for (y in maxOf(top, 0)..minOf(bottom, height - 1)) {
                if (match(getPixel(x, y))) n++
            }
        }
        return n
    }

    fun isColor(pixel: Int, color: Int) = Color.alpha(pixel) > 200 &&
        Math.abs(Color.red(pixel) - Color.red(color)) < 60 &&
        Math.abs(Color.green(pixel) - Color.green(color)) < 60 &&
        Math.abs(Color.blue(pixel) - Color.blue(color)) < 60

    /** What the view shows: it drawn into a bitmap. */
    fun pixels(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        const val ALLOWED_WHITEBOARD = "{\"scale\":1,\"scroll\":1}"
        const val ALLOWED_GRAPHIC = "{\"clear\":1,\"create\":1,\"delete\":1,\"move\":1,\"update\":1}"
        val root: File = Files.createTempDirectory("whiteboard-test").toFile().also {
            Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() })
        }
        val logDir = File(root, "logs")
        val cacheDir = File(root, "cache")
    }
}
