/*
 * Immutable event that carries one media id, readable only through getMediaId().
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtPlayPreviousChapter {

    public EvtPlayPreviousChapter(int mediaId){
        this.mediaId = mediaId;
    }

    private int mediaId;

    public int getMediaId() {
        return mediaId;
    }
}
