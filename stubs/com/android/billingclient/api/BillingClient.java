/*
 * Stand-in for Google Play's billing client, which can't be had here. It has only the calls the
 * SDK makes. It knows no SKU, so every purchase goes unpriced, until a test's own call to
 * putSkuDetails gives one a price and currency.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static final class Builder {
        public BillingClient build() {
            return new BillingClient();
        }
    }

    private static final Map<String, SkuDetails> knownSkus = new ConcurrentHashMap<String, SkuDetails>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: lets the store know a SKU with its local price. */
    public static void putSkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        knownSkus.put(sku, new SkuDetails(sku, priceAmountMicros, priceCurrencyCode));
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, while the library's client
     * can fail to connect or lose the Play service.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * The SKU type in params is ignored here; the library's query asks Google Play for that type.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            if (knownSkus.containsKey(sku)) {
                details.add(knownSkus.get(sku));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }
}
