/*
 * Carries no data; the explicit constructor adds nothing to the default one.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtCreateNewBookmark {
  public EvtCreateNewBookmark() {
  }
}
