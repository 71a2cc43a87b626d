/*
 * Carries one int mediaId, set in the constructor and read via getMediaId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtPlayPauseClicked {

    private int mediaId;

    public EvtPlayPauseClicked(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
