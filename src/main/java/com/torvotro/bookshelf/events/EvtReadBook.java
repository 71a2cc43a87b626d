/*
 * Wraps a DBBook that the constructor sets and the setter can later replace. getBook returns
 * whichever reference is current.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtReadBook {
    
    private DBBook book;

    public EvtReadBook(DBBook book) {
        super();
        this.book = book;
    }

    public DBBook getBook() {
        return book;
    }

    public void setBook(DBBook book) {
        this.book = book;
    }

    
}
