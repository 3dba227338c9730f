/*
 * initIAP must run first. It builds the billing client and records in the connected flag whether
 * setup succeeded. processIAPPurchaseEvent checks that flag. When billing is unusable it tracks
 * the event at once. Otherwise it asks for the SKU's details and tracks the event from the async
 * callback, after adding the price where it can. Both fields are static and shared by every
 * caller, so a later initIAP replaces the earlier client and starts its connection state over.
 */
package com.ixdanix.spilsdk.utils.IAP;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Connects to Google Play billing and adds a purchased SKU's local price and currency to its
 * iapPurchased event. The event is tracked whether billing knows the SKU or not.
 */
public class IAPUtil {

    private static BillingClient billingClient;
    /**
     * Starts false and becomes true only once setup answers OK. Purchases made before that answer
     * are tracked without a local price.
     */
    private static boolean connected = false;

    public static void initIAP(Context context) {
        LoggingUtil.v("Called IAPUtil.initIAP(Context context)");
        billingClient = BillingClient.newBuilder(context).build();
        // The connection is opened asynchronously. Until a listener method runs, connected keeps
        // its earlier value, which is false on first use.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK, such as billing being unavailable on the
                // device, leaves the flag false.
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    public static void processIAPPurchaseEvent(final Context context, final Event event, final String sku, HashMap<String, String> parameters) {
        LoggingUtil.v("Called IAPUtil.processIAPPurchaseEvent(Context context, Event event, String sku, HashMap<String, String> parameters)");
        // Without a client or a working connection there is no price to look up, so the event goes
        // out unchanged rather than being lost.
        if (billingClient == null || !connected) {
            SpilSdk.getInstance(context).trackEvent(event, null);
            return;
        }

        // The query asks for exactly one SKU, as an in-app product rather than a subscription.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed query or a null list skips enrichment, and the event is still tracked
                // below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        if (details.getSku().equals(sku)) {
                            // The price comes in micros, so a scale of 6 turns it into units. For
                            // example, 1990000 becomes 1.990000 and then "1.99". For 10000000,
                            // stripTrailingZeros gives 1E+1, and toPlainString is what turns that
                            // back into "10".
                            event.addCustomData("localPrice", BigDecimal.valueOf(details.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
                            event.addCustomData("localCurrency", details.getPriceCurrencyCode());
                        }
                    }
                }
                // This is outside the OK check, so the event is tracked once for every query
                // answer, whether or not the SKU was found.
                SpilSdk.getInstance(context).trackEvent(event, null);
            }
        });
    }
}
