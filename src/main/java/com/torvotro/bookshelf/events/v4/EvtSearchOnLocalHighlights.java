/*
 * Pairs a search phrase with an AsyncSearchParams.SEARCH_TYPE, both fixed at construction and
 * returned unchanged by the two getters; neither is checked for null.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtSearchOnLocalHighlights {

    private String searchPhrase;
    private AsyncSearchParams.SEARCH_TYPE searchType;

    public EvtSearchOnLocalHighlights(String searchPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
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
