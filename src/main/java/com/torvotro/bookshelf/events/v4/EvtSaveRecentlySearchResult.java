/*
 * Carries one search phrase String, stored as passed and returned by getSearchPhrase.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtSaveRecentlySearchResult {

    private String searchPhrase;

    public EvtSaveRecentlySearchResult(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
