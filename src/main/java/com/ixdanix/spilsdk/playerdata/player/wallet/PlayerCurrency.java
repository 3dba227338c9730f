/*
 * Adds a balance and a delta to the game's currency definition, so one object carries the
 * currency's data and the player's numbers for it.
 */
package com.ixdanix.spilsdk.playerdata.player.wallet;

import com.ixdanix.spilsdk.gamedata.currencies.Currency;

/**
 * A currency the player holds: its balance and the change not yet synced with the backend.
 */
public class PlayerCurrency extends Currency {

    private int currentBalance;
    /**
     * The change not yet synced with the backend is kept apart from currentBalance, so the two can
     * be sent or merged on their own.
     */
    private int delta;

    public int getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(int currentBalance) {
        this.currentBalance = currentBalance;
    }

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }
}
