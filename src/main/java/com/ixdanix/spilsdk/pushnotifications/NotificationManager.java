/*
 * All three public methods use the same preference file, named after the app's package, and the
 * same "notificationsEnabled" key. Enable and disable both write through setEnabled, and
 * isNotificationsEnabled reads the value back.
 */
package com.ixdanix.spilsdk.pushnotifications;

import android.content.Context;

/**
 * Keeps the player's choice to receive push notifications in the package-named preferences.
 * Notifications count as enabled until they are disabled.
 */
public class NotificationManager {

    public static void enableNotifications(Context context) {
        setEnabled(context, true);
    }

    public static void disableNotifications(Context context) {
        setEnabled(context, false);
    }

    public static boolean isNotificationsEnabled(Context context) {
        // The default of true makes a fresh install, where nothing has been written yet, count as
        // enabled.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("notificationsEnabled", true);
    }

    private static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("notificationsEnabled", enabled).apply();
    }
}
