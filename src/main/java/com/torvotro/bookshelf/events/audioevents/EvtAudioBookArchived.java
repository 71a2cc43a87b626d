/*
 * Plain event holding one public, mutable media id set by its constructor.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtAudioBookArchived {
    public EvtAudioBookArchived(int mediaId) {
        this.mediaId = mediaId;
    }
    public int mediaId;
}
