package com.torvotro.bookshelf.events.v4;

/**
 * Carries the SKU so responders can discard calls in which the object
 * the SKU is pertaining to does not apply to the responder.
 */
public class EvtBookRemovedFromLibrary {

  private boolean isSuccess;
  private String sku;

  /**
   * The SKU is sent even when isSuccess is false, so a failure can still be matched to its book.
   */
  public EvtBookRemovedFromLibrary(boolean isSuccess, String sku) {
    this.isSuccess = isSuccess;
    this.sku = sku;
  }

  public boolean isSuccess() {
    return isSuccess;
  }

  public String getSku() {
    return sku;
  }
}
