/*
 * Carries two result lists, DBAnnotation entries and BookWithContentObject entries, in one object;
 * the constructor stores both references as given, without copying, and each getter hands back the
 * same list.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;

import java.util.List;

public class EvtSearchOnLocalNotesFinished {
    private List<DBAnnotation> notesList;
    private List<BookWithContentObject> bookWithNotesList;

    public EvtSearchOnLocalNotesFinished(List<DBAnnotation> notesList, List<BookWithContentObject> bookWithNotesList) {
        this.notesList = notesList;
        this.bookWithNotesList = bookWithNotesList;
    }

    public List<DBAnnotation> getNotesList() {
        return notesList;
    }

    public List<BookWithContentObject> getBookWithNotesList() {
        return bookWithNotesList;
    }
}
