/*
 * Pairs the isEBook flag with an int mediaId, both fixed at construction and returned unchanged by
 * their getters.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenBookInfoScreen {

    private boolean isEBook;
    private int mediaId;

    public EvtOpenBookInfoScreen(boolean isEBook, int mediaId) {
        this.isEBook = isEBook;
        this.mediaId = mediaId;
    }

    public boolean isEBook() {
        return isEBook;
    }

    public int getMediaId() {
        return mediaId;
    }
}
