/*
 * Thin wrappers over android.util.Log, one per level, each passing the tag and message straight
 * through.
 */
package com.apptimize;

import android.util.Log;

/**
 * Writes the SDK's log messages to the Android log.
 */
final class ApptimizeLog {

    static boolean verbose;

    private ApptimizeLog() {
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void error(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }

    /**
     * Routes to error, so the message is logged at error level together with the exception.
     */
    static void logException(String tag, String message, Exception exception) {
        error(tag, message, exception);
    }
}
