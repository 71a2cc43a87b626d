/*
 * Holds the e-books and audio books that a receiver of this event should remove from the library.
 */
package com.torvotro.bookshelf.server;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;

import java.util.List;

/**
 * Event carrying the e-books and audio books that should be removed from the library.
 */
public class EvtRemoveBooksFromLibrary {
    private List<DBBook> eBooksToRemove;
    private List<DBAudioBook> audioBooksToRemove;

    public EvtRemoveBooksFromLibrary(List<DBBook> eBooksToRemove,
                                     List<DBAudioBook> audioBooksToRemove) {
        // The lists are stored as the given references, so later changes a caller makes to them
        // show through the getters.
        this.eBooksToRemove = eBooksToRemove;
        this.audioBooksToRemove = audioBooksToRemove;
    }

    public List<DBBook> getEBooksToRemove() {
        return eBooksToRemove;
    }

    public List<DBAudioBook> getAudioBooksToRemove() {
        return audioBooksToRemove;
    }
}
