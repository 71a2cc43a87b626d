package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBBook;

/**
 * Sent when a Book is successfully queued for Download. Includes the DBBook that was queued.
 */

public class EvtBookDownloadQueued {
  /**
   * Package-private field, so same-package code can read it without the getter.
   */
  DBBook book;

  public EvtBookDownloadQueued(DBBook book) {
    this.book = book;
  }

  public DBBook getBook() {
    return book;
  }
}
