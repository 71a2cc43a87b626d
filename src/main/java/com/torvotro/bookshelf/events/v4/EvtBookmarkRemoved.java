/*
 * Event payload holding a single library item, set in the constructor and never replaced.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

public class EvtBookmarkRemoved {
  private LibraryItem selectedItem;

  public EvtBookmarkRemoved(LibraryItem selectedItem) {
    this.selectedItem = selectedItem;
  }

  public LibraryItem getSelectedItem() {
    return selectedItem;
  }
}
