/*
 * Drives the SDK the way a Unity game would, under Robolectric's test runner. It starts a local
 * BackendServer, grants storage permission, builds SpilActivity with a uniqueID extra and calls
 * the SDK's onCreate. It then registers a device, tracks a levelComplete event, pushes game data
 * and toggles notifications. Between steps it pumps the main looper, because backend replies are
 * posted there. Finally it prints every request the server recorded and every message logged under
 * the Unity tag, then stops the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixdanix.spilsdk.SpilActivity;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Does the host's part, a Unity game on Android, under Robolectric: launches SpilActivity, calls
 * its methods as the game's scripts would, and prints what the backend received and what Unity
 * was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Runs pending main-looper work in 10 ms steps until done returns true or 10 seconds pass.
     * DataSender posts replies to the main looper, and Robolectric runs that work only when it is
     * idled. A timeout returns quietly, so a step that never finishes shows only as missing
     * output.
     */
    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer server = BackendServer.start();
        server.pointSettingsAt(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SpilActivity activity = Robolectric.buildActivity(SpilActivity.class,
                new Intent(app, SpilActivity.class).putExtra("uniqueID", "welcome-1")).setup().get();
        SpilSdk.getInstance(activity).onCreate();

        activity.registerDevice("1234567890");
        // Registration is taken as finished once GCMUtils.getGCMID returns a value for the app.
        runMainLooperUntil(() -> GCMUtils.getGCMID(app) != null);

        HashMap<String, String> params = new HashMap<>();
        params.put("level", "3");
        params.put("score", "1200");
        activity.trackEvent("levelComplete", params);

        HashMap<String, String> gameData = new HashMap<>();
        gameData.put("lives", "5");
        gameData.put("lastLevel", "3");
        activity.updateGameData(gameData);

        activity.enableNotifications();
        activity.disableNotification();

        // Waits for two signs that the sends completed: a gameDataPush request at the server and a
        // Unity log line mentioning levelComplete.
        runMainLooperUntil(() -> !server.received("gameDataPush").isEmpty()
                && ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.contains("levelComplete")));

        System.out.println("== The backend received:");
        for (JSONObject request : server.received()) {
            System.out.println(request);
        }
        System.out.println("== UnitySendMessage was given:");
        // Messages for Unity are read back from Robolectric's log under the tag Unity, the same
        // tag the wait above checks.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(log.msg);
        }
        server.stop();
    }
}
