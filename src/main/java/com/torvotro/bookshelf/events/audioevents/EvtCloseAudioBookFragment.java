/*
 * Immutable event holding one media id, readable only through getMediaId().
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtCloseAudioBookFragment {

    private int mediaId;

    public EvtCloseAudioBookFragment(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getMediaId() {
        return mediaId;
    }
}
