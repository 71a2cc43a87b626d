/*
 * Pairs an int book id with a boolean flag, both stored as given and read back through getBookId
 * and isStarted.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtStudyPlanForBookStartedOrStopped {
    private int bookId;
    private boolean isStarted;

    public EvtStudyPlanForBookStartedOrStopped(int bookId, boolean isStarted) {
        this.bookId = bookId;
        this.isStarted = isStarted;
    }

    public int getBookId() {
        return bookId;
    }

    public boolean isStarted() {
        return isStarted;
    }
}
