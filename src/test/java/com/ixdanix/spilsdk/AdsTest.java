/*
 * Drives ChartboostActivity through Robolectric and checks what it sends to Unity and to the
 * backend. show() initialises ads so the Chartboost SDK gets an app id. It then feeds the SDK a
 * show reply directly and builds the activity from the intent the SDK started, because Robolectric
 * only records started activities. The last two tests build the activity themselves without any ad
 * set up, to cover a missing cache and missing extras.
 */
package com.ixdanix.spilsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.ixdanix.spilsdk.ads.chartboost.ChartboostActivity;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdsTest extends BackendTestSupport {

    /** Initialises ads through the backend, then hands the SDK a show reply and starts what it started. */
    private ChartboostActivity show(String adType) throws Exception {
        sdk.advertisementInit();
        // advertisementInit returns before the backend's answer has been handled. Polling
        // Chartboost's static appId shows when Chartboost has been started.
        waitFor("Chartboost to start", () -> getStatic(Chartboost.class, "appId") != null);
        // The reply goes in through processResponseEvent, so the backend does not have to send it.
        // adType picks interstitial, rewardVideo or moreApps.
        sdk.processResponseEvent(ResponseEvent.fromJSON("{\"name\":\"advertisement\",\"action\":\"show\","
                + "\"data\":{\"provider\":\"chartboost\",\"adType\":\"" + adType + "\"}}"), null);
        // The intent is only recorded, not run. Checking its class name first makes a wrong target
        // fail here rather than inside buildActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChartboostActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, which is where the ad is
        // shown.
        return Robolectric.buildActivity(ChartboostActivity.class, started).setup().get();
    }

    private boolean unityGot(String type) {
        // Unity messages are JSON with a type field. Matching the exact quoted value keeps
        // "didLoadInterstitial" from also matching "didFailToLoadInterstitial".
        return unityMessages().stream().anyMatch(m -> m.contains("\"type\":\"" + type + "\""));
    }

    @Test
    public void interstitialIsShownThenClosedByBackPress() throws Exception {
        ChartboostActivity activity = show("interstitial");
        assertTrue(unityGot("didLoadInterstitial"));
        // Besides telling Unity, the load is tracked as a backend event whose customData names the
        // provider.
        assertEquals("Chartboost", awaitEvent("didLoadInterstitial").getJSONObject("data").getJSONObject("customData").getString("provider"));

        activity.onBackPressed();
        assertTrue(unityGot("didCloseInterstitial"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completedRewardVideoSendsTheRewardToUnity() throws Exception {
        ChartboostActivity activity = show("rewardVideo");
        // The test calls Chartboost's delegate itself to stand for a finished video, here with a
        // reward of 50.
        Chartboost.getDelegate().didCompleteRewardedVideo("Default", 50);

        String reward = unityMessages().stream().filter(m -> m.contains("\"name\":\"reward\"")).findFirst().get();
        // The Unity message starts with text before the JSON, so it is parsed from the first '{'.
        JSONObject response = new JSONObject(reward.substring(reward.indexOf('{')));
        assertEquals("50", response.getJSONObject("data").getJSONObject("eventData").getString("reward"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsClosesByBackPress() throws Exception {
        ChartboostActivity activity = show("moreApps");
        // A moreApps screen stays open after setup and only a back press finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showBeforeAnythingIsCachedFails() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartboostActivity.class).putExtra("adType", "interstitial");
        // No advertisementInit ran and the cache was cleared in setup, so showing an interstitial
        // has nothing to show and fails at once.
        ChartboostActivity activity = Robolectric.buildActivity(ChartboostActivity.class, intent).setup().get();
        assertTrue(unityGot("didFailToLoadInterstitial"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void extrasWithoutAnAdTypeLeaveTheActivityOpenWithNoAd() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartboostActivity.class).putExtra("location", "Default");
        ChartboostActivity activity = Robolectric.buildActivity(ChartboostActivity.class, intent).setup().get();
        // Without an adType the activity neither finishes nor reports a load or a failure to
        // Unity.
        assertFalse(activity.isFinishing());
        assertFalse(unityMessages().stream().anyMatch(m -> m.contains("Interstitial") || m.contains("RewardVideo")));
    }
}
