/*
 * Works with two static fields: whether a session is running and when it began. startSession and
 * stopSession flip the flag. Each start writes a fresh random sessionId. Each stop adds the
 * session's elapsed milliseconds to the stored totalTimeOpen. Calls that repeat the current state
 * do nothing, so a stop always follows its own start.
 */
package com.ixdanix.spilsdk.utils.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the session id and the total time the app has been open, in milliseconds, in the
 * package-named preferences. Whether a session runs is known to this process only, so a new
 * process always starts a new session.
 */
public class SessionUtil {

    /**
     * This lives only in memory, so after the process restarts, stopSession does nothing until
     * startSession has run again.
     */
    private static boolean running = false;
    private static long sessionStart;

    public static void startSession(Context context) {
        // A second start while running keeps both the session id and the start time, so the
        // session is neither split nor reset.
        if (running) {
            return;
        }
        running = true;
        sessionStart = System.currentTimeMillis();
        // The new id replaces the previous one. After a stop, getSessionId still returns the last
        // session's id.
        prefs(context).edit().putString("sessionId", UUID.randomUUID().toString()).apply();
    }

    public static void stopSession(Context context) {
        if (!running) {
            return;
        }
        running = false;
        SharedPreferences prefs = prefs(context);
        // Elapsed time is added to the stored total. For example, with a total of 5000, a start at
        // 1000 and a stop at 4000, the new total is 8000. A change of the wall clock during the
        // session changes the difference too.
        long total = prefs.getLong("totalTimeOpen", 0) + System.currentTimeMillis() - sessionStart;
        prefs.edit().putLong("totalTimeOpen", total).apply();
    }

    public static String getSessionId(Context context) {
        return prefs(context).getString("sessionId", null);
    }

    public static String getTotalTimeOpen(Context context) {
        // Returns "0" until a first stopSession has written a total. The time of a session still
        // running is not included.
        return String.valueOf(prefs(context).getLong("totalTimeOpen", 0));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
