/*
 * Holds the book-level fields of one site search result and builds results from a JSON array.
 * arrayFromJSONArray converts each object in order. mapFromJSONArray parses the same keys but
 * sorts each result into "titles", "authors" and "subjects" lists by its matched_on codes and,
 * when the searched field is subjects, by whether a subject contains the search term. Both read
 * array-valued keys by joining the JSON array with "~" and splitting the text again, so those
 * fields hold strings. A result may land in several lists, or several times in one.
 */
package com.torvotro.bookshelf.studytools.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SiteSearchResult {
    private String title;
    private String preview;
    private String[] authors;
    private boolean isScripture;
    private String[] subjects;
    private String[] categories;
    private String language;
    private int sku;
    private int bookId;
    private String coverUrl;
    private String coverThumbnailUrl;
    /**
     * Holds codes as strings: mapFromJSONArray reads "0" as an author match, "1" as a title match
     * and "2" as a subject match.
     */
    private String[] matchedOn;
    private String publicationDate;
    private String publisher;

    public SiteSearchResult(
            String title,
            String preview,
            String[] authors,
            boolean isScripture,
            String[] subjects,
            String[] categories,
            String language,
            int sku,
            int bookId,
            String coverUrl,
            String coverThumbnailUrl,
            String[] matchedOn,
            String publicationDate,
            String publisher

    ) {
        this.title = title;
        this.preview = preview;
        this.authors = authors;
        this.isScripture = isScripture;
        this.subjects = subjects;
        this.categories = categories;
        this.language = language;
        this.sku = sku;
        this.bookId = bookId;
        this.coverUrl = coverUrl;
        this.coverThumbnailUrl = coverThumbnailUrl;
        this.matchedOn = matchedOn;
        this.publicationDate = publicationDate;
        this.publisher = publisher;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getPreview() {
        return preview;
    }
    public void setPreview(String preview) {
        this.preview = preview;
    }
    public String[] getAuthors() {
        return authors;
    }
    public void setAuthors(String[] authors) {
        this.authors = authors;
    }
    public boolean isScripture() {
        return isScripture;
    }
    public void setScripture(boolean scripture) {
        isScripture = scripture;
    }
    public String[] getSubjects() {
        return subjects;
    }
    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
    public String[] getCategories() {
        return categories;
    }
    public void setCategories(String[] categories) {
        this.categories = categories;
    }
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public int getSku() {
        return sku;
    }
    public void setSku(int sku) {
        this.sku = sku;
    }
    public int getBookId() {
        return bookId;
    }
    public void setBookId(int bookId) {
        this.bookId = bookId;
    }
    public String getCoverUrl() {
        return coverUrl;
    }
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
    public String getCoverThumbnailUrl() {
        return coverThumbnailUrl;
    }
    public void setCoverThumbnailUrl(String coverThumbnailUrl) {
        this.coverThumbnailUrl = coverThumbnailUrl;
    }
    public String[] getMatchedOn() {
        return matchedOn;
    }
    public void setMatchedOn(String[] matchedOn) {
        this.matchedOn = matchedOn;
    }
    public String getPublicationDate() {
        return publicationDate;
    }
    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }
    public String getPublisher() {
        return publisher;
    }
    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * Convert a JSONArray into an array of SiteSearchResult objects
     *
     * @param jsonArray JSONArray containing site search results
     * @return SiteSearchResult[] containing the results from the JSONArray
     */
    public static SiteSearchResult[] arrayFromJSONArray(JSONArray jsonArray) {
        // Sized to the input so that index i mirrors JSON element i. An element that is not an
        // object makes getJSONObject throw, and its slot stays null.
        SiteSearchResult[] siteSearchResults = new SiteSearchResult[jsonArray.length()];

        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                // join renders each element as JSON text, so matched_on [0, 2] becomes "0~2" and
                // splits to "0" and "2", while string elements keep their JSON quotes. An empty
                // array joins to "" and splits to one empty string, and a value containing "~" is
                // split further. optJSONArray returns null for an absent key, so authors,
                // subjects, categories and matched_on must each be present as arrays.
                siteSearchResults[i] = new SiteSearchResult(
                        jsonArray.getJSONObject(i).optString("title"),
                        jsonArray.getJSONObject(i).optString("preview"),
                        jsonArray.getJSONObject(i).optJSONArray("authors").join("~").split("~"),
                        jsonArray.getJSONObject(i).optBoolean("scripture"),
                        jsonArray.getJSONObject(i).optJSONArray("subjects").join("~").split("~"),
                        jsonArray.getJSONObject(i).optJSONArray("categories").join("~").split("~"),
                        jsonArray.getJSONObject(i).optString("language"),
                        jsonArray.getJSONObject(i).optInt("sku"),
                        jsonArray.getJSONObject(i).optInt("book_id"),
                        jsonArray.getJSONObject(i).optString("cover_url"),
                        jsonArray.getJSONObject(i).optString("cover_thumbnail_url"),
                        jsonArray.getJSONObject(i).optJSONArray("matched_on").join("~").split("~"),
                        jsonArray.getJSONObject(i).optString("publication_date"),
                        jsonArray.getJSONObject(i).optString("publisher")
                );
            } catch(JSONException e) {
                // The exception is only printed, and the loop carries on with the next element.
                e.printStackTrace();
            }
        }

        return siteSearchResults;
    }

    /**
     * Convert a JSONArray into a map with titles, authors, and subjects
     *
     * @param jsonArray JSONArray containing site search results
     * @param searchTerm String containing the current search term
     * @param field String naming the searched field, may be null
     * @return Map from "titles", "authors" and "subjects" to the matching results
     */
    public static Map<String, List<SiteSearchResult>> mapFromJSONArray(
            JSONArray jsonArray,
            String searchTerm,
            String field
    ) {
        Map<String, List<SiteSearchResult>> siteSearchResults;
        // All three lists are created up front, so the get calls below never return null and the
        // caller always receives all three keys, possibly with empty lists. TreeMap orders the
        // keys as authors, subjects, titles.
        siteSearchResults = new TreeMap<>();
        siteSearchResults.put("titles", new ArrayList<SiteSearchResult>());
        siteSearchResults.put("authors", new ArrayList<SiteSearchResult>());
        siteSearchResults.put("subjects", new ArrayList<SiteSearchResult>());

        // Results are not kept by index here; each list keeps JSON order among the results it
        // receives.
        for(int i = 0; i < jsonArray.length(); i++) {
            try {
                SiteSearchResult siteSearchResult = new SiteSearchResult(
                        jsonArray.getJSONObject(i).optString("title"),
                        jsonArray.getJSONObject(i).optString("preview"),
                        jsonArray.getJSONObject(i).optJSONArray("authors").join("~").split("~"),
                        jsonArray.getJSONObject(i).optBoolean("scripture"),
                        jsonArray.getJSONObject(i).optJSONArray("subjects").join("~").split("~"),
                        jsonArray.getJSONObject(i).optJSONArray("categories").join("~").split("~"),
                        jsonArray.getJSONObject(i).optString("language"),
                        jsonArray.getJSONObject(i).optInt("sku"),
                        jsonArray.getJSONObject(i).optInt("book_id"),
                        jsonArray.getJSONObject(i).optString("cover_url"),
                        jsonArray.getJSONObject(i).optString("cover_thumbnail_url"),
                        jsonArray.getJSONObject(i).optJSONArray("matched_on").join("~").split("~"),
                        jsonArray.getJSONObject(i).optString("publication_date"),
                        jsonArray.getJSONObject(i).optString("publisher")
                );

                // Each matched_on entry is tested separately, so a result is added once per
                // matching code. For example, matched_on [1, 1] puts it twice in titles, and [0,
                // 1] puts it in both authors and titles.
                for(int j = 0; j < siteSearchResult.matchedOn.length; j++) {
                    if(siteSearchResult.matchedOn[j].equals("0")) {
                        siteSearchResults.get("authors").add(siteSearchResult);
                    }
                    if(siteSearchResult.matchedOn[j].equals("1")) {
                        siteSearchResults.get("titles").add(siteSearchResult);
                    }
                    // When field is subjects, ignoring case, this branch runs for every matched_on
                    // entry whatever its code.
                    if(
                            siteSearchResult.matchedOn[j].equals("2") ||
                            (field != null && field.equalsIgnoreCase("subjects"))
                    ) {
                        if(field != null && field.equalsIgnoreCase("subjects")) {
                            // Subject matching is a case-sensitive substring test, and searchTerm
                            // must be non-null here. The result is added once per matching subject
                            // per matched_on entry: with matched_on [0, 2] and two subjects
                            // containing the term, it is added to subjects four times.
                            for(int k = 0; k < siteSearchResult.subjects.length; k++) {
                                // subject contains the search term
                                if(siteSearchResult.subjects[k].indexOf(searchTerm) > -1) {
                                    siteSearchResults.get("subjects").add(siteSearchResult);
                                }
                            }
                        } else {
                            // Outside a subjects search, code "2" adds the result without checking
                            // the term.
                            siteSearchResults.get("subjects").add(siteSearchResult);
                        }
                    }
                }
            } catch(JSONException e) {
                // An object that fails to parse is left out of every list, and the loop goes on
                // with the next one.
                e.printStackTrace();
            }
        }

        return siteSearchResults;
    }
}
