package com.torvotro.bookshelf.services;

import android.os.AsyncTask;
import android.os.Handler;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.EvtAddSearchTaskToQueue;
import com.torvotro.bookshelf.events.EvtLearnMoreForBook;
import com.torvotro.bookshelf.events.EvtNotifySearchTaskFinished;
import com.torvotro.bookshelf.events.EvtSearchOnTorvoTroSite;
import com.torvotro.bookshelf.events.EvtSearchOnTorvoTroSiteBySubject;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookAuthors;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookAuthorsFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookSubjects;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookSubjectsFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookTitles;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookTitlesFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalQuotes;
import com.torvotro.bookshelf.events.EvtSearchOnLocalQuotesFinished;
import com.torvotro.bookshelf.events.EvtStartDocumentTaskScheduling;
import com.torvotro.bookshelf.events.EvtSuggestOnQuoteTopics;
import com.torvotro.bookshelf.events.EvtSuggestOnQuoteTopicsFinished;
import com.torvotro.bookshelf.events.v4.EvtCancelAllSearchTasks;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalHighlights;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalHighlightsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalMediaAuthors;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalMediaAuthorsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalNotes;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalNotesFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTags;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTagsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTopicsQuotesFinished;
import com.torvotro.bookshelf.events.v4.EvtStudyPlansCheckForCompletion;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.services.searching.AsyncSearchTask;
import com.torvotro.bookshelf.v4.search.AuthorSearchObject;
import com.torvotro.bookshelf.v4.search.BookSearchItem;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class DocumentTaskScheduler. This class monitors BOTH the indexing and the searching queues.
 */
public final class DocumentTaskScheduler {

    /**
     * The TASK_TYPES_MAP.
     */
    protected final static TreeMap<String, LinkedBlockingQueue<?>> TASK_TYPES_MAP = new TreeMap<String, LinkedBlockingQueue<?>>();


    /**
     * This is a signal that will be used by the thread to decide whether the searching queue should be processed or not
     */
    public AtomicBoolean searchIsEnabled = new AtomicBoolean(true);
    /**
     * This holds the seconds elapsed since the last study plan check. Only the timer task changes
     * it.
     */
    int timerDelay = 0;
    /**
     * Handle to the singleton instance of this class
     */
    private static DocumentTaskScheduler instance = null;
    static Timer tmrSuggestions;
    /**
     * ASYNC_TASK_CANCEL_TIMEOUT_IN_MS. This is the time (in ms) until
     * an async task is cancelled if it is still running.
     */
    public static final int ASYNC_TASK_CANCEL_TIMEOUT_IN_MS = 10000;
    /**
     * Count of running search processes.
     */
    private static volatile AtomicInteger runningSearchesCount;
    /**
     * Count of running indexing processes.
     */
    private static volatile AtomicInteger runningIndexingsCount;
    /**
     * THREAD_SYNCHRONIZATION_INTERVAL_IN_MS.
     */
    public static final int THREAD_SYNCHRONIZATION_INTERVAL_IN_MS = 2000;
    /**
     * MAX_SIMULTANEOUS_SEARCH_ALLOWED.
     */
    public static final int MAX_SIMULTANEOUS_SEARCH_ALLOWED = 2;
    /**
     * MAX_SIMULTANEOUS_INDEXING_ALLOWED.
     */
    public static final int MAX_SIMULTANEOUS_INDEXING_ALLOWED = 1;

    /**
     * The counters start at 0 and the three queues are registered under their keys before the
     * timer first reads TASK_TYPES_MAP. A get on a key that was not registered would return null
     * there.
     */
    private DocumentTaskScheduler() {
        //register the queues in the map.
        TASK_TYPES_MAP.put(INDEX_CREATION_START_QUEUE_MAP_KEY, IndexManager.INDEXING_STARTING_QUEUE);
        TASK_TYPES_MAP.put(INDEX_CREATION_FISNISH_QUEUE_MAP_KEY, IndexManager.INDEXING_FINISHED_QUEUE);
        TASK_TYPES_MAP.put(SEARCH_MAP_KEY, AsyncSearchTask.SEARCH_QUEUE);
        //initialize counters
        runningSearchesCount = new AtomicInteger();
        runningSearchesCount.set(0);
        runningIndexingsCount = new AtomicInteger();
        runningIndexingsCount.set(0);
    }

    /**
     * Gets the singleton instance of this class
     *
     * @return Reference to the DocumentTaskScheduler
     */
    public static DocumentTaskScheduler getInstance() {
        // The instance is created lazily on the first call, and later calls reuse it.
        if (instance == null) {
            instance = new DocumentTaskScheduler();
        }
        instance.startScheduling();
        return instance;
    }

    /**
     * Each call cancels the previous Timer, if any, and creates a Timer whose task runs on the
     * Timer's own background thread. The first
     * tick is after 100 ms and later ticks are every THREAD_SYNCHRONIZATION_INTERVAL_IN_MS. One
     * tick starts at most one indexing and at most one search, and retires at most one finished
     * indexing, so a backlog of N searches needs at least N ticks.
     */
    private void startScheduling() {
        if (tmrSuggestions != null) {
            tmrSuggestions.cancel();
        }
        tmrSuggestions = new Timer();
        tmrSuggestions.schedule(new TimerTask() {
            @Override
            public void run() {
                // Every 120 seconds, ask for a study plan completion check
                timerDelay += THREAD_SYNCHRONIZATION_INTERVAL_IN_MS / 1000;
                // timerDelay goes up by 2000 / 1000 = 2 on each tick. The tick runs every 2 s, so
                // it reaches 120 after 60 ticks, which is about 120 seconds. It is then set back
                // to 0 so the count starts again for the next study plan check.
                if (timerDelay % 120 == 0) {
                    timerDelay = 0;
                    EventBus.getDefault().post(new EvtStudyPlansCheckForCompletion());
                }
                /**
                 * The following code checks if the indexing queue is empty or not.
                 * If (1) it is not empty and (2) the number of indexing threads running
                 * is less than the MAX_SIMULTANEOUS_INDEXING_ALLOWED then the indexing
                 * can kick off again. Otherwise it skips to the next parts of the method
                 * , i.e. checking the search queue.
                 */
                if (!TASK_TYPES_MAP.get(INDEX_CREATION_START_QUEUE_MAP_KEY).isEmpty() && runningIndexingsCount.get() < MAX_SIMULTANEOUS_INDEXING_ALLOWED) {
                    // poll returns null if the queue was emptied after the isEmpty check. Another
                    // thread may poll the same static queue. The null check
                    // below keeps the counter unchanged in that case.
                    IndexManager manager = (IndexManager) TASK_TYPES_MAP.get(INDEX_CREATION_START_QUEUE_MAP_KEY).poll();
                    // Register the manager before starting the indexing
                    if (manager != null) {
                        // The manager is added to INDEXING_IN_PROGRESS_REGISTRY before createIndex
                        // is called. The count is raised after the call, so it never counts an
                        // indexing that has not been started.
                        IndexManager.INDEXING_IN_PROGRESS_REGISTRY.add(manager);
                        manager.createIndex();
                        // Start the thread and increase running threads count
                        runningIndexingsCount.getAndIncrement();
                    }
                }
                /**
                 * The following code checks if the search queue is empty or not.
                 * If (1) it is not empty and (2) the number of running searches
                 * is less than the MAX_SIMULTANEOUS_SEARCH_ALLOWED then the searching can
                 * kick off again. Otherwise, it skips to the next part of the method
                 */
                if (TASK_TYPES_MAP.get(SEARCH_MAP_KEY) != null
                        && !TASK_TYPES_MAP.get(SEARCH_MAP_KEY).isEmpty() && runningSearchesCount.get() < MAX_SIMULTANEOUS_SEARCH_ALLOWED) {
                    // This branch is only reached when the search queue is non-empty and a search
                    // slot is free. With search disabled, the whole queue is dropped and the flag
                    // is raised again. The running count is forced to 0, so any
                    // EvtNotifySearchTaskFinished that arrives later for a search that was still
                    // running will decrement it below 0.
                    if (searchIsEnabled.get()) {
                        // Pop search thread and run
                        EvtAddSearchTaskToQueue searchTask = (EvtAddSearchTaskToQueue) TASK_TYPES_MAP.get(SEARCH_MAP_KEY).poll();
                        // An entry cancelled while it was waiting, for example by
                        // EvtCancelAllSearchTasks, is polled and dropped here. It does not take a
                        // search slot and it does not increase the counter.
                        if (searchTask != null && !searchTask.getAsyncTask().isCancelled()) {
                            searchTask.executeAsyncSearchTask();
                            // Increase running searches counter
                            runningSearchesCount.getAndIncrement();
                        }
                        // Reset the search queue when the cancel flag is raised.
                    } else {
                        // Clear the search queue
                        TASK_TYPES_MAP.get(SEARCH_MAP_KEY).clear();
                        // Search is now enabled
                        searchIsEnabled.set(true);
                        // Reset the number of running threads
                        runningSearchesCount.set(0);
                    }
                }
                /**
                 * A finished indexing frees a slot for the next one.
                 */
                if (!TASK_TYPES_MAP.get(INDEX_CREATION_FISNISH_QUEUE_MAP_KEY).isEmpty()) {
                    // Each finished entry frees exactly one indexing slot. Only one entry is taken
                    // per tick, so with MAX_SIMULTANEOUS_INDEXING_ALLOWED = 1 the next indexing
                    // can start at the earliest on the following tick.
                    DBBook book = (DBBook) TASK_TYPES_MAP.get(INDEX_CREATION_FISNISH_QUEUE_MAP_KEY).poll();
                    // Decrement the number of running indexing threads.
                    if (book != null) {
                        runningIndexingsCount.getAndDecrement();
                    }
                }
            }
        }, 100, THREAD_SYNCHRONIZATION_INTERVAL_IN_MS);
    }

    /**
     * Adding a task turns search back on, so a clear that is still pending will not drop this new
     * task. The task is only queued here. The timer starts it on a later tick.
     */
    public void onEvent(EvtAddSearchTaskToQueue event) {
        searchIsEnabled.set(true);
        AsyncSearchTask.SEARCH_QUEUE.add(event);
    }

    /**
     * This pairs with the increment made when the timer starts a search. Every started search must
     * post exactly one EvtNotifySearchTaskFinished, or its slot out of
     * MAX_SIMULTANEOUS_SEARCH_ALLOWED stays taken.
     */
    public void onEvent(EvtNotifySearchTaskFinished event) {
        runningSearchesCount.getAndDecrement();
    }

    public void onEvent(EvtStartDocumentTaskScheduling event) {
        startScheduling();
    }

    /**
     * greenrobot EventBus runs onEventBackgroundThread on a background thread when the event is
     * posted from the main thread, and otherwise on the posting thread. In both cases the server
     * call does not run on the main thread.
     */
    public void onEventBackgroundThread(EvtSearchOnTorvoTroSite event) {
        Server.getInstance().doOnlineSearch(event);
    }

    public void onEventBackgroundThread(EvtSearchOnTorvoTroSiteBySubject event) {
        Server.getInstance().doOnlineSearchBySubject(event);
    }

    /**
     * onEventMainThread handlers run on the main thread. This is where AsyncTask.execute is called
     * and where the Handler in cancelAsyncTaskOnTimeout gets its Looper.
     */
    public void onEventMainThread(EvtSuggestOnQuoteTopics event) {
        new SuggestOnQuoteTopicTask().execute(event.getSearchPhrase());
    }

    public void onEventMainThread(EvtSearchOnLocalQuotes event) {
        // The timeout is armed right after execute. If the task has not finished 10000 ms later,
        // it is cancelled.
        SearchOnLocalQuotesAsyncTask quoteTask = new SearchOnLocalQuotesAsyncTask(event);
        quoteTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(quoteTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEventMainThread(EvtSearchOnLocalBookTitles event) {
        SearchOnLocalBookTitleAsyncTask asyncTask = new SearchOnLocalBookTitleAsyncTask(event);
        asyncTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    /**
     * PHRASE and ANYWORD look up e-books by title. ALLWORDS returns an empty list before any
     * lookup. Any other type leaves the e-book list empty but still adds audio books found by
     * title.
     */
    private static List<BookSearchItem> findLocalTitles(String searchPhrase, AsyncSearchParams.SEARCH_TYPE searchType) {
        List<BookSearchItem> localBooks = new ArrayList<BookSearchItem>();
        List<DBBook> books = new ArrayList<DBBook>();
        if (searchType == AsyncSearchParams.SEARCH_TYPE.PHRASE || searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
            books = DBBook.findBookListByTitle(searchPhrase);
        } else if (searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
            // an all-words search returns no local titles
            return localBooks;
        }
        for (DBBook localEBook : books) {
            if (localEBook != null) {
                // The two flags after the cover URL are true, false here, while findAudioBook
                // passes true, true in the same positions.
                localBooks.add(new BookSearchItem(localEBook.getMediaId(), localEBook.getBookID(), localEBook.getTitle(), localEBook.getAuthor(), localEBook.getCoverURL(),
                        true, false, localEBook.isSubscribable(), localEBook.isPurchased(), localEBook.isArchived(), localEBook.isFavorite(), localEBook.getSubscriptionIds(), localEBook.isSample()));
            }
        }
        List<DBMedia> audioBooks = DBMedia.findBookListByTitle(searchPhrase);
        for (DBMedia audioMedia : audioBooks) {
            BookSearchItem audioBook = findAudioBook(audioMedia);
            if (audioBook != null) {
                localBooks.add(audioBook);
            }
        }
        return localBooks;
    }

    /**
     * Returns null when no DBAudioBook exists for the media id. Callers skip null. Author names
     * are joined with " ," between them, so two authors give "F1 L1 ,F2 L2", and no authors give
     * an empty string.
     */
    private static BookSearchItem findAudioBook(DBMedia audioMedia) {
        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(audioMedia.getMediaId());
        if (audioBook != null) {
            StringBuilder authorsTxt = new StringBuilder();
            List<DBMediaAuthors> audioAuthors = DBMediaAuthors.findAuthorsByMediaId(audioMedia.getMediaId());
            for (DBMediaAuthors author : audioAuthors) {
                if (authorsTxt.length() == 0) {
                    authorsTxt.append(author.getFirstName()).append(" ").append(author.getLastName());
                } else {
                    authorsTxt.append(" ,").append(author.getFirstName()).append(" ").append(author.getLastName());
                }
            }
            return new BookSearchItem(audioMedia.getMediaId(), audioMedia.getBookId(), audioMedia.getTitle(), authorsTxt.toString(), audioMedia.getCoverURL(), true, true, audioBook.isSubscribable(), audioBook.isPurchased(), DBAudioBook.isArchived(audioBook.getMediaId()), audioBook.isFavorite(), audioBook.getSubscriptionIds(), audioBook.isSample());
        }
        return null;
    }

    public void onEventMainThread(EvtSearchOnLocalBookAuthors event) {
        SearchOnLocalBookAuthorAsyncTask asyncTask = new SearchOnLocalBookAuthorAsyncTask();
        asyncTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEventMainThread(EvtSearchOnLocalMediaAuthors event) {
        SearchOnLocalMediaAuthorAsyncTask asyncTask = new SearchOnLocalMediaAuthorAsyncTask(event);
        asyncTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEventMainThread(EvtSearchOnLocalBookSubjects event) {
        SearchOnLocalBookSubjectAsyncTask asyncTask = new SearchOnLocalBookSubjectAsyncTask();
        asyncTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEventMainThread(EvtSearchOnLocalTags event) {
        SearchOnLocalTagsAsyncTask asyncTask = new SearchOnLocalTagsAsyncTask(event);
        asyncTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEventMainThread(EvtSearchOnLocalNotes event) {
        SearchOnLocalNotesAsyncTask asyncTask = new SearchOnLocalNotesAsyncTask(event);
        asyncTask.execute(event.getSearhcPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEventMainThread(EvtSearchOnLocalHighlights event) {
        SearchOnLocalHighlightsAsyncTask asyncTask = new SearchOnLocalHighlightsAsyncTask(event);
        asyncTask.execute(event.getSearchPhrase());
        DocumentTaskScheduler.cancelAsyncTaskOnTimeout(asyncTask, ASYNC_TASK_CANCEL_TIMEOUT_IN_MS);
    }

    public void onEvent(EvtLearnMoreForBook event) {
        Server.getInstance().doLearnMore(event);
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so this must be called from a
     * thread that has one. Every caller in this class is an onEventMainThread handler. After
     * timeoutInMS the task is cancelled with interruption. AsyncTask then calls onCancelled
     * instead of onPostExecute, and the tasks that override it post an empty result.
     */
    public static void cancelAsyncTaskOnTimeout(final AsyncTask theTask, int timeoutInMS) {
        // Use handler
        Handler aHandler = new Handler();
        aHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a task that is PENDING or RUNNING is cancelled. A task that is already
                // FINISHED has delivered its result, and it is left alone.
                if (theTask.getStatus() == AsyncTask.Status.RUNNING || theTask.getStatus() == AsyncTask.Status.PENDING) {
                    theTask.cancel(true);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Only events still waiting in SEARCH_QUEUE are reached. A search the timer has already polled
     * and started is no longer in the queue and keeps running. Cancelled entries stay queued until
     * the timer polls and skips them.
     */
    public void onEvent(EvtCancelAllSearchTasks event) {
        /**
         * Loop through each item in the active queue that is either pending or
         * running and cancel it.
         */
        for (EvtAddSearchTaskToQueue searchEvent : AsyncSearchTask.SEARCH_QUEUE) {
            if (!searchEvent.getAsyncTask().isCancelled()) {
                searchEvent.getAsyncTask().cancel(true);
            }
        }
    }

    /**
     * The Class SuggestOnQuoteTopicTask.
     */
    private static class SuggestOnQuoteTopicTask extends
            AsyncTask<String, String, List<DBQuoteTopic>> {
        /**
         * params[0] is the search phrase passed to execute. The topics found are posted as
         * returned.
         */
        @Override
        protected List<DBQuoteTopic> doInBackground(String... params) {
            return DBQuoteTopic.findTopicsByWord(params[0]);
        }

        @Override
        protected void onPostExecute(List<DBQuoteTopic> result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new EvtSuggestOnQuoteTopicsFinished(result));
        }
    }

    /**
     * The Class SearchOnLocalTagsAsyncTask.
     */
    private static class SearchOnLocalTagsAsyncTask extends
            AsyncTask<String, String, List<DBTagQuery>> {

        private final EvtSearchOnLocalTags evt;

        public SearchOnLocalTagsAsyncTask(EvtSearchOnLocalTags event) {
            evt = event;
        }

        @Override
        protected List<DBTagQuery> doInBackground(String... params) {
            List<DBTagQuery> tags = new ArrayList<DBTagQuery>();
            // A phrase with no space always goes to getTagsByName, whatever the search type.
            // Splitting on a single space keeps empty tokens, so "a  b" gives ["a", "", "b"], and
            // a leading space gives a leading "".
            if (!params[0].contains(" ")) {
                // a 1 word
                return DBTagQuery.getTagsByName(params[0]);
            } else {
                // multiple words
                if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                    // all words were given so search for all words (i.e. find anything that has all those words)
                    tags = DBTagQuery.getTagsByMultipleWords(params[0].split(" "));
                } else if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
                    tags = DBTagQuery.getTagsByAnyWord(params[0].split(" +"));
                } else {
                    tags = DBTagQuery.getTagsByName(params[0]);
                }

            }
            return tags;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<DBTagQuery> result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new EvtSearchOnLocalTagsFinished(result));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled search still posts its finished event, with an empty list, so listeners
            // always get an answer, either the real result or an empty one.
            EventBus.getDefault().post(new EvtSearchOnLocalTagsFinished(new ArrayList<DBTagQuery>()));
        }
    }

    /**
     * The Class SearchOnLocalQuotesAsyncTask.
     */
    private static class SearchOnLocalQuotesAsyncTask extends
            AsyncTask<String, String, HashMap<String, List>> {

        private final EvtSearchOnLocalQuotes evt;

        public SearchOnLocalQuotesAsyncTask(EvtSearchOnLocalQuotes event) {
            evt = event;

        }

        @Override
        protected HashMap<String, List> doInBackground(String... params) {
            List<DBQuote> quotes = new ArrayList<DBQuote>();
            List<DBQuoteTopic> topics = new ArrayList<DBQuoteTopic>();
            HashMap<String, List> result = new HashMap<String, List>();
            // A single word ignores the search type and looks up both topics and quotes by that
            // word.
            if (!params[0].contains(" ")) {
                // a 1 word
                topics = DBQuoteTopic.findTopicsByWord(params[0]);
                quotes = DBQuote.findQuoteByText(params[0]);
                // The keys "topics" and "allQuotes" must match the keys that onPostExecute reads
                // back. A mismatched key yields null in the posted event.
                result.put("topics", topics);
                result.put("allQuotes", quotes);
                return result;
            } else {
                // multiple words
                if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                    // all words were given so search for all words (i.e. find anything that has all those words)
                    quotes = DBQuote.getQuotesByMultipleWords(params[0].split(" "));
                    topics = DBQuoteTopic.getQuotesTopicByMultipleWords(params[0].split(" "));

                } else if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
                    quotes = DBQuote.getQuotesByAnyWord(params[0].split(" +"));
                    topics = DBQuoteTopic.getQuotesTopicByAnyWord(params[0].split(" +"));

                } else {
                    topics = DBQuoteTopic.findTopicsByWord(params[0]);
                    quotes = DBQuote.findQuoteByText(params[0]);
                }
                // A null quote list becomes an empty list before posting. The topics list is
                // posted exactly as returned.
                if (quotes == null) {
                    quotes = new ArrayList<DBQuote>();
                }
                result.put("topics", topics);
                result.put("allQuotes", quotes);
                return result;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(HashMap<String, List> result) {
            super.onPostExecute(result);
            // The quotes event is posted before the topics event, both from the main thread.
            EventBus.getDefault().post(new EvtSearchOnLocalQuotesFinished(result.get("allQuotes")));
            EventBus.getDefault().post(new EvtSearchOnLocalTopicsQuotesFinished(result.get("topics")));

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancel only the quotes event is posted, with an empty list. No topics event is
            // sent.
            EventBus.getDefault().post(new EvtSearchOnLocalQuotesFinished(new ArrayList<DBQuote>()));
        }
    }

    /**
     * The Class SearchOnLocalNotesAsyncTask.
     */
    private static class SearchOnLocalNotesAsyncTask extends
            AsyncTask<String, String, List<DBAnnotation>> {

        private final EvtSearchOnLocalNotes evt;

        public SearchOnLocalNotesAsyncTask(EvtSearchOnLocalNotes event) {
            evt = event;

        }

        @Override
        protected List<DBAnnotation> doInBackground(String... params) {
            List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
            if (!params[0].contains(" ")) {
                // a 1 word
                return DBAnnotation.findNotesByText(params[0]);

            } else {
                // multiple words
                if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                    // all words were given so search for all words (i.e. find anything that has all those words)
                    notes = DBAnnotation.getNotesByMultipleWords(params[0].split(" "));

                } else if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
                    notes = DBAnnotation.getNotesByAnyWord(params[0].split(" +"));

                } else {
                    notes = DBAnnotation.findNotesByText(params[0]);
                }
                return notes;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<DBAnnotation> result) {
            super.onPostExecute(result);
            // Annotations are grouped by book id, with one map entry per distinct id. The count
            // loop then tallies the annotations of each book. For example, ids 3, 3, 7 give the
            // entries (3, 2) and (7, 1).
            Map<Integer, DBBook> booksTmp = new HashMap<Integer, DBBook>();
            List<BookWithContentObject> highlightObjectsList = new ArrayList<BookWithContentObject>();
            for (DBAnnotation annotation : result) {
                booksTmp.put(annotation.getBookID(), DBBook.findBookByBookID(annotation.getBookID()));
            }
            if (result != null && result.size() > 0) {
                for (Map.Entry<Integer, DBBook> bookPair : booksTmp.entrySet()) {
                    int count = 0;
                    for (DBAnnotation anAnnotation : result) {
                        if (anAnnotation.getBookID() == bookPair.getKey().intValue()) {
                            count++;
                        }
                    }
                    // Each entry pairs the book found for that id with the number of matching
                    // notes in that book.
                    BookWithContentObject object = new BookWithContentObject(bookPair.getValue(), count);
                    highlightObjectsList.add(object);
                }
            }
            EventBus.getDefault().post(new EvtSearchOnLocalNotesFinished(result, highlightObjectsList));
        }
    }
    /**
     * The Class SearchOnLocalMediaAuthorAsyncTask.
     */
    private static class SearchOnLocalMediaAuthorAsyncTask extends
            AsyncTask<String, String, List<AuthorSearchObject>> {

        private final EvtSearchOnLocalMediaAuthors evt;

        public SearchOnLocalMediaAuthorAsyncTask(EvtSearchOnLocalMediaAuthors event) {
            evt = event;
        }

        @Override
        protected List<AuthorSearchObject> doInBackground(String... params) {
            Map<String, DBMediaAuthors> localAuthorsTmpMap = new HashMap<String, DBMediaAuthors>();
            List<DBMediaAuthors> allAuthors = new ArrayList<DBMediaAuthors>();
            if (!params[0].contains(" ")) {
                List<DBMediaAuthors> authors = DBMediaAuthors.findAuthorsByName(params[0]);
                List<AuthorSearchObject> objectList = new ArrayList<AuthorSearchObject>();
                for (DBMediaAuthors anAuthor : authors) {
                    // Every author result is built with -1 as the first argument, the same value
                    // used in the multi-word branch.
                    AuthorSearchObject object = new AuthorSearchObject(-1, anAuthor);
                    objectList.add(object);
                }
                return objectList;
            } else {
                // multiple words
                if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                    // all words were given so search for all words (i.e. find anything that has all those words)
                    List<DBMediaAuthors> authors = DBMediaAuthors.getAuthorsByMultipleWords(params[0].split(" "));
                    for (DBMediaAuthors author : authors) {
                        // add it to the map so we can do some filtering if needed (i.e. remove duplicates)
                        localAuthorsTmpMap.put(
                                new StringBuilder(author.getFirstName()).append(author.getLastName()).toString().trim(), author);
                    }
                    for (Map.Entry<String, DBMediaAuthors> anEntry : localAuthorsTmpMap.entrySet()) {
                        allAuthors.add(anEntry.getValue());
                    }

                } else if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
                    List<DBMediaAuthors> authors = DBMediaAuthors.getAuthorsByAnyWord(params[0].split(" +"));
                    for (DBMediaAuthors author : authors) {
                        // add it to the map so we can do some filtering if needed (i.e. remove duplicates)
                        localAuthorsTmpMap.put(
                                new StringBuilder(author.getFirstName()).append(author.getLastName()).toString().trim(), author);
                    }
                    for (Map.Entry<String, DBMediaAuthors> anEntry : localAuthorsTmpMap.entrySet()) {
                        allAuthors.add(anEntry.getValue());
                    }
                } else {
                    allAuthors = DBMediaAuthors.findAuthorsByName(params[0]);
                }

                List<AuthorSearchObject> objects = new ArrayList<AuthorSearchObject>();
                // A null or empty author list yields an empty result, never null.
                if (allAuthors != null && allAuthors.size() > 0) {
                    for (DBMediaAuthors anAuthor : allAuthors) {
                        AuthorSearchObject object = new AuthorSearchObject(-1, anAuthor);
                        objects.add(object);
                    }
                }
                return objects;
            }
        }

        @Override
        protected void onPostExecute(List<AuthorSearchObject> result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new EvtSearchOnLocalMediaAuthorsFinished(result));
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // As with the other searches, a cancel or timeout posts an empty list so the listener
            // is not left waiting.
            EventBus.getDefault().post(new EvtSearchOnLocalMediaAuthorsFinished(new ArrayList<AuthorSearchObject>()));
        }
    }
   /**
     * The Class SearchOnLocalHighlightsAsyncTask.
     */
    private static class SearchOnLocalHighlightsAsyncTask extends
            AsyncTask<String, String, List<DBAnnotation>> {

        private final EvtSearchOnLocalHighlights evt;

        public SearchOnLocalHighlightsAsyncTask(EvtSearchOnLocalHighlights event) {
            evt = event;

        }

        @Override
        protected List<DBAnnotation> doInBackground(String... params) {
            List<DBAnnotation> highlights = new ArrayList<DBAnnotation>();
            if (!params[0].contains(" ")) {
                // a 1 word
                return DBAnnotation.findHighlightsByText(params[0]);

            } else {
                // multiple words
                if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                    // all words were given so search for all words (i.e. find anything that has all those words)
                    highlights = DBAnnotation.getHighlightsByMultipleWords(params[0].split(" "));

                } else if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
                    highlights = DBAnnotation.getHighlightsByAnyWord(params[0].split(" +"));

                } else {
                    highlights = DBAnnotation.findHighlightsByText(params[0]);
                }
                return highlights;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<DBAnnotation> result) {
            super.onPostExecute(result);
            Map<Integer, DBBook> booksTmp = new HashMap<Integer, DBBook>();
            List<BookWithContentObject> objectList = new ArrayList<BookWithContentObject>();
            // Highlights whose book cannot be found are collected first and removed after the
            // loop. Removing them from result while iterating it would throw
            // ConcurrentModificationException. They are also removed from the list that is posted,
            // not only from the counts.
            List<DBAnnotation> brokenAnnotations = new ArrayList<DBAnnotation>();
            if (result != null && result.size() > 0) {
                for (DBAnnotation annotation : result) {
                    DBBook theBook = DBBook.findBookByBookID(annotation.getBookID());
                    if (theBook != null) {
                        booksTmp.put(annotation.getBookID(), theBook);
                    } else {
                        brokenAnnotations.add(annotation);
                    }
                }
                // Remove broken annotations, if any
                if (!brokenAnnotations.isEmpty()) {
                    for (DBAnnotation aBrokenAnnotation : brokenAnnotations) {
                        result.remove(aBrokenAnnotation);
                    }
                }
                // Counts are taken after the broken annotations are removed, so only annotations
                // with a known book are counted.
                for (Map.Entry<Integer, DBBook> bookPair : booksTmp.entrySet()) {
                    int count = 0;
                    for (DBAnnotation anAnnotation : result) {
                        if (anAnnotation.getBookID() == bookPair.getKey().intValue()) {
                            count++;
                        }
                    }
                    BookWithContentObject object = new BookWithContentObject(bookPair.getValue(), count);
                    objectList.add(object);
                }
            }
            EventBus.getDefault().post(new EvtSearchOnLocalHighlightsFinished(result, objectList));
        }
    }

    /**
     * The Class SearchOnLocalBookTitleAsyncTask.
     */
    private static class SearchOnLocalBookTitleAsyncTask extends
            AsyncTask<String, String, List<BookSearchItem>> {
        private final EvtSearchOnLocalBookTitles evt;

        public SearchOnLocalBookTitleAsyncTask(EvtSearchOnLocalBookTitles event) {
            evt = event;
        }

        @Override
        protected List<BookSearchItem> doInBackground(String... params) {
            List<BookSearchItem> items = new ArrayList<BookSearchItem>();
            // Results are de-duplicated by book id. Audio books are put in after the e-books, so
            // an audio book with the same id replaces the e-book. The order of the returned list
            // follows the HashMap, not the query.
            Map<Integer, BookSearchItem> tmpItems = new HashMap<Integer, BookSearchItem>();
            // With no space in the phrase, an all-words search is run as a phrase search, and any
            // other type is passed to findLocalTitles as is.
            if (!params[0].contains(" ")) {
                // a phrase was given
                return findLocalTitles(params[0], evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS
                        ? AsyncSearchParams.SEARCH_TYPE.PHRASE : evt.getSearchType());
            } else {
                // multiple words
                if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS) {
                    // all words were given so search for all words (i.e. find anything that has all those words)
                    List<BookSearchItem> eBooks = DBBook
                            .getEBooksByMultipleWords(params[0].split(" "));
                    // add books by title
                    for (BookSearchItem eBook : eBooks) {
                        // add it to the map so we can do some filtering if needed (i.e. remove duplicates)
                        tmpItems.put(eBook.getBookId(), eBook);
                    }

                    List<DBMedia> medias = DBMedia.getMediaByMultipleWords(params[0].split(" "));
                    for (DBMedia theMedia : medias) {
                        // add it to the map so we can do some filtering if needed (i.e. remove duplicates)
                        BookSearchItem audioBook = findAudioBook(theMedia);
                        if (audioBook != null) {
                            // Only media that have a DBAudioBook row are added. Other media are
                            // skipped.
                            tmpItems.put(audioBook.getBookId(), audioBook);
                        }
                    }
                    // collect the de-duplicated results
                    for (Map.Entry<Integer, BookSearchItem> anEntry : tmpItems.entrySet()) {
                        items.add(anEntry.getValue());
                    }
                } else if (evt.getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
                    List<BookSearchItem> eBooks = DBBook
                            .getEBooksByAnyWord(params[0].split(" +"));
                    // add books by title
                    for (BookSearchItem eBook : eBooks) {
                        // add it to the map so we can do some filtering if needed (i.e. remove duplicates)
                        tmpItems.put(eBook.getBookId(), eBook);
                    }
                    List<DBMedia> eMedia = DBMedia.getMediaByAnyWord(params[0].split(" +"));
                    for (DBMedia theMedia : eMedia) {
                        // add it to the map so we can do some filtering if needed (i.e. remove duplicates)
                        BookSearchItem audioBook = findAudioBook(theMedia);
                        if (audioBook != null) {
                            tmpItems.put(audioBook.getBookId(), audioBook);
                        }
                    }
                    // collect the de-duplicated results
                    for (Map.Entry<Integer, BookSearchItem> anEntry : tmpItems.entrySet()) {
                        items.add(anEntry.getValue());
                    }

                } else {
                    // Any type other than ALLWORDS or ANYWORD searches titles with the whole
                    // phrase through findLocalTitles.
                    items = findLocalTitles(params[0], evt.getSearchType());
                }
                return items;
            }

        }

        @Override
        protected void onPostExecute(List<BookSearchItem> result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new EvtSearchOnLocalBookTitlesFinished(result));
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled or timed-out title search reports an empty list instead of no event at
            // all.
            EventBus.getDefault().post(new EvtSearchOnLocalBookTitlesFinished(new ArrayList<BookSearchItem>()));
        }
    }

    private static class SearchOnLocalBookSubjectAsyncTask extends
            AsyncTask<String, String, List<DBBook>> {

        @Override
        protected List<DBBook> doInBackground(String... params) {
            return new ArrayList<DBBook>();

        }

        @Override
        protected void onPostExecute(List<DBBook> result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new EvtSearchOnLocalBookSubjectsFinished(result));
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancel posts an empty list in the same way as the other local searches.
            EventBus.getDefault().post(new EvtSearchOnLocalBookSubjectsFinished(new ArrayList<DBBook>()));
        }
    }
    /**
     * The Class SearchOnLocalBookAuthorAsyncTask.
     */
    private static class SearchOnLocalBookAuthorAsyncTask extends
            AsyncTask<String, String, List<DBBook>> {

        @Override
        protected List<DBBook> doInBackground(String... params) {
            return DBBook.findBookListByAuthors(params[0]);

        }

        @Override
        protected void onPostExecute(List<DBBook> result) {
            super.onPostExecute(result);
            EventBus.getDefault().post(new EvtSearchOnLocalBookAuthorsFinished(result));
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancel posts an empty list so listeners of the author search always get a finished
            // event.
            EventBus.getDefault().post(new EvtSearchOnLocalBookAuthorsFinished(new ArrayList<DBBook>()));
        }
    }

    /**
     * SEARCH_MAP_KEY. The key that will be used to retrieve/populate the queue for
     * search tasks in the task map.
     */
    public static final String SEARCH_MAP_KEY = "search";
    /**
     * INDEX_CREATION_START_QUEUE_MAP_KEY. The key that will be used to retrieve/populate the queue for
     * indexing tasks waiting to start in the task map.
     */
    public static final String INDEX_CREATION_START_QUEUE_MAP_KEY = "indexfinished";
    /**
     * INDEX_CREATION_FISNISH_QUEUE_MAP_KEY. The key that will be used to retrieve/populate the queue for
     * finished indexing tasks in the task map.
     */
    public static final String INDEX_CREATION_FISNISH_QUEUE_MAP_KEY = "indexstarted";

}
