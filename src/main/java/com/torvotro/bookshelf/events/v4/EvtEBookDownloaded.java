/*
 * Event payload holding one DBBook, set once in the constructor.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtEBookDownloaded {

  private DBBook book;

  public EvtEBookDownloaded(DBBook book) {
    this.book = book;
  }

  public DBBook getBook() {
    return book;
  }
}
