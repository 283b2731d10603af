// Stand-in for the outside whiteboard engine's logger, written from the library's call sites.
package com.zego.edu.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes "time level content" lines into log files in the folder given to setFolder. Each file
 * starts with the header set by setHeadinfo; a file that would grow past the maximum size is
 * closed and a new one started. Messages above the set level, and messages before setFolder, are
 * dropped. Levels: 0 grievous, 1 error, 2 warning, 3 generic, 4 debug.
 */
public class ZegoEduLogger {
    private static String header = "";
    private static String defaultFolder;
    private static File folder;
    private static int level;
    private static long maxSize;
    private static File current;
    private static int fileCount;

    private ZegoEduLogger() {
    }

    public static synchronized void setHeadinfo(String info) {
        header = info == null ? "" : info;
    }

    /** Returns 0, 10001001 for an empty path, or 11000007 if the folder can't be made or written. */
    public static synchronized int setFolder(String path, int level, int maxSize) {
        if (path == null || path.isEmpty()) {
            return 10001001;
        }
        File directory = new File(path);
        if (!directory.mkdirs() && !directory.isDirectory() || !directory.canWrite()) {
            return 11000007;
        }
        folder = directory;
        ZegoEduLogger.level = level;
        ZegoEduLogger.maxSize = maxSize;
        current = null;
        return 0;
    }

    public static synchronized void setDefaultFolder(String path) {
        defaultFolder = path;
    }

    public static synchronized void writeLog(int level, String content) {
        if (folder == null || level > ZegoEduLogger.level) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        byte[] line = (time + " " + level + " " + content + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            if (current == null || current.length() + line.length > maxSize) {
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                current = new File(folder, "zegoedu_" + stamp + "_" + (++fileCount) + ".log");
                try (OutputStream output = new FileOutputStream(current, true)) {
                    output.write((header + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            try (OutputStream output = new FileOutputStream(current, true)) {
                output.write(line);
            }
        } catch (IOException ignored) {
        }
    }
}
