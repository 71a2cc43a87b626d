/*
 * Event payload holding one collection id string, set once at construction.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtCollectionNameChanged {
  private String collectionId;

  public EvtCollectionNameChanged(String collectionId) {
    this.collectionId = collectionId;
  }

  public String getCollectionId() {
    return collectionId;
  }
}
