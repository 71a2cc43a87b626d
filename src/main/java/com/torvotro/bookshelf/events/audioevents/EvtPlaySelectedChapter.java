/*
 * Event carrying one public DBAudioManifestItem, stored by the constructor without any null check.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtPlaySelectedChapter {
    public EvtPlaySelectedChapter(DBAudioManifestItem manifestItem){
        this.manifestItem = manifestItem;
    }

    public DBAudioManifestItem manifestItem;
}
