/*
 * Event payload holding one sku string, set once.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtItemRemovedFromWishList {
  private String sku;

  public EvtItemRemovedFromWishList(String sku) {
    this.sku = sku;
  }

  public String getSku() {
    return sku;
  }
}
