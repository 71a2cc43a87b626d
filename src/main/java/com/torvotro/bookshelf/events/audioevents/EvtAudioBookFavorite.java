/*
 * Immutable event pairing a media id with a favorite flag; EvtAudioBookStatusHandler reads both to
 * update the stored book.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtAudioBookFavorite {

    public EvtAudioBookFavorite(int mediaId, boolean isFavorite){
        this.mediaId = mediaId;
        this.isFavorite = isFavorite;
    }

    private int mediaId;
    private boolean isFavorite;

    public boolean isFavorite() {
        return isFavorite;
    }
    public int getMediaId() {
        return mediaId;
    }
}
