/*
 * Gives every test a fresh SDK with the test BackendServer running and the app's settings pointed
 * at it. Static state that would otherwise carry over from an earlier test in the same JVM is
 * reset by reflection before SpilSdk.getInstance runs. The helpers let tests poll on the main
 * looper, read what the backend received and read what was sent to Unity.
 */
package com.ixdanix.spilsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.ixdanix.spilsdk.ads.chartboost.ChartboostUtil;
import com.ixdanix.spilsdk.gamedata.SpilGameDataUtil;
import com.ixdanix.spilsdk.playerdata.PlayerDataUtil;
import com.ixdanix.spilsdk.utils.IAP.IAPUtil;
import com.ixdanix.spilsdk.utils.session.SessionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Each test starts from a fresh SDK, with the stand-in backend running and the settings pointing
 * at it, and WRITE_EXTERNAL_STORAGE granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestSupport {

    protected BackendServer server;
    protected Activity activity;
    protected SpilSdk sdk;

    @Before
    public void startBackend() throws Exception {
        // These resets must come before SpilSdk.getInstance below, or the new instance would pick
        // up the previous test's started flag, singletons and session state.
        SpilSdkBase.resetContext();
        SpilSdkBase.started = false;
        SpilSdkBase.writeExternalPermissionAsked = false;
        // PlayerDataUtil's instance, its timeoutCheck and its lastReason are cleared together, so
        // no batching of wallet changes from an earlier test leaks into the next one.
        setStatic(PlayerDataUtil.class, "mInstance", null);
        setStatic(PlayerDataUtil.class, "timeoutCheck", 0L);
        setStatic(PlayerDataUtil.class, "lastReason", null);
        setStatic(SpilGameDataUtil.class, "mInstance", null);
        setStatic(ChartboostUtil.class, "mInstance", null);
        setStatic(SessionUtil.class, "running", false);
        setStatic(IAPUtil.class, "billingClient", null);
        setStatic(IAPUtil.class, "connected", false);
        setStatic(Chartboost.class, "appId", null);
        setStatic(Chartboost.class, "delegate", null);
        setStatic(Chartboost.class, "shown", null);
        ((Collection<?>) getStatic(Chartboost.class, "cached")).clear();

        // The server is started before the settings are pointed at it, because pointSettingsAt
        // needs the running server.
        server = BackendServer.start();
        server.pointSettingsAt(RuntimeEnvironment.getApplication());
        // With the permission granted, getSharedUID reads the UID file at once. Events then have a
        // UID and are sent without waiting for a permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is created from a resumed Activity built after all the resets and settings
        // above.
        sdk = SpilSdk.getInstance(activity);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Idling once before the first check runs work already posted to the main looper. A
        // condition that is true by then returns without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Network replies arrive on other threads and post back to the main looper. Each pass
            // sleeps briefly, then runs whatever they posted before checking again.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the backend received an event of that name, and returns the last one. */
    protected org.json.JSONObject awaitEvent(String name) throws Exception {
        waitFor(name, () -> !server.received(name).isEmpty());
        List<org.json.JSONObject> events = server.received(name);
        // When an event name was received more than once, the newest copy is returned.
        return events.get(events.size() - 1);
    }

    /** What UnitySendMessage was given, in order. */
    protected List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        // Messages to Unity are read from Robolectric's captured log under the tag "Unity", in the
        // order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible makes private static fields such as PlayerDataUtil's mInstance readable
        // and writable. The null target works only because the fields are static.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
