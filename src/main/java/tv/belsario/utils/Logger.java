package tv.belsario.utils;

import android.util.Log;

/**
 * SDK logging over android.util.Log, filtered by a global level.
 * VERBOSE logs everything, INFO logs info, warnings and errors, NONE logs nothing.
 */
public class Logger {

    public enum TYPE { VERBOSE, INFO, NONE }

    private static volatile TYPE sLogLevel = TYPE.INFO;

    public static TYPE getLogLevel() { return sLogLevel; }

    public static void setLogLevel(TYPE level) { sLogLevel = level; }

    private static boolean verbose() { return sLogLevel == TYPE.VERBOSE; }

    private static boolean info() { return sLogLevel != TYPE.NONE; }

    public static void v(String tag, String msg) { if (verbose()) Log.v(tag, msg); }

    public static void d(String tag, String msg) { if (verbose()) Log.d(tag, msg); }

    public static void i(String tag, String msg) { if (info()) Log.i(tag, msg); }

    public static void w(String tag, String msg) { if (info()) Log.w(tag, msg); }

    public static void e(String tag, String msg) { if (info()) Log.e(tag, msg); }

    public static void e(String tag, String msg, Throwable t) { if (info()) Log.e(tag, msg, t); }

    /* Marks a place that should never be reached: logs the caller's location with the stack. */
    public static void wtf() {
        if (!info()) return;
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.e(caller.getClassName(), "Unexpected state at " + caller, new Throwable());
    }
}
