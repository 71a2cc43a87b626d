package com.torvotro.bookshelf.events.v4;

/**
 * Number of wish list items loaded when opening My Library
 */
public class EvtWishListItemsLoaded {
    private int size;

    /**
     * The count is kept unchanged; nothing here rejects zero or negative sizes.
     */
    public EvtWishListItemsLoaded(int size) {
        super();
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
