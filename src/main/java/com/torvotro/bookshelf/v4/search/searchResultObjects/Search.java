package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the "search" object of an answer: the paging of the request ({from, size}).
 */
public class Search {

    @SerializedName("from")
    @Expose
    private int from;
    @SerializedName("size")
    @Expose
    private int size;
}
