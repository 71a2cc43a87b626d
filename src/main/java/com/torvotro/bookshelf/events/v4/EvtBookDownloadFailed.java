/*
 * Event payload holding one int book id, set once in the constructor.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtBookDownloadFailed {
  private int bookID;

  public EvtBookDownloadFailed(int bookID) {
    this.bookID = bookID;
  }

  public int getBookID() {
    return bookID;
  }
}
