/*
 * Carries one DBBook in a package-visible field, which is also readable through getBook.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtStartBookIndexing {

    DBBook book;

    public EvtStartBookIndexing(DBBook book) {
        this.book = book;
    }

    public DBBook getBook() {
        return book;
    }
}
