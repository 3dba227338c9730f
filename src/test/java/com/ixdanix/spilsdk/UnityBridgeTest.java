/*
 * Drives the SDK's Unity-facing activity under Robolectric and checks what reaches the test
 * backend and Unity: a notification confirmation taken from the launch intent, the registration id
 * on later events and game-data pushes, Unity event parameters with the reply forwarded to Unity,
 * the notification setting in app status reports, and local prices on purchases. Each test
 * launches the activity or creates the SDK, acts, then blocks on awaitEvent or waitFor until the
 * expected request or message is there. Counts and absences are checked only after such a wait, so
 * a request that comes late is still counted.
 */
package com.ixdanix.spilsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.IAP.IAPUtil;
import com.ixdanix.spilsdk.utils.gcm.GCMUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class UnityBridgeTest extends BackendTestSupport {

    /**
     * setup() takes the activity through create, start and resume, so whatever it does with the
     * intent's extras has happened before launch returns.
     */
    private SpilActivity launch(Intent intent) {
        return Robolectric.buildActivity(SpilActivity.class, intent).setup().get();
    }

    private SpilActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), SpilActivity.class));
    }

    /**
     * The caller's fields sit under data.customData; getJSONObject throws JSONException when
     * either level is missing, which fails the test.
     */
    private JSONObject customData(JSONObject event) throws Exception {
        return event.getJSONObject("data").getJSONObject("customData");
    }

    /**
     * Sends a marker event and waits for it, which gives a test a point after which it counts what
     * else was received.
     */
    private void trackAndAwait(String name) throws Exception {
        Event event = new Event();
        event.setName(name);
        sdk.trackEvent(event, null);
        awaitEvent(name);
    }

    @Test
    public void launchWithAUniqueIdConfirmsTheNotification() throws Exception {
        launch(new Intent(RuntimeEnvironment.getApplication(), SpilActivity.class).putExtra("uniqueID", "n-42"));
        assertEquals("n-42", customData(awaitEvent("notificationConfirmed")).getString("uniqueNotificationId"));
    }

    @Test
    public void launchWithoutAUniqueIdConfirmsNothing() throws Exception {
        launch();
        // Without the marker, the emptiness check below could pass only because nothing had
        // arrived yet; exactly one sessionStart also shows the launch sent its start once.
        trackAndAwait("marker");
        assertEquals(1, server.received("sessionStart").size());
        assertTrue(server.received("notificationConfirmed").isEmpty());
    }

    @Test
    public void registeredIdTravelsWithTheNextEventAndTheGameDataPush() throws Exception {
        SpilActivity activity = launch();
        activity.registerDevice("1234");
        // The assertions read the id back through GCMUtils instead of repeating the literal
        // "1234".
        waitFor("the registration id", () -> GCMUtils.getGCMID(activity) != null);
        trackAndAwait("afterRegister");
        assertEquals(GCMUtils.getGCMID(activity), server.received("afterRegister").get(0).getJSONObject("data").getString("gcmId"));

        // A null map goes first; the count of exactly one gameDataPush below checks that it sent
        // no push of its own.
        activity.updateGameData(null);
        HashMap<String, String> data = new HashMap<>();
        data.put("level", "5");
        data.put("score", "100");
        activity.updateGameData(data);
        // Two map entries give two objects, each stamped with the device's registration id and the
        // package name.
        JSONArray objects = awaitEvent("gameDataPush").getJSONArray("objects");
        assertEquals(2, objects.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(GCMUtils.getGCMID(activity), objects.getJSONObject(i).getString("deviceId"));
            assertEquals("com.ixdanix.spilsdk", objects.getJSONObject(i).getString("packageName"));
        }
        assertEquals(1, server.received("gameDataPush").size());
    }

    @Test
    public void unityTrackEventCarriesUidAndPackageAndItsReplyReachesUnity() throws Exception {
        SpilActivity activity = launch();
        HashMap<String, String> params = new HashMap<>();
        params.put("tab", "weapons");
        // The assertions below show the SDK adds uid and packageName to data next to the caller's
        // own tab parameter.
        activity.trackEvent("requestPackages", params);

        JSONObject data = awaitEvent("requestPackages").getJSONObject("data");
        assertEquals(sdk.getSpilUID(), data.getString("uid"));
        assertEquals("com.ixdanix.spilsdk", data.getString("packageName"));
        assertEquals("weapons", data.getString("tab"));
        // Unity messages here are a target, a colon and JSON; the prefix picks the one carrying
        // the packages reply, and its JSON is cut from the first brace on.
        String prefix = "SpilSDK.OnResponseReceived: {\"name\":\"packages\"";
        waitFor("Unity's message", () -> unityMessages().stream().anyMatch(m -> m.startsWith(prefix)));
        String message = unityMessages().stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        JSONObject reply = new JSONObject(message.substring(message.indexOf('{')));
        // The expected id comes from the packages data the backend answers requestPackages with.
        assertEquals("com.example.coins.small",
                reply.getJSONObject("data").getJSONArray("packages").getJSONObject(0).getString("packageId"));
    }

    @Test
    public void appStatusReportsWhetherNotificationsAreEnabled() throws Exception {
        SpilActivity activity = launch();
        // Each toggle is followed by sdk.onCreate, which sends the appStatus report read here; the
        // flag is read as a string.
        activity.disableNotification();
        sdk.onCreate();
        assertEquals("false", customData(awaitEvent("appStatus")).getString("notificationsEnabled"));

        activity.enableNotifications();
        sdk.onCreate();
        // The second report is read by index 1 only once two have arrived.
        waitFor("a second report", () -> server.received("appStatus").size() == 2);
        assertEquals("true", customData(server.received("appStatus").get(1)).getString("notificationsEnabled"));
    }

    @Test
    public void purchaseCarriesPriceAndCurrencyOnlyWhenBillingKnowsTheSku() throws Exception {
        sdk.onCreate();
        // Purchases are priced only once billing is connected; the stub BillingClient reports
        // setup through the main looper, and IAPUtil's static connected field is read by
        // reflection until it turns true.
        waitFor("billing to connect", () -> (Boolean) getStatic(IAPUtil.class, "connected"));
        // The stub keeps known SKUs in a static map that outlives this test; 1990000 micros
        // divided by 1,000,000 gives the expected "1.99".
        BillingClient.putSkuDetails("gems.100", 1990000L, "EUR");
        HashMap<String, String> known = new HashMap<>();
        known.put("skuId", "gems.100");
        HashMap<String, String> unknown = new HashMap<>();
        unknown.put("skuId", "gems.unknown");

        sdk.trackSpecialEvent("iapPurchased", known);
        JSONObject priced = customData(awaitEvent("iapPurchased"));
        assertEquals("1.99", priced.getString("localPrice"));
        assertEquals("EUR", priced.getString("localCurrency"));

        // gems.unknown was never put, so the stub's query returns no details for it, and the event
        // keeps skuId but gets no localPrice.
        sdk.trackSpecialEvent("iapPurchased", unknown);
        waitFor("the second purchase", () -> server.received("iapPurchased").size() == 2);
        JSONObject unpriced = customData(server.received("iapPurchased").get(1));
        assertEquals("gems.unknown", unpriced.getString("skuId"));
        assertFalse(unpriced.has("localPrice"));
    }
}
