/*
 * Holds one chapter-level search hit and, optionally, details of the book it belongs to.
 * arrayFromJSONArray builds the hits from JSON objects in order.
 * enrichSiteSearchMatchWithInfoFromSiteSearchHighlight then copies one SiteSearchHighlight's
 * title, authors, preview and cover URLs into every hit of an array. The hlEnriched fields have
 * getters but no setters, and the constructor leaves them unset, so they read null until that
 * enrichment call has run.
 */
package com.torvotro.bookshelf.studytools.search;

import org.json.JSONArray;
import org.json.JSONException;

public class SiteSearchMatch {
    private String chapterName;
    private int chapterNumber;
    private String reference;
    private String content;
    private String referenceBlr;

    /**
     * Written only by the enrichment method below; all hits enriched from the same highlight carry
     * identical values in these fields.
     */
    private String hlEnrichedBookTitle;
    private String[] hlEnrichedBookAuthors;
    private String hlEnrichedBookPreview;
    private String hlEnrichedBookCoverUrl;
    private String hlEnrichedBookCoverThumbnailUrl;

    public SiteSearchMatch(String chapterName, int chapterNumber, String reference, String content, String referenceBlr) {
        this.chapterName = chapterName;
        this.chapterNumber = chapterNumber;
        this.reference = reference;
        this.content = content;
        this.referenceBlr = referenceBlr;
    }

    public String getChapterName() {
        return chapterName;
    }
    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
    public int getChapterNumber() {
        return chapterNumber;
    }
    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }
    public String getReference() {
        return reference;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getReferenceBlr() {
        return referenceBlr;
    }
    public void setReferenceBlr(String referenceBlr) {
        this.referenceBlr = referenceBlr;
    }

    public String getHlEnrichedBookTitle() {
        return hlEnrichedBookTitle;
    }
    public String getHlEnrichedBookCoverUrl() {
        return hlEnrichedBookCoverUrl;
    }
    public String getHlEnrichedBookCoverThumbnailUrl() {
        return hlEnrichedBookCoverThumbnailUrl;
    }
    public String getHlEnrichedBookPreview() {
        return hlEnrichedBookPreview;
    }
    public String[] getHlEnrichedBookAuthors() {
        return hlEnrichedBookAuthors;
    }

    /**
     * Convert a JSONArray into an array of SiteSearchMatch objects
     *
     * @param jsonArray JSONArray containing site search matches
     * @return SiteSearchMatch[] containing the match from the JSONArray
     */
    public static SiteSearchMatch[] arrayFromJSONArray(JSONArray jsonArray) {
        // The array is sized to the JSON length so that result index i matches element i. If
        // element i is not an object, getJSONObject throws and slot i is left null rather than
        // removed.
        SiteSearchMatch[] siteSearchMatches = new SiteSearchMatch[jsonArray.length()];

        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                // optString yields an empty string and optInt yields 0 when a key is absent, so an
                // object without chapter still produces a hit with chapter number 0.
                siteSearchMatches[i] = new SiteSearchMatch(
                        jsonArray.getJSONObject(i).optString("chapter_name"),
                        jsonArray.getJSONObject(i).optInt("chapter"),
                        jsonArray.getJSONObject(i).optString("reference"),
                        jsonArray.getJSONObject(i).optString("content"),
                        jsonArray.getJSONObject(i).optString("reference_blr")
                );
            } catch(JSONException e) {
                // The failure is only printed, and the loop goes on to the next element.
                e.printStackTrace();
            }
        }

        return siteSearchMatches;
    }

    public static SiteSearchMatch[] enrichSiteSearchMatchWithInfoFromSiteSearchHighlight(
            SiteSearchMatch[] matches,
            SiteSearchHighlight siteSearchHighlight
    ) {
        // Changes the given hits in place and returns the same array. Every slot must be non-null,
        // so a null slot left by arrayFromJSONArray stops here with a NullPointerException.
        for(int i = 0; i < matches.length; i++) {
            matches[i].hlEnrichedBookTitle = siteSearchHighlight.getTitle();

            matches[i].hlEnrichedBookAuthors = siteSearchHighlight.getAuthors();
            matches[i].hlEnrichedBookPreview = siteSearchHighlight.getPreview();
            matches[i].hlEnrichedBookCoverUrl = siteSearchHighlight.getCoverUrl();
            matches[i].hlEnrichedBookCoverThumbnailUrl =
                    siteSearchHighlight.getCoverThumbnailUrl();
        }

        return matches;
    }
}
