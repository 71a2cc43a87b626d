/*
 * Carries one int mediaId, set in the constructor and read via getMediaId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtPlayNextChapter {

    private int mediaId;

    public EvtPlayNextChapter(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
