/*
 * Carries the SiteSearchSuggestion list from the site. It also has a setter, so a receiver can
 * replace the list on the same event object. Both accessors work on the list reference itself.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.studytools.search.SiteSearchSuggestion;

import java.util.List;

public class EvtUpdateSearchSuggestionsWithSearchSuggestionsFromSite {
    private List<SiteSearchSuggestion> listSiteSuggestions;

    public EvtUpdateSearchSuggestionsWithSearchSuggestionsFromSite(List<SiteSearchSuggestion> listSiteSuggestions) {
        this.listSiteSuggestions = listSiteSuggestions;
    }

    public List<SiteSearchSuggestion> getListSiteSuggestions() {
        return listSiteSuggestions;
    }

    public void setListSiteSuggestions(List<SiteSearchSuggestion> listSiteSuggestions) {
        this.listSiteSuggestions = listSiteSuggestions;
    }
}
