/*
 * Carries isSuccess, a mediaId and a LibraryItem.ItemType, all set once in the constructor.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

public class EvtRemoveBookFromCollections {

    private boolean isSuccess;
    private int mediaId;
    private LibraryItem.ItemType itemType;

    /**
     * The id and type are kept whether or not isSuccess is true, so either outcome still names its
     * item.
     */
    public EvtRemoveBookFromCollections(boolean isSuccess, int mediaId, LibraryItem.ItemType itemType) {
        this.isSuccess = isSuccess;
        this.mediaId = mediaId;
        this.itemType = itemType;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getMediaId() {
        return mediaId;
    }

    public LibraryItem.ItemType getItemType() {
        return itemType;
    }
}
