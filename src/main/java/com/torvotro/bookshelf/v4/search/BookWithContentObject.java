/*
 * Pairs a DBBook with an integer match count; both are fixed at construction and exposed only
 * through getters.
 */
package com.torvotro.bookshelf.v4.search;

import com.torvotro.bookshelf.datamodel.DBBook;

public class BookWithContentObject {

    private DBBook book;
    private int matches;

    public BookWithContentObject(DBBook book, int matches) {
        this.book = book;
        this.matches = matches;
    }

    public DBBook getBook() {
        return book;
    }

    public int getMatches() {
        return matches;
    }
}
