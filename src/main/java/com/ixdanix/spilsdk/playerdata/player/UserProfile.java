/*
 * Holds a player's wallet and inventory in one object. Only the inventory has a setter here, so
 * the wallet is read back as it was filled in.
 */
package com.ixdanix.spilsdk.playerdata.player;

import com.ixdanix.spilsdk.playerdata.player.inventory.Inventory;
import com.ixdanix.spilsdk.playerdata.player.wallet.Wallet;

/**
 * The player's wallet and inventory.
 */
public class UserProfile {

    private Wallet wallet;
    private Inventory inventory;

    public Wallet getWallet() {
        return wallet;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
