/*
 * Same shape as EvtOpenDiscoveryBookInfoScreen, one DiscoveryItem returned by reference, but as a
 * separate class, code can tell the two apart by type.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

public class EvtOpenDiscoveryBookInfoScreenFromSearch {

    private DiscoveryItem discoveryItem;

    public EvtOpenDiscoveryBookInfoScreenFromSearch(DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }

    public DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
}
