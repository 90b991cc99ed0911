/*
 * Stand-in for the itron SDK's com.itron.android.lib.Logger: a per-class logger writing to android.util.Log.
 */
package com.itron.android.lib;

import android.util.Log;

public class Logger {
    private final String tag;
    private boolean debug;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> c) {
        return new Logger(c.getSimpleName());
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
