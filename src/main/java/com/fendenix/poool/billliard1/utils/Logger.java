/*
 * Each helper passes its tag, message and optional throwable straight to android.util.Log with no
 * filtering or formatting. info and warn are the only helpers at info and warn level, so d, debug
 * and log produce identical output for the same arguments.
 */
package com.fendenix.poool.billliard1.utils;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log. d, debug and log write at debug level, e and error
 * at error level.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * Same Log.d call as the two-argument d, so switching between the two names changes nothing in
     * the log.
     */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

}
