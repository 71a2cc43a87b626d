/*
 * Carries the phrase used to look up quote topic suggestions, fixed at construction.
 */
package com.torvotro.bookshelf.events;

public class EvtSuggestOnQuoteTopics {
    private String searchPhrase;

    public EvtSuggestOnQuoteTopics(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
