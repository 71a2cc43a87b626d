/*
 * Carries the media id of a deleted audio bookmark and whether the deletion came from study tools;
 * the constructor fixes both.
 */
package com.torvotro.bookshelf.events;

public class EvtAudioBookmarkDeleted {
    public EvtAudioBookmarkDeleted(int mediaID, boolean fromStudyTools) {
        this.mediaId = mediaID;
        this.isDeletedFromStudyTools = fromStudyTools;
    }

    private int mediaId;
    private boolean isDeletedFromStudyTools;


    public int getMediaId() {
        return mediaId;
    }

    public boolean isDeletedFromStudyTools() {
        return isDeletedFromStudyTools;
    }
}
