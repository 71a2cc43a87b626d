/*
 * Callbacks reporting whether a book purchase succeeded, or failed with a message.
 */
package com.torvotro.bookshelf.v4.info;

public interface BuyBookInterface {
    void onBuySuccess();
    void onBuyFailed(String message);
}
