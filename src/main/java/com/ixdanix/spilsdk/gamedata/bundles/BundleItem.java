/*
 * Holds an item id and a count, filled only by deserialization since it has no setters.
 */
package com.ixdanix.spilsdk.gamedata.bundles;

/**
 * An item a bundle gives, and how many of it.
 */
public class BundleItem {

    private int id;
    private int amount;

    public int getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }
}
