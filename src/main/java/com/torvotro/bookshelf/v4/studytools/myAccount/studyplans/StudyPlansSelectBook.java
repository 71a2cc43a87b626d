/*
 * Lets the user pick a library book and then walk down its table of contents to set what the
 * currently selected study plan covers. On first registration with EventBus, a background task
 * loads every book into books and displayedBooks and attaches the book adapter. Typing in the
 * search box refilters displayedBooks. Tapping a local book lists the children of its first TOC
 * entry, and each tapped TOC item is pushed onto tocSequence. A leaf item or the select-entire
 * button writes the choice into StudyPlansController, posts a change event and leaves the screen.
 * Archived books offer a download, tracked by a one-second polling timer and by download events.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.v4.EvtBookDownloadFailed;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanControllerSelectedStudyPlanPropertyChanged;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryDialogs;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

public class StudyPlansSelectBook extends BaseStudyPlansSetter implements View.OnClickListener, StudyPlanBookItemSelectedInterface {
    private View container;
    private FrameLayout searchLayout;
    /**
     * Created only in LoadBooksAsyncTask.onPostExecute, so it is null until the first load
     * finishes.
     */
    private BooksStudyPlanAdapter booksAdapter;
    private TOCStudyPlanAdapter tocAdapter;
    /**
     * The TOC node whose children are listed; null while the book list is showing, which is how
     * onBackPressed tells the two modes apart.
     */
    private DBTOCItem tocItem;
    private ListView listViews;
    /**
     * Path from the book's first TOC entry down to the current node; onTocItemSelected pushes and
     * onBackPressed pops, and the list is handed to StudyPlansController as the chosen path.
     */
    private ArrayList<DBTOCItem> tocSequence;
    private MainActivity4 context;
    /**
     * Full unfiltered result of the last load; the search filter always reads from here so that
     * clearing the phrase restores every book.
     */
    private List<LibraryItem> books = new ArrayList<>();
    /**
     * Filtered subset that backs the book adapter, read on the timer thread while the main thread
     * replaces its contents; copy-on-write lets each iteration work on a snapshot.
     */
    private final CopyOnWriteArrayList<LibraryItem> displayedBooks = new CopyOnWriteArrayList<>();
    /**
     * Last item tapped in the book list; uptdateTocView reads its book id to fetch child entries.
     */
    private LibraryItem currentBook;
    private EditText searchEditText;

    private RelativeLayout bookInfoView;
    private ImageView bookCover;
    private TextView bookTitle;
    private TextView bookAuthor;
    private TextView selectEntireBook;
    /**
     * Non-null only while a DownloadProgressTask is scheduled; the task nulls it when no downloads
     * remain.
     */
    private Timer progressTimer;
    /**
     * Trimmed text of the search box; matched case-insensitively against titles and authors.
     */
    private String searchPhrase;

    private View favoriteView;
    private View sampleView;
    private View plusView;

    @Override
    public void onViewCreated(MainActivity4 ctx, View view) {
        this.context = ctx;

        view.findViewById(R.id.study_plans_back_button).setOnClickListener(this);
        listViews = (ListView) view.findViewById(R.id.lv_books);
        bookInfoView = (RelativeLayout) view.findViewById(R.id.book_info_container);
        bookInfoView.setVisibility(View.GONE);
        bookCover = (ImageView) view.findViewById(R.id.book_cover);
        listViews = (ListView) view.findViewById(R.id.lv_books);
        bookTitle = (TextView) view.findViewById(R.id.book_title);
        bookAuthor = (TextView) view.findViewById(R.id.book_author);
        selectEntireBook = (TextView) view.findViewById(R.id.select_entire_book);
        selectEntireBook.setOnClickListener(this);
        searchLayout = (FrameLayout) view.findViewById(R.id.fl_book_search);
        searchLayout.setVisibility(View.VISIBLE);
        searchEditText = (EditText) view.findViewById(R.id.et_book_search);
        searchEditText.addTextChangedListener(searchTextWatcher);
        container = view.findViewById(R.id.select_book_container);
        view.findViewById(R.id.clear_search).setOnClickListener(this);
        tocSequence = new ArrayList<>();
        // Must run after container is looked up above, since it sets that view's padding.
        onConfigurationChanged(ctx);

        // Registration doubles as a first-time guard: the book load starts only when this object
        // was not yet registered, so a repeated onViewCreated does not reload or duplicate the
        // list.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            getAllBooksWithAsyncProgress();
        }

        favoriteView = view.findViewById(R.id.book_favorite_tag);
        sampleView = view.findViewById(R.id.book_sample_tag);
        plusView = view.findViewById(R.id.book_plus_tag);

    }


    @Override
    public void onBackPressed() {
        // While inside a nested TOC level, back climbs one level and drops the last path entry.
        // For example, with the path [root, chapter 2, section 2.1], the view shows section 2.1's
        // parent, and the path becomes [root, chapter 2].
        if(tocItem != null && tocItem.getParentID() != 0) {
            uptdateTocView(DBTOCItem.findById(tocItem.getParentID()));
            tocSequence.remove(tocSequence.size()-1);
        }
        else if (tocItem != null && tocItem.getParentID() == 0) {
            // At the root level, the book list is restored. The call refreshes the badges and may
            // switch to the TOC adapter, but the lines below put the book adapter back and reset
            // tocItem and the path. Otherwise, the base class handles back.
            updateBooksView(currentBook);
            listViews.setAdapter(booksAdapter);
            bookInfoView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            tocItem = null;
            tocSequence.clear();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.study_plan_select_book;
    }

    @Override
    public void onConfigurationChanged(final Activity activity) {
        // Horizontal padding comes from Utils for the current activity, so the list is re-padded
        // on each configuration change.
        int padding = Utils.getListPaddingValue(activity);
        container.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.study_plans_back_button) {
            onBackPressed();
        } else if (id == R.id.select_entire_book) {
            onSelectEntireBook();
        } else if (id == R.id.clear_search) {
            onClearSearch();
        }
    }

    private void onClearSearch() {
        // Setting empty text also fires searchTextWatcher, which resets searchPhrase and posts its
        // own refilter that brings back every book.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                searchPhrase = "";
                searchEditText.setText(searchPhrase);
                booksAdapter.notifyDataSetChanged();
            }
        });
    }

    private void doSelectEBookForStudyPlan(DBTOCItem selectedTOCItem) {
        // Nothing is written while the book is being indexed; only a toast is shown.
        if (!IndexManager.checkIfIndexingIsInProgressForBook(selectedTOCItem.getBookID())) {
            StudyPlansController spc = StudyPlansController.getInstance();
            // The plan is left with exactly one chosen book, the one that owns the selected TOC
            // item.
            spc.getChoosenBooks().clear();
            DBBook book = DBBook.findBookByBookID(selectedTOCItem.getBookID());
            spc.getChoosenBooks().add(book);
            spc.setSelectedTOCItem(selectedTOCItem);
            spc.setTocSequence(tocSequence);
            spc.getSelectedStudyPlan().setTocItemId(Integer.toString(selectedTOCItem.getId()));
            // The id and a full-path string built from tocSequence are both stored on the plan;
            // the path string is the value used for sync.
            spc.getSelectedStudyPlan().setTocItemFromSync(DBTOCItem.findTocItemFullPathAsString(tocSequence)); // sync value
        } else {
            Toast.makeText(BookshelfApp.getAppContext(), R.string.message_book_is_indexing, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLibraryItemSelected(LibraryItem libraryItem) {
        this.currentBook = libraryItem;
        if (currentBook.isArchived()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.library_book_download_popup_title);
            alert.setMessage(R.string.study_plan_ask_download_book);

            // Both buttons and a cancel clear the shared popup flag; only Yes starts a download.
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppSettings.getInstance().setShowingPopup(false);
                    downloadBook(context, currentBook);
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppSettings.getInstance().setShowingPopup(false);
                    dialog.dismiss();
                }
            });
            alert.setOnCancelListener(dialog -> AppSettings.getInstance().setShowingPopup(false));

             // A shared flag stops a second download prompt from stacking on top of an open one.
             // Both buttons and a cancel clear it again.
             if (!AppSettings.getInstance().isShowingPopup()) {
                AppSettings.getInstance().setShowingPopup(true);
                alert.show();
            }

        } else if (currentBook.getMedia() != null) {
            // Items without media are ignored, and indexing books only get a toast.
            if (!IndexManager.checkIfIndexingIsInProgressForBook(currentBook.getMedia().getBookId())) {
                updateBooksView(currentBook);
                // updateBooksView has just set tocItem to the book's first TOC entry (or null when
                // it has none), which becomes the root of the path.
                tocSequence.clear();
                if (tocItem != null) {
                    tocSequence.add(tocItem);
                }
                printTocSequence();
            } else {
                Toast.makeText(BookshelfApp.getAppContext(), "Book is indexing\noperation will be available soon...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void downloadBook(Activity context, LibraryItem item) {
        boolean isNetworkAvailable = BookshelfApp.isNetworkAvailable();
        if (isNetworkAvailable) {
            // The DBBook is looked up by media id and announced as QUEUED with zero progress;
            // whoever subscribes to that event performs the download, and this screen just starts
            // polling for progress.
            DBBook downloadingBook = DBBook.findBookByMediaID(item.getMedia().getMediaId());
            EvtEBookDownload downloadEBookEvent = new EvtEBookDownload(downloadingBook, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0);
            EventBus.getDefault().post(downloadEBookEvent);
            startDownloadProgressTimer();

        } else {
            LibraryDialogs.showCantDownloadBookDialog(context, true);
        }
    }

    private void startDownloadProgressTimer() {

        // Only one timer runs at a time: first tick after 1000 ms, then every 1000 ms, until
        // DownloadProgressTask cancels it.
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new DownloadProgressTask(), 1000, 1000);
        }
    }


    @Override
    public void onTocItemSelected(DBTOCItem tocItem) {
        uptdateTocView(tocItem);
        tocSequence.add(tocItem);
        printTocSequence();

        // A node with no children is a final choice: it is committed, listeners are told the plan
        // changed, and the base back handler closes the screen, skipping this class's TOC
        // navigation.
        if (tocItem != null && tocItem.childCount() == 0) {
            doSelectEBookForStudyPlan(tocItem);
            EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
            super.onBackPressed();
        }
    }

    private void onSelectEntireBook() {
        // These values are reset first, then doSelectEBookForStudyPlan writes the id and path of
        // the chosen item whenever the book is not indexing.
        StudyPlansController.getInstance().getSelectedStudyPlan().setTocItemId("");
        StudyPlansController.getInstance().getSelectedStudyPlan().setTocItemFromSync(null); //null for FULL BOOK

        if (tocSequence != null) {
            // The deepest item on the path is chosen: with [root, chapter 3] it is chapter 3, and
            // with [root] it is root.
            DBTOCItem tocItem = tocSequence.size() > 1 ? tocSequence.get(tocSequence.size() - 1) : tocSequence.get(0);
            doSelectEBookForStudyPlan(tocItem);
        }

        EventBus.getDefault().post(new EvtStudyPlanControllerSelectedStudyPlanPropertyChanged());
        super.onBackPressed();
    }

    /**
     * Always moves tocItem to the book's first TOC entry, or to null when it has none. The view
     * switches to the TOC list only when that entry has children. The favorite, sample and plus
     * badges are updated either way.
     */
    private void updateBooksView(LibraryItem item) {
        if(item != null && item.getMedia() != null) {
            List<DBTOCItem> items = DBTOCItem.findAllTocItemsForBook(item.getMedia().getBookId());
            tocItem = null;
            if (items != null && !items.isEmpty()) {
                tocItem = items.get(0);
            }

            if (tocItem != null && tocItem.childCount() != 0) {
                // Lists the children of the first entry, so the top level the user sees is one
                // step below that entry.
                List<DBTOCItem> itemList = DBTOCItem.tocItemsForBookParent(item.getMedia().getBookId(), tocItem.getId());
                bookInfoView.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                MediaCoverProvider.loadCoverIntoImageView(bookCover, null, item.getMedia().getCoverGridURL());
                bookTitle.setText(item.getMedia().getTitle());
                bookAuthor.setText(item.getCommaSeparatedAuthors());

                tocAdapter = new TOCStudyPlanAdapter(BookshelfApp.getAppContext(), itemList, this);
                listViews.setAdapter(tocAdapter);
            }

            if (item.isFavorite()) {
                favoriteView.setVisibility(View.VISIBLE);
            } else {
                favoriteView.setVisibility(View.GONE);
            }

            if (item.isSample()) {
                sampleView.setVisibility(View.VISIBLE);
            } else {
                sampleView.setVisibility(View.GONE);
            }

            if (Utils.shouldShowPlus(item.isPurchased(),
                                     item.isSubscription(),
                                     item.getSubscriptionPlanIds())) {

                plusView.setVisibility(View.VISIBLE);
            } else {
                plusView.setVisibility(View.GONE);
            }
        }
    }

    private void uptdateTocView(DBTOCItem item) {
        tocItem = item;
        // Leaf nodes leave the list and label unchanged. tocAdapter must already exist, and it is
        // created only in updateBooksView.
        if(tocItem.childCount() != 0) {
            List<DBTOCItem> items = DBTOCItem.tocItemsForBookParent(currentBook.getMedia().getBookId(), tocItem.getId());
            // At the root level the button selects the whole book. Below the root it reads as the
            // select-all-of text plus the node label, for example "… Chapter 4".
            if(tocItem.getParentID() == 0) {
                selectEntireBook.setText(R.string.select_entire_book);
            } else {
                String categoryName = BookshelfApp.getAppContext().getResources().getString(R.string.select_all_of) + " " + tocItem.getLabel();
                selectEntireBook.setText(categoryName);
            }

            tocAdapter.setItems(items);
            tocAdapter.notifyDataSetChanged();
        }
    }


    private static class LoadBooksAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak references let the screen and activity be collected while the load runs; each phase
         * checks them for null before use.
         */
        private WeakReference<StudyPlansSelectBook> weakReferenceSelectBook;
        private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
        private List<LibraryItem> books;

        LoadBooksAsyncTask(StudyPlansSelectBook selectedBook) {
            this.weakReferenceSelectBook = new WeakReference<>(selectedBook);
            // The activity is stored as the loading-dialog owner, which is shown before loading
            // and dismissed after.
            this.dialogWeakReference = new WeakReference<>(selectedBook.context);
            books = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadWithProgressDialogInterface ctx = dialogWeakReference.get();
            if (ctx != null) {
                ctx.showLoadingDataDialog(R.string.loading_library, -1);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // get all the books ordered by Title
            List<DBBook> allBooks = DBBook.getAllBooksOrderedByTitle();
            for (int i = 0; i < allBooks.size(); i++) {
                DBBook book = allBooks.get(i);
                // A book missing from the shared progress map gets -1, which the rest of this
                // class treats as no download in progress.
                Integer progress = DownloadMediator.booksDownloadProgressMap.get(book.getBookID());
                int prog = (progress == null ? -1 : progress);
                books.add(new LibraryItem(
                        DBMedia.findMediaById(book.getMediaId()),
                        DBMediaAuthors.findAuthorsByMediaId(book.getMediaId()),
                        book,
                        book.isArchived(),
                        book.isFavorite(),
                        false,
                        book.isSubscribable(),
                        prog,
                        true,
                        book.getSku(),
                        book.isPurchased(),
                        book.isSample(),
                        book.isSampleAvailable(),
                        book.getPrice(),
                        book.canBuyNow()
                ));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            StudyPlansSelectBook selectBook = weakReferenceSelectBook.get();
            if (selectBook != null) {
                // Runs on the main thread. The new items are appended to books, which was cleared
                // before the task started, and are mirrored into displayedBooks.
                synchronized (selectBook.books) {
                    selectBook.books.addAll(books);
                    selectBook.displayedBooks.clear();
                    selectBook.displayedBooks.addAll(selectBook.books);

                    // The adapter wraps displayedBooks itself, so later filtering and event
                    // handlers only change that list and call notifyDataSetChanged.
                    selectBook.booksAdapter = new BooksStudyPlanAdapter(BookshelfApp.getAppContext(), selectBook.displayedBooks, selectBook);
                    selectBook.listViews.setAdapter(selectBook.booksAdapter);
                }
            }

            LoadWithProgressDialogInterface ctx = dialogWeakReference.get();
            if (ctx != null) {
                ctx.dismissLoadingDataDialog();
            }
        }
    }

    private void getAllBooksWithAsyncProgress() {
        // Cleared here so the task's onPostExecute appends to an empty list.
        books.clear();

        LoadBooksAsyncTask loadBooksTask = new LoadBooksAsyncTask(this);
        loadBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void printTocSequence() {
        if (tocSequence != null) {
            for (DBTOCItem item : tocSequence) {
                // Logs each label of the current path at error level; used after each change of
                // the path.
                Log.e("toc sequence:...", "" + item.getLabel());
            }
        }
    }

    /**
     * EventBus calls this on the main thread; the work is posted again to the main looper. The
     * finished book's progress entry is removed, and every matching displayed item is marked as
     * local and not dirty.
     */
    public void onEventMainThread(final EvtEBookDownloaded evt) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DownloadMediator.booksDownloadProgressMap.remove(evt.getBook().getBookID());
                for (int i = 0; i < displayedBooks.size(); i++) {
                    if (displayedBooks.get(i).getMedia().getBookId() == evt.getBook().getBookID()) {
                        displayedBooks.get(i).setArchived(false);
                        displayedBooks.get(i).setDirty(false);
                    }
                }
                booksAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A failed download drops its progress entry, resets progress to -1 and marks the matching
     * items as archived again, so they keep offering the download prompt.
     */
    public void onEventMainThread(final EvtBookDownloadFailed evt) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DownloadMediator.booksDownloadProgressMap.remove(evt.getBookID());
                for (int i = 0; i < displayedBooks.size(); i++) {
                    if (displayedBooks.get(i).getMedia().getBookId() == evt.getBookID()) {
                        displayedBooks.get(i).setDownloadProgress(-1);
                        displayedBooks.get(i).setArchived(true);
                        displayedBooks.get(i).setDirty(false);
                    }
                }
                booksAdapter.notifyDataSetChanged();
            }
        });
    }


    private class DownloadProgressTask extends TimerTask {
        @Override
        public void run() {

            // Runs on the timer thread. While any download is tracked, each displayed item copies
            // its progress from the map, and items with a progress of 0 or more are flagged dirty.
            if (DownloadMediator.booksDownloadProgressMap != null && !DownloadMediator.booksDownloadProgressMap.isEmpty()) {

                synchronized (displayedBooks) {
                    for (LibraryItem item : displayedBooks) {
                        if (item != null) {
                            Integer progress = DownloadMediator.booksDownloadProgressMap.get(((DBBook) item.getMediaHolder()).getBookID());
                            int prog = (progress == null ? -1 : progress);
                            item.setDownloadProgress(prog);

                            if (prog >= 0) {
                                item.setDirty(true);
                            } else {
                                item.setDirty(false);
                            }
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is posted to the main thread and skipped while the TOC
                        // adapter is showing, so only the book list redraws.
                        if (listViews.getAdapter() instanceof BooksStudyPlanAdapter && booksAdapter != null) {
                            booksAdapter.notifyDataSetChanged();
                        }
                    }
                });

            } else {
                // With no downloads left the task stops itself and its timer and clears the field,
                // so the next download can start a fresh timer.
                cancel();
                if (progressTimer != null) {
                    progressTimer.cancel();
                }
                progressTimer = null;
            }
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Every text change trims the phrase and posts a refilter.
            searchPhrase = searchEditText.getText().toString().trim();
            filterBooksBySearchPhrase();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }
    };

    private void filterBooksBySearchPhrase() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<LibraryItem> filteredList = new ArrayList<LibraryItem>();
                for (int i = 0; i < StudyPlansSelectBook.this.books.size(); i++) {
                    // A book stays when the phrase is a case-insensitive substring of its title or
                    // its comma-separated authors. For example, "bio" keeps "Biology Basics". An
                    // empty phrase keeps each book whose title or author string is non-null.
                    boolean title = StringUtils.containsIgnoreCase(StudyPlansSelectBook.this.books.get(i).getMedia().getTitle(), searchPhrase);
                    boolean author = StringUtils.containsIgnoreCase(StudyPlansSelectBook.this.books.get(i).getCommaSeparatedAuthors(), searchPhrase);

                    if (title || author) {
                        filteredList.add(StudyPlansSelectBook.this.books.get(i));
                    }
                }

                // displayedBooks is replaced in place rather than reassigned, because the adapter
                // holds this same list.
                displayedBooks.clear();
                displayedBooks.addAll(filteredList);
                booksAdapter.notifyDataSetChanged();

            }
        });

    }
}
