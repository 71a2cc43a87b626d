/*
 * Echoes back the request that a search response answers, as a Gson-bound object with one field
 * per request key. It carries the query text, content set and language, a nested Search object,
 * and lists of skus to include and exclude. Gson fills it through the no-args constructor, and the
 * with methods let code assemble or edit one in a chain. Values are held as given, with no checks.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The request that was sent for which this search is a possible result
 *
 */
public class NgSearchOriginalRequest {

    /**
     * Read from the key t and kept as an uninterpreted string.
     */
    @SerializedName("t")
    @Expose
    private String t;
    @SerializedName("query")
    @Expose
    private String query;
    @SerializedName("content_set")
    @Expose
    private String contentSet;
    @SerializedName("language")
    @Expose
    private String language;
    /**
     * Nested Search object with no initializer, so it is null when the response omits the search
     * key.
     */
    @SerializedName("search")
    @Expose
    private Search search;
    /**
     * Starts empty so that a request without include_skus still yields a non-null list.
     */
    @SerializedName("include_skus")
    @Expose
    private List<String> includeSkus = new ArrayList<String>();
    /**
     * Typed as List<Object>, so Gson's default handling fills it with whatever JSON values appear:
     * strings stay String, numbers become Double and nested objects become maps. Callers must
     * check element types before casting.
     */
    @SerializedName("exclude_skus")
    @Expose
    private List<Object> excludeSkus = new ArrayList<Object>();

    /**
     * No args constructor for use in serialization
     * 
     */
    public NgSearchOriginalRequest() {
    }

    /**
     * Both list arguments replace the empty defaults by reference, so a null is stored as null and
     * the caller's list stays shared with this object.
     */
    public NgSearchOriginalRequest(String t, String query, String contentSet, String language, Search search, List<String> includeSkus, List<Object> excludeSkus) {
        this.t = t;
        this.query = query;
        this.contentSet = contentSet;
        this.language = language;
        this.search = search;
        this.includeSkus = includeSkus;
        this.excludeSkus = excludeSkus;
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

    /**
     * Assigns and returns this; every with method here works the same way, e.g. new
     * NgSearchOriginalRequest().withQuery(q).withLanguage(l).
     */
    public NgSearchOriginalRequest withT(String t) {
        this.t = t;
        return this;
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

    public NgSearchOriginalRequest withQuery(String query) {
        this.query = query;
        return this;
    }

    /**
     * 
     * @return
     *     The contentSet
     */
    public String getContentSet() {
        return contentSet;
    }

    /**
     * 
     * @param contentSet
     *     The content_set
     */
    public void setContentSet(String contentSet) {
        this.contentSet = contentSet;
    }

    public NgSearchOriginalRequest withContentSet(String contentSet) {
        this.contentSet = contentSet;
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

    public NgSearchOriginalRequest withLanguage(String language) {
        this.language = language;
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

    public NgSearchOriginalRequest withSearch(Search search) {
        this.search = search;
        return this;
    }

    /**
     * 
     * @return
     *     The includeSkus
     */
    public List<String> getIncludeSkus() {
        return includeSkus;
    }

    /**
     * 
     * @param includeSkus
     *     The include_skus
     */
    public void setIncludeSkus(List<String> includeSkus) {
        this.includeSkus = includeSkus;
    }

    public NgSearchOriginalRequest withIncludeSkus(List<String> includeSkus) {
        this.includeSkus = includeSkus;
        return this;
    }

    /**
     * 
     * @return
     *     The excludeSkus
     */
    public List<Object> getExcludeSkus() {
        // Returns the live list, whose elements may be of mixed types, as described for the field.
        return excludeSkus;
    }

    /**
     * 
     * @param excludeSkus
     *     The exclude_skus
     */
    public void setExcludeSkus(List<Object> excludeSkus) {
        this.excludeSkus = excludeSkus;
    }

    public NgSearchOriginalRequest withExcludeSkus(List<Object> excludeSkus) {
        this.excludeSkus = excludeSkus;
        return this;
    }

}
