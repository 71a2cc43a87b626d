/*
 * Carries one int mediaId, stored at construction and returned by getMediaId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtSampleBookDownloaded {

    private int mediaId;

    public EvtSampleBookDownloaded(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
