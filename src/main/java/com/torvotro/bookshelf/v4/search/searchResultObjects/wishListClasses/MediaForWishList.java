/*
 * Builds a wishlist media record from either of two search-result shapes and returns it as a JSON
 * string through Gson. Both static factories create a fresh instance and fill media id, book id,
 * title, description, authors, cover, topics, categories and ebook, then serialize it with a
 * default Gson; neither sets audiobook. The content-match factory assigns the source's own objects
 * and lists, while the title-match factory builds new author, category, cover, user-info and ebook
 * objects from the source's getters. The JSON keys come from the @SerializedName names on the
 * fields, and the getters and setters expose the same fields to other code.
 */
package com.torvotro.bookshelf.v4.search.searchResultObjects.wishListClasses;

import com.torvotro.bookshelf.v4.search.searchResultObjects.Category;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchAudioBook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchCoverObject;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchEbook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaContentMatches;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaTitleMatch;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchResultAuthor;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchUserInfo;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MediaForWishList {

    /**
     * Neither factory method fills this field, so only setAudiobook can give it a value.
     */
    @SerializedName("audiobook")
    @Expose
    private NgSearchAudioBook audiobook;

    /**
     * Starts as an empty list for each instance: the title-match factory appends to it, while the
     * content-match factory replaces it with the source's list.
     */
    @SerializedName("authors")
    @Expose
    private List<NgSearchResultAuthor> authors = new ArrayList<NgSearchResultAuthor>();

    @SerializedName("book_id")
    @Expose
    private Long bookId;

    @SerializedName("categories")
    @Expose
    private List<Category> categories = new ArrayList<Category>();

    @SerializedName("cover")
    @Expose
    private NgSearchCoverObject cover;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("ebook")
    @Expose
    private NgSearchEbook ebook;

    @SerializedName("media_id")
    @Expose
    private Long mediaId;

    @SerializedName("title")
    @Expose
    private String title;

    /**
     * Typed as List<Object> so it can take the title-match Topic objects as they are; Gson writes
     * each element by its runtime class.
     */
    @SerializedName("topics")
    @Expose
    private List<Object> topics = new ArrayList<Object>();

    /**
     * Prepares a wishlist friendly Media object using the NgSearch data model
     */
    public static String jsonFromNgSearchMediaContentMatches(NgSearchMediaContentMatches searchResult){
        // Each field takes the reference its getter returns, with nothing copied, so the JSON
        // shows the source's lists and objects as they stand when toJson runs, and a null list
        // from a getter replaces the empty default.
        MediaForWishList mediaForWishList = new MediaForWishList();
        mediaForWishList.audiobook =null;
        mediaForWishList.mediaId = searchResult.getMediaId();
        mediaForWishList.bookId = searchResult.getBookId();
        mediaForWishList.title = searchResult.getTitle();
        mediaForWishList.description = searchResult.getDescription();
        mediaForWishList.authors = searchResult.getAuthors();
        mediaForWishList.cover = searchResult.getCover();
        mediaForWishList.topics = searchResult.getTopics();
        mediaForWishList.categories = searchResult.getCategories();
        mediaForWishList.ebook = searchResult.getEbook();

        // A default Gson writes every non-transient field whether or not it has @Expose, and
        // leaves out fields whose value is null, so audiobook and any null value from the source
        // are absent from the output.
        Gson gson = new Gson();
        return gson.toJson(mediaForWishList);
    }

    /**
     * Prepares a wishlist friendly Media object using the NgSearch data model
     */
    public static String jsonFromNgSearchMediaTitleMatch(NgSearchMediaTitleMatch searchResult){
        MediaForWishList mediaForWishList = new MediaForWishList();
        mediaForWishList.audiobook = null;
        // The value from the getter is cast to long and boxed because the fields are Long; the
        // same is done for the book id below.
        mediaForWishList.mediaId = Long.valueOf((long) searchResult.getMediaId());
        mediaForWishList.bookId = Long.valueOf((long) searchResult.getBookId());
        mediaForWishList.title = searchResult.getTitle();
        mediaForWishList.description = searchResult.getDescription();

        // Authors
        for(NgSearchResultAuthor ngAuthor : searchResult.getAuthors()){
            // Only first name, last name and id are carried into the new author, which is appended
            // to this instance's initially empty list.
            NgSearchResultAuthor newNgSearchAuthor = new NgSearchResultAuthor(ngAuthor.getFirstName(), ngAuthor.getLastName(), ngAuthor.getId());
            mediaForWishList.authors.add(newNgSearchAuthor);
        }

        // Cover object
        mediaForWishList.cover = new NgSearchCoverObject(
                searchResult.getCover().getThumbnailUrl(),
                searchResult.getCover().getFullUrl(),
                searchResult.getCover().getDetailUrl(),
                searchResult.getCover().getListingUrl());


        // Topics
        for(NgSearchMediaTitleMatch.Topic theTopic : searchResult.getTopics()){
            // Unlike authors and categories, topics are not rebuilt; the source's Topic objects
            // are added as they are.
            mediaForWishList.topics.add(theTopic);
        }


        // Categories
        for(com.torvotro.bookshelf.v4.search.searchResultObjects.Category category : searchResult.getCategories()){
            // Each category is rebuilt from id, name and description, so the JSON carries only
            // those three values.
            Category newCategory = new Category(category.getId(), category.getName(), category.getDescription());
             mediaForWishList.categories.add(newCategory);
        }

        // Userinfo
        NgSearchUserInfo newNgSearchUserInfo = null;
        // User info is built only when the ebook and its user info are both present; otherwise
        // null goes into the ebook constructor below.
        if (searchResult.getEbook() != null && searchResult.getEbook().getUserInfo() != null) {
        newNgSearchUserInfo = new NgSearchUserInfo(searchResult.getEbook().getUserInfo().isInLibrary(),
                searchResult.getEbook().getUserInfo().isPurchased(),
                searchResult.getEbook().getUserInfo().isSubscribed(),
                searchResult.getEbook().getUserInfo().isSubscribable(),
                searchResult.getEbook().getUserInfo().getCreatedAt(),
                searchResult.getEbook().getUserInfo().getUpdatedAt(),
                searchResult.getEbook().getUserInfo().isSample(),
                searchResult.getEbook().getUserInfo().getLastPosition(),
                searchResult.getEbook().getUserInfo().isFavorite(),
                searchResult.getEbook().getUserInfo().isCanBuyNow()
        );
        }

        // Ebook
        NgSearchEbook newNgSearchEbook = null;
        // With no ebook in the source, the field stays null and Gson leaves the ebook key out of
        // the JSON.
        if (searchResult.getEbook() != null) {
        newNgSearchEbook = new NgSearchEbook(searchResult.getEbook().getBookId(),
                searchResult.getEbook().getSku(),
                searchResult.getEbook().getMediaId(),
                searchResult.getEbook().getCreatedAt(),
                searchResult.getEbook().getUpdatedAt(),
                searchResult.getEbook().isScriptures(),
                searchResult.getEbook().getVersion(),
                searchResult.getEbook().getPrice(),
                searchResult.getEbook().getPrettyPrice(),
                searchResult.getEbook().isSampleAvailable(),
                searchResult.getEbook().getProductUrl(),
                searchResult.getEbook().getFileName(),
                searchResult.getEbook().getFileUrl(),
                searchResult.getEbook().getViewMode(),
                searchResult.getEbook().getSubscriptionPlanIds(),
                newNgSearchUserInfo
        );
        }
        // The ebook, when present, is a new object that carries the rebuilt user info. Audiobook stays null, as
        // in the other factory method.
        mediaForWishList.ebook = newNgSearchEbook;

        Gson gson = new Gson();
        return gson.toJson(mediaForWishList);
    }

    public NgSearchAudioBook getAudiobook() {
        return audiobook;
    }

    public void setAudiobook(NgSearchAudioBook audiobook) {
        this.audiobook = audiobook;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up in this object
     * and in later serialization.
     */
    public List<NgSearchResultAuthor> getAuthors() {
        return authors;
    }

    public void setAuthors(List<NgSearchResultAuthor> authors) {
        this.authors = authors;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public NgSearchCoverObject getCover() {
        return cover;
    }

    public void setCover(NgSearchCoverObject cover) {
        this.cover = cover;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public NgSearchEbook getEbook() {
        return ebook;
    }

    public void setEbook(NgSearchEbook ebook) {
        this.ebook = ebook;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Object> getTopics() {
        return topics;
    }

    public void setTopics(List<Object> topics) {
        this.topics = topics;
    }

}
