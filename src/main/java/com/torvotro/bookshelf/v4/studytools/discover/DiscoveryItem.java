/*
 * Holds one discovery entry: a library item plus its genres, categories and the media JSON it was
 * parsed from. Every other value is passed on to LibraryItem.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

import java.util.List;

import org.json.JSONObject;

public class DiscoveryItem extends LibraryItem {

    private List<DBGenre> genres;
    private List<DBCategory> categories;
    /**
     * As built by DiscoveryItemParseUtils, this is a copy of the media JSON with the other
     * format's key removed.
     */
    private JSONObject mediaItemJSON;

    public DiscoveryItem(DBMedia dbMedia, List<DBMediaAuthors> dbMediaAuthors, DBAbstractMediaHolder dbAbstractMediaHolder, boolean isArchived, boolean isFavorite, boolean isAudioBook, boolean isSubscribable, int subscriptionOption, List<DBGenre> genres, List<DBCategory> categories, boolean isInLibrary, String SKU, JSONObject mediaItemJSON, boolean isPurchased, boolean isSample, boolean isSampleAvailable, float price, boolean canBuyNow) {
        // Genres, categories and the JSON are not passed up; only this class holds them.
        super(dbMedia, dbMediaAuthors, dbAbstractMediaHolder, isArchived, isFavorite, isAudioBook, isSubscribable, subscriptionOption, isInLibrary, SKU, isPurchased, isSample, isSampleAvailable, price, canBuyNow);
        this.genres = genres;
        this.categories = categories;
        this.mediaItemJSON = mediaItemJSON;
    }

    public List<DBGenre> getGenres() {
        return genres;
    }

    public List<DBCategory> getCategories() {
        return categories;
    }

    public JSONObject getMediaItemJSON() {
        return mediaItemJSON;
    }

    /**
     * The media JSON is the only field with a setter; genres and categories are fixed at
     * construction.
     */
    public void setMediaItemJSON(JSONObject mediaItemJSON) {
        this.mediaItemJSON = mediaItemJSON;
    }
}
