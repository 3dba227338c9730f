/*
 * Shows one Chartboost ad full screen and passes what happens to it on to Unity and to SDK event
 * tracking. onCreate registers with Chartboost, asks ChartboostUtil to cache ad items and puts a
 * centered spinner on screen. It then reads the "adType" extra and installs a matching delegate
 * before calling the show method for the "Default" location. The delegate callbacks hide the
 * spinner, report through sendEvent or sendRewardsToUnity, and often ask ChartboostUtil to cache
 * the next ad of that kind. The fail, close, dismiss and completion callbacks finish the activity,
 * and the lifecycle overrides forward each stage to Chartboost.
 */
package com.ixdanix.spilsdk.ads.chartboost;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.response.ResponseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostActivity extends Activity {

    String TAG = "SpilSDK-Chartboost";

    ProgressBar progressBar;
    /**
     * Reward amount from didCompleteRewardedVideo, read by sendRewardsToUnity; it stays 0 until a
     * rewarded video completes.
     */
    int deltaOfCoins = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with Chartboost before any ad is cached or shown below.
        Chartboost.onCreate(this);
        ChartboostUtil.getInstance(this).cacheChartboostItems();

        final Activity activity = this;
        RelativeLayout adLayoutViewRl = new RelativeLayout(this);
        RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        adLp.setMargins(0, 0, 0, 0);

        // The spinner shows while the ad loads; display, fail and close callbacks hide it, while
        // moreApps callbacks never touch it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressParam =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParam);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        adLayoutViewRl.addView(progressBar);

        // The layout holds only the spinner; the ad itself is drawn by Chartboost on top of this
        // activity.
        setContentView(adLayoutViewRl, adLp);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key yields "", which falls through the switch.
            String adType = bundle.getString("adType", "");

            // An adType that is missing or matches no case sets no delegate and requests no ad.
            switch (adType) {
                case "interstitial": {
                    // Display keeps the activity open; fail, close and click all end it.
                    ChartboostDelegate delegate = new ChartboostDelegate() {
                        @Override
                        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {

                            Log.d(TAG, "Something went wrong with the request: " + error);
                            progressBar.setVisibility(View.GONE);

                            sendEvent("didFailToLoadInterstitial");
                            activity.finish();
                        }

                        public void didCloseInterstitial(String location) {
                            sendEvent("didCloseInterstitial");
                            // Caching the next interstitial is requested only after close or
                            // click, not after a failed load.
                            ChartboostUtil.getInstance(activity.getApplicationContext()).cacheInterstitial();
                            progressBar.setVisibility(View.GONE);
                            activity.finish();
                        }


                        public void didClickInterstitial(String location) {
                            // A click is reported under the name "didOpenInterstitial" and also
                            // ends the activity, leaving the advertiser's page to take over.
                            sendEvent("didOpenInterstitial");
                            ChartboostUtil.getInstance(activity.getApplicationContext()).cacheInterstitial();
                            progressBar.setVisibility(View.GONE);
                            activity.finish();
                        }

                        public void didDisplayInterstitial(String location) {
                            // Display is reported under the name "didLoadInterstitial".
                            sendEvent("didLoadInterstitial");
                            progressBar.setVisibility(View.GONE);
                        }
                    };
                    // The delegate is installed before the show call so callbacks from this show
                    // reach it.
                    Chartboost.setDelegate(delegate);
                    Chartboost.showInterstitial("Default");
                }
                break;
                case "rewardVideo":
                    // Every callback except display finishes the activity; only close and
                    // completion request a new rewarded video cache.
                    ChartboostDelegate rewardDelegate = new ChartboostDelegate() {


                        @Override
                        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                            Log.d(TAG, "Something went wrong with the request: " + error);
                            sendEvent("didFailToLoadRewardVideo");
                            progressBar.setVisibility(View.GONE);
                            activity.finish();
                        }

                        @Override
                        public void didDismissRewardedVideo(String location) {
                            sendEvent("didDismissRewardedVideo");
                            progressBar.setVisibility(View.GONE);

                            activity.finish();
                        }

                        @Override
                        public void didCloseRewardedVideo(String location) {
                            sendEvent("didCloseRewardedVideo");
                            progressBar.setVisibility(View.GONE);
                            ChartboostUtil.getInstance(activity.getApplicationContext()).cacheRewardVideo();
                            activity.finish();
                        }


                        @Override
                        public void didCompleteRewardedVideo(String location, int reward) {
                            // The reward is stored in the field first because sendRewardsToUnity
                            // takes no argument and reads deltaOfCoins; for a reward of 50, Unity
                            // receives "50". Completion sends no sendEvent, so nothing is tracked
                            // here, and the spinner is not hidden.
                            deltaOfCoins = reward;
                            sendRewardsToUnity();
                            ChartboostUtil.getInstance(activity.getApplicationContext()).cacheRewardVideo();
                            activity.finish();
                        }

                        public void didDisplayRewardedVideo(String location) {
                            Log.d(TAG, "Ad is available");
                            sendEvent("didDisplayRewardedVideo");
                            progressBar.setVisibility(View.GONE);
                        }

                    };

                    Chartboost.setDelegate(rewardDelegate);
                    Chartboost.showRewardedVideo("Default");
                    break;
                case "moreApps":
                    // Unlike the other ad types, these callbacks send nothing to Unity or to
                    // tracking; they only recache and finish.
                    ChartboostDelegate moreApps = new ChartboostDelegate() {
                        @Override
                        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
                            activity.finish();
                        }

                        @Override
                        public void didDismissMoreApps(String location) {
                            // Dismiss and close both request a new more apps cache before
                            // finishing; a failed load finishes without caching.
                            ChartboostUtil.getInstance(activity.getApplicationContext()).cacheMoreApps();
                            activity.finish();
                        }

                        @Override
                        public void didCloseMoreApps(String location) {
                            ChartboostUtil.getInstance(activity.getApplicationContext()).cacheMoreApps();
                            activity.finish();
                        }

                        // Click and display do nothing, so the activity stays open until a close,
                        // dismiss or failure arrives.
                        @Override
                        public void didClickMoreApps(String location) {

                        }

                        @Override
                        public void didDisplayMoreApps(String location) {
                        }
                    };
                    Chartboost.setDelegate(moreApps);

                    // Show a more apps interstitial
                    Chartboost.showMoreApps("Default");

                    break;
            }
        }
    }

    /**
     * Each lifecycle override calls super first and then the matching Chartboost method, keeping
     * the SDK in step with this activity's state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Chartboost.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Chartboost.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // If an interstitial is on screen, close it. Otherwise continue as normal.
        if (Chartboost.onBackPressed())
            return;
        else
            super.onBackPressed();
    }

    /**
     * Each action goes to Unity first and is then tracked as an SDK event with Chartboost as its
     * "provider".
     */
    private void sendEvent(String action) {
        // Unity gets the bare action as a ResponseEvent type, while tracking gets an Event named
        // by the same action.
        sendToUnity(action);
        Event event = new Event();
        event.setName(action);
        event.addCustomData("provider", "Chartboost");
        SpilSdk.getInstance(this).trackEvent(event, null);
    }

    /**
     * Only the type is set, so Unity sees a response whose type is the action string, such as
     * "didCloseRewardedVideo".
     */
    private void sendToUnity(String action) {
        ResponseEvent responseEvent = new ResponseEvent();
        responseEvent.setType(action);
        SpilSdk.getInstance(getApplicationContext()).sendDataToUnity(responseEvent.toJSONString());
        Log.d(TAG, responseEvent.toJSONString());
    }

    /**
     * Builds a reward response event containing the reward quantity and sends it to Unity.
     */
    private void sendRewardsToUnity() {

        // The value logged and sent is whatever didCompleteRewardedVideo last stored.
        Log.d(TAG, "Currency received! Value:" + deltaOfCoins);

        // Create reward event which contains the reward data.
        ResponseEvent responseEvent = new ResponseEvent();
        responseEvent.setName("reward");
        responseEvent.setType("reward");
        responseEvent.setAction("receive");

        // Currency name and id are sent as empty strings, and the reward is sent as text, not a
        // number.
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("currencyName", "");
            eventData.put("currencyId", "");
            eventData.put("reward", String.valueOf(deltaOfCoins));

        } catch (JSONException e) {
            // On a JSON error the trace is printed and the event is still sent with whatever
            // fields were added.
            e.printStackTrace();
        }

        // The reward fields are nested under the "eventData" key of the response.
        responseEvent.addData("eventData", eventData);

        // Unlike sendEvent, the reward goes only to Unity and is not tracked as an SDK event.
        SpilSdk.getInstance(getApplicationContext()).sendDataToUnity(responseEvent.toJSONString());
        Log.d(TAG, responseEvent.toJSONString());
    }
}
