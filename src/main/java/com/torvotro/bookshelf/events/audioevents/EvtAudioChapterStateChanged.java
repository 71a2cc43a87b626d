/*
 * Event pairing a media id with a manifest item; both fields are public and can be reassigned
 * after construction.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtAudioChapterStateChanged {
    public EvtAudioChapterStateChanged(int mediaId, DBAudioManifestItem manifestItem){
        this.mediaId = mediaId;
        this.manifestItem = manifestItem;
    }
    public int mediaId;
    public DBAudioManifestItem manifestItem;

}
