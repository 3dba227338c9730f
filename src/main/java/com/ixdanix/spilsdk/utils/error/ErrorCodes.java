/*
 * Each constant pairs a fixed numeric id with a readable message. The tests look for the
 * constant's name, such as NotEnoughCurrency, in the messages Unity gets after a failed wallet,
 * inventory or bundle operation.
 */
package com.ixdanix.spilsdk.utils.error;

/**
 * The errors of the player data operations, each with the id and message Unity gets.
 */
public enum ErrorCodes {

    LoadFailed(1, "The player data or game data could not be loaded"),
    ItemAmountToLow(2, "The inventory does not hold enough of the item"),
    BundleOperation(3, "The bundle operation was invalid"),
    CurrencyNotFound(4, "The currency is not in the wallet"),
    NotEnoughCurrency(5, "The wallet does not hold enough of the currency"),
    WalletNotFound(6, "The wallet could not be found"),
    InventoryNotFound(7, "The inventory could not be found"),
    CurrencyOperation(8, "The currency operation was invalid"),
    ItemOperation(9, "The item operation was invalid");

    /**
     * The ids run from 1 to 9 in declaration order. They are set explicitly, so reordering the
     * constants does not change them, but a new constant needs an id of its own.
     */
    private final int id;
    private final String message;

    ErrorCodes(int id, String message) {
        this.id = id;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
