/*
 * Carries a list of DBAnnotation entries for a reader to take back out; the list is stored by
 * reference, so edits the sender makes afterwards stay visible.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAnnotation;

import java.util.List;

public class EvtSearchResultShowHighlightsForBook {

    private List<DBAnnotation> highlightsForBook;

    public EvtSearchResultShowHighlightsForBook(List<DBAnnotation> highlightsForBook) {
        this.highlightsForBook = highlightsForBook;
    }

    public List<DBAnnotation> getHighlightsForBook() {
        return highlightsForBook;
    }
}
