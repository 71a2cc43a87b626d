/*
 * Event payload holding one int book id, fixed when the event is built.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtBookIndexingFinished {

  private int bookId;

  public EvtBookIndexingFinished(int bookId) {
    this.bookId = bookId;
  }

  public int getBookId() {
    return bookId;
  }
}
