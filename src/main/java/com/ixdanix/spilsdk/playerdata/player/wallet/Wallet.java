/*
 * Keeps the player's currencies, the offset number and the logic string that goes with them. Newer
 * copies of currencies are swapped in by id, one at a time or as a list.
 */
package com.ixdanix.spilsdk.playerdata.player.wallet;

import java.util.ArrayList;

/**
 * The player's currencies, the backend's offset for them and whose logic, CLIENT or SERVER,
 * merges them.
 */
public class Wallet {

    private ArrayList<PlayerCurrency> currencies = new ArrayList<PlayerCurrency>();
    private int offset;
    private String logic;

    /**
     * Replaces the currency with the same id by the given one.
     */
    public void updateCurrency(PlayerCurrency currency) {
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).getId() == currency.getId()) {
                currencies.set(i, currency);
            }
        }
    }

    /**
     * Each currency in the list goes through the single-currency overload in list order. Ids not
     * already in the wallet are skipped, and an empty list changes nothing.
     */
    public void updateCurrency(ArrayList<PlayerCurrency> updated) {
        for (PlayerCurrency currency : updated) {
            updateCurrency(currency);
        }
    }

    public ArrayList<PlayerCurrency> getCurrencies() {
        return currencies;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
