/*
 * Pairs a search phrase with an AsyncSearchParams.SEARCH_TYPE; both are stored once by the
 * constructor and handed back as is, with no null check.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtSearchOnLocalMediaAuthors {

    private String searchPhrase;
    private AsyncSearchParams.SEARCH_TYPE searchType;

    public EvtSearchOnLocalMediaAuthors(String searchPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
        this.searchPhrase = searchPhrase;
        this.searchType = searchType;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public AsyncSearchParams.SEARCH_TYPE getSearchType() {
        return searchType;
    }
}
