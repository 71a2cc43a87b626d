/*
 * Carries the search phrase as a plain string, kept exactly as passed, with no trimming.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtServerSearchIsEmpty {

    private String  searchPhrase;

    public EvtServerSearchIsEmpty(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
