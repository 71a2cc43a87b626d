/*
 * Carries one batch of site search results for a single DBBook: the SiteSearchMatch array, the
 * book, an isLastBook flag and an int ticket. The array reference is kept as given, so changes the
 * sender makes to it later stay visible to receivers.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.studytools.search.SiteSearchMatch;

public class EvtShowSearchResultsFromTorvoTroSite {
    private SiteSearchMatch[] siteSearchMatches;
    private DBBook book;
    private boolean isLastBook;
    /**
     * Passed through unchanged; nothing in this class checks or compares the ticket.
     */
    private int searchUIAcceptResultsTicket;

    public EvtShowSearchResultsFromTorvoTroSite(SiteSearchMatch[] siteSearchMatches,
                                                   DBBook book,
                                                   boolean isLastBook,
                                                   int searchUIAcceptResultsTicket) {
        this.siteSearchMatches = siteSearchMatches;
        this.book = book;
        this.isLastBook = isLastBook;
        this.searchUIAcceptResultsTicket = searchUIAcceptResultsTicket;
    }

    public SiteSearchMatch[] getSiteSearchMatches() {
        return siteSearchMatches;
    }

    public DBBook getBook() {
        return book;
    }

    public boolean isLastBook() {
        return isLastBook;
    }

    public int getSearchUIAcceptResultsTicket() {
        return searchUIAcceptResultsTicket;
    }
}
