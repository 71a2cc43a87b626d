/*
 * Runs in-app search as an Android service that is started by intents carrying a "phrase" and an
 * optional "searchMainCategory". A non-blank category starts a submitted search. Three server
 * queries for authors, media titles and media content run in parallel. A fourth task waits on
 * them, converts their replies into display lists stored on the service, and posts them on the
 * EventBus. Without a category, typing is debounced by a timer, and grouped suggestions plus
 * scripture-reference shortcuts are fetched and posted. Nested tasks reach the instance through
 * weak references, and a static queue of launched tasks lets EvtCancelAllSearchTasks stop them.
 */
package com.torvotro.bookshelf.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.webkit.ValueCallback;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.events.v4.EvtCancelAllSearchTasks;
import com.torvotro.bookshelf.events.v4.EvtClearRecentSearchCollection;
import com.torvotro.bookshelf.events.v4.EvtOnlineServerSearchResults;
import com.torvotro.bookshelf.events.v4.EvtSearchSuggestionResultsV4;
import com.torvotro.bookshelf.events.v4.EvtSendScripturesLinkFromSearch;
import com.torvotro.bookshelf.events.v4.EvtServerSearchIsEmpty;
import com.torvotro.bookshelf.events.v4.EvtShowRecentSearchView;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.studytools.search.BookshelfAppSearchModel;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.v4.search.AuthorSearchObject;
import com.torvotro.bookshelf.v4.search.AuthorSearchTask;
import com.torvotro.bookshelf.v4.search.BookSearchItem;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;
import com.torvotro.bookshelf.v4.search.MediaContentTask;
import com.torvotro.bookshelf.v4.search.MediaTitleTask;
import com.torvotro.bookshelf.v4.search.ServerSearchResult;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchContentMatches;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaContentMatches;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaTitleMatch;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchResultAuthor;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchSuggestion;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchSuggestionResult;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgServerSearchResult;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgTitleMatchesForAuthor;
import com.belvinix.bookshelf.BookshelfApp;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.WordUtils;

import timber.log.Timber;

/**
 * Fields below are written from background threads: the aggregator task, the suggestion callback
 * and the suggestion thread. They are read on the main thread in onPostExecute, which AsyncTask
 * runs only after doInBackground has returned.
 */
public class SearchService extends Service {

    //delay (in milliseconds) before the search suggestions are requested
    private static final int SUGGESTIONS_SEARCH_DELAY_MS = 350;
    //request timeout in milliseconds
    private static final int SERVER_REQUEST_TIMEOUT = 20000;

    /**
     * Static, so it outlives any one service instance. It holds the aggregator and suggestion
     * tasks launched since the last start command, because onStartCommand clears it, and only
     * EvtCancelAllSearchTasks reads it. The three per-query tasks are never queued; they are
     * reached through the aggregator's onCancelled.
     */
    private static final LinkedBlockingQueue<AsyncTask> SERVER_SEARCH_QUEUE = new LinkedBlockingQueue<>();

    /**
     * Both come from the latest start intent's extras. The timer task reads searchTicket only when
     * it fires, so it uses whatever phrase the newest intent stored.
     */
    String searchTicket, searchMainCategory;
    /**
     * Scripture-reference suggestions. searchSuggestionShortcuts replaces this list on the
     * suggestion thread, and OnlySearchAsyncTask.onPostExecute may clear it before posting it.
     */
    List<Map.Entry<String, SuggestionData>> searchSuggestionsReferencesList;
    private ScriptureSuggestionComponent scriptureSuggectionComponent;
    /**
     * Static and public, so it is shared by every instance and by other code. The add method
     * filters out null, empty and duplicate phrases, while the size cap lives in onStartCommand.
     */
    public static ArrayList<String> recentSearchList = new ArrayList<>();

    /**
     * Keeps insertion order, so index 0 is the oldest phrase, which is the one onStartCommand
     * drops when trimming. A repeated phrase is not moved to the end; it keeps its earlier
     * position.
     */
    public static void addRecentSearchPhrase(String searchPhrase) {
        if (searchPhrase != null && !searchPhrase.isEmpty() && !recentSearchList.contains(searchPhrase)) {
            recentSearchList.add(searchPhrase);
        }
    }

    /**
     * At most one suggestion lookup is pending. Every suggestion-only start command cancels the
     * previous timer before scheduling a new one, so only a phrase left alone for 350 ms reaches
     * getSearchSuggestions.
     */
    Timer suggestionsTimer = null;

    NgServerSearchResult serverSearchResult;
    /**
     * Written by the suggestion callback, which also copies it into the static
     * ServerSearchResult.ngSearchSuggestionResult.
     */
    NgSearchSuggestionResult serverSearchSuggestionResult;

    /**
     * These result lists are filled by OnlySearchAsyncTask on its background thread and posted in
     * its onPostExecute. Any of them may still be null when the event is posted.
     */
    List<AuthorSearchObject> authorsList;
    List<BookSearchItem> booksTitleList;
    List<DBSearchContent> bookContentList;
    List<DBQuoteTopic> topicsList;
    List<BookWithContentObject> booksWithContentList;

    /**
     * Handles to the current search's three server tasks. Each performOnlineSearchV2 call replaces
     * them, and the aggregator reads them through the service when it runs, not when it is
     * created.
     */
    AuthorSearchTask authorsTask;
    MediaTitleTask mediaTitleTask;
    MediaContentTask mediaContentTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so clients drive the service only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without extras is ignored entirely, including the queue clear below.
        if(intent.getExtras() != null){
            searchTicket = intent.getExtras().getString("phrase");
            searchMainCategory = intent.getExtras().getString("searchMainCategory");

            // Drops the references to tasks from earlier commands without cancelling them. A later
            // EvtCancelAllSearchTasks therefore reaches only tasks launched from here on.
            SERVER_SEARCH_QUEUE.clear();

            if(searchTicket != null){
                // A non-blank category means a submitted search. A null or blank value such as "
                // " means the user is still typing and only suggestions are wanted.
                if(searchMainCategory != null && !searchMainCategory.trim().equals("")){
                    // Trims before adding. With 11 stored phrases, the oldest is removed and the
                    // new one appended, which leaves 11, so this path keeps the list at no more
                    // than 11 entries. The removal happens even when addRecentSearchPhrase then
                    // skips the phrase as a duplicate.
                    if(recentSearchList.size() > 10){
                        recentSearchList.remove(0);
                    }

                    addRecentSearchPhrase(searchTicket);

                    //run the v4 online search
                    performOnlineSearchV2(searchTicket, searchMainCategory);

                    Timber.e("search...%s", "on server...");
                } else{
                    // Cancelling and purging the earlier timer discards its pending lookup, and
                    // this is what debounces typing. With keystrokes 200 ms apart, no timer ever
                    // reaches 350 ms, so only the last keystroke's timer fires.
                    if(suggestionsTimer != null){
                        suggestionsTimer.cancel();
                        suggestionsTimer.purge();
                    }

                    //create timer for dynamically show search suggestions while the user types
                    suggestionsTimer = new Timer();
                    // The TimerTask runs on the Timer's own background thread, not the main
                    // thread, so getSearchSuggestions starts its AsyncTask from that thread.
                    suggestionsTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getSearchSuggestions(searchTicket);
                            Timber.e("search...%s", "in suggestions...");
                        }
                    }, SUGGESTIONS_SEARCH_DELAY_MS);
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after a kill unless new
        // start intents are pending. The next search simply sends a fresh intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here lets the instance receive the cancel and clear events for its whole
        // life. The isRegistered check avoids the exception EventBus throws when an already
        // registered subscriber registers again.
        registerForEvents();

        searchSuggestionsReferencesList = new ArrayList<>();
        // The scripture component is built and its shortcuts parsed once per instance, before any
        // start command. searchSuggestionShortcuts and the aggregator's onPostExecute both rely on
        // it.
        scriptureSuggectionComponent = new ScriptureSuggestionComponent();
        scriptureSuggectionComponent.parseScripturesShortcuts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the cancel and clear events, and cancelling the timer discards a
        // pending suggestion lookup. Tasks already running hold only weak references, so they stop
        // touching the service once it has been collected.
        unregisterForEvents();
        if (suggestionsTimer != null) {
            suggestionsTimer.cancel();
        }
    }

    private void registerForEvents(){
        if( ! EventBus.getDefault().isRegistered(this) ) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterForEvents(){
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends one submitted phrase to three server queries plus one aggregator. The three queries
     * run in parallel on AsyncTask's shared pool. The aggregator has its own single-thread
     * executor, so its blocking waits never take a pool thread the queries need.
     */
    private void performOnlineSearchV2(String searchPhrase, String searchMainCategory) {
        // A request that fails or times out leaves its list empty, not the earlier search's.
        authorsList = null;
        booksTitleList = null;
        bookContentList = null;
        booksWithContentList = null;
        authorsTask = new AuthorSearchTask(searchPhrase, searchMainCategory);
        mediaTitleTask = new MediaTitleTask(searchPhrase, searchMainCategory);
        mediaContentTask = new MediaContentTask(searchPhrase, searchMainCategory, null, false, null);
        OnlySearchAsyncTask onlySearchAsyncTask = new OnlySearchAsyncTask(searchMainCategory, searchPhrase, this);

        //here we will add the new task to the list
        SERVER_SEARCH_QUEUE.add(onlySearchAsyncTask);

        // The queries are started before the aggregator so its get calls have running tasks to
        // wait on. Only the aggregator sits in the queue, and cancelling it reaches these three
        // through its onCancelled.
        authorsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mediaTitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mediaContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ExecutorService aggregatorExecutor = Executors.newSingleThreadExecutor();
        onlySearchAsyncTask.executeOnExecutor(aggregatorExecutor);
        // shutdown lets the already submitted aggregator finish and then ends the thread. Creating
        // a fresh executor for each search therefore leaves no idle thread behind.
        aggregatorExecutor.shutdown();
    }

    /**
     * Turns server author matches into AuthorSearchObjects, each holding only the first and last
     * name in a new DBMediaAuthors. The long id is narrowed with an int cast, so ids above
     * 2,147,483,647 wrap around. The input list must not be null; an empty list gives an empty
     * result.
     */
    public static List<AuthorSearchObject> setAuthorResults(List<NgSearchResultAuthor> ngSearchResultAuthorList) {
        List<AuthorSearchObject> authorSearchResults = new ArrayList<>();
        for (NgSearchResultAuthor ngSearchResultAuthor : ngSearchResultAuthorList) {
            DBMediaAuthors dbAuthor = new DBMediaAuthors();
            dbAuthor.setFirstName(ngSearchResultAuthor.getFirstName());
            dbAuthor.setLastName(ngSearchResultAuthor.getLastName());
            authorSearchResults.add(new AuthorSearchObject((int)ngSearchResultAuthor.getId(), dbAuthor));
        }
        return authorSearchResults;
    }

    /**
     * Turns each title match into up to two BookSearchItems, the ebook item first and then the
     * audiobook item, in server order. In the "library" category an audiobook is listed only if it
     * is in the user's library, while ebooks are always listed. For example, with the ebook not
     * owned and the audiobook not owned, category "library" gives only the ebook item, and any
     * other category gives both.
     */
    public static List<BookSearchItem> setMediaTitleResults(List<NgSearchMediaTitleMatch> ngSearchMediaTitleMatchList, String searchMainCategory) {
        List<BookSearchItem> bookSearchResults = new ArrayList<>();

        for (NgSearchMediaTitleMatch ngSearchMediaTitleMatch : ngSearchMediaTitleMatchList) {
            // Builds "First Last" names joined by ", ", so two authors give "A B, C D". A null
            // name part becomes empty: first name null and last name "Doe" yield " Doe". No
            // authors leave the string empty.
            StringBuilder authors = new StringBuilder();

            for (NgSearchResultAuthor ngSearchResultAuthor : ngSearchMediaTitleMatch.getAuthors()) {
                if (authors.length() == 0) {
                    authors.append(ngSearchResultAuthor.getFirstName() == null ? "" : ngSearchResultAuthor.getFirstName())
                            .append(" ").append(ngSearchResultAuthor.getLastName() == null ? "" : ngSearchResultAuthor.getLastName());
                } else {
                    authors.append(", ").append(ngSearchResultAuthor.getFirstName() == null ? "" : ngSearchResultAuthor.getFirstName())
                            .append(" ").append(ngSearchResultAuthor.getLastName() == null ? "" : ngSearchResultAuthor.getLastName());
                }
            }

            // Ownership comes from the server's per-format user info. Archive state is looked up
            // locally only for owned items and otherwise stays false.
            boolean isBookInLibrary = false;
            boolean isAudioInLibrary = false;
            if (ngSearchMediaTitleMatch.getEbook() != null) {
                isBookInLibrary = ngSearchMediaTitleMatch.getEbook().getUserInfo().isInLibrary();
            }
            if (ngSearchMediaTitleMatch.getAudiobook() != null) {
                isAudioInLibrary = ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isInLibrary();
            }

            if (ngSearchMediaTitleMatch.getEbook() != null) {
                boolean isBookArchived = false;
                if (isBookInLibrary) {
                    // Archive state comes from the local book table, keyed by the ebook's bookId
                    // cast to int. A book that is owned on the server but missing locally counts
                    // as not archived.
                    DBBook currentBook = DBBook.findBookByBookID((int)ngSearchMediaTitleMatch.getEbook().getBookId());
                    if (currentBook != null) {
                        isBookArchived = currentBook.isArchived();
                    }
                }
                // The seventh argument marks the format: false for this ebook item and true for
                // the audiobook items below. The media id and book id come from the match itself,
                // not from its ebook part.
                bookSearchResults.add(new BookSearchItem(ngSearchMediaTitleMatch.getMediaId(),
                        ngSearchMediaTitleMatch.getBookId(),
                        ngSearchMediaTitleMatch.getTitle(),
                        authors.toString(),
                        ngSearchMediaTitleMatch.getCover().getDetailUrl(),
                        isBookInLibrary,
                        false,
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isSubscribable(),
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isPurchased(),
                        isBookArchived,
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isFavorite(),
                        ngSearchMediaTitleMatch.getEbook().getSubscriptionPlanIds(),
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isSample()));
            }
            if (ngSearchMediaTitleMatch.getAudiobook() != null) {
                boolean isAudioArchived = false;
                if (isAudioInLibrary) {
                    // Audiobook archive state is looked up by media id, whereas the ebook lookup
                    // uses its book id.
                    isAudioArchived = DBAudioBook.isArchived(ngSearchMediaTitleMatch.getMediaId());
                }

                // Calling equals on searchMainCategory means it must be non-null whenever a match
                // has an audiobook.
                if(searchMainCategory.equals("library")){
                    // display only the audio books that are in the user library
                    if(isAudioInLibrary){
                        bookSearchResults.add(new BookSearchItem(ngSearchMediaTitleMatch.getMediaId(),
                                ngSearchMediaTitleMatch.getBookId(),
                                ngSearchMediaTitleMatch.getTitle(),
                                authors.toString(),
                                ngSearchMediaTitleMatch.getCover().getDetailUrl(),
                                isAudioInLibrary,
                                true,
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSubscribable(),
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isPurchased(),
                                isAudioArchived,
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isFavorite(),
                                ngSearchMediaTitleMatch.getAudiobook().getSubscriptionPlanIds(),
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSample()));
                    }
                } else {
                    // display all the audio books in the result list no matter in which search tab we search
                    bookSearchResults.add(new BookSearchItem(ngSearchMediaTitleMatch.getMediaId(),
                            ngSearchMediaTitleMatch.getBookId(),
                            ngSearchMediaTitleMatch.getTitle(),
                            authors.toString(),
                            ngSearchMediaTitleMatch.getCover().getDetailUrl(),
                            isAudioInLibrary,
                            true,
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSubscribable(),
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isPurchased(),
                            isAudioArchived,
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isFavorite(),
                            ngSearchMediaTitleMatch.getAudiobook().getSubscriptionPlanIds(),
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSample()));
                }
            }
        }
        return bookSearchResults;
    }

    /**
     * Applies the same mapping as setMediaTitleResults to the media of one author's result set. It
     * also stores the whole author result in the static
     * ServerSearchResult.ngTitleMatchesForAuthor, where other code can read it. Null matches and
     * matches with a null author list are skipped here instead of being dereferenced.
     */
    public static List<BookSearchItem> setMediaTitleResultsForAuthor(NgTitleMatchesForAuthor ngTitleMatchesForAuthor, String searchMainCategory) {
        List<BookSearchItem> bookSearchResults = new ArrayList<>();

        // save the searched author information globally
        ServerSearchResult.ngTitleMatchesForAuthor = ngTitleMatchesForAuthor;

        for (NgSearchMediaTitleMatch ngSearchMediaTitleMatch : ngTitleMatchesForAuthor.getMedia()) {
            // A match without an author list is dropped entirely, not listed with an empty author
            // string.
            if(ngSearchMediaTitleMatch == null || ngSearchMediaTitleMatch.getAuthors() == null){
                continue;
            }
            StringBuilder authors = new StringBuilder();

            for (NgSearchResultAuthor ngSearchResultAuthor : ngSearchMediaTitleMatch.getAuthors()) {
                if (authors.length() == 0) {
                    authors.append(ngSearchResultAuthor.getFirstName() == null ? "" : ngSearchResultAuthor.getFirstName())
                            .append(" ").append(ngSearchResultAuthor.getLastName() == null ? "" : ngSearchResultAuthor.getLastName());
                } else {
                    authors.append(", ").append(ngSearchResultAuthor.getFirstName() == null ? "" : ngSearchResultAuthor.getFirstName())
                            .append(" ").append(ngSearchResultAuthor.getLastName() == null ? "" : ngSearchResultAuthor.getLastName());
                }
            }

            boolean isBookInLibrary = false;
            boolean isAudioInLibrary = false;
            if (ngSearchMediaTitleMatch.getEbook() != null) {
                isBookInLibrary = ngSearchMediaTitleMatch.getEbook().getUserInfo().isInLibrary();
            }
            if (ngSearchMediaTitleMatch.getAudiobook() != null) {
                isAudioInLibrary = ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isInLibrary();
            }

            if (ngSearchMediaTitleMatch.getEbook() != null) {
                boolean isBookArchived = false;
                if (isBookInLibrary) {
                    DBBook currentBook = DBBook.findBookByBookID((int)ngSearchMediaTitleMatch.getEbook().getBookId());
                    if (currentBook != null) {
                        isBookArchived = currentBook.isArchived();
                    }
                }
                bookSearchResults.add(new BookSearchItem(ngSearchMediaTitleMatch.getMediaId(),
                        ngSearchMediaTitleMatch.getBookId(),
                        ngSearchMediaTitleMatch.getTitle(),
                        authors.toString(),
                        ngSearchMediaTitleMatch.getCover().getDetailUrl(),
                        isBookInLibrary,
                        false,
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isSubscribable(),
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isPurchased(),
                        isBookArchived,
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isFavorite(),
                        ngSearchMediaTitleMatch.getEbook().getSubscriptionPlanIds(),
                        ngSearchMediaTitleMatch.getEbook().getUserInfo().isSample()));
            }
            if (ngSearchMediaTitleMatch.getAudiobook() != null) {
                boolean isAudioArchived = false;
                if (isAudioInLibrary) {
                    isAudioArchived = DBAudioBook.isArchived(ngSearchMediaTitleMatch.getMediaId());
                }

                // Same library-only filter for audiobooks as in setMediaTitleResults. Ebooks above
                // are added in every category.
                if(searchMainCategory.equals("library")){
                    // display only the audio books that are in the user library
                    if(isAudioInLibrary){
                        bookSearchResults.add(new BookSearchItem(ngSearchMediaTitleMatch.getMediaId(),
                                ngSearchMediaTitleMatch.getBookId(),
                                ngSearchMediaTitleMatch.getTitle(),
                                authors.toString(),
                                ngSearchMediaTitleMatch.getCover().getDetailUrl(),
                                isAudioInLibrary,
                                true,
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSubscribable(),
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isPurchased(),
                                isAudioArchived,
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isFavorite(),
                                ngSearchMediaTitleMatch.getAudiobook().getSubscriptionPlanIds(),
                                ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSample()));
                    }
                } else {
                    // display all the audio books in the result list no matter in which search tab we search
                    bookSearchResults.add(new BookSearchItem(ngSearchMediaTitleMatch.getMediaId(),
                            ngSearchMediaTitleMatch.getBookId(),
                            ngSearchMediaTitleMatch.getTitle(),
                            authors.toString(),
                            ngSearchMediaTitleMatch.getCover().getDetailUrl(),
                            isAudioInLibrary,
                            true,
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSubscribable(),
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isPurchased(),
                            isAudioArchived,
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isFavorite(),
                            ngSearchMediaTitleMatch.getAudiobook().getSubscriptionPlanIds(),
                            ngSearchMediaTitleMatch.getAudiobook().getUserInfo().isSample()));
                }
            }
        }
        return bookSearchResults;
    }

    /**
     * Converts content matches into two lists returned under fixed keys. "DBSearchContent" holds
     * one DBSearchContent per matched passage, and "BookWithContentObject" holds one entry per
     * distinct book with its passage count. The aggregator tells the lists apart by these keys, so
     * renaming a key here requires the same change there.
     */
    public static Map<String, List> setContentResults(List<NgSearchMediaContentMatches> ngSearchMediaContentMatchList) {
        Map<String, List> searchResultMap = new HashMap<>();

        List<DBSearchContent> bookContentList = new ArrayList<>();
        List<BookWithContentObject> booksWithContentList = new ArrayList<>();
        final Map<Integer, DBBook> booksMap = new HashMap<>();

        for (NgSearchMediaContentMatches ngSearchMediaContentMatches : ngSearchMediaContentMatchList) {

            // The local book table is tried first. A book is built from server data only when it
            // is missing locally and the match carries an ebook. A match with neither is skipped,
            // along with all of its passages.
            DBBook currentBook = DBBook.findBookByBookID((int)ngSearchMediaContentMatches.getBookId());
            if(currentBook == null && ngSearchMediaContentMatches.getEbook() != null){ //if in database has not a book -> add it as new one.
                currentBook = new DBBook();
                currentBook.addNew();
                currentBook.setBookID((int)ngSearchMediaContentMatches.getBookId());
                currentBook.setTitle(ngSearchMediaContentMatches.getTitle());
                StringBuilder authors = new StringBuilder();
                // Same "First Last, First Last" joining as in the title mapping.
                for (NgSearchResultAuthor ngSearchResultAuthor : ngSearchMediaContentMatches.getAuthors()) {
                    if (authors.length() == 0) {
                        authors.append(ngSearchResultAuthor.getFirstName() == null ? "" : ngSearchResultAuthor.getFirstName())
                                .append(" ").append(ngSearchResultAuthor.getLastName() == null ? "" : ngSearchResultAuthor.getLastName());
                    } else {
                        authors.append(", ").append(ngSearchResultAuthor.getFirstName() == null ? "" : ngSearchResultAuthor.getFirstName())
                                .append(" ").append(ngSearchResultAuthor.getLastName() == null ? "" : ngSearchResultAuthor.getLastName());
                    }
                }
                currentBook.setAuthor(authors.toString());
                currentBook.setCoverURL(ngSearchMediaContentMatches.getCover().getDetailUrl());
                currentBook.setBookDescription(ngSearchMediaContentMatches.getDescription());
                // The user flags are read from the ebook part, which the condition above
                // guarantees is non-null.
                currentBook.setInLibrary(ngSearchMediaContentMatches.getEbook().getUserInfo().isInLibrary());
                currentBook.setSubscribable(ngSearchMediaContentMatches.getEbook().getUserInfo().isSubscribable());
                currentBook.setSubscribed(ngSearchMediaContentMatches.getEbook().getUserInfo().isSubscribed());
                currentBook.setPurchased(ngSearchMediaContentMatches.getEbook().getUserInfo().isPurchased());
                currentBook.setSubscriptionIds(ngSearchMediaContentMatches.getEbook().getSubscriptionPlanIds());
            }

            if(currentBook != null){
                // Each passage holds the book object itself. The counting loop below groups
                // passages by that book's id.
                for (NgSearchContentMatches ngSearchContentMatches : ngSearchMediaContentMatches.getMatches()) {
                    DBSearchContent searchContent = new DBSearchContent();
                    searchContent.setContent(ngSearchContentMatches.getContent());
                    searchContent.setBlr(ngSearchContentMatches.getBlr());
                    searchContent.setDocumentID(ngSearchContentMatches.getSource());
                    // add the Book object
                    searchContent.setBook(currentBook);

                    searchContent.setVerse(ngSearchContentMatches.getVerse());
                    searchContent.setChapterName(ngSearchContentMatches.getChapterName());
                    searchContent.setChapterIndex((int)ngSearchContentMatches.getChapter());
                    searchContent.setParagraphId(ngSearchContentMatches.getParagraphId());
                    bookContentList.add(searchContent);  //add the new DBSearchContent to the content list
                }
                // Keyed by book id, so several matches for the same book collapse into one entry.
                // The counting below still includes passages from all of them.
                booksMap.put(currentBook.getBookID(), currentBook);
            }
        }

        // Counts passages per book by scanning the whole passage list once for each book. For
        // example, book 7 with 3 passages and book 9 with 1 give entries (7, 3) and (9, 1).
        // Because this iterates a HashMap, the entries do not follow the server's order.
        for (Map.Entry<Integer, DBBook> bookMap : booksMap.entrySet()) {
            int contentCounter = 0;
            for (DBSearchContent searchContent : bookContentList) {
                if (searchContent.getBook().getBookID() == (bookMap.getKey())) {
                    contentCounter++;
                }
            }
            booksWithContentList.add(new BookWithContentObject(bookMap.getValue(), contentCounter));
        }

        booksMap.clear();  // clear the map table

        searchResultMap.put("DBSearchContent",bookContentList);
        searchResultMap.put("BookWithContentObject",booksWithContentList);

        return searchResultMap;
    }

    //fetches the search suggestions for the typed phrase
    @SuppressWarnings("unchecked")
    private static class SearchSuggestionsAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * The task holds the service only through a weak reference, so a pending lookup does not
         * keep a destroyed service reachable. Like any AsyncTask, each instance executes once,
         * which is why getSearchSuggestions builds a new one per lookup.
         */
        private final String searchPhrase;
        private final WeakReference<SearchService> searchServiceWeakReference;

        /**
         * Results grouped by suggestion type. The server callback appends to the three string
         * lists, and onPostExecute posts all four lists in one event.
         */
        private List<Map.Entry<String, SuggestionData>> referenseSuggestionList;
        List<String> authorsSuggestionList;
        List<String> titlesSuggestionList;
        List<String> topicsSuggestionList;

        SearchSuggestionsAsyncTask(String searchPhrase, SearchService searchService) {
            this.searchPhrase = searchPhrase;
            this.searchServiceWeakReference = new WeakReference<>(searchService);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // All four fields are null on a new task, so these branches create fresh lists.
            // onPreExecute runs on the thread that calls executeOnExecutor, which here is the
            // Timer thread.
            if(referenseSuggestionList == null){
                referenseSuggestionList = new ArrayList<>();
            } else {
                referenseSuggestionList.clear();
            }

            if(authorsSuggestionList == null){
                authorsSuggestionList = new ArrayList<>();
            } else {
                authorsSuggestionList.clear();
            }

            if(titlesSuggestionList == null){
                titlesSuggestionList = new ArrayList<>();
            } else {
                titlesSuggestionList.clear();
            }

            if(topicsSuggestionList == null){
                topicsSuggestionList = new ArrayList<>();
            } else {
                topicsSuggestionList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // If the service is gone, the reference list stays the empty one created in
            // onPreExecute.
            SearchService searchService = searchServiceWeakReference.get();
            if (searchService != null) {
                // get the newest references suggestion for the searched phrase
                referenseSuggestionList = searchService.searchSuggestionShortcuts(searchPhrase, BookshelfAppSearchModel.SHORTCUT_SEARCH_TYPE.REFERENCES);
            }

            // Offline, only the reference shortcuts are posted, and the three server lists stay
            // empty.
            if (BookshelfApp.isNetworkAvailable()) {
                Server server = Server.getInstance();

                // The callback fills the same list objects that onPostExecute posts. The event
                // therefore carries whatever the callback has added by the time onPostExecute
                // runs.
                server.postNGSearchSuggestionsAPIv4(searchPhrase, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String json) {
                        final SearchService searchService = searchServiceWeakReference.get();
                        if (searchService != null) {
                            Gson gson = new Gson();
                            // The reply is parsed into the service's field and copied into the
                            // static ServerSearchResult.ngSearchSuggestionResult.
                            searchService.serverSearchSuggestionResult = gson.fromJson(json, NgSearchSuggestionResult.class);

                            ServerSearchResult.ngSearchSuggestionResult = searchService.serverSearchSuggestionResult;

                            // get the newest title, topic, author suggestions
                            for (NgSearchSuggestion ngSearchSuggestion : searchService.serverSearchSuggestionResult.getSuggestions()) {
                                // Types are compared ignoring case, so "Author" and "author" both
                                // match. Suggestions of any other type are dropped.
                                if (ngSearchSuggestion.getType().equalsIgnoreCase("author")) {
                                    authorsSuggestionList.add(ngSearchSuggestion.getValue());
                                } else if (ngSearchSuggestion.getType().equalsIgnoreCase("title")) {
                                    titlesSuggestionList.add(ngSearchSuggestion.getValue());
                                } else if (ngSearchSuggestion.getType().equalsIgnoreCase("topic")) {
                                    topicsSuggestionList.add(ngSearchSuggestion.getValue());
                                }
                            }
                        }
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A task cancelled through EvtCancelAllSearchTasks posts no suggestion event.
            if (!isCancelled()) {
                EventBus.getDefault().post(new EvtSearchSuggestionResultsV4(authorsSuggestionList,
                        titlesSuggestionList,
                        topicsSuggestionList,
                        referenseSuggestionList));
            }
        }
    }

    /**
     * Waits for the current search's three query tasks, turns their replies into display lists on
     * the service, and posts them. Cancelling this task cascades to the three queries.
     */
    private static class OnlySearchAsyncTask extends AsyncTask<Void, Void, Void> {

        private final String searchMainCategory;
        private final String searchPhrase;
        private final WeakReference<SearchService> searchServiceWeakReference;

        OnlySearchAsyncTask(final String searchMainCategory, final String searchPhrase, SearchService searchService) {
            this.searchMainCategory = searchMainCategory;
            this.searchPhrase = searchPhrase;
            this.searchServiceWeakReference = new WeakReference<>(searchService);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it starts does no work and returns at once.
            if (!isCancelled()) {
                final SearchService searchService = searchServiceWeakReference.get();
                if (searchService != null) {
                    // The three waits run one after another, each for up to
                    // SERVER_REQUEST_TIMEOUT, so the worst case is about 3 × 20 s = 60 s. A
                    // timeout or failure in one wait jumps to the catch blocks and skips the tasks
                    // after it. The service's result fields are only assigned when data arrives,
                    // so any list not refreshed here stays null, as performOnlineSearchV2 left it.
                    try {
                        // wait for each search task with a timeout
                    if (searchService.authorsTask != null && ! searchService.authorsTask.isCancelled()) {
                        // get blocks this executor's thread until the author task finishes or 20 s
                        // pass. The reply is then read from the task's authorSearchObject field,
                        // not from get's return value.
                        searchService.authorsTask.get(SERVER_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);

                        if (searchService.authorsTask.authorSearchObject != null && searchService.authorsTask.authorSearchObject.getAuthorMatches() != null) {
                            searchService.authorsList = SearchService.setAuthorResults(searchService.authorsTask.authorSearchObject.getAuthorMatches());
                        }
                    }
                    if (searchService.mediaTitleTask != null && ! searchService.mediaTitleTask.isCancelled()) {
                        searchService.mediaTitleTask.get(SERVER_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);

                        if (searchService.mediaTitleTask.serverTitleSearchResult != null && searchService.mediaTitleTask.serverTitleSearchResult.getMediaTitleMatches() != null) {
                            searchService.booksTitleList = SearchService.setMediaTitleResults(searchService.mediaTitleTask.serverTitleSearchResult.getMediaTitleMatches(),
                                    searchMainCategory);
                        }
                    }
                    if (searchService.mediaContentTask != null && ! searchService.mediaContentTask.isCancelled()) {
                        searchService.mediaContentTask.get(SERVER_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);

                        if (searchService.mediaContentTask.serverContentSearchResult != null && searchService.mediaContentTask.serverContentSearchResult.getMediaContentMatches() != null) {
                            // The keys come from setContentResults. Any key other than
                            // "DBSearchContent" is taken as the books-with-counts list, and the
                            // raw List values are assigned to the typed fields.
                            Map<String, List> searchResultMap = SearchService.setContentResults(searchService.mediaContentTask.serverContentSearchResult.getMediaContentMatches());

                            for (Map.Entry<String, List> map : searchResultMap.entrySet()) {
                                if (map.getKey().equals("DBSearchContent")) {
                                    searchService.bookContentList = map.getValue();
                                } else {
                                    searchService.booksWithContentList = map.getValue();
                                }
                            }
                        }
                    }

                    // The combined result is built only when all three tasks returned their match
                    // lists (an error reply gives a result without them). Otherwise the static
                    // ServerSearchResult.ngServerSearchResult from an earlier search stays in
                    // place, and the empty check below is skipped.
                    boolean combinedResultBuilt = false;
                    // Reads the three task fields without null checks; performOnlineSearchV2 sets
                    // all three before this task starts.
                    if (searchService.authorsTask.authorSearchObject != null && searchService.mediaTitleTask.serverTitleSearchResult != null && searchService.mediaContentTask.serverContentSearchResult != null
                            && searchService.authorsTask.authorSearchObject.getAuthorMatches() != null && searchService.mediaTitleTask.serverTitleSearchResult.getMediaTitleMatches() != null && searchService.mediaContentTask.serverContentSearchResult.getMediaContentMatches() != null) {
                        combinedResultBuilt = true;

                        // Header fields such as the success flag, log id and request id all come
                        // from the author reply. The title and content match lists come from the
                        // other two replies.
                        ServerSearchResult.ngServerSearchResult = new NgServerSearchResult(
                                searchService.authorsTask.authorSearchObject.isSuccess(),
                                searchService.authorsTask.authorSearchObject.getApiLogId(),
                                searchService.authorsTask.authorSearchObject.getRequestUuid(),
                                searchService.authorsTask.authorSearchObject.getGenerated(),
                                searchService.authorsTask.authorSearchObject.getOriginalRequest(),
                                searchService.authorsTask.authorSearchObject.getExecutionTime(),
                                searchService.mediaTitleTask.serverTitleSearchResult.getMediaTitleMatches(),
                                searchService.mediaContentTask.serverContentSearchResult.getMediaContentMatches(),
                                null,
                                searchService.authorsTask.authorSearchObject.getAuthorMatches()
                        );
                    }

                    // check the search server result
                    if(combinedResultBuilt && ServerSearchResult.ngServerSearchResult.getAuthorMatches().isEmpty()
                            && ServerSearchResult.ngServerSearchResult.getMediaContentMatches().isEmpty()
                            && ServerSearchResult.ngServerSearchResult.getMediaTitleMatches().isEmpty()){

                        // Posted from this background thread only when all three match lists are
                        // empty. onPostExecute still posts the result event afterwards, so
                        // subscribers receive both events.
                        EventBus.getDefault().post(new EvtServerSearchIsEmpty(searchPhrase));
                    }

                    } catch (InterruptedException e) {
                        // Only an interrupted wait asks for the recent-search view, as happens
                        // when cancel(true) interrupts this task. Execution failures and timeouts
                        // are only logged, and onPostExecute then posts whatever lists were
                        // filled.
                        EventBus.getDefault().post(new EvtShowRecentSearchView());
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this on the main thread after doInBackground returns. With
            // cancel(true) the blocking get is interrupted, so that happens promptly. Each query
            // task is cancelled with interruption, and the isCancelled checks ensure each is
            // cancelled only once.
            super.onCancelled();
            final SearchService searchService = searchServiceWeakReference.get();
            if (searchService != null) {
                if (searchService.authorsTask != null && !searchService.authorsTask.isCancelled()) {
                    searchService.authorsTask.cancel(true);
                }
                if (searchService.mediaTitleTask != null && !searchService.mediaTitleTask.isCancelled()) {
                    searchService.mediaTitleTask.cancel(true);
                }
                if (searchService.mediaContentTask != null && !searchService.mediaContentTask.isCancelled()) {
                    searchService.mediaContentTask.cancel(true);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread. Any of the posted lists may be null if its query failed,
            // timed out or returned no match list.
            if (!isCancelled()) {
                final SearchService searchService = searchServiceWeakReference.get();
                if (searchService != null) {
                    EventBus.getDefault().post(new EvtOnlineServerSearchResults(searchService.authorsList,
                            searchService.booksTitleList,
                            searchService.bookContentList,
                            searchService.topicsList,
                            searchService.booksWithContentList));

                    // if the entered scripture reference is not valid we clear the search references suggestion list
                    if (searchService.scriptureSuggectionComponent == null
                            || !searchService.scriptureSuggectionComponent.checkIfTheEnteredReferenceIsCorrect(searchPhrase)) {
                        // The reference list is cleared when the component is missing or the
                        // phrase is not a valid reference, so the event below then carries an
                        // empty list. A valid reference keeps the shortcuts from the latest
                        // suggestion lookup.
                        if (searchService.searchSuggestionsReferencesList != null) {
                            searchService.searchSuggestionsReferencesList.clear();
                        }
                    }

                    // send the newest search reference suggestion list
                    EventBus.getDefault().post(new EvtSendScripturesLinkFromSearch(searchService.searchSuggestionsReferencesList));
                }
            }
        }
    }

    //get search suggestions while the user typing and dynamically searching for references
    private void getSearchSuggestions(String phrase) {
        // Each lookup gets a new task and its own single-thread executor. The executor is shut
        // down at once, so its thread ends after the task finishes. Queuing the task lets
        // EvtCancelAllSearchTasks cancel it.
        SearchSuggestionsAsyncTask suggestionsAsyncTask = new SearchSuggestionsAsyncTask(phrase, this);
        SERVER_SEARCH_QUEUE.add(suggestionsAsyncTask);
        ExecutorService suggestionsExecutor = Executors.newSingleThreadExecutor();
        suggestionsAsyncTask.executeOnExecutor(suggestionsExecutor);
        suggestionsExecutor.shutdown();
    }

    /**
     * Called from the suggestion task's background thread. The phrase is trimmed and each
     * whitespace-separated word capitalized, so " john 3:16 " becomes "John 3:16". The service's
     * reference list is replaced by the component's list when that list is non-empty, or by a new
     * empty list otherwise, and that same list is returned.
     */
    private List<Map.Entry<String, SuggestionData>> searchSuggestionShortcuts(String searchPhrase, BookshelfAppSearchModel.SHORTCUT_SEARCH_TYPE type) {

        searchSuggestionsReferencesList = new ArrayList<>();
        //get suggestions for references
        List<Map.Entry<String, SuggestionData>> suggestionsList = scriptureSuggectionComponent.createSearchSuggestionShortcutsList(WordUtils.capitalize(searchPhrase.trim()), type);
        if(suggestionsList != null && suggestionsList.size() > 0){
            searchSuggestionsReferencesList = suggestionsList;
        }

        return searchSuggestionsReferencesList;
    }

    /**
     * EventBus 2 calls onEvent methods on the posting thread. Every queued task that is not yet
     * cancelled is cancelled with interruption. The queue's iterator is weakly consistent, so a
     * task added during the loop may be missed.
     */
    public void onEvent(EvtCancelAllSearchTasks evtCancelAllSearchTasks){
        // cancel all the queued search tasks
        for (AsyncTask task : SERVER_SEARCH_QUEUE) {
            if (! task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    /**
     * Empties the static recent-phrase list for every user of it, not only for this service
     * instance.
     */
    public void onEvent(EvtClearRecentSearchCollection searchCollection){
        // clear the recent search list
        recentSearchList.clear();
    }
}
