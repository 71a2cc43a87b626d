package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.documents.ebooks.EBookFragment;

/**
 * Sent when the Document Settings button is clicked or when a user selects settings. Causes the
 * the current EBookFragment to change its preferences
 */

public class EvtChangeCurrentEbookSettings {

  private EBookFragment fragment;
  private int bookReadMode;

  /**
   * Keeps a direct reference to the target fragment rather than an ID; bookReadMode is stored
   * without any range check.
   */
  public EvtChangeCurrentEbookSettings(EBookFragment fragment, int bookReadMode) {
    this.fragment = fragment;
    this.bookReadMode = bookReadMode;
  }

  public EBookFragment getEbookFragment() {
    return fragment;
  }

  public int getBookReadMode() {
    return bookReadMode;
  }
}
