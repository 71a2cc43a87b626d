/*
 * The model describes the same media item shape in several answers. Gson fills it by the
 * SerializedName keys. The list fields start empty, so a missing key yields an empty list, and the
 * other fields stay null or 0. The ids are int here, while NgSearchMediaContentMatches reads
 * media_id and book_id as long. Topics are typed through the nested Topic class rather than left
 * as untyped maps. The getters return the stored lists and objects without copying them.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one media item in an ng_search answer (media_title_matches, the media of an
 * author, and the media of media/&lt;id&gt;). ebook and audiobook are null when the media has no
 * such format.
 */
public class NgSearchMediaTitleMatch {

    /**
     * A missing media_id leaves 0, which cannot be told apart from a real id of 0.
     */
    @SerializedName("media_id")
    @Expose
    private int mediaId;
    @SerializedName("book_id")
    @Expose
    private int bookId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("authors")
    @Expose
    private List<NgSearchResultAuthor> authors = new ArrayList<>();
    @SerializedName("cover")
    @Expose
    private NgSearchCoverObject cover;
    /**
     * Each JSON object here becomes a Topic with typed fields; the content-match model gives plain
     * maps for the same key.
     */
    @SerializedName("topics")
    @Expose
    private List<Topic> topics = new ArrayList<>();
    /**
     * Categories use the shared Category model, whose id is a long, while Topic ids are int.
     */
    @SerializedName("categories")
    @Expose
    private List<Category> categories = new ArrayList<>();
    @SerializedName("ebook")
    @Expose
    private NgSearchEbook ebook;
    @SerializedName("audiobook")
    @Expose
    private NgSearchAudioBook audiobook;

    public int getMediaId() {
        return mediaId;
    }

    public int getBookId() {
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

    public List<Topic> getTopics() {
        return topics;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public NgSearchEbook getEbook() {
        return ebook;
    }

    public NgSearchAudioBook getAudiobook() {
        return audiobook;
    }

    /**
     * A topic of the media ({id, name, description}); stored locally as a DBGenre.
     */
    public static class Topic {

        /**
         * Topic is a static nested class with an implicit no-argument constructor, so Gson can
         * create it without an outer instance. A missing id leaves 0.
         */
        @SerializedName("id")
        @Expose
        private int id;
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("description")
        @Expose
        private String description;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
