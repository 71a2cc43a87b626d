/*
 * Event payload holding one DiscoveryItem, set once in the constructor.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;

public class EvtItemAddedFromWishList {
  private DiscoveryItem item;

  public EvtItemAddedFromWishList(DiscoveryItem item) {
    this.item = item;
  }

  public DiscoveryItem getItem() {
    return item;
  }
}
