/*
 * Writes errors and warnings to the Android log, tagged with the caller's simple class and method
 * name and suffixed with its file and line; the trace, debug, info and traceCall methods have
 * empty bodies and produce no output.
 */
package app.call;

import android.util.Log;

public class Logger {

    /**
     * Empty body, so calls such as StreamPresenter.setView log nothing.
     */
    public static void trace() {
    }

    public static void debug(String message) {
    }

    public static void error(String message) {
        Log.e(callerTag(), "\u2764\ufe0f " + message + " " + callerLocation());
    }

    public static void errorWithThrowable(String message, Throwable throwable) {
        Log.e(callerTag(), "\u2764\ufe0f " + message + " " + callerLocation(), throwable);
    }

    /**
     * Index 2 skips this method and the error or warn method that called it, so it yields the
     * frame that called error or warn.
     */
    public static String callerLocation() {
        StackTraceElement caller = new Exception().getStackTrace()[2];
        return "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }

    public static void traceCall() {
    }

    public static void info(String message) {
    }

    /**
     * Uses the same index-2 frame as callerLocation; for a caller in class a.b.Foo, method bar,
     * the tag is "Foo:bar#".
     */
    private static String callerTag() {
        StackTraceElement caller = new Exception().getStackTrace()[2];
        String[] nameElements = caller.getClassName().split("\\.");
        String className = nameElements[nameElements.length - 1];
        String methodName = caller.getMethodName();
        return className + ":" + methodName + "#";
    }

    public static void warn(String message) {
        Log.w(callerTag(), "\ud83d\udc9b " + message + " " + callerLocation());
    }

    public static void warnWithThrowable(String message, Throwable throwable) {
        Log.w(callerTag(), "\ud83d\udc9b " + message + " " + callerLocation(), throwable);
    }
}
