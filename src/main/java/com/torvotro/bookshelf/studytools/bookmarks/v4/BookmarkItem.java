/*
 * Pairs a media record with its media holder. Both are set in the constructor and have no setters,
 * so an item always returns the objects it was built with.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBMedia;

public class BookmarkItem {

    private DBMedia media;

    private DBAbstractMediaHolder mediaHolder;

    public BookmarkItem(DBMedia media, DBAbstractMediaHolder mediaHolder) {
        this.media = media;
        this.mediaHolder = mediaHolder;
    }

    public DBMedia getMedia() {
        return media;
    }

    public DBAbstractMediaHolder getMediaHolder() {
        return mediaHolder;
    }

}
