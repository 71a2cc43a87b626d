/*
 * Request body for the newer search endpoints: query, content set, optional SKU include and
 * exclude lists, grouping, language, size and paragraph id, all set once in the constructor and
 * only read through getters.
 */
package com.torvotro.bookshelf.v4.search;

public class NgSearchObjectV4 {

    private String queryString;
    private String contentSet;
    /**
     * The arrays are stored as given, not copied, so later changes by the caller show through
     * getIncludeSKU and getExcludeSKU.
     */
    private String[] includeSKU;
    private String[] excludeSKU;
    private String groupBy;

    private String language;
    /**
     * MediaContentTask and MediaTitleTask both pass 50 here.
     */
    private int size;
    /**
     * Null for title searches; content searches pass the paragraph id they were given.
     */
    private String paragraphId;

    public NgSearchObjectV4(String queryString, String contentSet, String[] includeSKU, String[] excludeSKU, String groupBy, String language, int size, String paragraphId) {
        this.queryString = queryString;
        this.contentSet = contentSet;
        this.includeSKU = includeSKU;
        this.excludeSKU = excludeSKU;
        this.groupBy = groupBy;
        this.language = language;
        this.size = size;
        this.paragraphId = paragraphId;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getContentSet() {
        return contentSet;
    }

    public String[] getIncludeSKU() {
        return includeSKU;
    }

    public String[] getExcludeSKU() {
        return excludeSKU;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getLanguage() {
        return language;
    }

    public int getSize() {
        return size;
    }

    public String getParagraphId() {
        return paragraphId;
    }
}
