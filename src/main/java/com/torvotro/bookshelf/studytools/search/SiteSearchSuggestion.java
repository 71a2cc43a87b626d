/*
 * Immutable holder for one site search suggestion; the constructor sets every field once, and
 * getters read them.
 */
package com.torvotro.bookshelf.studytools.search;

/**
 * One suggestion of the site search (search/suggest): its text, score and payload.
 */
public class SiteSearchSuggestion {
    private final String value;
    /**
     * Score as given with the suggestion; this class neither sorts nor filters by it.
     */
    private final double score;
    private final SiteSearchSuggestionsPayloadMetadata payloadMetadata;

    public SiteSearchSuggestion(String value, double score, SiteSearchSuggestionsPayloadMetadata payloadMetadata) {
        this.value = value;
        this.score = score;
        this.payloadMetadata = payloadMetadata;
    }

    public String getValue() {
        return value;
    }

    public double getScore() {
        return score;
    }

    public SiteSearchSuggestionsPayloadMetadata getPayloadMetadata() {
        return payloadMetadata;
    }
}
