/*
 * Checks event tracking from end to end against the test backend: the data sent with each event
 * and how replies reach listeners. It also covers holding events until a UID exists, queuing and
 * resending after a 10-second timeout without network, session start, heartbeat and stop events
 * around onResume and onPause, and special events whose replies reach Unity.
 */
package com.ixdanix.spilsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventTrackingTest extends BackendTestSupport {

    /**
     * Builds a bare event with only a name, for tests that care about when and how an event is
     * sent rather than its data.
     */
    private static Event named(String name) {
        Event event = new Event();
        event.setName(name);
        return event;
    }

    @Test
    public void trackedEventReachesBackendWithItsDataAndItsReplyReachesBothListeners() throws Exception {
        List<ResponseEvent> replies = new ArrayList<>();
        List<ResponseEvent> global = new ArrayList<>();
        // The global listener gets every reply, and the per-event listener passed to trackEvent
        // gets its own. The test expects both to fire for one event.
        sdk.setOnEventReceived(global::add);
        sdk.setPluginInformation("unity", "5.6");

        Event event = named("levelComplete");
        event.addCustomData("level", 3);
        sdk.trackEvent(event, replies::add);

        JSONObject data = awaitEvent("levelComplete").getJSONObject("data");
        assertEquals(3, data.getJSONObject("customData").getInt("level"));
        // Besides customData, every event carries these fields, added by the SDK. pluginName and
        // pluginVersion come from setPluginInformation above.
        for (String key : new String[]{"uid", "locale", "appVersion", "apiVersion", "pluginName", "pluginVersion",
                "os", "osVersion", "deviceModel", "packageName", "timezoneOffset", "tto", "sessionId"}) {
            assertTrue(key, data.has(key));
        }
        // The uid sent is the same one the SDK reports, which is the shared file UID since the
        // permission is granted in setup.
        assertEquals(sdk.getSpilUID(), data.getString("uid"));
        waitFor("the reply", () -> !replies.isEmpty());
        assertEquals("levelComplete", replies.get(0).getName());
        // Exactly one global reply shows that the reply was not delivered twice to the global
        // listener.
        assertEquals(1, global.size());
        assertTrue(sdk.getLog().contains("track_event levelComplete"));
    }

    @Test
    public void eventsWaitForTheUidAndAreSentInOrderOnceThePermissionIsAnswered() throws Exception {
        // Setup left writeExternalPermissionAsked false. Denying the permission makes getSharedUID
        // return null, so both events have to wait.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.trackEvent(named("first"), null);
        sdk.trackEvent(named("second"), null);
        // With the permission neither granted nor answered, the SDK has no UID to give.
        assertEquals(null, sdk.getSpilUID());

        // A denial sends getSharedUID to the preference UID. The two held events must then go out,
        // in the order they were tracked.
        sdk.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        awaitEvent("second");
        List<JSONObject> received = server.received();
        // The backend's full list is in arrival order, so indexes 0 and 1 show that first was sent
        // before second.
        assertEquals("first", received.get(0).getString("name"));
        assertEquals("second", received.get(1).getString("name"));
        assertEquals(sdk.getSpilUID(), received.get(0).getJSONObject("data").getString("uid"));
    }

    @Test
    public void eventWithoutReplyIn10SecondsIsQueuedAndSentAgainWhenTheNetworkComes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the send gets no reply.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<ResponseEvent> replies = new ArrayList<>();
        sdk.trackEvent(named("offline"), replies::add);

        // Running the main looper 10 seconds ahead fires the SDK's reply timeout. The listener
        // then gets a reply of type "queued" in place of a backend answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("queued", replies.get(0).getType());
        assertTrue(server.received().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast, not a timer, is what makes the SDK send its queued events
        // again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The resent event is marked queued, and the count of 1 shows the offline attempt never
        // reached the backend.
        assertTrue(awaitEvent("offline").getBoolean("queued"));
        assertEquals(1, server.received("offline").size());
    }

    @Test
    public void resumeAndPauseSendOneSessionWithHeartbeatsWhileRunning() throws Exception {
        sdk.onResume();
        assertTrue(sdk.isAppRunning());
        String sessionId = awaitEvent("sessionStart").getJSONObject("data").getString("sessionId");

        // One minute of looper time is enough for at least one heartBeat while the app is marked
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitEvent("heartBeat");

        // The sessionStop must carry the same sessionId as the sessionStart, so pause closes the
        // session that resume opened.
        sdk.onPause();
        assertFalse(sdk.isAppRunning());
        assertEquals(sessionId, awaitEvent("sessionStop").getJSONObject("data").getString("sessionId"));

        // Two minutes after the pause would hold two more heartbeats if they were still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        sdk.trackEvent(named("marker"), null);
        awaitEvent("marker");
        // The marker is tracked after the idle period. Waiting for it gives any heartbeat sent
        // before it time to reach the backend, and only the one heartbeat from the running period
        // may be there.
        assertEquals(1, server.received("heartBeat").size());
    }

    @Test
    public void specialEventReplyReachesUnity() throws Exception {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("step", "5");
        sdk.trackSpecialEvent("tutorialComplete", parameters);

        assertEquals("5", awaitEvent("tutorialComplete").getJSONObject("data").getJSONObject("customData").getString("step"));
        // The backend's reply is passed to Unity as a message starting with
        // "SpilSDK.OnResponseReceived" that names the event.
        waitFor("Unity's message", () -> unityMessages().stream()
                .anyMatch(m -> m.startsWith("SpilSDK.OnResponseReceived") && m.contains("tutorialComplete")));
    }
}
