/*
 * Every log call does two things: it writes to logcat and appends a line to one static buffer.
 * getLog returns that buffer and clearLog empties it. The buffer keeps growing until it is
 * cleared.
 */
package com.ixdanix.spilsdk.utils.logging;

import android.util.Log;

/**
 * Logs to android.util.Log under the tag "SpilSDK" and keeps every line in memory for getLog
 * until clearLog.
 */
public class LoggingUtil {

    private static final String TAG = "SpilSDK";
    /**
     * It is shared by every thread that logs, such as RegisterDevice's registration thread. All
     * reads and writes of it lock on the builder itself.
     */
    private static final StringBuilder log = new StringBuilder();

    public static void v(String message) {
        Log.v(TAG, message);
        keep("V", message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
        keep("D", message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
        keep("I", message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
        keep("E", message);
    }

    public static String getLog() {
        synchronized (log) {
            return log.toString();
        }
    }

    public static void clearLog() {
        synchronized (log) {
            log.setLength(0);
        }
    }

    private static void keep(String level, String message) {
        synchronized (log) {
            // Each kept line looks like logcat's short form. For example, v("hello") adds
            // "V/SpilSDK: hello" followed by a newline.
            log.append(level).append('/').append(TAG).append(": ").append(message).append('\n');
        }
    }
}
