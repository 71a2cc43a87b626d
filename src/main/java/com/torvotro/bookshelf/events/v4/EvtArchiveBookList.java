/*
 * Event payload carrying a list of library items; the constructor keeps the caller's list
 * reference, and the getter returns that same list.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

import java.util.List;

public class EvtArchiveBookList {

  private List<LibraryItem> selectedItems;

  public EvtArchiveBookList(List<LibraryItem> selectedItems) {
    this.selectedItems = selectedItems;
  }

  public List<LibraryItem> getSelectedItems() {
    return selectedItems;
  }
}
