/*
 * Carries one search phrase String, stored as given and returned unchanged by getSearchPhrase.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtPerformSearchFromRecentSearchList {

    private String searchPhrase;

    public EvtPerformSearchFromRecentSearchList(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
