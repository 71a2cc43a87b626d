/*
 * Wraps one list of string-to-SuggestionData entries, the same element type
 * EvtSearchSuggestionResultsV4 uses for its reference list, so that list can be passed straight
 * through.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.studytools.search.SuggestionData;

import java.util.List;
import java.util.Map;

public class EvtSendScripturesLinkFromSearch {
    private List<Map.Entry<String, SuggestionData>> referenseSuggestionList;

    public EvtSendScripturesLinkFromSearch(List<Map.Entry<String, SuggestionData>> referenseSuggestionList) {
        this.referenseSuggestionList = referenseSuggestionList;
    }

    public List<Map.Entry<String, SuggestionData>> getReferenseSuggestionList() {
        return referenseSuggestionList;
    }
}
