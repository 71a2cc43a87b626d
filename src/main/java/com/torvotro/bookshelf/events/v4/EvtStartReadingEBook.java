/*
 * Carries a single int media id, stored without any range check.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStartReadingEBook {
    private int mediaId;

    public EvtStartReadingEBook(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
