/*
 * Immutable event carrying one media id, set once in the constructor and exposed only through a
 * getter.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtAudioBookManifestDownloaded {

    private int mediaId;

    public EvtAudioBookManifestDownloaded(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
