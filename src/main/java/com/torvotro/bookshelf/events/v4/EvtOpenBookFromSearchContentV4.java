/*
 * Wraps one DBSearchContent passed at construction; getSearchContent returns that same reference,
 * with no copy made and no null check.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

public class EvtOpenBookFromSearchContentV4 {

    private DBSearchContent searchContent;

    public EvtOpenBookFromSearchContentV4(DBSearchContent searchContent) {
        this.searchContent = searchContent;
    }

    public DBSearchContent getSearchContent() {
        return searchContent;
    }
}
