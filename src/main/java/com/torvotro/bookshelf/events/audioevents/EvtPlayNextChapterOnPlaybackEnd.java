/*
 * Event pairing a media id with a current manifest item; both public fields can be reassigned
 * after construction.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtPlayNextChapterOnPlaybackEnd {
    public EvtPlayNextChapterOnPlaybackEnd(int mediaId, DBAudioManifestItem currentItem){
        this.mediaId = mediaId;
        this.currentItem = currentItem;
    }
    public DBAudioManifestItem currentItem;
    public int mediaId;
}
