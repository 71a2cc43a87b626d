/*
 * Stores a search task with its parameters so the search can be started later on a shared thread
 * pool. The constructor captures both values, and executeAsyncSearchTask hands the parameters to
 * the task, which runs on that pool.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.searching.AsyncSearchTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Add my search to a queue so that multiple queries can be queued up, but still process in an async manner
 */
public class EvtAddSearchTaskToQueue {

    public EvtAddSearchTaskToQueue(AsyncSearchTask task,  AsyncSearchParams params) {

        this.asyncTask = task;
        this.taskParams = params;
    }

    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE =
            new LinkedBlockingQueue<Runnable>();

    /**
     * The queue has no bound, so the pool never grows past its four core threads. Extra searches
     * wait in the queue rather than starting new threads.
     */
    public static final Executor MY_EXECUTOR =
            new ThreadPoolExecutor(4, 8, 1, TimeUnit.MINUTES,
                    EXECUTOR_QUEUE);

    AsyncSearchTask asyncTask;
    AsyncSearchParams taskParams;

    public AsyncSearchTask getAsyncTask() {
        return asyncTask;
    }

    public void executeAsyncSearchTask() {
        asyncTask.executeOnExecutor(MY_EXECUTOR, taskParams);
    }
}
