/*
 * Request event for a media id that also carries a follow-up EvtStartAudioBookFromInfoPage and a
 * download-first-chapter flag; its DBMedia slot starts null and is filled later through setMedia.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBMedia;

public class EvtCheckIfAudioBookCanBeOpened {
    public EvtCheckIfAudioBookCanBeOpened(int mediaId, EvtStartAudioBookFromInfoPage nextEvent, boolean downloadFirstChapter){
        this.mediaId = mediaId;
        this.nextEvent = nextEvent;
        this.downloadFirstChapter = downloadFirstChapter;
    }

    private int mediaId;
    private EvtStartAudioBookFromInfoPage nextEvent;
    private boolean downloadFirstChapter;
    /**
     * The only mutable field, and it stays null until setMedia is called.
     */
    private DBMedia media;

    public int getMediaId() {
        return mediaId;
    }

    public EvtStartAudioBookFromInfoPage getNextEvent() {
        return nextEvent;
    }

    public boolean getDownloadFirstChapter() {
        return downloadFirstChapter;
    }

    public DBMedia getMedia() {
        return media;
    }

    public void setMedia(DBMedia media) {
        this.media = media;
    }
}
