/*
 * Keeps the player's list of held items and an offset number next to it, and swaps in a newer copy
 * of an item by matching its id.
 */
package com.ixdanix.spilsdk.playerdata.player.inventory;

import java.util.ArrayList;

/**
 * The player's items and the backend's offset for them.
 */
public class Inventory {

    private ArrayList<PlayerItem> items = new ArrayList<PlayerItem>();
    private int offset;

    /**
     * Replaces the item with the same id by the given one.
     */
    public void updateItem(PlayerItem item) {
        // The loop never adds an item whose id is missing, so an unknown item is silently dropped.
        // Every entry with that id is replaced, not just the first.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                items.set(i, item);
            }
        }
    }

    public ArrayList<PlayerItem> getItems() {
        return items;
    }

    public int getOffset() {
        return offset;
    }
}
