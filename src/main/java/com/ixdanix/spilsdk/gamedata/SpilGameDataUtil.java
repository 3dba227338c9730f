/*
 * Manages the game data behind one shared instance. requestGameData sends an event whose
 * "gameData" reply SpilSdk passes to processGameData. That step stores the data as JSON in the
 * package-named preferences and caches it. getGameData returns the cache, else the stored text,
 * else the bundled default, which it then stores. Item and bundle lookups go through getGameData.
 */
package com.ixdanix.spilsdk.gamedata;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.response.GameObjectsResponseEvent;
import com.ixdanix.spilsdk.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.gamedata.items.Item;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Requests the game data, stores the backend's reply in the package-named preferences and reads it
 * back, falling back to the bundled "defaultGameData.json".
 */
public class SpilGameDataUtil {

    private static SpilGameDataUtil mInstance = null;
    private Context context;
    private Gson gson = new Gson();
    private SharedPreferences prefs;
    // The parsed game data, kept so that item and bundle look-ups don't parse it again.
    private SpilGameData gameData;

    public SpilGameDataUtil(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static SpilGameDataUtil getInstance(Context context) {
        // The context from the first call is kept, as in PlayerDataUtil.
        if (mInstance == null) {
            mInstance = new SpilGameDataUtil(context);
        }
        return mInstance;
    }

    public void requestGameData() {
        Event event = new Event();
        event.setName("requestGameData");
        // No listener is passed, so the reply is routed by its name "gameData" in
        // SpilSdk.processResponseEvent.
        SpilSdk.getInstance(context).trackEvent(event, null);
    }

    public void processGameData(GameObjectsResponseEvent gameData) {
        SpilGameData spilGameData = new SpilGameData(gameData.getCurrencies(), gameData.getItems(),
                gameData.getBundles(), gameData.getShop(), gameData.getPromotions());
        prefs.edit().putString("spilGameData", gson.toJson(spilGameData)).apply();
        // Replacing the cache means the next getGameData returns the new data without reading
        // preferences again.
        this.gameData = spilGameData;
    }

    /**
     * The stored game data, else the bundled default, which is then stored. Null when neither can
     * be read.
     */
    public SpilGameData getGameData() {
        if (gameData != null) {
            return gameData;
        }
        String json = prefs.getString("spilGameData", null);
        if (json == null) {
            json = loadGameDataFromAssets();
            if (json == null) {
                return null;
            }
            // Stores the bundled default so later reads, including after a restart, take it from
            // preferences.
            prefs.edit().putString("spilGameData", json).apply();
        }
        gameData = gson.fromJson(json, SpilGameData.class);
        return gameData;
    }

    /**
     * Scans the items in order and returns the first with that id. For example, with items 1 and
     * 2, getItem(3) returns null; it also returns null when there is no data.
     */
    public Item getItem(int id) {
        SpilGameData gameData = getGameData();
        if (gameData != null) {
            for (Item item : gameData.getItems()) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Searches the bundles in the same way: first match by id, else null.
     */
    public Bundle getBundle(int id) {
        SpilGameData gameData = getGameData();
        if (gameData != null) {
            for (Bundle bundle : gameData.getBundles()) {
                if (bundle.getId() == id) {
                    return bundle;
                }
            }
        }
        return null;
    }

    private String loadGameDataFromAssets() {
        try {
            InputStream is = context.getAssets().open("defaultGameData.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset returns null, and getGameData then returns null.
            LoggingUtil.e("error reading defaultGameData.json " + e.getMessage());
            return null;
        }
    }
}
