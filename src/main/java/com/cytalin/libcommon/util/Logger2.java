/*
 * Static wrappers that map the SDK's log levels onto android.util.Log.
 */
package com.cytalin.libcommon.util;

import android.util.Log;

/** The SDK's log: each level goes to android.util.Log under the given tag. */
public class Logger2 {
    public static void debug(String tag, String msg) { Log.d(tag, msg); }
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void warn(String tag, String msg) { Log.w(tag, msg); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
    public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    /**
     * fatal goes to Log.wtf, the platform's level for conditions that should never happen.
     */
    public static void fatal(String tag, String msg) { Log.wtf(tag, msg); }
    /**
     * log without a Throwable writes at info level, while the overload with one writes at warn.
     */
    public static void log(String tag, String msg) { Log.i(tag, msg); }
    public static void log(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
}
