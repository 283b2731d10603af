/*
 * Sets up the whiteboard manager as a host app would, then shows a board. The config's log and
 * cache folders are set before init. The board is created only from the init callback, and only
 * when it reports 0. The listener prints every callback it receives. A Robolectric test starts the
 * Activity, drains the main looper so the posted callbacks run, and prints what ended up on
 * screen. It then uninitialises the process-wide manager.
 */
package im.zego.zegowhiteboard

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import im.zego.zegowhiteboard.callback.IZegoWhiteboardManagerListener
import im.zego.zegowhiteboard.model.ZegoWhiteboardViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.HashMap

/**
 * Plays a host app's part: sets the config, initialises the manager, listens to it, creates a
 * whiteboard view and shows it, printing what each callback reports.
 */
class WhiteboardExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = ZegoWhiteboardManager.getInstance()
        val config = ZegoWhiteboardConfig()
        // Both folders sit under the app's own files and cache directories.
        config.logPath = File(filesDir, "whiteboard-logs").absolutePath
        config.cacheFolder = File(cacheDir, "whiteboard-cache").absolutePath
        // The config is handed over before init is called.
        manager.setConfig(config)
        manager.init(this) { errorCode ->
            println("init: errorCode=$errorCode, version=${manager.version}")
            // A failed init creates no board.
            if (errorCode == 0) {
                createBoard(manager)
            }
        }
        manager.setWhiteboardManagerListener(object : IZegoWhiteboardManagerListener {
            override fun onError(error: Int) = println("onError: $error")
            override fun onWhiteboardAdded(whiteboardView: ZegoWhiteboardView) =
                println("onWhiteboardAdded: ${whiteboardView.whiteboardViewModel.name}")
            override fun onWhiteboardRemoved(whiteboardId: Long) = println("onWhiteboardRemoved: $whiteboardId")
            override fun onWhiteboardSwitched(curWhiteboardId: Long, preWhiteboardId: Long) =
                println("onWhiteboardSwitched: $curWhiteboardId, $preWhiteboardId")
            override fun onRoomStatusChanged(roomId: String, state: Int) = println("onRoomStatusChanged: $roomId, $state")
            override fun onWhiteboardAuthChanged(updateInfo: HashMap<String, Int>) = println("onWhiteboardAuthChanged: $updateInfo")
            override fun onWhiteboardGraphicAuthChanged(updateInfo: HashMap<String, Int>) =
                println("onWhiteboardGraphicAuthChanged: $updateInfo")
        })
    }

    private fun createBoard(manager: ZegoWhiteboardManager) {
        val model = ZegoWhiteboardViewModel()
        model.name = "Example board"
        // A 16:9 board.
        model.aspectWidth = 16
        model.aspectHeight = 9
        // The callback can hand back a null view, so the view is checked before it is shown.
        manager.createWhiteboardView(model) { errorCode, view ->
            println("create: errorCode=$errorCode, view=${view?.javaClass?.simpleName}")
            if (view != null) {
                // The board's view becomes the whole content of the Activity.
                setContentView(view)
                val board = view.whiteboardViewModel
                println("showing board ${board.whiteboardID} '${board.name}' ${board.aspectWidth}:${board.aspectHeight}")
            }
        }
    }
}

/**
 * Runs the example under Robolectric: `mvn -q test -Dtest=WhiteboardExample`. Its name matches none
 * of Surefire's default patterns, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class WhiteboardExample {

    @Test
    fun run() {
        // setup() runs onCreate, which starts init.
        val activity = Robolectric.buildActivity(WhiteboardExampleActivity::class.java).setup().get()
        // Runs the callbacks posted to the main looper, including the board's creation.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no board was shown, which the safe calls below print as null.
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        println("on screen: ${content?.javaClass?.simpleName}, ${content?.width}x${content?.height}")
        // The manager is a singleton, so it is torn down for whatever runs next in the process.
        ZegoWhiteboardManager.getInstance().uninit()
    }
}
