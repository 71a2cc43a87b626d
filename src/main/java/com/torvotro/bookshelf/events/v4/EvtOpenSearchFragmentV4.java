/*
 * Carries a search phrase plus two separate flags, shouldPerformSearch and
 * shouldShowLastSerializedSearchResults, all fixed at construction.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenSearchFragmentV4 {

    private String searchPhrase;
    private boolean shouldPerformSearch;
    private boolean shouldShowLastSerializedSearchResults;

    /**
     * Nothing here checks the phrase or ties the two flags together, so both can be true or both
     * false at once; the receiver decides what each combination means.
     */
    public EvtOpenSearchFragmentV4(String searchPhrase, boolean shouldPerformSearch, boolean shouldShowLastSerializedSearchResults) {
        this.searchPhrase = searchPhrase;
        this.shouldPerformSearch = shouldPerformSearch;
        this.shouldShowLastSerializedSearchResults = shouldShowLastSerializedSearchResults;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public boolean isShouldPerformSearch() {
        return shouldPerformSearch;
    }

    public boolean isShouldShowLastSerializedSearchResults() {
        return shouldShowLastSerializedSearchResults;
    }
}
