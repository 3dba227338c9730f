/*
 * Groups the five lists of game data that SpilGameDataUtil stores as JSON and caches. Item and
 * bundle lookups read the getters.
 */
package com.ixdanix.spilsdk.gamedata;

import com.ixdanix.spilsdk.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.gamedata.items.Item;
import com.ixdanix.spilsdk.gamedata.shop.Promotion;
import com.ixdanix.spilsdk.gamedata.shop.Tab;

import java.util.ArrayList;

/**
 * The game's currencies, items, bundles, shop and promotions.
 */
public class SpilGameData {

    /**
     * The lists start empty so the constructor can keep one when it is given null.
     */
    private ArrayList<Currency> currencies = new ArrayList<Currency>();
    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayList<Bundle> bundles = new ArrayList<Bundle>();
    private ArrayList<Tab> shop = new ArrayList<Tab>();
    private ArrayList<Promotion> promotions = new ArrayList<Promotion>();

    /**
     * A list that is null keeps the empty one.
     */
    public SpilGameData(ArrayList<Currency> currencies, ArrayList<Item> items, ArrayList<Bundle> bundles, ArrayList<Tab> shop, ArrayList<Promotion> promotions) {
        if (currencies != null) this.currencies = currencies;
        if (items != null) this.items = items;
        if (bundles != null) this.bundles = bundles;
        if (shop != null) this.shop = shop;
        if (promotions != null) this.promotions = promotions;
    }

    /**
     * The getters return the live lists, not copies.
     */
    public ArrayList<Currency> getCurrencies() {
        return currencies;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public ArrayList<Bundle> getBundles() {
        return bundles;
    }
}
