/*
 * Carries a single int tag id, stored as given with no range check.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtSearchTagsShowAnnotations {

    int tagId;

    public EvtSearchTagsShowAnnotations(int tagId) {
        this.tagId = tagId;
    }

    public int getTagId() {
        return tagId;
    }
}
