package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBAudioBookmark;

/**
 * Event to notify registered listeners that they should go to the given audio bookmark
 */
public class EvtGoToAudioBookmark {

    /**
     * Media id is passed separately from the bookmark, and nothing checks that the two agree.
     */
    public DBAudioBookmark bookmark;
    public int mediaId;
    public EvtGoToAudioBookmark(DBAudioBookmark bookmark, int mediaId) {
        this.bookmark = bookmark;
        this.mediaId = mediaId;
    }
}
