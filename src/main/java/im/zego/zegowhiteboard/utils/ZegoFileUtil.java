/*
 * Reads a local file fully into memory, reports a file's size, and turns a content Uri into a
 * local path by copying its data into the app cache. Failures are printed and reported as null, or
 * -1 for the size, rather than thrown.
 */
package im.zego.zegowhiteboard.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ZegoFileUtil {

    private static final String TAG = "ZegoFileUtil";

    public static byte[] getByteArrayFromFile(String path) {
        File file;
        try {
            // A null path makes the constructor throw, and catching that here turns it into a null
            // result.
            file = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A missing path, a directory or an unreadable file yields null before any stream opens.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }
        byte[] data = null;
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int count;
            // A 1,500-byte file takes two reads, of 1,024 and 476 bytes, before read returns -1
            // and ends the loop.
            while ((count = in.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            data = baos.toByteArray();

            baos.flush();
            baos.close();
        } catch (Exception e) {
            // On a read failure data stays null, so partial content is never returned.
            e.printStackTrace();
        }

        return data;
    }

    public static String getPath(Context context, Uri uri) {
        // Always copies, so the returned path points at the cache copy, not the original.
        return getPathForCopyFile(context, uri);
    }

    public static long getFileSize(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        // -1 marks a missing path or a directory; an empty file returns 0.
        return -1;
    }

    // Copies the content behind the uri into the cache directory and returns the copy's path.
    private static String getPathForCopyFile(Context context, Uri uri) {
        String path = null;
        try (Cursor returnCursor =
                     context.getContentResolver().query(uri, null, null, null, null)) {
            if (returnCursor == null) {
                return null;
            }
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            // Keep only the last path segment so the copy stays inside the cache directory
            String name = new File(returnCursor.getString(nameIndex)).getName();
            // A cached file with the same display name is overwritten.
            File file = new File(context.getCacheDir(), name);
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                int read;
                int maxBufferSize = 1024 * 1024;
                // available() is only an estimate, so it just sizes the buffer, capped at 1 MiB;
                // when it reports 0 the buffer falls back to 1,024 bytes.
                int bytesAvailable = inputStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffers = new byte[bufferSize > 0 ? bufferSize : 1024];
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
            }
            path = file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
