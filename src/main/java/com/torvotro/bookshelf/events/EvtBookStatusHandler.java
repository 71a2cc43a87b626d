/*
 * Handles book status events delivered through EventBus, which calls these onEvent methods only
 * while the handler is registered on the bus. A favorite event updates the stored book, logs
 * analytics and announces a library change. An archive event first posts a request to cancel the
 * book's pagination, then runs an archive task on a small private thread pool.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.MetadataUpdate;
import com.torvotro.bookshelf.documents.ebooks.ArchiveEBookAsyncTask;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class handles events related to book status changes
 */
public class EvtBookStatusHandler {

    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE =
            new LinkedBlockingQueue<Runnable>();

    /**
     * Because the queue has no bound, the pool stays at its single core thread, so archive tasks
     * run one after another.
     */
    public static final Executor MY_EXECUTOR =
            new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES,
                    EXECUTOR_QUEUE);


    public void onEvent(EvtBookFavorite evt) {
        // Find the book
        DBBook book = DBBook.findBookByMediaID(evt.getMediaId());

        // When no book is found, the event is dropped without any logging.
        if (book != null) {
            boolean newFavorite = evt.isFavorite();

            String view = "LibraryView";
            if (newFavorite) {
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_FAVORITE(view, "eBook", book.getTitle(), book.getBookID());
            } else {
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_UNFAVORITE(view, "eBook", book.getTitle(), book.getBookID());
            }

            book.setFavorite(newFavorite);
            book.setMetadataUpdated(MetadataUpdate.FAVORITE);
            // If the update throws, the stack trace is only printed and the library change is not
            // posted.
            try {
                book.update();
                EventBus.getDefault().post(new EvtNotifyChangeLibrary());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEvent(EvtMakeBookArchived evt) {
        // Cancel pagination
        EventBus.getDefault().post(new EvtCancelPaginationForBook(evt.getBook()));

        new ArchiveEBookAsyncTask(evt.getActivity(), evt.getBook(), true).executeOnExecutor(MY_EXECUTOR);
    }
}
