/*
 * Carries a quote search request: the phrase and an AsyncSearchParams.SEARCH_TYPE value. Both are
 * set once in the constructor and only read back through getters.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtSearchOnLocalQuotes {
    private String searchPhrase;
    /**
     * Search mode stored exactly as passed, so a null from the caller stays null here.
     */
    private AsyncSearchParams.SEARCH_TYPE searchType;

    public EvtSearchOnLocalQuotes(String searchPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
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
