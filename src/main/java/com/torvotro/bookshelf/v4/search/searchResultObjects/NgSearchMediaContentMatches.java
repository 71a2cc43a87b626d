/*
 * Gson fills the fields by their SerializedName keys. The list fields start as empty lists, so a
 * key that is absent leaves an empty list rather than null. The getters hand out the stored lists
 * and objects themselves, so a caller that changes a returned list changes this object. The ids
 * are read as long here, while NgSearchMediaTitleMatch reads the same keys as int.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one book of media_content_matches in an ng_search answer: the media item and the
 * matched passages of its text (matches).
 */
public class NgSearchMediaContentMatches {

    /**
     * media_id and book_id are separate keys, so the media item and its book can have different
     * ids.
     */
    @SerializedName("media_id")
    @Expose
    private long mediaId;
    @SerializedName("book_id")
    @Expose
    private long bookId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Each author keeps the names as they came, and either name may be null.
     */
    @SerializedName("authors")
    @Expose
    private List<NgSearchResultAuthor> authors = new ArrayList<>();
    @SerializedName("cover")
    @Expose
    private NgSearchCoverObject cover;
    /**
     * Untyped: Gson gives each topic as a map of id, name and description.
     */
    @SerializedName("topics")
    @Expose
    private List<Object> topics = new ArrayList<>();
    @SerializedName("categories")
    @Expose
    private List<Category> categories = new ArrayList<>();
    @SerializedName("ebook")
    @Expose
    private NgSearchEbook ebook;
    /**
     * Each entry is one matched passage of this book's text. A book with no passages gives an
     * empty list, or null when the JSON holds an explicit null.
     */
    @SerializedName("matches")
    @Expose
    private List<NgSearchContentMatches> matches = new ArrayList<>();

    public long getMediaId() {
        return mediaId;
    }

    public long getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<NgSearchResultAuthor> getAuthors() {
        return authors;
    }

    public NgSearchCoverObject getCover() {
        return cover;
    }

    public List<Object> getTopics() {
        return topics;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public NgSearchEbook getEbook() {
        return ebook;
    }

    public List<NgSearchContentMatches> getMatches() {
        return matches;
    }
}
