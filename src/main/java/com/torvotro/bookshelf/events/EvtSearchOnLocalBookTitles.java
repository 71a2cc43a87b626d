/*
 * Carries a title search request: the phrase and an AsyncSearchParams.SEARCH_TYPE value. Both are
 * set once in the constructor, since the class has no setters.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtSearchOnLocalBookTitles {
    private String searchPhrase;
    /**
     * Search mode stored exactly as passed, so a null from the caller stays null here.
     */
    private AsyncSearchParams.SEARCH_TYPE searchType;

    public EvtSearchOnLocalBookTitles(String searchPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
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
