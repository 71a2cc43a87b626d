/*
 * Holds one DBBook. The field has package access, so this package can read it without the getter.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtSetVisibilityOfBookmarksCloudImages {
    DBBook book;

    public EvtSetVisibilityOfBookmarksCloudImages(DBBook book) {
        this.book = book;
    }

    public DBBook getBook() {
        return book;
    }
}
