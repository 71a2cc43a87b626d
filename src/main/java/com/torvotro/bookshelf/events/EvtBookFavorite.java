/*
 * Carries a media id and the requested favorite state; EvtBookStatusHandler looks the book up by
 * that id and applies the state.
 */
package com.torvotro.bookshelf.events;

public class EvtBookFavorite {

    private int mediaId;
    private boolean isFavorite;

    public EvtBookFavorite(int mediaId, boolean isFavorite) {
        this.mediaId = mediaId;
        this.isFavorite = isFavorite;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public int getMediaId() {
        return mediaId;
    }
}
