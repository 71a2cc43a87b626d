/*
 * Carries one DBAudioManifestItem reference, stored as passed and returned through
 * getSyncedChapter; nothing here checks for null.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtSelectPlayChapterAfterUpdate {

    private DBAudioManifestItem syncedChapter;

    public EvtSelectPlayChapterAfterUpdate(DBAudioManifestItem syncedChapter) {
        this.syncedChapter = syncedChapter;
    }

    public DBAudioManifestItem getSyncedChapter() {
        return syncedChapter;
    }
}
