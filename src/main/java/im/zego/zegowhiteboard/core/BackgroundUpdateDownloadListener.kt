/*
 * Finishes a background image download for a content view. A completed download whose version is
 * not older than the view's current background version is decoded into a BackgroundGraph, stored
 * in the view's first background slot, sized from the given properties and drawn. Older results
 * are dropped. Images that fail to decode and failed downloads are reported through the manager
 * listener's onError.
 */
package im.zego.zegowhiteboard.core

import com.zego.edu.whiteboard.ZegoWhiteboardGraphicProperties
import im.zego.zegowhiteboard.ZegoWhiteboardConstants
import im.zego.zegowhiteboard.ZegoWhiteboardViewImageFitMode
import im.zego.zegowhiteboard.graph.BackgroundGraph
import im.zego.zegowhiteboard.utils.Logger
import java.lang.ref.WeakReference

internal class BackgroundUpdateDownloadListener(
        val version: Int,
        private val view: ZegoWhiteboardContentView,
        val url: String,
        val whiteboardViewImageFitMode: Int,
        val graphId: Long,
        private val properties: ZegoWhiteboardGraphicProperties,
        private val hash: String?
    ) : DownloadListener {

    override fun onDownloadFile(seq: Int, errorCode: Int, completed: Boolean, progress: Float, address: String) {
        // Progress reports are dropped; only the finished download is acted on.
        if (errorCode == 0 && completed) {
            // A lower version means a newer background was requested meanwhile; for example,
            // version 3 against backgroundVersion 4 is logged and discarded, so it cannot
            // overwrite the newer image.
            if (version < view.backgroundVersion) {
                Logger.i(Logger.KEY_GRAPHIC, "onBackgroundUpdated()", 1650, "", "",
                    "onBackgroundUpdated :version = $version :: backgroundVersion = ${view.backgroundVersion} :: url = $url}"
                )
                return
            }

            val fitMode = ZegoWhiteboardViewImageFitMode.valueOf(whiteboardViewImageFitMode)
            val graph = BackgroundGraph(address, fitMode, WeakReference(view))
            // The decode result is checked before the graph is stored, so an unreadable file never
            // replaces the current background.
            if (graph.isLoaded) {
                graph.graphId = graphId
                graph.onFinish = { view.invalidate() }
                view.backgroundGraphs[0] = graph

                val scale = view.imageScale

                graph.updateFromProperties(properties, url, fitMode, hash ?: "", scale)
                view.invalidate()
            } else {
                Logger.e(Logger.KEY_ERROR, "onbackgroundUpdate()", 1872,
                    view.whiteboardViewModel.whiteboardID.toString(), "", "decode image fail:3030009")
                WhiteboardManager.managerListener?.onError(ZegoWhiteboardConstants.ZegoWhiteboardViewErrorGraphicImageTypeNotSupport)
            }
        } else if (errorCode != 0) {
            // Any nonzero error is reported here, whether or not completed is set, after being
            // mapped to the whiteboard's error codes.
            WhiteboardManager.managerListener?.onError(ErrorCodeMapper.convertCode(errorCode))
        }
    }
}
