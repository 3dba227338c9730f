/*
 * Keeps a tab's name and its entries as a raw Gson JsonArray.
 */
package com.ixdanix.spilsdk.gamedata.shop;

import com.google.gson.JsonArray;

/**
 * A tab of the shop, with its entries as the game data gives them.
 */
public class Tab {

    private String name;
    private JsonArray entries;
}
