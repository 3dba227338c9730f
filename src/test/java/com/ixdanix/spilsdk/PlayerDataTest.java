/*
 * Checks the SDK's config, packages, promotions, game data, wallet, inventory and bundles against
 * the test backend's replies. Wallet and inventory states are read back by parsing the JSON
 * strings the SDK returns. A helper yields -1 for an id the list does not hold. Failed operations
 * are checked by the error name in the last message sent to Unity. The backend is expected to
 * receive one updatePlayerData event per reason.
 */
package com.ixdanix.spilsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdanix.spilsdk.events.response.ResponseEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class PlayerDataTest extends BackendTestSupport {

    /**
     * Scans a JSON list for the entry with the given id and returns one int field of it. -1 means
     * no entry has that id, which the tests use to show that an item was never added.
     */
    private static int amountOf(String listJson, String list, String field, int id) throws Exception {
        JSONArray entries = new JSONObject(listJson).getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getInt("id") == id) {
                return entries.getJSONObject(i).getInt(field);
            }
        }
        return -1;
    }

    private int balance(int currencyId) throws Exception {
        return amountOf(sdk.getWallet(), "currencies", "currentBalance", currencyId);
    }

    private int amount(int itemId) throws Exception {
        return amountOf(sdk.getInventory(), "items", "amount", itemId);
    }

    private void walletReply(String logic, int offset, String currency) throws Exception {
        // Builds a playerData reply holding only a wallet, with the given logic, offset and one
        // currency, and feeds it straight to the SDK as if the backend had sent it.
        sdk.processResponseEvent(ResponseEvent.fromJSON("{\"name\":\"playerData\",\"data\":{\"wallet\":{\"logic\":\"" + logic
                + "\",\"offset\":" + offset + ",\"currencies\":[" + currency + "]}}}"), null);
    }

    /**
     * Failed operations are checked on the newest Unity message, so each check has to follow the
     * call it is about, with nothing sent to Unity in between.
     */
    private String lastUnityMessage() {
        List<String> messages = unityMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void configValueComesFromTheBundledDefaultThenFromTheReply() throws Exception {
        // Before any request the value comes from the default config bundled with the app.
        assertEquals("normal", sdk.getConfigValue("difficulty"));
        sdk.requestConfig();
        waitFor("the config reply", () -> "hard".equals(sdk.getConfigValue("difficulty")));
        // After the reply, getConfigAll holds the backend's whole config, including keys such as
        // startLevel.
        assertEquals("3", new JSONObject(sdk.getConfigAll()).getString("startLevel"));
    }

    @Test
    public void packagesAndPromotionsAreFoundByIdAfterTheReply() throws Exception {
        // Packages are unknown until requestPackages has been answered, so this lookup is null
        // rather than an error.
        assertNull(sdk.getPackage("com.example.coins.large"));
        sdk.requestPackages();
        waitFor("the packages reply", () -> sdk.getAllPackages() != null);
        assertEquals("20%", new JSONObject(sdk.getPackage("com.example.coins.large")).getString("discountLabel"));
        assertEquals("com.example.coins.large", new JSONObject(sdk.getPromotion("levelFailed")).getString("packageId"));
        // An id the reply did not hold is still null after the reply.
        assertNull(sdk.getPackage("com.example.unknown"));
    }

    @Test
    public void gameDataHoldsWhatTheBackendServed() throws Exception {
        assertFalse(sdk.getSpilGameData().contains("Potion"));
        sdk.requestGameData();
        waitFor("the game data reply", () -> sdk.getSpilGameData().contains("Potion"));
        assertTrue(sdk.getSpilGameData().contains("Featured"));
    }

    @Test
    public void newerWalletReplyIsMergedByItsLogicAndAnOlderOneIsIgnored() throws Exception {
        sdk.requestPlayerData();
        // The first sync is done once Unity is told that player data is available. Only after that
        // are the replies below compared against a loaded wallet.
        waitFor("the first sync", () -> unityMessages().stream().anyMatch(m -> m.contains("playerDataAvailable")));
        // This local change is sent with reason "start" and gives the wallet something for the
        // CLIENT merge below to work on.
        sdk.addCurrencyToWallet(1, 10, "start");

        // A CLIENT reply with a newer offset is merged by the SDK's client logic. For the numbers
        // here it leaves a balance of 0, and Unity is told that player data was updated.
        walletReply("CLIENT", 1, "{\"id\":1,\"currentBalance\":0,\"delta\":-30}");
        assertEquals(0, balance(1));
        assertTrue(unityMessages().stream().anyMatch(m -> m.contains("playerDataUpdated")));

        // A SERVER reply with offset 2 replaces the balance with the backend's value of 77.
        walletReply("SERVER", 2, "{\"id\":1,\"currentBalance\":77,\"delta\":0}");
        assertEquals(77, balance(1));

        // A reply whose offset is not newer than the wallet's current offset of 2 is ignored, so
        // the balance stays 77 and the offset stays 2.
        walletReply("SERVER", 2, "{\"id\":1,\"currentBalance\":5,\"delta\":0}");
        assertEquals(77, balance(1));
        assertEquals(2, new JSONObject(sdk.getUserProfile()).getJSONObject("wallet").getInt("offset"));
    }

    @Test
    public void walletChangesAreSentPerReasonAndOverspendingFails() throws Exception {
        // The balance changes locally at once. The change reaches the backend as an
        // updatePlayerData event carrying the reason and the currency's delta.
        sdk.addCurrencyToWallet(1, 100, "reward");
        assertEquals(100, balance(1));
        JSONObject update = awaitEvent("updatePlayerData").getJSONObject("data").getJSONObject("customData");
        assertEquals("reward", update.getString("reason"));
        assertEquals(100, update.getJSONObject("wallet").getJSONArray("currencies").getJSONObject(0).getInt("delta"));

        // Spending more than the balance fails as NotEnoughCurrency and leaves the wallet
        // unchanged.
        sdk.subtractCurrencyFromWallet(1, 500, "buy");
        assertEquals(100, balance(1));
        assertTrue(lastUnityMessage().contains("NotEnoughCurrency"));

        // Within 10 seconds a change under the same reason waits; another reason sends both.
        sdk.addCurrencyToWallet(1, 5, "reward");
        sdk.subtractCurrencyFromWallet(1, 40, "buy");
        // The balance after the failed spend is 100 + 5 - 40 = 65.
        assertEquals(65, balance(1));
        waitFor("three updates", () -> server.received("updatePlayerData").size() == 3);
        // The three updates are reward 100, then reward 5, then buy 40. The reason switching to
        // buy is what sends the held reward update before the buy one.
        assertEquals("reward", server.received("updatePlayerData").get(1).getJSONObject("data").getJSONObject("customData").getString("reason"));
        assertEquals("buy", server.received("updatePlayerData").get(2).getJSONObject("data").getJSONObject("customData").getString("reason"));
    }

    @Test
    public void itemsAreAddedAndSubtractedOnlyWhenTheyExist() throws Exception {
        // Items 100 and 101 take part in operations, while 999 is expected to fail with
        // ItemOperation, as shown further down.
        sdk.addItemToInventory(100, 3, "loot");
        sdk.subtractItemFromInventory(100, 1, "use");
        assertEquals(2, amount(100));
        // Each change is its own update, and the second one carries the resulting amount of 2
        // rather than the change of -1.
        waitFor("two updates", () -> server.received("updatePlayerData").size() == 2);
        assertEquals(2, server.received("updatePlayerData").get(1).getJSONObject("data").getJSONObject("customData")
                .getJSONObject("inventory").getJSONArray("items").getJSONObject(0).getInt("amount"));

        // Subtracting an item the player does not hold fails as ItemAmountToLow, the same as
        // holding too few.
        sdk.subtractItemFromInventory(101, 1, "use");
        assertTrue(unityMessages().stream().anyMatch(m -> m.contains("ItemAmountToLow")));
        // Adding item 999 fails as ItemOperation, and the item never appears in the inventory.
        sdk.addItemToInventory(999, 1, "loot");
        assertTrue(lastUnityMessage().contains("ItemOperation"));
        assertEquals(-1, amount(999));

        // Subtracting more than the 2 held fails, and the amount stays 2.
        sdk.subtractItemFromInventory(100, 5, "use");
        assertTrue(lastUnityMessage().contains("ItemAmountToLow"));
        assertEquals(2, amount(100));
    }

    @Test
    public void bundleTakesItsPricesAndGivesItsItemsOnlyWhenAffordable() throws Exception {
        // With an empty wallet bundle 10 cannot be paid, so none of its items are given.
        sdk.consumeBundle(10, "shop");
        assertTrue(lastUnityMessage().contains("NotEnoughCurrency"));
        assertEquals(-1, amount(100));

        sdk.addCurrencyToWallet(1, 60, "reward");
        // The bundle takes 50 of currency 1, since the balance goes from 60 to 10. It gives one of
        // item 100 and two of item 101.
        sdk.consumeBundle(10, "shop");
        assertEquals(10, balance(1));
        assertEquals(1, amount(100));
        assertEquals(2, amount(101));

        // A second price the player can't pay leaves the first one unpaid too.
        sdk.requestGameData();
        waitFor("the game data reply", () -> sdk.getSpilGameData().contains("Potion pack"));
        // The balance becomes 10 + 20 = 30. Bundle 11 has another price the player cannot pay, so
        // currency 1 is not taken either and the balance stays 30.
        sdk.addCurrencyToWallet(1, 20, "reward");
        sdk.consumeBundle(11, "shop");
        assertTrue(lastUnityMessage().contains("NotEnoughCurrency"));
        assertEquals(30, balance(1));
        assertEquals(-1, amount(102));

        // Advancing the looper a second lets the SDK send the bundle purchase. The backend's
        // update for it is told apart by a "bundle" entry in customData.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the bundle update", () -> server.received("updatePlayerData").stream()
                .anyMatch(e -> e.optJSONObject("data").optJSONObject("customData").has("bundle")));
    }
}
