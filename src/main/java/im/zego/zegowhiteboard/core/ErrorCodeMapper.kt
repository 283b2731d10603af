/*
 * Translates internal SDK error codes into the codes reported to callers, using a lookup table
 * that is filled once when the object initializes. Codes with no table entry are returned
 * unchanged, and every nonzero input is logged along with its result.
 */
package im.zego.zegowhiteboard.core

import im.zego.zegowhiteboard.utils.Logger
import java.util.HashMap

/**
 * Internal error code mapper.
 *
 * Maps internal SDK error codes to the codes reported to callers; unmapped codes pass through unchanged.
 */
object ErrorCodeMapper {

    private val map: MutableMap<Int, Int> = HashMap()

    /**
     * The table is many-to-one, because several internal codes share one public code, so a public
     * code cannot be mapped back to a single internal code.
     */
    init {
        map[10001001] = 3000002
        map[111001002] = 3000003
        map[111001001] = 3000004
        map[60003001] = 3000005
        map[111101001] = 3000006
        map[110000006] = 3000007
        map[112001003] = 3010001
        map[112001014] = 3010002
        map[112001101] = 3020001
        map[112001102] = 3020002
        map[112001104] = 3020003
        map[112001114] = 3020006
        map[112001212] = 3030002
        map[112001201] = 3030003
        map[112001202] = 3030003
        map[112001219] = 3030003
        map[112001217] = 3030005
        map[112001222] = 3030005
        map[112001223] = 3030006
        map[110000003] = 3030009
        map[110000004] = 3030008
        map[110000005] = 3030010
        map[111300404] = 3030010
        map[110000001] = 3030010
        map[110000002] = 3040011
        map[110000009] = 3020004
        map[109999899] = 3000003
        map[111102003] = 3000003
        map[111002033] = 3000009
        map[112000101] = 3000009
        map[112001004] = 3040013
    }

    fun convertCode(internalErrorCode: Int): Int {
        // For example, 112001202 yields 3030003, while a code with no entry, such as 5, comes back
        // as 5.
        val errorCode = map[internalErrorCode] ?: internalErrorCode

        // Zero is skipped so that success produces no error log; a nonzero code is logged even
        // when no table entry matched.
        if (internalErrorCode != 0) {
            Logger.e(Logger.KEY_ERROR, "convertCode()", 46, "", "", "convertCode,internalCode:$internalErrorCode to $errorCode")
        }
        return errorCode
    }
}
