/*
 * Event payload carrying a list of deleted collection id strings; the list reference is stored as
 * passed and returned by the getter.
 */
package com.torvotro.bookshelf.events.v4;

import java.util.List;

/**
 * Sent automatically after the SVCCollectionSync Service is finished
 */

public class EvtCollectionsSyncFinished {

  private List<String> deletedCollectionsIds;

  public EvtCollectionsSyncFinished(List<String> deletedCollectionsIds) {
    this.deletedCollectionsIds = deletedCollectionsIds;
  }

  public List<String> getDeletedCollectionsIds() {
    return deletedCollectionsIds;
  }
}
