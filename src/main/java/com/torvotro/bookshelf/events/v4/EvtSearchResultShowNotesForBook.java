/*
 * Holds a list of DBAnnotation entries passed at construction and returns that same reference from
 * getNotesForBook, with no copying or null check.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

import java.util.List;

public class EvtSearchResultShowNotesForBook {

    private List<DBAnnotation> notesForBook;

    public EvtSearchResultShowNotesForBook(List<DBAnnotation> notesForBook) {
        this.notesForBook = notesForBook;
    }

    public List<DBAnnotation> getNotesForBook() {
        return notesForBook;
    }
}
