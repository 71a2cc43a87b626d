/*
 * Read-only holder for one book in search results: ids, display text, cover URL, ownership and
 * state flags, and subscription plans. All of them are set once by the constructor and exposed
 * through getters.
 */
package com.torvotro.bookshelf.v4.search;

import java.util.List;

public class BookSearchItem {

    /**
     * Two separate ids are kept, both plain ints, so mixing up mediaId and bookId at a call site
     * goes unnoticed.
     */
    private int mediaId;
    private int bookId;
    private String title;
    private String authors;
    private String coverURL;
    private boolean isInLibrary;
    private boolean isAudioBook;
    private boolean isSubscribable;
    private boolean isPurchased;
    private boolean isArchived;
    private boolean isFavorite;
    private List<String> subscriptionPlans;
    private boolean isSample;


    /**
     * Arguments are positional and seven of them are booleans, so a misordered call still
     * compiles. Pass them in the declared order: library, audio, subscribable, purchased,
     * archived, favorite, then sample after the plans list.
     */
    public BookSearchItem(int mediaId, int bookId, String title, String authors, String coverURL, boolean isInLibrary, boolean isAudioBook, boolean isSubscribable, boolean isPurchased, boolean isArchived, boolean isFavorite, List<String> subscriptionPlans, boolean isSample) {
        this.mediaId = mediaId;
        this.bookId = bookId;
        this.title = title;
        this.authors = authors;
        this.coverURL = coverURL;
        this.isInLibrary = isInLibrary;
        this.isAudioBook = isAudioBook;
        this.isSubscribable = isSubscribable;
        this.isPurchased = isPurchased;
        this.isArchived = isArchived;
        this.isFavorite = isFavorite;
        this.subscriptionPlans = subscriptionPlans;
        this.isSample = isSample;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public boolean isInLibrary() {
        return isInLibrary;
    }

    public boolean isAudioBook() {
        return isAudioBook;
    }

    public boolean isSubscribable() {
        return isSubscribable;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Returns the list passed to the constructor itself, so changes made through it are seen by
     * every holder of the item.
     */
    public List<String> getSubscriptionPlans() {
        return subscriptionPlans;
    }

    public boolean isSample() {
        return isSample;
    }
}
