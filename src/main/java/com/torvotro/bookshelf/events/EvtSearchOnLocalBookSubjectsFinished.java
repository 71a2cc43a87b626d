/*
 * Carries the DBBook list found by a local subject search. The constructor keeps the list
 * reference it is given, and the getter returns that same reference.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

import java.util.List;

public class EvtSearchOnLocalBookSubjectsFinished {
    private List<DBBook> foundBooks;

    public EvtSearchOnLocalBookSubjectsFinished(List<DBBook> foundBooks) {
        this.foundBooks = foundBooks;
    }

    public List<DBBook> getFoundBooks() {
        return foundBooks;
    }
}
