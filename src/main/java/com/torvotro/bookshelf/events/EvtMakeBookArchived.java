/*
 * Requests that a book be archived; EvtBookStatusHandler cancels its pagination, then runs the
 * archive task with this activity.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.belvinix.bookshelf.v4.MainActivity4;

public class EvtMakeBookArchived {

    private DBBook book;
    private MainActivity4 activity;

    public EvtMakeBookArchived(DBBook book, MainActivity4 activity) {
        this.book = book;
        this.activity = activity;
        // Building the event logs the archive analytics at once, even if the event is never
        // posted; a null book fails here.
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_ARCHIVEITEM(true, book.getTitle(), book.getBookID(), book.getMediaId());
    }

    public DBBook getBook() {
        return book;
    }

    public void setBook(DBBook book) {
        this.book = book;
    }

    public MainActivity4 getActivity() {
        return activity;
    }

    public void setActivity(MainActivity4 activity) {
        this.activity = activity;
    }
}
