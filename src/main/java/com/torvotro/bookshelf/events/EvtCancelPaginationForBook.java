/*
 * Carries a book whose pagination should stop; EvtBookStatusHandler posts it before archiving that
 * book.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtCancelPaginationForBook {

    private DBBook book;

    public EvtCancelPaginationForBook(DBBook mBook) {
        book = mBook;
    }

    public DBBook getBook() {
        return book;
    }
}
