package com.torvotro.bookshelf.events;

/**
 * Asks for the site's search suggestions for a phrase (Server.doOnlineSuggestions).
 */
public class EvtSuggestOnTorvoTroSite {
    private final String searchPhrase;

    public EvtSuggestOnTorvoTroSite(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }
}
