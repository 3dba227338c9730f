/*
 * Stand-in for Google Play's billing client (see BillingClient): a call's result code.
 */
package com.android.billingclient.api;

/**
 * Carries only a code, while the library's BillingResult also has a debug message.
 */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
