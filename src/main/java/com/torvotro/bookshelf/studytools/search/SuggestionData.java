/*
 * Bundles a chapter count and a document name with a SiteSearchSuggestion. The count and name have
 * no setters and stay fixed once constructed, while the suggestion can be replaced later through
 * its setter.
 */
package com.torvotro.bookshelf.studytools.search;

public class SuggestionData {

    private int chaptersCount;

    private String docName;

    public SiteSearchSuggestion getSiteSuggestion() {
        return siteSuggestion;
    }

    public void setSiteSuggestion(SiteSearchSuggestion siteSuggestion) {
        this.siteSuggestion = siteSuggestion;
    }

    private SiteSearchSuggestion siteSuggestion;

    /**
     * Stores the arguments as given without checking any value.
     */
    public SuggestionData(int chaptersCount, String docName, SiteSearchSuggestion siteSuggestion)
    {
        this.chaptersCount = chaptersCount;
        this.docName =docName;
        this.siteSuggestion=siteSuggestion;
    }

    public String getDocName()
    {
        return this.docName;
    }

    public int getChaptersCount()
    {
        return this.chaptersCount;
    }
}
