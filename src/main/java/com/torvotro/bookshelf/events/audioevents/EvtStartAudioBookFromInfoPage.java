/*
 * Immutable event carrying one media id; EvtCheckIfAudioBookCanBeOpened holds one of these as its
 * follow-up event.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtStartAudioBookFromInfoPage {
    public EvtStartAudioBookFromInfoPage(int mediaId) {
        this.mediaId = mediaId;
    }

    private int mediaId;

    public int getMediaId() {
        return mediaId;
    }
}
