/*
 * Event carrying one public DBAudioManifestItem, set by its constructor and reassignable
 * afterwards.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtSetSelectedItemFromToc {
    public EvtSetSelectedItemFromToc(DBAudioManifestItem manifestItem){
        this.manifestItem = manifestItem;
    }

    public DBAudioManifestItem manifestItem;
}
