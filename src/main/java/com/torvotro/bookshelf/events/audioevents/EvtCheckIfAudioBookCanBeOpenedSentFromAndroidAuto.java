/*
 * Same shape as EvtCheckIfAudioBookCanBeOpened plus an audio manifest item id, with a DBMedia slot
 * that starts null until setMedia fills it.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBMedia;

public class EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto {
    /**
     * The second argument, audioBookItem, is stored as audioManifestItemId.
     */
    public EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto(int mediaId, int audioBookItem, EvtStartAudioBookFromInfoPage nextEvent, boolean downloadFirstChapter){
        this.mediaId = mediaId;
        this.nextEvent = nextEvent;
        this.downloadFirstChapter = downloadFirstChapter;
        this.audioManifestItemId = audioBookItem;
    }

    private int mediaId;
    private int audioManifestItemId;
    private EvtStartAudioBookFromInfoPage nextEvent;
    private boolean downloadFirstChapter;
    /**
     * This is the only field with a setter, and it stays null until setMedia is called.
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

    /**
     * Returns the constructor's audioBookItem argument unchanged.
     */
    public int getAudioManifestItemId() {
        return audioManifestItemId;
    }
}
