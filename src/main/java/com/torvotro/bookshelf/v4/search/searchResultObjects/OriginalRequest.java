package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Package-private: code outside this package can receive an instance from the public getters of
 * the result classes but cannot name the type.
 */
class OriginalRequest
{
    @SerializedName("query")
    @Expose
    private String query;
    @SerializedName("search")
    @Expose
    private Search search;
    /**
     * The JSON key "t" maps to the field t and its getT/setT/withT accessors.
     */
    @SerializedName("t")
    @Expose
    private String t;
    @SerializedName("language")
    @Expose
    private String language;

    /**
     * No args constructor for use in serialization
     * 
     */
    public OriginalRequest() {
    }

    /**
     * 
     * @param query
     * @param language
     * @param search
     * @param t
     */
    public OriginalRequest(String t, String query, String language, Search search) {
        // The constructor takes t first, then query, language and search. That is neither the
        // field order nor the @param order. The first three are all Strings, so swapping them
        // still compiles.
        this.t = t;
        this.query = query;
        this.language = language;
        this.search = search;
    }

    /**
     * 
     * @return
     *     The query
     */
    public String getQuery() {
        return query;
    }

    /**
     * 
     * @param query
     *     The query
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public OriginalRequest withQuery(String query) {
        this.query = query;
        return this;
    }

    /**
     * 
     * @return
     *     The search
     */
    public Search getSearch() {
        return search;
    }

    /**
     * 
     * @param search
     *     The search
     */
    public void setSearch(Search search) {
        this.search = search;
    }

    public OriginalRequest withSearch(Search search) {
        this.search = search;
        return this;
    }

    /**
     * 
     * @return
     *     The t
     */
    public String getT() {
        return t;
    }

    /**
     * 
     * @param t
     *     The t
     */
    public void setT(String t) {
        this.t = t;
    }

    public OriginalRequest withT(String t) {
        this.t = t;
        return this;
    }

    /**
     * 
     * @return
     *     The language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * 
     * @param language
     *     The language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public OriginalRequest withLanguage(String language) {
        this.language = language;
        return this;
    }
}
