/*
 * Event payload holding one collection id string, set once.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtCollectionSelected {
  private String collectionId;

  public EvtCollectionSelected(String collectionId) {
    this.collectionId = collectionId;
  }

  public String getCollectionId() {
    return collectionId;
  }
}
