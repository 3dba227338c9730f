/*
 * Keeps the player's wallet and inventory as one profile that is cached in memory and stored as
 * JSON in the app's shared preferences. The profile is seeded from a bundled asset on first use
 * and labelled with names and types from the game data. Changes to currencies, items and bundles
 * are checked and applied to the cached profile, and in most paths they are saved and reported
 * through the SDK's player data callbacks before being sent as "updatePlayerData" events.
 * requestPlayerData sends the stored offsets, and processPlayerData merges the wallet and
 * inventory that come back. For client logic, wallet events are batched by reason, using a pending
 * reason kept in memory and preferences plus a static timestamp.
 */
package com.ixdanix.spilsdk.playerdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.events.Event;
import com.ixdanix.spilsdk.gamedata.SpilGameData;
import com.ixdanix.spilsdk.gamedata.SpilGameDataUtil;
import com.ixdanix.spilsdk.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.gamedata.items.Item;
import com.ixdanix.spilsdk.playerdata.player.UserProfile;
import com.ixdanix.spilsdk.playerdata.player.inventory.Inventory;
import com.ixdanix.spilsdk.playerdata.player.inventory.PlayerItem;
import com.ixdanix.spilsdk.playerdata.player.wallet.PlayerCurrency;
import com.ixdanix.spilsdk.playerdata.player.wallet.Wallet;
import com.ixdanix.spilsdk.utils.error.ErrorCodes;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerDataUtil {

    /**
     * Single shared instance created by the first getInstance call, holding that call's context
     * from then on.
     */
    private static PlayerDataUtil mInstance = null;
    private Context            context    = null;
    private Gson               gson;
    private SharedPreferences  prefs;
    /**
     * Cached profile: getUserProfile fills it and updateUserProfile replaces it, and most methods
     * change this same object in place before saving it.
     */
    private UserProfile        userProfile;
    /**
     * Time in milliseconds when the last batched client wallet event was sent; it starts at zero,
     * so the first ten-second check after process start always passes.
     */
    private static long        timeoutCheck;
    /**
     * In-memory copy of the pending wallet reason; it stays null until saveLastReason runs, and
     * while it is null every read goes to the "lastReason" preference.
     */
    private static String      lastReason;

    public PlayerDataUtil(Context context) {
        this.context = context;
        this.gson = new Gson();
        // Preferences file named after the app's package and private to the app; it holds the
        // profile JSON, the walletInit flag and the pending reason.
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the shared instance, creating it on the first call; the context passed on later
     * calls is ignored.
     */
    public static PlayerDataUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PlayerDataUtil(context);
        }
        return mInstance;
    }

    /**
     * Asks for player data by tracking a "requestPlayerData" event with the stored wallet and
     * inventory offsets. If no profile loads, the event goes out with no custom data; a JSON error
     * is only printed, so the event is tracked in every case.
     */
    public void requestPlayerData() {

        Event event = new Event();
        event.setName("requestPlayerData");

        try {
            UserProfile userProfile = getUserProfile();

            if (userProfile != null) {
                JSONObject walletObject = new JSONObject();
                walletObject.put("offset", userProfile.getWallet().getOffset());
                event.addCustomData("wallet", walletObject);

                JSONObject inventoryObject = new JSONObject();
                inventoryObject.put("offset", userProfile.getInventory().getOffset());
                event.addCustomData("inventory", inventoryObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SpilSdk.getInstance(context).trackEvent(event, null);
    }

    /**
     * Merges a received wallet and inventory into the stored profile, saves it and fires the
     * callbacks; when no profile can be loaded, nothing happens here.
     */
    public void processPlayerData(Wallet wallet, Inventory inventory) {

        boolean updated = false;
        UserProfile userProfile = getUserProfile();

        if (userProfile != null) {

            // All local deltas are cleared first, so changes made before this response stop
            // counting as pending and the next wallet event lists currencies by fresh deltas only.
            for (int i = 0; i < userProfile.getWallet().getCurrencies().size(); i++) {
                userProfile.getWallet().getCurrencies().get(i).setDelta(0);
            }

            // Updates the current wallet with the incoming data
            if (wallet != null) {

                // walletInit stays false until the first wallet arrives; that first wallet only
                // sets the flag, offset and logic, and its balances are not merged.
                boolean initialised = prefs.getBoolean("walletInit", false);

                // Balances merge only when the incoming offset is newer and the wallet carries
                // currencies: local offset 4 with incoming offset 4 merges nothing, though offset
                // and logic are still copied below.
                if (initialised && (userProfile.getWallet().getOffset() < wallet.getOffset()) && !wallet.getCurrencies().isEmpty()) {
                    for (int i = 0; i < wallet.getCurrencies().size(); i++) {
                        for (int j = 0; j < userProfile.getWallet().getCurrencies().size(); j++) {

                            // Currencies are matched by id. Under CLIENT logic the incoming delta
                            // is added to the local balance, under SERVER logic the incoming
                            // balance replaces it, and any other logic value changes nothing.
                            if (wallet.getLogic().equals("CLIENT")) {
                                if (userProfile.getWallet().getCurrencies().get(j).getId() ==
                                        wallet.getCurrencies().get(i).getId()) {
                                    if (wallet.getCurrencies().get(i).getDelta() != 0) {
                                        int updatedBalance = userProfile.getWallet().getCurrencies().get(j).getCurrentBalance() + wallet.getCurrencies().get(i).getDelta();

                                        // The balance is floored at zero: local 5 with incoming
                                        // delta -8 gives -3, which is stored as 0.
                                        if (updatedBalance < 0) {
                                            updatedBalance = 0;
                                        }

                                        userProfile.getWallet().getCurrencies().get(j).setCurrentBalance(updatedBalance);
                                        updated = true;
                                    }
                                }
                            } else if (wallet.getLogic().equals("SERVER")) {
                                if (userProfile.getWallet().getCurrencies().get(j).getId() ==
                                        wallet.getCurrencies().get(i).getId()) {
                                    userProfile.getWallet().getCurrencies().get(j).setCurrentBalance(wallet.getCurrencies().get(i).getCurrentBalance());
                                    userProfile.getWallet().getCurrencies().get(j).setDelta(0);
                                    updated = true;
                                }
                            }
                        }
                    }
                }

                if (!initialised) {
                    prefs.edit().putBoolean("walletInit", true).apply();
                }

                // Offset and logic are taken even when balances were not merged, so a later
                // response with the same offset is skipped.
                userProfile.getWallet().setOffset(wallet.getOffset());
                userProfile.getWallet().setLogic(wallet.getLogic());

            } else {
                // A missing wallet is reported as a load failure, but processing goes on with the
                // inventory, the save and the callbacks.
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.LoadFailed);
            }

            if (inventory != null) {
                // The inventory is replaced whole and counts as an update only when its offset
                // differs from the local one, in either direction.
                if (userProfile.getInventory().getOffset() != inventory.getOffset()) {
                    updated = true;
                }
                userProfile.setInventory(inventory);
            }

            updateUserProfile(userProfile);

            if (updated) {
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataUpdated();
            }

            // playerDataAvailable fires after every processed response, whether or not anything
            // changed.
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataAvailable();
        }
    }

    /**
     * Returns the cached profile, or builds it from the "spilUserProfile" preference, or failing
     * that from the bundled default asset. Currency and item names and types are copied in from
     * game data by id. Without game data a load error is sent, null is returned and nothing is
     * cached, so the next call tries again.
     */
    public UserProfile getUserProfile() {
        UserProfile loadedProfile;

        if (userProfile != null) {
            return userProfile;
        }

        String spilUserProfile = prefs.getString("spilUserProfile", null);
        SpilGameData spilGameData = SpilGameDataUtil.getInstance(context).getGameData();

        if (spilUserProfile != null) {
            loadedProfile = gson.fromJson(spilUserProfile, UserProfile.class);

            if (spilGameData != null) {
                // Sets the names and types for all currencies
                for (int i = 0; i < loadedProfile.getWallet().getCurrencies().size(); i++) {
                    for (int j = 0; j < spilGameData.getCurrencies().size(); j++) {
                        if (spilGameData.getCurrencies().get(j).getId() == loadedProfile.getWallet().getCurrencies().get(i).getId()) {
                            loadedProfile.getWallet().getCurrencies().get(i).setName(spilGameData.getCurrencies().get(j).getName());
                            loadedProfile.getWallet().getCurrencies().get(i).setType(spilGameData.getCurrencies().get(j).getType());
                        }
                    }
                }

                // Sets the names and types for all items
                for (int i = 0; i < loadedProfile.getInventory().getItems().size(); i++) {
                    for (int j = 0; j < spilGameData.getItems().size(); j++) {
                        if (spilGameData.getItems().get(j).getId() == loadedProfile.getInventory().getItems().get(i).getId()) {
                            loadedProfile.getInventory().getItems().get(i).setName(spilGameData.getItems().get(j).getName());
                            loadedProfile.getInventory().getItems().get(i).setType(spilGameData.getItems().get(j).getType());
                        }
                    }
                }

                this.userProfile = loadedProfile;
                return loadedProfile;
            } else {
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.LoadFailed);
                return null;
            }
        } else {
            spilUserProfile = loadPlayerDataFromAssets();

            if (spilUserProfile != null) {
                // The asset JSON is stored before game data is checked, so a retry after a failure
                // takes the preferences branch.
                prefs.edit().putString("spilUserProfile", spilUserProfile).apply();
                loadedProfile = gson.fromJson(spilUserProfile, UserProfile.class);

                if (spilGameData != null) {
                    // Sets the names and types for all currencies
                    for (int i = 0; i < loadedProfile.getWallet().getCurrencies().size(); i++) {
                        for (int j = 0; j < spilGameData.getCurrencies().size(); j++) {
                            if (spilGameData.getCurrencies().get(j).getId() == loadedProfile.getWallet().getCurrencies().get(i).getId()) {
                                loadedProfile.getWallet().getCurrencies().get(i).setName(spilGameData.getCurrencies().get(j).getName());
                                loadedProfile.getWallet().getCurrencies().get(i).setType(spilGameData.getCurrencies().get(j).getType());
                            }
                        }
                    }

                    // Sets the names and types for all items
                    for (int i = 0; i < loadedProfile.getInventory().getItems().size(); i++) {
                        for (int j = 0; j < spilGameData.getItems().size(); j++) {
                            if (spilGameData.getItems().get(j).getId() == loadedProfile.getInventory().getItems().get(i).getId()) {
                                loadedProfile.getInventory().getItems().get(i).setName(spilGameData.getItems().get(j).getName());
                                loadedProfile.getInventory().getItems().get(i).setType(spilGameData.getItems().get(j).getType());
                            }
                        }
                    }

                    this.userProfile = loadedProfile;
                    return loadedProfile;
                } else {
                    SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.LoadFailed);
                    return null;
                }
            } else {
                // Reached when the asset could not be opened or read and loadPlayerDataFromAssets
                // returned null.
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.LoadFailed);
                return null;
            }
        }
    }

    /**
     * Writes the whole profile as JSON and makes it the cached one; apply writes in the
     * background, and local changes persist only by passing through here.
     */
    public void updateUserProfile(UserProfile userProfile) {
        prefs.edit().putString("spilUserProfile", gson.toJson(userProfile)).apply();
        this.userProfile = userProfile;
    }

    /**
     * Returns the wallet as a JSON string. When no profile loads, getUserProfile has already sent
     * LoadFailed, so the caller receives WalletNotFound as a second error.
     */
    public String getWallet() {
        UserProfile userProfile = getUserProfile();
        if (userProfile != null) {
            Wallet wallet = userProfile.getWallet();
            return gson.toJson(wallet);
        } else {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.WalletNotFound);
            return null;
        }
    }

    /**
     * Same as getWallet for the inventory; a missing profile yields LoadFailed followed by
     * InventoryNotFound.
     */
    public String getInventory() {
        UserProfile userProfile = getUserProfile();
        if (userProfile != null) {
            Inventory inventory = userProfile.getInventory();
            return gson.toJson(inventory);
        } else {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.InventoryNotFound);
            return null;
        }
    }

    /**
     * Finds the first wallet currency with this id and returns it through a Gson round trip, or
     * null when there is no profile or no such currency.
     */
    private PlayerCurrency getPlayerCurrency(int currencyId) {
        UserProfile userProfile = getUserProfile();
        if (userProfile != null) {
            Wallet wallet = userProfile.getWallet();

            // A copy is returned: a change reaches the wallet only when the caller writes it back
            // with updateCurrency.
            for (int i = 0; i < wallet.getCurrencies().size(); i++) {
                if (wallet.getCurrencies().get(i).getId() == currencyId) {
                    return gson.fromJson(gson.toJson(wallet.getCurrencies().get(i)), PlayerCurrency.class);
                }
            }
        }
        return null;
    }

    /**
     * Applies a signed change to one currency. Checks run in order: valid id and reason, then
     * profile, then currency, then a non-negative result; any failure sends one error and changes
     * nothing.
     */
    public void updateWallet(int currencyId, int delta, String reason) {

        LoggingUtil.d("Update wallet: id: " + currencyId + " delta: " + delta + " reason: " + reason);

        if ((currencyId <= 0) || (reason == null)) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.CurrencyOperation);
            return;
        }

        UserProfile userProfile = getUserProfile();

        if (userProfile == null) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.WalletNotFound);
            return;
        }

        PlayerCurrency currency = getPlayerCurrency(currencyId);

        if (currency == null) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.CurrencyNotFound);
            return;
        }

        int currentBalance = currency.getCurrentBalance();
        int updatedBalance = currentBalance + delta;

        // An overdraw is rejected, not floored: balance 3 with delta -5 sends NotEnoughCurrency.
        if (updatedBalance < 0) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.NotEnoughCurrency);
        } else {

            // The delta accumulates changes not yet merged by processPlayerData. When the changes
            // cancel out, the latest delta is stored instead of zero: a pending +5 followed by
            // delta -5 stores -5, so the currency still shows as changed in the next wallet event.
            int updatedDelta = currency.getDelta() + delta;

            if (updatedDelta == 0)
                updatedDelta = delta;

            currency.setDelta(updatedDelta);
            currency.setCurrentBalance(updatedBalance);

            // Client logic batches by reason. While the reason matches the pending one, or none is
            // pending, the change is saved and reported at once, but a wallet event goes out at
            // most once per ten seconds and a held-back change leaves its reason pending.
            if (userProfile.getWallet().getLogic().equals("CLIENT")) {
                if (getLastReason().equals(reason) || getLastReason().equals("")) {
                    userProfile.getWallet().updateCurrency(currency);
                    updateUserProfile(userProfile);
                    SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataUpdated();

                    long currentTime = System.currentTimeMillis();
                    // Example: a change at 0 s sends an event and clears the reason. Another with
                    // the same reason at 3 s is only saved, and its reason is kept. One at 12 s
                    // sends the wallet with the accumulated deltas.
                    if (currentTime - timeoutCheck > 10000L) {
                        timeoutCheck = System.currentTimeMillis();
                        sendUpdatePlayerDataEvent(userProfile.getWallet(), reason);
                        saveLastReason("");
                    } else {
                        saveLastReason(reason);
                    }
                } else {
                    // A different reason first flushes the pending one: the wallet is sent under
                    // the old reason before this change is applied, then sent again under the new
                    // reason, and nothing is left pending. timeoutCheck is not changed on this
                    // path.
                    String previousReason = getLastReason();
                    sendUpdatePlayerDataEvent(userProfile.getWallet(), previousReason);
                    userProfile.getWallet().updateCurrency(currency);
                    sendUpdatePlayerDataEvent(userProfile.getWallet(), reason);
                    saveLastReason("");
                    updateUserProfile(userProfile);
                    SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataUpdated();
                }
            } else {
                // Under any other logic the change lands in the cached wallet and is sent, but it
                // is not saved to preferences and no updated callback fires from here.
                userProfile.getWallet().updateCurrency(currency);
                sendUpdatePlayerDataEvent(userProfile.getWallet(), reason);
            }
        }
    }

    /**
     * Adds or subtracts an amount of one game item, then saves, fires playerDataUpdated and sends
     * an event with the item and reason. The profile is checked before the arguments, so a missing
     * profile reports LoadFailed rather than ItemOperation.
     */
    public void updateInventoryWithItem(int itemId, int amount, String action, String reason) {

        LoggingUtil.d("Update inventory: id: " + itemId + " amount: " + amount + " reason: " + reason);

        UserProfile userProfile = getUserProfile();

        if (userProfile == null) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.LoadFailed);
            return;
        }

        Item gameItem = SpilGameDataUtil.getInstance(context).getItem(itemId);

        if ((gameItem == null) || (itemId <= 0) || (action == null) || (reason == null)) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.ItemOperation);
            return;
        }

        // Create a playerItem from the gameItem
        PlayerItem item = new PlayerItem();
        item.setId(gameItem.getId());
        item.setName(gameItem.getName());
        item.setType(gameItem.getType());

        PlayerItem inventoryItem = null;

        // Check if item with id already exists in inventory
        for (int i = 0; i < userProfile.getInventory().getItems().size(); i++) {
            // The loop does not stop at a match, so when ids are duplicated the last matching
            // entry is the one changed.
            if (userProfile.getInventory().getItems().get(i).getId() == item.getId()) {
                inventoryItem = userProfile.getInventory().getItems().get(i);
            }
        }

        if (inventoryItem != null) {
            // Item does exist in inventory

            int inventoryItemAmount = inventoryItem.getAmount();

            // An action other than "add" or "subtract" leaves an existing amount as it is and adds
            // no new item, yet the profile is still saved and the event still sent.
            if (action.equals("add")) {
                inventoryItemAmount = inventoryItemAmount + amount;
            } else if (action.equals("subtract")) {
                inventoryItemAmount = inventoryItemAmount - amount;
                // More than the player owns can't be subtracted: nothing is saved or sent.
                if (inventoryItemAmount < 0) {
                    SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.ItemAmountToLow);
                    return;
                }
            }

            inventoryItem.setAmount(inventoryItemAmount);
            userProfile.getInventory().updateItem(inventoryItem);

        } else {
            // Item does not yet exist in inventory

            if (action.equals("add")) {
                // A new item takes the amount exactly as passed in.
                item.setAmount(amount);
                userProfile.getInventory().getItems().add(item);
            } else if (action.equals("subtract")) {
                // Subtracting an item the player doesn't hold fails the same way as subtracting
                // too many.
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.ItemAmountToLow);
                return;
            }

        }

        updateUserProfile(userProfile);
        SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataUpdated();

        // The event's item is the new PlayerItem built from game data; its amount is set only when
        // the item was newly added.
        sendUpdatePlayerDataEvent(userProfile, item, reason);
    }

    /**
     * Buys a bundle: deducts each price from the wallet, adds the bundle's items to the inventory
     * and saves the profile, then one second later sends an event with wallet, inventory and
     * bundle.
     */
    public void updateInventoryWithBundle(int bundleId, String reason) {

        LoggingUtil.d("Consume bundle: id: " + bundleId + " reason: " + reason);

        UserProfile userProfile = getUserProfile();

        if (userProfile == null) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.LoadFailed);
            return;
        }

        // Any pending client wallet reason is flushed first, even if the bundle then proves
        // invalid.
        if (!getLastReason().equals("")) {
            String previousReason = getLastReason();
            sendUpdatePlayerDataEvent(userProfile.getWallet(), previousReason);
            saveLastReason("");
        }

        Bundle bundle = SpilGameDataUtil.getInstance(context).getBundle(bundleId);

        if ((bundle == null) || (bundleId <= 0) || (reason == null)) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.BundleOperation);
            return;
        }

        // First check if player has enough currency

        ArrayList<PlayerCurrency> tempCurrency = new ArrayList<PlayerCurrency>();

        // Prices are checked on copies gathered in tempCurrency, and the wallet is written only
        // after every price passes, so a failed purchase leaves the balances unchanged.
        for (int i = 0; i < bundle.getPrices().size(); i++) {

            PlayerCurrency currency = getPlayerCurrency(bundle.getPrices().get(i).getCurrencyId());

            // A currency priced twice goes on from the copy its first price was taken from.
            for (int j = 0; j < tempCurrency.size(); j++) {
                // Example: a balance of 100 with prices of 30 and 50 in that currency drops to 70
                // and then to 20; a third price of 40 would fail the purchase.
                if ((currency != null) && (tempCurrency.get(j).getId() == currency.getId())) {
                    currency = tempCurrency.get(j);
                }
            }

            // A price in a currency missing from the wallet aborts the purchase.
            if (currency == null) {
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.CurrencyNotFound);
                return;
            }

            int currentBalance = currency.getCurrentBalance();
            int updatedBalance = currentBalance - bundle.getPrices().get(i).getValue();

            if (updatedBalance < 0) {
                SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataError(ErrorCodes.NotEnoughCurrency);
                return;
            } else {

                // This follows the same delta rule as updateWallet: when the pending delta and the
                // price cancel out, the negated price alone is stored.
                int updatedDelta = -bundle.getPrices().get(i).getValue() + currency.getDelta();

                if (updatedDelta == 0)
                    updatedDelta = -bundle.getPrices().get(i).getValue();

                currency.setDelta(updatedDelta);
                currency.setCurrentBalance(updatedBalance);

                tempCurrency.add(currency);
            }
        }

        userProfile.getWallet().updateCurrency(tempCurrency);

        // The player had enough currency and the currency is successfully updated, now update the items in the inventory

        for (int i = 0; i < bundle.getItems().size(); i++) {

            // Get the gameItem from the gameData
            Item gameItem = SpilGameDataUtil.getInstance(context).getItem(bundle.getItems().get(i).getId());
            // Bundle items missing from game data are skipped without an error.
            if (gameItem != null) {

                // Create a playerItem from the gameItem
                PlayerItem item = new PlayerItem();
                item.setId(gameItem.getId());
                item.setName(gameItem.getName());
                item.setType(gameItem.getType());

                PlayerItem inventoryItem = null;

                // Check if item with id already exists in inventory
                for (int j = 0; j < userProfile.getInventory().getItems().size(); j++) {
                    if (userProfile.getInventory().getItems().get(j).getId() == item.getId()) {
                        // As in updateInventoryWithItem, the last entry with a matching id is the
                        // one that grows.
                        inventoryItem = userProfile.getInventory().getItems().get(j);
                    }
                }

                if (inventoryItem != null) {
                    // Item does exist in inventory

                    int inventoryItemAmount = inventoryItem.getAmount();
                    inventoryItemAmount = inventoryItemAmount + bundle.getItems().get(i).getAmount();

                    inventoryItem.setAmount(inventoryItemAmount);
                    userProfile.getInventory().updateItem(inventoryItem);

                } else {
                    // Item does not yet exist in inventory
                    item.setAmount(bundle.getItems().get(i).getAmount());
                    userProfile.getInventory().getItems().add(item);
                }
            }
        }

        updateUserProfile(userProfile);

        // playerDataUpdated fires only under client logic, though the profile is saved under any
        // logic.
        if (userProfile.getWallet().getLogic().equals("CLIENT")) {
            SpilSdk.getInstance(context).getPlayerDataCallbacks().playerDataUpdated();
        }

        // Send the update event after a one second delay
        Handler handler = new Handler(Looper.getMainLooper());
        // The task runs on the main thread and reads the profile when it runs, so changes made to
        // the same cached profile within that second are sent too.
        handler.postDelayed(new Runnable() {
            public void run() {
                sendUpdatePlayerDataEvent(userProfile, bundle, reason);
            }
        }, 1000);
    }

    /**
     * Reads the bundled defaultPlayerData.json as UTF-8 text, or returns null when it can't be
     * opened or read. The buffer size comes from available(), and one read fills it.
     */
    private String loadPlayerDataFromAssets() {
        String json = null;
        try {
            InputStream is = context.getAssets().open("defaultPlayerData.json");
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Sends the wallet with its offset and reason. Only currencies with a non-zero delta are
     * listed, or all of them when none has one: deltas 0, -5 and 0 send only the second currency.
     * Errors are printed, and the event is tracked anyway.
     */
    private void sendUpdatePlayerDataEvent(Wallet wallet, String reason) {

        Event event = new Event();
        event.setName("updatePlayerData");

        try {
            JSONObject walletObject = new JSONObject();
            JSONArray jsonArrayWal;

            ArrayList<Currency> list = new ArrayList<Currency>();

            for (int i = 0; i < wallet.getCurrencies().size(); i++) {
                if (wallet.getCurrencies().get(i).getDelta() != 0) {
                    list.add(wallet.getCurrencies().get(i));
                }
            }

            if (list.isEmpty()) {
                for (int i = 0; i < wallet.getCurrencies().size(); i++) {
                    list.add(wallet.getCurrencies().get(i));
                }
            }

            jsonArrayWal = new JSONArray(gson.toJson(list));

            walletObject.put("currencies", jsonArrayWal);
            walletObject.put("offset", wallet.getOffset());
            event.addCustomData("wallet", walletObject);

            event.addCustomData("reason", reason);

        } catch (Exception e) {
            e.printStackTrace();
        }

        SpilSdk.getInstance(context).trackEvent(event, null);
    }

    /**
     * The item event carries only the wallet offset, plus the full inventory with its offset, the
     * item and the reason.
     */
    private void sendUpdatePlayerDataEvent(UserProfile userProfile, Item item, String reason) {

        Event event = new Event();
        event.setName("updatePlayerData");

        try {
            JSONObject walletObject = new JSONObject();
            walletObject.put("offset", userProfile.getWallet().getOffset());
            event.addCustomData("wallet", walletObject);

            JSONObject inventoryObject = new JSONObject();
            JSONArray jsonArrayInv = new JSONArray(gson.toJson(userProfile.getInventory().getItems()));
            inventoryObject.put("items", jsonArrayInv);
            inventoryObject.put("offset", userProfile.getInventory().getOffset());
            event.addCustomData("inventory", inventoryObject);

            event.addCustomData("item", new JSONObject(gson.toJson(item)));

            event.addCustomData("reason", reason);

        } catch (Exception e) {
            e.printStackTrace();
        }

        SpilSdk.getInstance(context).trackEvent(event, null);
    }

    /**
     * The bundle event carries every currency whatever its delta, the full inventory, the bundle
     * and the reason.
     */
    private void sendUpdatePlayerDataEvent(UserProfile userProfile, Bundle bundle, String reason) {

        Event event = new Event();
        event.setName("updatePlayerData");

        try {
            JSONObject walletObject = new JSONObject();
            JSONArray jsonArrayWal = new JSONArray(gson.toJson(userProfile.getWallet().getCurrencies()));
            walletObject.put("currencies", jsonArrayWal);
            walletObject.put("offset", userProfile.getWallet().getOffset());
            event.addCustomData("wallet", walletObject);

            JSONObject inventoryObject = new JSONObject();
            JSONArray jsonArrayInv = new JSONArray(gson.toJson(userProfile.getInventory().getItems()));
            inventoryObject.put("items", jsonArrayInv);
            inventoryObject.put("offset", userProfile.getInventory().getOffset());
            event.addCustomData("inventory", inventoryObject);

            event.addCustomData("bundle", new JSONObject(gson.toJson(bundle)));

            event.addCustomData("reason", reason);

        } catch (Exception e) {
            e.printStackTrace();
        }

        SpilSdk.getInstance(context).trackEvent(event, null);
    }

    /**
     * Returns the pending reason from memory if set, else from preferences, so a reason held back
     * before a restart can still be flushed; an empty string means nothing is pending.
     */
    private String getLastReason() {
        if (lastReason != null) {
            return lastReason;
        }

        return prefs.getString("lastReason", "");
    }

    /**
     * Keeps memory and preferences in step; saving "" clears the pending reason.
     */
    private void saveLastReason(String reason) {
        lastReason = reason;
        prefs.edit().putString("lastReason", reason).apply();
    }
}
