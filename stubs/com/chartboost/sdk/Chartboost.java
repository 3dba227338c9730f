/*
 * Stand-in for Chartboost's ad SDK, an ad service that is not rebuilt here. It shows no ads: it
 * keeps which locations are cached once started with an app id, and answers a show through the
 * delegate, with a display for a cached location and a failure otherwise. The shown ad stays until
 * a back press closes it. Whoever plays the user completes a rewarded video through getDelegate().
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

    private static final String TAG = "Chartboost";
    private static String appId;
    private static final Set<String> cached = new HashSet<String>();
    private static ChartboostDelegate delegate;
    private static String shown;
    private static String shownLocation;

    /**
     * Keeps the id only and ignores context and signature, while the real SDK starts a session
     * with them.
     */
    public static void startWithAppId(Context context, String id, String appSignature) {
        Log.d(TAG, "started with app id " + id);
        appId = id;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void cacheInterstitial(String location) {
        cache("interstitial", location);
    }

    public static void cacheRewardedVideo(String location) {
        cache("rewardedVideo", location);
    }

    public static void cacheMoreApps(String location) {
        cache("moreApps", location);
    }

    public static void showInterstitial(String location) {
        if (show("interstitial", location)) {
            delegate.didDisplayInterstitial(location);
        } else {
            delegate.didFailToLoadInterstitial(location, error());
        }
    }

    public static void showRewardedVideo(String location) {
        if (show("rewardedVideo", location)) {
            delegate.didDisplayRewardedVideo(location);
        } else {
            delegate.didFailToLoadRewardedVideo(location, error());
        }
    }

    public static void showMoreApps(String location) {
        if (show("moreApps", location)) {
            delegate.didDisplayMoreApps(location);
        } else {
            delegate.didFailToLoadMoreApps(location, error());
        }
    }

    /**
     * Closes a shown ad through the delegate and returns true; returns false when none is shown.
     */
    public static boolean onBackPressed() {
        if (shown == null) {
            return false;
        }
        String type = shown;
        String location = shownLocation;
        shown = null;
        if (type.equals("interstitial")) {
            delegate.didCloseInterstitial(location);
        } else if (type.equals("rewardedVideo")) {
            delegate.didCloseRewardedVideo(location);
        } else {
            delegate.didCloseMoreApps(location);
        }
        return true;
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate " + activity);
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity);
    }

    /**
     * An ad shown in the destroyed activity goes with it.
     */
    public static void onDestroy(Activity activity) {
        shown = null;
    }

    /**
     * Only records the location, with no callback, while the real SDK fetches an ad and reports
     * the result to the delegate.
     */
    private static void cache(String type, String location) {
        if (appId != null) {
            cached.add(type + "/" + location);
        }
    }

    private static boolean show(String type, String location) {
        if (!cached.remove(type + "/" + location)) {
            return false;
        }
        shown = type;
        shownLocation = location;
        return true;
    }

    private static CBError.CBImpressionError error() {
        return appId == null ? CBError.CBImpressionError.SESSION_NOT_STARTED : CBError.CBImpressionError.NO_AD_FOUND;
    }
}
