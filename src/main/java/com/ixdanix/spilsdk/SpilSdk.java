/*
 * Turns game calls into named events sent through the inherited trackEvent, and routes each
 * backend reply by its name. Config goes to ConfigUtil, game data to SpilGameDataUtil, and wallet
 * and inventory to PlayerDataUtil. Packages are stored in the package-named preferences for later
 * lookups, and advertisement replies start Chartboost or open ChartboostActivity. Most getters and
 * updaters delegate to those singletons, which all receive this instance's context.
 */
package com.ixdanix.spilsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.ads.chartboost.ChartBoostObject;
import com.ixdanix.spilsdk.ads.chartboost.ChartboostActivity;
import com.ixdanix.spilsdk.ads.chartboost.ChartboostUtil;
import com.ixdanix.spilsdk.config.ConfigUtil;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.events.EventActionListener;
import com.ixdanix.spilsdk.events.response.AdvertisementResponseEvent;
import com.ixdanix.spilsdk.events.response.GameObjectsResponseEvent;
import com.ixdanix.spilsdk.events.response.ResponseEvent;
import com.ixdanix.spilsdk.gamedata.SpilGameDataUtil;
import com.ixdanix.spilsdk.playerdata.PlayerDataCallbacks;
import com.ixdanix.spilsdk.playerdata.PlayerDataUtil;
import com.ixdanix.spilsdk.playerdata.player.UserProfile;
import com.ixdanix.spilsdk.playerdata.player.inventory.Inventory;
import com.ixdanix.spilsdk.playerdata.player.wallet.Wallet;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK a game talks to. Each request goes out as an event, and each reply from the backend is
 * handed on by its name to the part that owns it.
 */
public class SpilSdk extends SpilSdkBase {

    private final Context context;
    /**
     * Shared for parsing wallet and inventory and for turning the user profile and game data into
     * JSON for the caller.
     */
    private final Gson gson = new Gson();
    /**
     * Built with this instance so that player-data notices reach Unity through sendDataToUnity.
     */
    private final PlayerDataCallbacks playerDataCallbacks = new PlayerDataCallbacks(this);

    public SpilSdk(Context context) {
        super(context);
        this.context = context;
    }

    public PlayerDataCallbacks getPlayerDataCallbacks() {
        return playerDataCallbacks;
    }

    /**
     * A listener stored under listenerId gets the response, once; otherwise it is handled by its
     * name. The global listener gets every response from the backend once, on its first pass here.
     */
    @Override
    public void processResponseEvent(ResponseEvent responseEvent, String listenerId) {
        LoggingUtil.v("Called SpilSdk.processResponseEvent(ResponseEvent responseEvent, String listenerId)");

        // The global listener is called before the stored one is looked up. It therefore sees the
        // response even when a stored listener then consumes it.
        if (listenerId != null && globalEventActionListener != null) {
            globalEventActionListener.onResponse(responseEvent);
        }

        // Removing the listener makes it one-shot. A second response with the same id finds
        // nothing here and is handled by its name below.
        EventActionListener listener = listenerId != null ? actionListenerList.remove(listenerId) : null;
        if (listener != null) {
            listener.onResponse(responseEvent);
            return;
        }

        // A null name becomes empty because switching on a null String throws a
        // NullPointerException. Names not listed below are ignored.
        String name = responseEvent.getName() != null ? responseEvent.getName() : "";
        try {
            switch (name) {
                case "config":
                    ConfigUtil.processConfigJSON(responseEvent.data.toString(), context);
                    break;
                case "gameData":
                    SpilGameDataUtil.getInstance(context).processGameData(new GameObjectsResponseEvent(responseEvent));
                    break;
                case "playerData":
                    // A missing wallet or inventory key passes null for that part. Present ones
                    // are read by Gson from the org.json text.
                    Wallet wallet = responseEvent.data.has("wallet") ? gson.fromJson(responseEvent.data.getJSONObject("wallet").toString(), Wallet.class) : null;
                    Inventory inventory = responseEvent.data.has("inventory") ? gson.fromJson(responseEvent.data.getJSONObject("inventory").toString(), Inventory.class) : null;
                    PlayerDataUtil.getInstance(context).processPlayerData(wallet, inventory);
                    break;
                case "packages":
                    // Stores the reply's data text as it is. getAllPackages, getPackage and
                    // getPromotion read it back.
                    prefs().edit().putString("spilPackages", responseEvent.data.toString()).apply();
                    break;
                case "advertisement":
                    processAdvertisementResponse(new AdvertisementResponseEvent(responseEvent));
                    break;
            }
        } catch (JSONException e) {
            LoggingUtil.e("error processing response " + name + " " + e.getMessage());
        }
    }

    private void processAdvertisementResponse(AdvertisementResponseEvent advertisement) {
        ChartBoostObject chartBoostObject = advertisement.getChartBoostObject();
        // A reply without a Chartboost part or without an action does nothing.
        if (chartBoostObject == null || advertisement.getAction() == null) {
            return;
        }
        // The action is lowercased and trimmed, so " Show " counts as show. Actions other than
        // init and show are ignored.
        String action = advertisement.getAction().toLowerCase().trim();
        if (action.equals("init")) {
            ChartboostUtil.getInstance(context).startChartboost(chartBoostObject);
        } else if (action.equals("show")) {
            Intent intent = new Intent(context, ChartboostActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
            // that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("adType", chartBoostObject.getAdType());
            context.startActivity(intent);
        }
    }

    @Override
    public void sendDataToUnity(String result) {
        // Sends the string to the method OnResponseReceived of the Unity object SpilSDK.
        UnityPlayer.UnitySendMessage("SpilSDK", "OnResponseReceived", result);
    }

    @Override
    protected void advertisementInit() {
        // Sends a bare named event with no listener, so its reply comes back through
        // processResponseEvent by name.
        track("advertisementInit");
    }

    @Override
    public void requestConfig() {
        ConfigUtil.requestConfig(context);
    }

    @Override
    public String getConfigAll() {
        return ConfigUtil.getConfigAll(context);
    }

    @Override
    public String getConfigValue(String configKey) {
        return ConfigUtil.getConfigValue(configKey, context);
    }

    @Override
    public void requestPackages() {
        // The packages reply arrives later by name and is stored; until then getAllPackages
        // returns null.
        track("requestPackages");
    }

    @Override
    public String getAllPackages() {
        return prefs().getString("spilPackages", null);
    }

    @Override
    public String getPackage(String packageId) {
        // Searches the "packages" list of the stored reply by packageId. For example, with stored
        // {"packages":[{"packageId":"p1"}]}, getPackage("p1") returns {"packageId":"p1"}.
        return findPackageEntry("packages", "packageId", packageId);
    }

    @Override
    public String getPromotion(String triggerId) {
        // Same search, but in the "promotions" list, matched by triggerId.
        return findPackageEntry("promotions", "triggerId", triggerId);
    }

    /**
     * The entry of the stored packages reply's list whose key has the given value, or null.
     */
    private String findPackageEntry(String list, String key, String value) {
        String packages = getAllPackages();
        if (packages == null || value == null) {
            return null;
        }
        try {
            // optJSONArray gives null when the list is missing or is not an array; the loop guard
            // then returns null.
            JSONArray entries = new JSONObject(packages).optJSONArray(list);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                // Entries without the key yield null and never match. With duplicates, the first
                // match in list order wins.
                if (value.equals(entries.getJSONObject(i).optString(key, null))) {
                    return entries.getJSONObject(i).toString();
                }
            }
        } catch (JSONException e) {
            // Malformed stored text, or a list element that is not an object, ends the search with
            // null.
            LoggingUtil.e("error reading packages " + e.getMessage());
        }
        return null;
    }

    @Override
    public void requestPlayerData() {
        PlayerDataUtil.getInstance(context).requestPlayerData();
    }

    @Override
    public void requestGameData() {
        SpilGameDataUtil.getInstance(context).requestGameData();
    }

    @Override
    public String getUserProfile() {
        UserProfile userProfile = PlayerDataUtil.getInstance(context).getUserProfile();
        // A missing profile returns null rather than the text "null".
        return userProfile != null ? gson.toJson(userProfile) : null;
    }

    @Override
    public String getSpilGameData() {
        // Gson writes the text "null" when getGameData finds no stored or bundled data.
        return gson.toJson(SpilGameDataUtil.getInstance(context).getGameData());
    }

    @Override
    public String getWallet() {
        return PlayerDataUtil.getInstance(context).getWallet();
    }

    @Override
    public String getInventory() {
        return PlayerDataUtil.getInstance(context).getInventory();
    }

    @Override
    public void updateUserProfile(UserProfile userProfile) {
        PlayerDataUtil.getInstance(context).updateUserProfile(userProfile);
    }

    @Override
    public void addCurrencyToWallet(int currency, int amount, String source) {
        PlayerDataUtil.getInstance(context).updateWallet(currency, amount, source);
    }

    @Override
    public void subtractCurrencyFromWallet(int currency, int amount, String reason) {
        // The amount is negated, so subtracting 50 becomes updateWallet(currency, -50, reason).
        PlayerDataUtil.getInstance(context).updateWallet(currency, -amount, reason);
    }

    @Override
    public void addItemToInventory(int item, int amount, String source) {
        // Items are updated with the operation given as the word "add" or "subtract", not by a
        // signed amount.
        PlayerDataUtil.getInstance(context).updateInventoryWithItem(item, amount, "add", source);
    }

    @Override
    public void subtractItemFromInventory(int item, int amount, String reason) {
        PlayerDataUtil.getInstance(context).updateInventoryWithItem(item, amount, "subtract", reason);
    }

    @Override
    public void consumeBundle(int bundleId, String reason) {
        PlayerDataUtil.getInstance(context).updateInventoryWithBundle(bundleId, reason);
    }

    private void track(String name) {
        Event event = new Event();
        event.setName(name);
        // The null listener sends the reply to name-based handling in processResponseEvent.
        trackEvent(event, null);
    }

    private SharedPreferences prefs() {
        // The same package-named private preferences file that DataSender and SpilGameDataUtil
        // read.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
