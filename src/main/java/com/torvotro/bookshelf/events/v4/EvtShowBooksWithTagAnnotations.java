/*
 * Carries one DBTagQuery in a package-visible field, which is also readable through getTag.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBTagQuery;

public class EvtShowBooksWithTagAnnotations {

    DBTagQuery tag;

    public EvtShowBooksWithTagAnnotations(DBTagQuery tag) {
        this.tag = tag;
    }

    public DBTagQuery getTag() {
        return tag;
    }
}
