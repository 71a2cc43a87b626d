/*
 * Carries a quick search request: the phrase and an AsyncSearchParams.SEARCH_SCOPE value. The
 * title and quote search events carry a SEARCH_TYPE instead.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtStartQuickSearch {
    private String searchPhrase;
    private AsyncSearchParams.SEARCH_SCOPE searchScope;

    public EvtStartQuickSearch(String searchPhrase, AsyncSearchParams.SEARCH_SCOPE searchScope) {
        this.searchPhrase = searchPhrase;
        this.searchScope = searchScope;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public AsyncSearchParams.SEARCH_SCOPE getSearchScope() {
        return searchScope;
    }
}
