/*
 * Holds the DBBook given at construction; getCurrentBook returns that same object, and a null book
 * is stored without complaint.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtOpenHighlightsForBook {

    private DBBook currentBook;

    public EvtOpenHighlightsForBook(DBBook currentBook) {
        this.currentBook = currentBook;
    }

    public DBBook getCurrentBook() {
        return currentBook;
    }
}
