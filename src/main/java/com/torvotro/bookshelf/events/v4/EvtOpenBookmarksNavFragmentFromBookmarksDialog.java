/*
 * Carries a single int bookId set at construction and returned unchanged by getBookId.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtOpenBookmarksNavFragmentFromBookmarksDialog {

    private int bookId;

    public EvtOpenBookmarksNavFragmentFromBookmarksDialog(int bookId) {
        this.bookId = bookId;
    }

    public int getBookId() {
        return bookId;
    }
}
