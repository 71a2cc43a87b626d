/*
 * Carries a media id in a public field for receivers.
 */
package com.torvotro.bookshelf.events;

public class EvtCreateAudioBookmark {
    public int mediaId;
    public EvtCreateAudioBookmark(int mediaId) {
        this.mediaId = mediaId;
    }
}
