package im.zego.zegowhiteboard.core

import android.os.HandlerThread
import android.os.Looper

class BgHandlerThread : HandlerThread("BgHandlerThread") {

    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { BgHandlerThread() }

        // Starts the shared thread on first use and returns its looper
        fun getLooper(): Looper {
            // Check isAlive first, because calling start() a second time on a Thread throws.
            if (!instance.isAlive) {
                instance.start()
            }
            return instance.looper
        }
    }
}
