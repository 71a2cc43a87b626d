/*
 * Carries one search phrase String, stored as passed and returned by getSearchPhrase.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtPerformSearchV4 {

    private String searchPhrase;

    public EvtPerformSearchV4(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
