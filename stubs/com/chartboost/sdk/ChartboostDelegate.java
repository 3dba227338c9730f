/*
 * Stand-in for Chartboost's ad SDK, an ad service that is not rebuilt here: the callbacks an app
 * overrides. Those it does not override do nothing.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Has no didCache or shouldDisplay callbacks, which the real delegate has, so nothing hears of
 * caching or can veto a show.
 */
public abstract class ChartboostDelegate {

    public void didDisplayInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didDismissRewardedVideo(String location) {
    }

    public void didCloseRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayMoreApps(String location) {
    }

    public void didClickMoreApps(String location) {
    }

    public void didDismissMoreApps(String location) {
    }

    public void didCloseMoreApps(String location) {
    }

    public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
    }
}
