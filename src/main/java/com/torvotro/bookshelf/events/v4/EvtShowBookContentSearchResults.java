/*
 * Carries a single DBBook reference, stored as passed and returned unchanged by getBook.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtShowBookContentSearchResults {
    private DBBook book;

    public EvtShowBookContentSearchResults(DBBook book) {
        this.book = book;
    }

    public DBBook getBook() {
        return book;
    }
}
