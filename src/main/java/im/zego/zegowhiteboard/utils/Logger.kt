/*
 * Logs through two sinks: Android Logcat and ZegoEduLogger. The d, i, w and e variants that take
 * methodName format one message, print it to Logcat only when isFinalReleaseVersion is false (or
 * forcePrint is set for e), and always write it to ZegoEduLogger at the matching level. The
 * two-argument d only prints to Logcat, and consoleError always prints to Logcat.
 */
package im.zego.zegowhiteboard.utils

import android.util.Log

import com.zego.edu.logger.ZegoEduLogger

import kotlin.jvm.JvmStatic

class Logger {
    companion object {

        /**
         * 表示不可恢复的状态，如空指针，数组越界
         */
        const val kZegoDocsLogLevelGrievous = 0x00

        /**
         * 表示一般的错误，如重复创建，或者前后顺序调用错误
         */
        const val kZegoDocsLogLevelError = 0x01

        /**
         * 表示一般警告提示，如容易导致误用，或者接口调用参数不是很期望的样子
         */
        const val kZegoDocsLogLevelWarning = 0x02

        /**
         * 表示一般信息打印，如外露接口的调用参数、返回信息，主要流程的关键节点
         */
        const val kZegoDocsLogLevelGeneric = 0x03

        /**
         * 表示内部信息，如一些调试、成员变量、内部函数的调用等信息
         */
        const val kZegoDocsLogLevelDebug = 0x04


        /**
         * Category keys passed as the key argument; each becomes the Logcat tag and appears in
         * brackets in the message.
         */
        val KEY_MODULE = "KEY_MODULE"
        val KEY_GRAPHIC = "KEY_GRAPHIC"
        val KEY_VIEW = "KEY_WHITEBOARD_VIEW"
        val KEY_MANAGER = "KEY_MANAGER"
        val KEY_ERROR = "KEY_ERROR"
        val KEY_CONFIG = "KEY_CONFIG"
        val KEY_MODEL = "KEY_MODEL"

        /**
         * Nothing in this class assigns it after its initial true, so the guarded Logcat calls
         * stay silent unless forcePrint is passed.
         */
        var isFinalReleaseVersion = true //是否为正式版
            private set

        @JvmStatic
        fun d(tag: String, msg: String) {
            if (!isFinalReleaseVersion) {
                Log.d(tag, msg)
            }
        }

        @JvmStatic
        fun d(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val logContent = toLogContent(key, methodName, line, whiteboardID, graphicID, msg)
            if (!isFinalReleaseVersion) {
                Log.d(key, logContent)
            }
            // Written at the debug level even when Logcat output is suppressed.
            ZegoEduLogger.writeLog(kZegoDocsLogLevelDebug, logContent)
        }

        @JvmStatic
        fun i(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val logContent = toLogContent(key, methodName, line, whiteboardID, graphicID, msg)
            if (!isFinalReleaseVersion) {
                Log.i(key, logContent)
            }
            ZegoEduLogger.writeLog(kZegoDocsLogLevelGeneric, logContent)
        }

        @JvmStatic
        fun w(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String) {
            val logContent = toLogContent(key, methodName, line, whiteboardID, graphicID, msg)
            if (!isFinalReleaseVersion) {
                Log.w(key, logContent)
            }
            ZegoEduLogger.writeLog(kZegoDocsLogLevelWarning, logContent)
        }

        @JvmStatic
        fun e(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String, forcePrint: Boolean = false) {
            val logContent = toLogContent(key, methodName, line, whiteboardID, graphicID, msg)
            if (!isFinalReleaseVersion || forcePrint) {
                Log.e(key, logContent)
            }
            ZegoEduLogger.writeLog(kZegoDocsLogLevelError, logContent)
        }

        /**
         * For example, i(KEY_GRAPHIC, "enterEditStatus()", 263, "", "", "beginUpdate()") gives
         * "[enterEditStatus()][263][KEY_GRAPHIC]:[whiteboardID=][graphicID=],beginUpdate()"; a
         * null ID prints as "null".
         */
        private fun toLogContent(key: String, methodName: String, line: Int, whiteboardID: String?, graphicID: String?, msg: String): String {
            return "[$methodName][$line][$key]:[whiteboardID=$whiteboardID][graphicID=$graphicID],$msg";
        }

        /**
         * Joins every frame of the current thread's stack, each followed by a newline. If an
         * exception occurs, it returns whatever was collected before it.
         */
        fun getCurrentStackTrace(): String {
            var stringBuilder = StringBuilder()
            try {
                var stackTraceElement = Thread.currentThread().stackTrace
                for (i in stackTraceElement) {
                    stringBuilder.append(i.toString())
                    stringBuilder.append("\n")
                }
            } catch (ex: Exception) {
            }
            return stringBuilder.toString()
        }

        @JvmStatic
        fun consoleError(key: String, msg: String) {
            Log.e(key, msg)
            ZegoEduLogger.writeLog(kZegoDocsLogLevelError, "[$KEY_ERROR]," + msg)
        }
    }
}
