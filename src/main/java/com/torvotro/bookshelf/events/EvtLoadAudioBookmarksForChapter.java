/*
 * Carries a chapter's audio manifest item in a public field for receivers.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtLoadAudioBookmarksForChapter {
    public DBAudioManifestItem chapter;
    public EvtLoadAudioBookmarksForChapter(DBAudioManifestItem chapter) {
        this.chapter = chapter;
    }

}
