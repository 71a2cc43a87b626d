package com.torvotro.bookshelf.events.v4;

/**
 * Carries the SKU so responders can check if the notification truly applies to them.
 */
public class EvtBookAddedToLibrary {

  private String sku;

  /**
   * The SKU is stored as given; null is not rejected here.
   */
  public EvtBookAddedToLibrary(String sku) {
    this.sku = sku;
  }

  public String getSku() {
    return sku;
  }
}
