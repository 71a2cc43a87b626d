/*
 * Carries the int ID of one book, fixed at construction.
 */
package com.torvotro.bookshelf.events;

public class EvtSingleBookSyncFinished {
    private int bookID;

    public EvtSingleBookSyncFinished(int bookID) {
        this.bookID = bookID;
    }

    public int getBookID() {
        return bookID;
    }
}
