/*
 * Carries a book id, set once and read through getBookID.
 */
package com.torvotro.bookshelf.events;

public class EvtCloseEnhancedDialog {
    private int bookID;
    public EvtCloseEnhancedDialog(int bookID) {
        this.bookID = bookID;
    }

    public int getBookID() {
        return bookID;
    }
}
