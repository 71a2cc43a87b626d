/*
 * Carries only a manifest id for a chapter download; it holds no progress amount.
 */
package com.torvotro.bookshelf.events;

public class EvtDownloadAudioEbookChapterProgress {

    private int manifestId;

    public EvtDownloadAudioEbookChapterProgress(int id) {
        manifestId = id;
    }

    public int getManifestId() {
        return manifestId;
    }
}
