/*
 * Gives the device a UID and handles push registration. getSharedUID uses a UID file on external
 * storage when writing there is allowed. It falls back to a UID kept in the app's preferences
 * after the permission is denied or the file fails. It returns null while the permission is still
 * unanswered, and the tests show events are held until then. readOrWriteUID caches the file's UID
 * in static fields. register stores "regID" from a background thread, and reportAppStatus reads it
 * back through GCMUtils.
 */
package com.ixdanix.spilsdk.utils.gcm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.SpilSdkBase;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.pushnotifications.NotificationManager;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RegisterDevice {

    // The shared UID once read or written, with its file, so each event doesn't read the file again.
    private static File sharedUIDFile;
    /**
     * Both fields are read and written only inside the synchronized readOrWriteUID, so threads
     * asking for the UID at the same time see one value.
     */
    private static String sharedUID;

    /**
     * The device UID that every event carries. With WRITE_EXTERNAL_STORAGE granted it is shared
     * through a file on external storage. Before the permission has been answered it is null;
     * after a denial, or when the file can't be used, the UID kept in the app's own preferences is
     * used.
     */
    public static String getSharedUID(Context context) {
        // Only this branch can share one UID between apps through a common file. If it throws,
        // control falls through to the preference UID below.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                return readOrWriteUID(new File(Environment.getExternalStorageDirectory(), ".spilsdk/uid"));
            } catch (IOException e) {
                LoggingUtil.e("error using the shared uid " + e.getMessage());
            }
        } else if (!SpilSdkBase.writeExternalPermissionAsked) {
            // Null here means "not known yet", not "no UID". Once writeExternalPermissionAsked is
            // set and the permission is still not granted, the code skips this and uses the
            // preference UID.
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String uid = prefs.getString("spilUID", null);
        // The UID is made once and then kept, so every later call in this app returns the same
        // value, unless the file branch above succeeds instead.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("spilUID", uid).apply();
        }
        return uid;
    }

    private static synchronized String readOrWriteUID(File file) throws IOException {
        // The cache only counts for the same file, so a changed external storage path makes the
        // code read again instead of returning a UID from another location.
        if (sharedUID != null && file.equals(sharedUIDFile)) {
            return sharedUID;
        }
        sharedUIDFile = file;
        // The cache is cleared before any file access, so an IOException part way through leaves
        // no UID cached for this file.
        sharedUID = null;
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            int read = in.read(buffer);
            in.close();
            // read returns -1 for an empty file, and Math.max keeps that from becoming a negative
            // length. trim drops any whitespace or newline around the UID.
            String uid = new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8).trim();
            // An empty or blank file counts as having no UID, so a new one is written over it
            // below.
            if (!uid.isEmpty()) {
                sharedUID = uid;
                return uid;
            }
        }
        // The ".spilsdk" directory may not exist yet. mkdirs creates it before the file is opened
        // for writing.
        file.getParentFile().mkdirs();
        String uid = UUID.randomUUID().toString();
        FileOutputStream out = new FileOutputStream(file);
        out.write(uid.getBytes(StandardCharsets.UTF_8));
        out.close();
        sharedUID = uid;
        return uid;
    }

    /**
     * Gets a push registration id for the project off the main thread and stores it as "regID".
     */
    public static void register(final Context context, final String projectID) {
        // GoogleCloudMessaging.register blocks on the network, so it runs on its own thread. The
        // caller returns before "regID" is stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regID = GoogleCloudMessaging.getInstance(context).register(projectID);
                    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                            .edit().putString("regID", regID).apply();
                    LoggingUtil.d("Registered for push notifications: " + regID);
                } catch (IOException e) {
                    LoggingUtil.e("error registering for push notifications " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Tells the backend whether notifications are enabled, with the push registration id.
     */
    public static void reportAppStatus(Context context) {
        Event event = new Event();
        event.setName("appStatus");
        event.addCustomData("notificationsEnabled", String.valueOf(NotificationManager.isNotificationsEnabled(context)));
        // The value is null until a register call has succeeded on this install.
        event.addCustomData("regId", GCMUtils.getGCMID(context));
        SpilSdk.getInstance(context).trackEvent(event, null);
    }
}
