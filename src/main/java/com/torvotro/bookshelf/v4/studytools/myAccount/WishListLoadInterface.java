package com.torvotro.bookshelf.v4.studytools.myAccount;

import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

import java.util.List;

/**
 * Used to execute logic when the wish list has finished loading
 */
public interface WishListLoadInterface {
    /**
     * Called with the loaded wish list items once loading has finished.
     */
    public void onLoadFinished(List<DiscoveryItem> items);
}
