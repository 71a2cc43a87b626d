/*
 * Wraps one DiscoveryItem passed at construction; getDiscoveryItem returns that same reference, so
 * the receiver works on the sender's object.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

public class EvtOpenDiscoveryBookInfoScreen {

    private DiscoveryItem discoveryItem;

    public EvtOpenDiscoveryBookInfoScreen(DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }

    public DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
}
