/*
 * Stand-in for the Unity engine, the host program, which is not rebuilt here: the activity a Unity
 * game runs in, a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Starts no Unity player, unlike Unity's activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
