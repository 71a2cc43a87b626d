/*
 * Pairs a phrase, held in the field searhcPhrase, with an AsyncSearchParams.SEARCH_TYPE; both are
 * set in the constructor and returned by getSearhcPhrase and getSearchType.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtSearchOnLocalNotes {

    private String searhcPhrase;
    private AsyncSearchParams.SEARCH_TYPE searchType;

    public EvtSearchOnLocalNotes(String searhcPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
        this.searhcPhrase = searhcPhrase;
        this.searchType = searchType;
    }

    public String getSearhcPhrase() {
        return searhcPhrase;
    }

    public AsyncSearchParams.SEARCH_TYPE getSearchType() {
        return searchType;
    }
}
