/*
 * Callbacks reporting whether adding or removing a library book succeeded.
 */
package com.torvotro.bookshelf.v4.info;

public interface SubscriptionInterface {
    void onAddToLibraryFinished(boolean result);

    void onRemoveFromLibraryFinished(boolean result);
}
