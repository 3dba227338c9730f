/*
 * Holds a bundle id, amount and prices from game data. The start and end dates are kept as
 * unparsed strings.
 */
package com.ixdanix.spilsdk.gamedata.shop;

import com.ixdanix.spilsdk.gamedata.bundles.BundlePrice;

import java.util.ArrayList;

/**
 * A promotion of the shop: a bundle sold for other prices between two dates.
 */
public class Promotion {

    private int bundleId;
    private int amount;
    private ArrayList<BundlePrice> prices;
    private String startDate;
    private String endDate;
}
