/*
 * Carries the BookSearchItem list found by a local title search. The constructor keeps the given
 * list reference, and the getter hands back that same reference.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.v4.search.BookSearchItem;

import java.util.List;

public class EvtSearchOnLocalBookTitlesFinished {
    private List<BookSearchItem> foundBooks;

    public EvtSearchOnLocalBookTitlesFinished(List<BookSearchItem> foundBooks) {
        this.foundBooks = foundBooks;
    }

    public List<BookSearchItem> getFoundBooks() {
        return foundBooks;
    }
}
