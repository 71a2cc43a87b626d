/*
 * Carries a book, fixed at construction and read through getBook, for event receivers.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtArchivedSuccess {
    private DBBook book;

    public EvtArchivedSuccess(DBBook mBook) {
        book = mBook;
    }

    public DBBook getBook() {
        return book;
    }
}
