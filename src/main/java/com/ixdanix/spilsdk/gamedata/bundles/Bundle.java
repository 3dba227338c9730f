/*
 * Holds a bundle's id, name, prices and items as read from game data. SpilGameDataUtil.getBundle
 * finds it by id. The lists start empty, and the getters return them live.
 */
package com.ixdanix.spilsdk.gamedata.bundles;

import java.util.ArrayList;

/**
 * A bundle of items sold for its prices.
 */
public class Bundle {

    private int id;
    private String name;
    private ArrayList<BundlePrice> prices = new ArrayList<BundlePrice>();
    private ArrayList<BundleItem> items = new ArrayList<BundleItem>();

    public int getId() {
        return id;
    }

    public ArrayList<BundlePrice> getPrices() {
        return prices;
    }

    public ArrayList<BundleItem> getItems() {
        return items;
    }
}
