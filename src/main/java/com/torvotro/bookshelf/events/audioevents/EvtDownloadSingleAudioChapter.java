/*
 * Event carrying one public DBAudioManifestItem, set by the constructor and reassignable by any
 * holder.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtDownloadSingleAudioChapter {
    public DBAudioManifestItem manifestItem;

    public EvtDownloadSingleAudioChapter(DBAudioManifestItem manifestItem){
        this.manifestItem = manifestItem;
    }
}
