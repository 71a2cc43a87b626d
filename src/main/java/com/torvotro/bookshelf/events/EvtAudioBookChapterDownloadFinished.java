/*
 * Carries the manifest item for an audio chapter whose download finished; it is set once and read
 * through getManifestItem.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtAudioBookChapterDownloadFinished {
    private DBAudioManifestItem manifestItem;

    public EvtAudioBookChapterDownloadFinished(DBAudioManifestItem item) {
        this.manifestItem = item;
    }

    public DBAudioManifestItem getManifestItem() {
        return manifestItem;
    }
}
