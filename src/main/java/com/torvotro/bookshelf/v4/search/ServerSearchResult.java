/*
 * Gson-mapped server search response with a success flag and a search payload. It also has static
 * slots for three parsed result objects, shared across the process rather than per instance.
 */
package com.torvotro.bookshelf.v4.search;

import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchSuggestionResult;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgServerSearchResult;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgTitleMatchesForAuthor;
import com.torvotro.bookshelf.v4.search.searchResultObjects.Search;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerSearchResult {
    /**
     * Static, so one value is shared by all code in the process; assigning it replaces the value
     * for every reader.
     */
    public static NgServerSearchResult ngServerSearchResult;
    public static NgSearchSuggestionResult ngSearchSuggestionResult;
    public static NgTitleMatchesForAuthor ngTitleMatchesForAuthor;

    @Expose
    @SerializedName("success")
    private Boolean success;

    @Expose
    @SerializedName("search")
    private Search search;

    /**
     * A no-argument constructor gives Gson a plain way to create the object before it fills the
     * fields.
     */
    public ServerSearchResult() {
    }

    /**
     * 
     * @return
     *     The success
     */
    public Boolean getSuccess() {
        return success;
    }

    /**
     * 
     * @param success
     *     The success
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * Sets the flag and returns this so calls can be chained, for example new
     * ServerSearchResult().withSuccess(true).withSearch(s).
     */
    public ServerSearchResult withSuccess(Boolean success) {
        this.success = success;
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

    public ServerSearchResult withSearch(Search search) {
        this.search = search;
        return this;
    }
}
