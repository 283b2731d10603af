/*
 * Runtime checks for the whiteboard library: whether its class can be loaded, whether a class
 * declares a method by name, and trimming a four-part version string to three parts.
 */
package im.zego.zegowhiteboard.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class ZegoWBVersionUtil {

    public static boolean checkWhiteboardSupported() {
        boolean supported = false;
        try {
            // Loading by name avoids a hard link, so absence shows up as false instead of a crash.
            Class.forName("com.zego.edu.whiteboard.ZegoWhiteboard");
            supported = true;
        } catch (ClassNotFoundException ignored) {
        }
        return supported;
    }

    public static String convertToThreeStagesVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return "";
        } else {
            String[] versionSplit = version.split("\\.");
            if (versionSplit.length != 4) {
                return "";
            } else {
                return String.format("%s.%s.%s", versionSplit[0], versionSplit[1], versionSplit[2]);
            }
        }
    }

    public static boolean checkMethodSupported(Class<?> clazz, String methodName) {
        boolean isSupported = false;
        try {
            // getDeclaredMethods skips inherited methods, so a method found only in a superclass
            // counts as unsupported.
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    isSupported = true;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.w(Logger.Companion.getKEY_ERROR(), "init()", 47, "", "", "enum ZegoWhiteboard's methods error, exception:" + e);
        }
        return isSupported;
    }

}
