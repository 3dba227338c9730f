/*
 * Stand-in for the Unity engine, the host program, which is not rebuilt here. UnitySendMessage
 * writes each call to android.util.Log under the tag "Unity" and does nothing else.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Only logs the call; no GameObject receives the message, unlike Unity.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
