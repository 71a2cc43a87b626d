/*
 * Callback for a tap on one item in the recommendations grid.
 */
package com.torvotro.bookshelf.v4.info;

import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

public interface RecommendedClickListenerInterface {
    void onRecommendedItemClick(DiscoveryItem clickedItem);
}
