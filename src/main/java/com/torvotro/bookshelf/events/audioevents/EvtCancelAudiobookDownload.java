/*
 * Immutable event carrying one media id, readable only through getMediaId().
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtCancelAudiobookDownload {
    private int mediaId;

    public EvtCancelAudiobookDownload(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
