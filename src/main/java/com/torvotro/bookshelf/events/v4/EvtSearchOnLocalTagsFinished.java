/*
 * Wraps a list of DBTagQuery results; the constructor stores the caller's list reference directly,
 * so readers see that same list.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBTagQuery;

import java.util.List;

public class EvtSearchOnLocalTagsFinished {
    private List<DBTagQuery> tagList;

    public EvtSearchOnLocalTagsFinished(List<DBTagQuery> tagList) {
        this.tagList = tagList;
    }

    public List<DBTagQuery> getTagList() {
        return tagList;
    }
}
