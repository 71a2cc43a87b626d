/*
 * Event carrying one public DBAudioManifestItem, set by its constructor; any holder may reassign
 * it.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtUpdateAudioControlsOnDownloadStart {
    public EvtUpdateAudioControlsOnDownloadStart(DBAudioManifestItem manifestItem){
        this.manifestItem = manifestItem;
    }

    public DBAudioManifestItem manifestItem;
}
