/*
 * Holds one DBBook reference, set once in the constructor and returned as is by getCurrentBook.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtOpenNotesForBook {

    private DBBook currentBook;

    public EvtOpenNotesForBook(DBBook currentBook) {
        this.currentBook = currentBook;
    }

    public DBBook getCurrentBook() {
        return currentBook;
    }
}
