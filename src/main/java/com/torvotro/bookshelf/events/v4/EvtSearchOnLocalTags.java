/*
 * Bundles a search phrase with an AsyncSearchParams.SEARCH_TYPE value; the constructor keeps both
 * as passed, with no check for a null or empty phrase, and the getters return them unchanged.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;

public class EvtSearchOnLocalTags {
    private String searchPhrase;
    private AsyncSearchParams.SEARCH_TYPE searchType;

    public EvtSearchOnLocalTags(String searchPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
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
