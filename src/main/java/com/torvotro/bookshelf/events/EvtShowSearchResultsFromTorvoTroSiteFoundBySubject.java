/*
 * Carries the SiteSearchResult list found by subject for one DBBook, together with an isLastBook
 * flag. Unlike EvtShowSearchResultsFromTorvoTroSite, it has no ticket value. All three values are
 * set once in the constructor and are only read back through getters.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.studytools.search.SiteSearchResult;

import java.util.List;

public class EvtShowSearchResultsFromTorvoTroSiteFoundBySubject {
    private List<SiteSearchResult> foundSiteSearchResultsBySubject;
    private DBBook book;
    private boolean isLastBook;

    public EvtShowSearchResultsFromTorvoTroSiteFoundBySubject(List<SiteSearchResult> foundSiteSearchResultsBySubject,
                                                                 DBBook book,
                                                                 boolean isLastBook) {
        this.foundSiteSearchResultsBySubject = foundSiteSearchResultsBySubject;
        this.book = book;
        this.isLastBook = isLastBook;
    }

    public List<SiteSearchResult> getFoundSiteSearchResultsBySubject() {
        return foundSiteSearchResultsBySubject;
    }

    public DBBook getBook() {
        return book;
    }

    public boolean isLastBook() {
        return isLastBook;
    }
}
