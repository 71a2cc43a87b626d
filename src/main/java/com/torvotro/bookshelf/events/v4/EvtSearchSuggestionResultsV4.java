/*
 * Groups four suggestion lists into one object: three plain string lists and one list of entries
 * pairing a string with SuggestionData. The constructor takes them in a fixed order (authors,
 * titles, topics, then references), and each getter returns the stored reference unchanged.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.studytools.search.SuggestionData;

import java.util.List;
import java.util.Map;

public class EvtSearchSuggestionResultsV4 {
    /**
     * All three string lists have the same type, so swapping them at the constructor still
     * compiles; the argument order alone decides which getter returns which list.
     */
    private List<String> authorsSuggestionList, titlesSuggestionList, topicsSuggestionList;
    private List<Map.Entry<String, SuggestionData>> referenseSuggestionList;

    public EvtSearchSuggestionResultsV4(List<String> authorsSuggestionList, List<String> titlesSuggestionList, List<String> topicsSuggestionList, List<Map.Entry<String, SuggestionData>> referenseSuggestionList) {
        this.authorsSuggestionList = authorsSuggestionList;
        this.titlesSuggestionList = titlesSuggestionList;
        this.topicsSuggestionList = topicsSuggestionList;
        this.referenseSuggestionList = referenseSuggestionList;
    }

    public List<String> getAuthorsSuggestionList() {
        return authorsSuggestionList;
    }

    public List<String> getTitlesSuggestionList() {
        return titlesSuggestionList;
    }

    public List<String> getTopicsSuggestionList() {
        return topicsSuggestionList;
    }

    public List<Map.Entry<String, SuggestionData>> getReferenseSuggestionList() {
        return referenseSuggestionList;
    }
}
