/*
 * Wraps the Chartboost SDK behind one shared instance. It starts the SDK with an advertisement
 * reply's id and signature, then asks it to cache an interstitial, a rewarded video and more-apps,
 * all at the location "Default".
 */
package com.ixdanix.spilsdk.ads.chartboost;

import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

/**
 * Starts Chartboost with the app id and signature of an advertisement init reply, and caches the
 * "Default" location of each ad type.
 */
public class ChartboostUtil {

    private static ChartboostUtil mInstance = null;
    private Context context;

    public ChartboostUtil(Context context) {
        this.context = context;
    }

    /**
     * The context of the first call is kept; contexts passed later are ignored.
     */
    public static ChartboostUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChartboostUtil(context);
        }
        return mInstance;
    }

    public void startChartboost(ChartBoostObject chartBoostObject) {
        LoggingUtil.d("Starting Chartboost with app id " + chartBoostObject.getAppId());
        Chartboost.startWithAppId(context, chartBoostObject.getAppId(), chartBoostObject.getAppSignature());
        // Every start also requests the three caches, so a repeated init reply caches them again.
        cacheChartboostItems();
    }

    public void cacheChartboostItems() {
        cacheInterstitial();
        cacheRewardVideo();
        cacheMoreApps();
    }

    public void cacheInterstitial() {
        Chartboost.cacheInterstitial("Default");
    }

    public void cacheRewardVideo() {
        Chartboost.cacheRewardedVideo("Default");
    }

    public void cacheMoreApps() {
        Chartboost.cacheMoreApps("Default");
    }
}
