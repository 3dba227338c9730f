/*
 * Adds a held amount to the game's item definition, so one object carries both the item's data and
 * its count.
 */
package com.ixdanix.spilsdk.playerdata.player.inventory;

import com.ixdanix.spilsdk.gamedata.items.Item;

/**
 * An item the player holds, and how many.
 */
public class PlayerItem extends Item {

    private int amount;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
