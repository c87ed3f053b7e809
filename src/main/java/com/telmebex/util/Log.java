/*
 * Wraps android.util.Log in static methods that prefix every tag and check a per-level flag before
 * logging. Each level has a String-tag form and a Class form that uses the class's simple name as
 * tag, and the Throwable overloads pass the exception on so its stack trace is logged.
 */
package com.telmebex.util;

/**
 * Static logging front end. Every tag gets the "yzbsdk-" prefix, and each level is gated by the
 * flags below.
 */
public class Log {

    /**
     * Prepended to every tag, so tag CameraPreview logs as yzbsdk-CameraPreview.
     */
    private static final String TAG_PREFIX = "yzbsdk-";

    /**
     * The flags are fixed at these values: debug, info and verbose output is dropped, while
     * warnings and errors are logged. verbose checks infoEnabled, not a flag of its own.
     */
    private static boolean infoEnabled = false;
    /**
     * Nothing in this class assigns the flags after initialization.
     */
    private static boolean debugEnabled = false;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    public static void debug(String tag, String string) {
        if (debugEnabled)
            android.util.Log.d(TAG_PREFIX + tag, string);
    }

    public static void warn(String tag, String string) {
        if (warnEnabled)
            android.util.Log.w(TAG_PREFIX + tag, string);
    }

    /**
     * The Throwable forms hand the exception to android.util.Log, which appends its stack trace to
     * the message.
     */
    public static void warn(String tag, String string, Throwable e) {
        if (warnEnabled)
            android.util.Log.w(TAG_PREFIX + tag, string, e);
    }

    public static void error(String tag, String string, Throwable tr) {
        if (errorEnabled)
            android.util.Log.e(TAG_PREFIX + tag, string, tr);
    }

    public static void error(String tag, String string) {
        if (errorEnabled)
            android.util.Log.e(TAG_PREFIX + tag, string);
    }

    public static void info(String tag, String string) {
        if (infoEnabled)
            android.util.Log.i(TAG_PREFIX + tag, string);
    }

    public static void verbose(String tag, String string) {
        if (infoEnabled)
            android.util.Log.v(TAG_PREFIX + tag, string);
    }

    /**
     * getSimpleName is empty for an anonymous class, leaving just the prefix as tag.
     */
    public static void verbose(Class<?> cls, String string) {
        if (infoEnabled)
            android.util.Log.v(TAG_PREFIX + cls.getSimpleName(), string);
    }

    public static void debug(Class<?> cls, String string) {
        if (debugEnabled)
            android.util.Log.d(TAG_PREFIX + cls.getSimpleName(), string);
    }

    /**
     * Behaves exactly like debug(Class, String).
     */
    public static void debugTagged(Class<?> cls, String string) {
        if (debugEnabled)
            android.util.Log.d(TAG_PREFIX + cls.getSimpleName(), string);
    }

    public static void warn(Class<?> cls, String string) {
        if (warnEnabled)
            android.util.Log.w(TAG_PREFIX + cls.getSimpleName(), string);
    }

    public static void warn(Class<?> cls, String string, Throwable tr) {
        if (warnEnabled)
            android.util.Log.w(TAG_PREFIX + cls.getSimpleName(), string, tr);
    }

    public static void error(Class<?> cls, String string) {
        if (errorEnabled)
            android.util.Log.e(TAG_PREFIX + cls.getSimpleName(), string);
    }

    public static void error(Class<?> cls, String string, Throwable tr) {
        if (errorEnabled)
            android.util.Log.e(TAG_PREFIX + cls.getSimpleName(), string, tr);
    }

}
