/*
 * Carries one search phrase String, stored as given and returned unchanged by getSearchPhrase.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtPerformSearchFromSearchSuggestionV4 {

    private String searchPhrase;

    public EvtPerformSearchFromSearchSuggestionV4(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
