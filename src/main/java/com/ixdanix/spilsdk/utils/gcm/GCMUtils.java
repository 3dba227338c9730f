/*
 * Reads the push registration id that RegisterDevice.register stores under "regID" in the
 * package-named preferences. It is only a read, with null when nothing is stored.
 */
package com.ixdanix.spilsdk.utils.gcm;

import android.content.Context;

public class GCMUtils {

    /**
     * The push registration id stored by RegisterDevice.register, or null before that.
     */
    public static String getGCMID(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("regID", null);
    }
}
