/*
 * Mutable style settings for a cursor's title label: its text, bold and italic flags, size, text
 * and background colours, and its position around the cursor.
 */
package im.zego.zegowhiteboard.model

import android.graphics.Color

import androidx.annotation.ColorInt

import im.zego.zegowhiteboard.ZegoWhiteboardCursorTitlePosition

class ZegoWhiteboardCursorTitleStyle {

    var title: String = ""

    var bold: Boolean = false

    var italic: Boolean = false

    var size: Int = 16

    @ColorInt
    var color: Int = Color.WHITE

    @ColorInt
    var backgroundColor: Int = Color.parseColor("#ff585c62")

    var position = ZegoWhiteboardCursorTitlePosition.RightTop
}
