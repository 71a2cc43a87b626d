/*
 * Event payload wrapping a list of library items; the constructor stores the caller's reference,
 * and the getter returns it unchanged.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

import java.util.List;

public class EvtBookListArchived {

  private List<LibraryItem> itemsToArchive;

  public EvtBookListArchived(List<LibraryItem> itemsToArchive) {
    this.itemsToArchive = itemsToArchive;
  }

  public List<LibraryItem> getItemsToArchive() {
    return itemsToArchive;
  }
}
