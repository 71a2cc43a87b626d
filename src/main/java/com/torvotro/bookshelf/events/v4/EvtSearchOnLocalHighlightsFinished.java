/*
 * Carries two result lists, matching DBAnnotation highlights and BookWithContentObject entries,
 * each stored by reference without copying.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;

import java.util.List;

public class EvtSearchOnLocalHighlightsFinished {

    private List<DBAnnotation> highlightsList;
    private List<BookWithContentObject> booksWithHighlightsList;

    /**
     * The two lists are kept independently: nothing ties their sizes or order together, and an
     * empty or null list is passed back unchanged.
     */
    public EvtSearchOnLocalHighlightsFinished(List<DBAnnotation> highlightsList, List<BookWithContentObject> booksWithHighlightsList) {
        this.highlightsList = highlightsList;
        this.booksWithHighlightsList = booksWithHighlightsList;
    }

    public List<DBAnnotation> getHighlightsList() {
        return highlightsList;
    }

    public List<BookWithContentObject> getBooksWithHighlightsList() {
        return booksWithHighlightsList;
    }
}
