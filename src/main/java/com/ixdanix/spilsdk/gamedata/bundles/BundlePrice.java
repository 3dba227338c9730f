/*
 * Holds a currency id and a value, filled only by deserialization since it has no setters.
 */
package com.ixdanix.spilsdk.gamedata.bundles;

/**
 * What a bundle costs in one currency.
 */
public class BundlePrice {

    private int currencyId;
    private int value;

    public int getCurrencyId() {
        return currencyId;
    }

    public int getValue() {
        return value;
    }
}
