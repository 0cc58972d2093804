/*
 * Wraps android.util.Log so each message is tagged with the calling class's simple name and
 * method. Each message also ends with the caller's file and line, both read from the current stack
 * trace.
 */
package app.audio;

import android.util.Log;

class AppLog {
    public static void logHere() {
        Log.d(getCallerTag(), "\ud83d\udc9a " + getCallerLocation());
    }

    public static void logDebug(String mes) {
        Log.d(getCallerTag(), "\ud83d\udc9a " + mes + " " + getCallerLocation());
    }

    public static void logWarning(String mes, Throwable t) {
        Log.w(getCallerTag(), "\ud83d\udc9b " + mes + " " + getCallerLocation(), t);
    }

    public static void logError(String mes) {
        Log.e(getCallerTag(), "\u2764\ufe0f " + mes + " " + getCallerLocation());
    }

    public static String getCallerLocation() {
        // Index 2 skips this method and the AppLog log method, landing on the code that called
        // logDebug or its siblings.
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        return "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }

    private static String getCallerTag() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        String[] s = e.getClassName().split("\\.");
        return s[s.length - 1] + ":" + e.getMethodName() + "#";
    }
}
