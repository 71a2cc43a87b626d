/*
 * Shows the user's eBooks and audiobooks in a RecyclerView, with search, category and type
 * filters, sorting, collections and bulk download or archive. Data moves in one direction:
 * onResume, refreshData and sync events start UpdateData, which runs populateGrid on a worker
 * thread. Its onPostExecute replaces usersBooks and keeps the current selection, then calls
 * filterDisplayedBooks. That method rebuilds and sorts displayedBooks, the list the adapter helper
 * renders, and the caller then notifies the adapter. The two lists are shared with EventBus
 * handlers, which may run on background threads, and with a one-second Timer that copies eBook
 * download progress into items, so access to them goes through synchronized blocks. A
 * manage-collections mode puts every displayed item into edit mode so the user can select items
 * for moving, removing, archiving or downloading.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBMediaCollection;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.download.DownloadAudioBookManifestExecutorService;
import com.torvotro.bookshelf.download.DownloadAudioBookManifestInterface;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.EvtBookFavorite;
import com.torvotro.bookshelf.events.EvtChangeBookFilters;
import com.torvotro.bookshelf.events.EvtChangeBooksSortOrder;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtLoadScriptures;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookFavorite;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded;
import com.torvotro.bookshelf.events.v4.EvtArchiveBookList;
import com.torvotro.bookshelf.events.v4.EvtBookAddedToLibrary;
import com.torvotro.bookshelf.events.v4.EvtBookDownloadFailed;
import com.torvotro.bookshelf.events.v4.EvtBooksRemovedFromLibraryFinished;
import com.torvotro.bookshelf.events.v4.EvtCloseApp;
import com.torvotro.bookshelf.events.v4.EvtCollectionNameChanged;
import com.torvotro.bookshelf.events.v4.EvtCollectionSelected;
import com.torvotro.bookshelf.events.v4.EvtCollectionsSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtDownloadAllClicked;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtHideKeyboard;
import com.torvotro.bookshelf.events.v4.EvtLibraryBackButtonPressed;
import com.torvotro.bookshelf.events.v4.EvtLibraryGenericSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtLibrarySyncFinished;
import com.torvotro.bookshelf.events.v4.EvtOnHideArchivedBooksClicked;
import com.torvotro.bookshelf.events.v4.EvtSelectedLibraryItemsCountChanged;
import com.torvotro.bookshelf.events.v4.EvtSetNotificationType;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.SortListAdapter;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.BaseStudytoolsNavigationFragment;
import com.torvotro.bookshelf.v4.studytools.library.collection.CollectionsPopup;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;
import com.belvinix.bookshelf.v4.LibraryMediator;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

import static com.torvotro.bookshelf.v4.studytools.library.LibraryItem.ItemType.AUDIOBOOK;
import static com.torvotro.bookshelf.v4.studytools.library.LibraryItem.ItemType.E_BOOK;

/**
 * Registers itself as both the click listener and the checked-change listener for its views;
 * onClick and onCheckedChanged tell the sources apart by view id.
 */
public class LibraryStudyToolsFragment extends BaseStudytoolsNavigationFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "LibraryStudyToolsFragment";

    /**
     * Pixel scroll offset below which onMainContentScrolled always asks for the search controls to
     * be shown, whatever the scroll direction.
     */
    private static final int SEARCH_BAR_AUTO_HIDE_MIN_Y = 50;

    // Upper bound for a single scroll delta when deciding whether to auto-hide the search bar
    public static final int LIBRARY_SCROLL_SENSITIVITY = 30;

    private LinearLayout llSearchControlsContainer;
    private ConstraintLayout clBelowSearchBar;

    private ExpandableSectionedAdapterHelper adapterHelper;

    private View syncLayout;
    private View searchLayout;
    private EditText searchView;
    private SwipeRefreshLayout libraryRefreshLayout;
    private CheckBox listGridCheckBox;
    /**
     * Last show/hide state passed to autoShowOrHideActionBar, which animates only when the
     * requested state differs from this one. Because it starts false, the first scroll event near
     * the top plays the show animation once.
     */
    private boolean mActionBarShown = false;
    /**
     * Signed running total of clamped scroll deltas. It is negative while the user scrolls back
     * up, and it restarts whenever the scroll direction flips.
     */
    private int mSearchBarAutoHideSignal = 0;

    /**
     * Pull-to-refresh timeout timer. Each pull cancels the previous timer and replaces it.
     */
    Timer libraryRefreshLayoutTimeout;


    /**
     * Runs on every edit of the search box. It stores the trimmed phrase in AppSettings, rebuilds
     * displayedBooks and notifies the adapter, so filtering happens live as the user types.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming means a query of "  dune " matches a title containing "Dune". Because
            // containsIgnoreCase is used, a phrase that trims to empty matches every item whose
            // title is not null.
            searchPhrase = s.toString().trim();

            AppSettings.getInstance().setLibrarySearchPhrase(searchPhrase);

            filterDisplayedBooks();

            adapterHelper.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Accumulates the heights of the items scrolled past to compute an absolute scroll offset
    private final RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        // Absolute offset reported by the previous callback, kept per listener instance so a delta
        // can be derived.
        int lastScrollY = 0;
        // Maps adapter position to the height measured when that position was first visible.
        // Positions never seen count as zero, so the offset can be too small after a fast fling.
        final Map<Integer, Integer> recyclerViewItemHeights = new HashMap<>();

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Child 0 is the first laid-out view. With an empty list there is no child, and no
            // offset or show/hide decision is made.
            View firstVisibleChild = recyclerView.getChildAt(0);
            int itemHeight;
            if (firstVisibleChild == null) {
                return;

            }
            itemHeight = firstVisibleChild.getHeight();

            int firstVisibleItem;
            RecyclerView.LayoutManager lm = adapterHelper.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                firstVisibleItem = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
            } else {
                firstVisibleItem = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
            }
            // Records or refreshes this position's height so that later scrolls can sum it.
            recyclerViewItemHeights.put(firstVisibleItem, itemHeight);
            int scrollY = 0;
            // Sums the heights of all positions above the first visible one. For example, heights
            // 120, 120 and 200 for positions 0 to 2, a first visible item at position 3 whose top
            // is -40, and a top padding of 16 give 440 + 40 + 16 = 496.
            for (int i = 0; i < firstVisibleItem; i++) {
                scrollY += recyclerViewItemHeights.get(i) != null ? recyclerViewItemHeights.get(i) : 0;
            }
            //for vertical recycler view, it's getTop, for horizontal, it is getLeft()
            scrollY -= firstVisibleChild.getTop();
            scrollY += recyclerView.getPaddingTop();

            // Positive when the content moves up (the user scrolls down the list), negative when
            // scrolling back toward the top.
            int dScrollY = scrollY - lastScrollY;

            onMainContentScrolled(scrollY, dScrollY);

            lastScrollY = scrollY;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    /**
     * Full library as loaded from the DB, and also the lock object for every read or write of it.
     * The adapter never sees this list directly.
     */
    private final List<LibraryItem> usersBooks = new ArrayList<>();

    /**
     * Filtered and sorted subset that the adapter helper renders. It is passed to the helper's
     * constructor, so it must be cleared and refilled in place and never reassigned.
     */
    private final List<LibraryItem> displayedBooks = new ArrayList<>();

    /**
     * filterDisplayedBooks, setMoveOptionText and setRemoveCollectionVisibility treat a collection
     * whose id is "-1" the same as null.
     */
    private DBMediaCollection displayedCollection; // == null means All Collections/default view
    private View removeFromCollectionButton;
    private TextView moveToCollectionButton;
    private ImageView imvAddToCollectionButton;
    private View defaultManageCollectionsLayout;
    private View manageCollectionsLayout;
    private TextView collectionNameTextView;


    /**
     * Category used by isCorrectCategory. Whenever it is null, it is replaced by an All Books
     * category.
     */
    private DBCategory currentCategoryFilter;
    /**
     * Sort key matched literally in sortByFilter. Any value that is not one of the four known
     * labels sorts by author.
     */
    private String sortingOrder;
    /**
     * Label shown in the sort bar and highlighted in the sort list. It is kept apart from
     * sortingOrder, which is what actually orders displayedBooks.
     */
    private String sortingOptions;

    /**
     * Account whose books were last shown. initUIComponents compares it with the current email so
     * that a retained instance does not show another user's books.
     */
    private String displayedUserEmail;
    private String searchPhrase;

    /**
     * Copied onto every item that passes filterDisplayedBooks, so newly loaded items enter edit
     * mode while managing collections.
     */
    private boolean isInManageCollectionsMode = false;

    /**
     * Set in the UpdateData constructor and cleared in its onPostExecute. Callers check it so that
     * only one reload runs at a time.
     */
    private boolean isCurrentlyUpdatingLibraryData = false;

    ListView lvSortOrder;
    private LinearLayout llSortOrder;
    private LinearLayout llFilterOptions;
    private ImageView imvSortOrderBack;
    private TextView tvSelect;
    private TextView tvSelectAll;
    private TextView tvOrderFilter;
    private View filterEditLayout;
    private View collectionEditLayout;
    private SortListAdapter sortAdapter;

    /**
     * Type filter (all, eBooks or audio), read from AppSettings and written back by the radio
     * buttons.
     */
    private BookTypeFilter selectedBookTypeFilter;

    /**
     * Reloads usersBooks from the DB in the background
     */
    private static class UpdateData extends AsyncTask<Void, Void, List<LibraryItem>> {
        /**
         * Weak reference, so a pending task does not keep a destroyed fragment alive; each
         * callback rechecks for null before using it.
         */
        private final WeakReference<LibraryStudyToolsFragment> fragmentWeakReference;

        UpdateData(LibraryStudyToolsFragment libraryStudyToolsFragment) {
            this.fragmentWeakReference = new WeakReference<>(libraryStudyToolsFragment);
            // The flag is set on the calling thread before execute is called, so a second reload
            // request made right away sees it and is skipped.
            libraryStudyToolsFragment.isCurrentlyUpdatingLibraryData = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LibraryStudyToolsFragment fragment = fragmentWeakReference.get();

            if (fragment != null) {
                // Expands the syncing indicator for the length of the reload; onPostExecute
                // collapses it again.
                Utils.expand(fragment.syncLayout);
            }
        }

        @Override
        protected List<LibraryItem> doInBackground(Void... voids) {
            LibraryStudyToolsFragment fragment = fragmentWeakReference.get();

            if (fragment != null) {
                try {
                    // DB reads happen on the worker thread. Any exception is printed and null is
                    // returned, so onPostExecute leaves both lists untouched.
                    return fragment.populateGrid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<LibraryItem> libraryItems) {
            super.onPostExecute(libraryItems);

            LibraryStudyToolsFragment fragment = fragmentWeakReference.get();

            if (fragment != null) {

                // Cleared before the result is checked, so a failed load does not block later
                // reload requests.
                fragment.isCurrentlyUpdatingLibraryData = false;

                Utils.collapse(fragment.syncLayout);

                if (libraryItems != null) {
                    // Holds the usersBooks lock while swapping contents, so the progress timer and
                    // event handlers never see a half-filled list.
                    synchronized (fragment.usersBooks) {
                        // Keep the current selection across the reload
                        List<Integer> selectedEBookMediaIds = new ArrayList<>();
                        // Selected ids are kept in two lists by item type, so an eBook and an
                        // audiobook that share a media id do not take on each other's selection.
                        List<Integer> selectedAudiobookMediaIds = new ArrayList<>();
                        for (LibraryItem userBook : fragment.usersBooks) {
                            if (userBook.isSelected()) {
                                if (userBook.getItemType() == E_BOOK) {
                                    selectedEBookMediaIds.add(userBook.getMedia().getMediaId());
                                } else {
                                    selectedAudiobookMediaIds.add(userBook.getMedia().getMediaId());
                                }
                            }
                        }
                        // Old items are dropped; the fresh items from populateGrid receive the
                        // saved selection by media id before being added.
                        fragment.usersBooks.clear();
                        for (LibraryItem userBook : libraryItems) {
                            if (userBook.getItemType() == E_BOOK) {
                                userBook.setSelected(selectedEBookMediaIds.contains(userBook.getMedia().getMediaId()));
                            } else {
                                userBook.setSelected(selectedAudiobookMediaIds.contains(userBook.getMedia().getMediaId()));
                            }
                        }
                        fragment.usersBooks.addAll(libraryItems);
                    }

                        // Runs after the lock is released, because filterDisplayedBooks takes
                        // displayedBooks and then usersBooks itself.
                        fragment.filterDisplayedBooks();
                    if (fragment.adapterHelper != null) {
                        fragment.adapterHelper.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The field has no initializer, so currentCategoryFilter is always null here and the All Books
     * default is always created. The type filter and sort order come from AppSettings. The search
     * phrase starts empty rather than being read from settings.
     */
    public LibraryStudyToolsFragment() {
        if (currentCategoryFilter == null) {
            currentCategoryFilter = new DBCategory();
            currentCategoryFilter.setId(DBCategory.ALL_BOOKS_CATEGORY_ID);
            currentCategoryFilter.setName("All Books");
        }

        selectedBookTypeFilter = AppSettings.getInstance().getBookTypeFilter();

        sortingOrder = AppSettings.getInstance().getBookSortFilter();
        searchPhrase = "";
    }

    /**
     * Retains the instance so that usersBooks, the filters and the selected collection survive
     * configuration changes; onCreateView then rebuilds only the views.
     */
    public static LibraryStudyToolsFragment newInstance() {
        LibraryStudyToolsFragment fragment = new LibraryStudyToolsFragment();
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and wired in initUIComponents; the adapter helper is recreated there
        // on every view creation.
        View rootView = inflater.inflate(R.layout.v4_library_studytools_fragment, container, false);

        initUIComponents(rootView);

        return rootView;
    }




    @Override
    public int getNavigationFragmentName() {
        return R.string.my_library;
    }

    @Override
    public boolean hasShoppingCartIcon() {
        return true;
    }

    @Override
    public boolean hasWishListIcon() {
        return true;
    }

    /**
     * Starts at most one polling timer. ProgressUpdateTask runs immediately and then every 1000 ms
     * until it finds no eBook downloads left and cancels itself.
     */
    private void startProgressTimer() {

        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new ProgressUpdateTask(), 0, 1000L);
        }
    }

    /**
     * Cancels and discards the timer. It is called from onDestroy, so polling does not outlive the
     * fragment.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }



    /*
    Run this whenever the user books data needs to be refreshed (db data changed)
     */
    private List<LibraryItem> populateGrid() {
        // Called only from UpdateData.doInBackground. It builds one LibraryItem per eBook, then
        // one per audiobook, with separate media and author lookups for each, so the cost grows
        // with library size.
        List<DBBook> eBooks = DBBook.getAllBooks();
        List<DBAudioBook> audioBooks = DBAudioBook.getAllBooks();

        List<LibraryItem> books = new ArrayList<>();

        for (int i = 0; i < eBooks.size(); i++) {
            DBBook dbBook = eBooks.get(i);

            DBMedia dbMedia = DBMedia.findMediaById(dbBook.getMediaId());
            List<DBMediaAuthors> mediaAuthors = DBMediaAuthors.findAuthorsByMediaId(dbBook.getMediaId());
            // Download progress is keyed by book id; a missing entry becomes -1, which the rest of
            // this class treats as not downloading.
            Integer eBookDownloadProgress = DownloadMediator.booksDownloadProgressMap.get(dbBook.getBookID());
            int uiProgress = -1;
            if (eBookDownloadProgress != null) {
                uiProgress = eBookDownloadProgress;
            }

            boolean canSubscriptionUnlock = dbBook.isSubscribable();


            // The sixth argument is false here and true for audiobooks at the second loop.
            // Audiobooks always start with progress -1, because only eBook progress is tracked in
            // DownloadMediator.
            books.add(new LibraryItem(dbMedia,
                    mediaAuthors,
                    dbBook,
                    dbBook.isArchived(),
                    dbBook.isFavorite(),
                    false,
                            canSubscriptionUnlock,
                    uiProgress,
                    true,
                    dbBook.getSku(),
                    dbBook.isPurchased(),
                    dbBook.isSample(),
                    dbBook.isSampleAvailable(),
                    dbBook.getPrice(),
                    dbBook.canBuyNow()));
        }

        for (int j = 0; j < audioBooks.size(); j++) {
            DBAudioBook dbAudioBook = audioBooks.get(j);

            DBMedia dbMedia = DBMedia.findMediaById(dbAudioBook.getMediaId());
            List<DBMediaAuthors> dbMediaAudioAuthorList = DBMediaAuthors.findAuthorsByMediaId(dbAudioBook.getMediaId());

            // Audiobook archived state is read through a static lookup by media id, while eBooks
            // use the instance flag.
            boolean isAudioBookArchived = DBAudioBook.isArchived(dbAudioBook.getMediaId());

            boolean canSubscriptionUnlock = dbAudioBook.isSubscribable();

            books.add(new LibraryItem(dbMedia,
                    dbMediaAudioAuthorList,
                    dbAudioBook,
                    isAudioBookArchived,
                    dbAudioBook.isFavorite(),
                    true,
                    canSubscriptionUnlock,
                    -1,
                    true,
                    dbAudioBook.getSku(),
                    dbAudioBook.isPurchased(),
                            dbAudioBook.isSample(),
                    dbAudioBook.isSampleAvailable(),
                    dbAudioBook.getPrice(),
                    dbAudioBook.canBuyNow()));
        }

        return books;
    }



    /**
     * Newest creation date first. Null items and items with no date sort after dated ones.
     */
    private final Comparator<LibraryItem> recentlyPurchasedComparator = (object1, object2) -> {
        if (object1 == null) {
            return 1;
        }
        if (object2 == null) {
            return -1;
        }
        Date date1;
        // eBooks and audiobooks expose the creation date through different getters, so the holder
        // is cast according to the item type.
        if (object1.getItemType() == AUDIOBOOK) {
            date1 = ((DBAudioBook)object1.getMediaHolder()).getCreatedDate();
        } else {
            date1 = ((DBBook)object1.getMediaHolder()).getCreated();
        }
        Date date2;
        if (object2.getItemType() == AUDIOBOOK) {
            date2 = ((DBAudioBook)object2.getMediaHolder()).getCreatedDate();
        } else {
            date2 = ((DBBook)object2.getMediaHolder()).getCreated();
        }
        if (date1 == null) {
            return 1;
        }
        if (date2 == null) {
            return -1;
        }
        // Reversed arguments give descending order: a later date sorts before an earlier one.
        return date2.compareTo(date1);
    };

    /**
     * Most recently opened first. Items never opened sort after all opened ones and compare equal
     * to each other.
     */
    private final Comparator<LibraryItem> recentlyReadComparator = (object1, object2) -> {
        Date date1;
        if (object1.getItemType() == AUDIOBOOK) {
            date1 = ((DBAudioBook)object1.getMediaHolder()).getOpenedDate();
        } else {
            date1 = ((DBBook)object1.getMediaHolder()).getOpened();
        }
        Date date2;
        if (object2.getItemType() == AUDIOBOOK) {
            date2 = ((DBAudioBook)object2.getMediaHolder()).getOpenedDate();
        } else {
            date2 = ((DBBook)object2.getMediaHolder()).getOpened();
        }
        if (date1 == null && date2 == null) {
            return 0;
        }
        if (date1 == null) {
            return 1;
        }
        if (date2 == null) {
            return -1;
        }
        return date2.compareTo(date1);
    };

    /**
     * Favorites first: Boolean orders false before true, and comparing favorite2 with favorite1
     * reverses that. Collections.sort is stable, so within each group items keep the order
     * filterDisplayedBooks added them in, which is usersBooks order (eBooks, then audiobooks).
     */
    private final Comparator<LibraryItem> favoriteComparator = (object1, object2) -> {
        Boolean favorite1;
        if (object1.getItemType() == AUDIOBOOK) {
            favorite1 = ((DBAudioBook)object1.getMediaHolder()).isFavorite();
        } else {
            favorite1 = ((DBBook)object1.getMediaHolder()).isFavorite();
        }
        Boolean favorite2;
        if (object2.getItemType() == AUDIOBOOK) {
            favorite2 = ((DBAudioBook)object2.getMediaHolder()).isFavorite();
        } else {
            favorite2 = ((DBBook)object2.getMediaHolder()).isFavorite();
        }
        return favorite2.compareTo(favorite1);
    };

    /**
     * Plain String.compareTo, which is case-sensitive: titles starting with an uppercase letter
     * sort before lowercase ones.
     */
    private final Comparator<LibraryItem> titleComparator = (object1, object2) -> {
        return object1.getMedia().getTitle().compareTo(object2.getMedia().getTitle());
    };

    /**
     * Items without authors sort first. Others sort by their comma-separated author string, so the
     * first listed author decides most comparisons.
     */
    private final Comparator<LibraryItem> authorComparator = (object1, object2) -> {
        if (object1.getAuthors() == null || object1.getAuthors().size() == 0) {
            if (object2.getAuthors() == null || object2.getAuthors().size() == 0) {
                return 0;
            }
            return -1;
        }
        if (object2.getAuthors() == null || object2.getAuthors().size() == 0) {
            return 1;
        }
        return object1.getCommaSeparatedAuthors().compareTo(object2.getCommaSeparatedAuthors());
    };

    /**
     * Filters the contents of the book list by collection, book type, category, search phrase and archived state
     * Run this whenever there is a change to search, category or collection and then refresh
     */
    private void filterDisplayedBooks() {
        // Restores the All Books default if an event set the category to null, because
        // isCorrectCategory dereferences it.
        if (currentCategoryFilter == null) {
            currentCategoryFilter = new DBCategory();
            currentCategoryFilter.setId(DBCategory.ALL_BOOKS_CATEGORY_ID);
            currentCategoryFilter.setName("All Books");
        }

        // Read once per pass, so every item in one rebuild uses the same archived setting.
        boolean arePreviouslyDownloadedBooksHidden = AppSettings.getInstance().hideArchivedBooks();
        // Queried outside the locks; only the non-special branch of isCorrectCategory uses this
        // list.
        List<DBMedia> booksByCategory = DBMedia.getMediaByCategory(currentCategoryFilter);
        // Nests the locks displayedBooks, then usersBooks. Any new code that holds both should
        // take them in the same order to avoid deadlock with this method.
        synchronized (displayedBooks) {

            displayedBooks.clear();

            // Loaded once per pass for the Study Plans category instead of once per item.
            List<DBLinkStudyPlanToEBook> allDBLinkStudyPlanToEBook = DBLinkStudyPlanToEBook.getAllBooksWithStudyPlans();

            // if no collection is selected, this is true
            boolean displayAllCollections = displayedCollection == null || displayedCollection.getId().equals("-1");

            synchronized (usersBooks) {
            for (int i = 0; i < usersBooks.size(); i++) {


                LibraryItem libraryItem = usersBooks.get(i);
                boolean bookCollectionCheck;

                // Collection membership is checked by media id in the id list that matches the
                // item's type.
                boolean isCollectionEBook = displayedCollection != null && libraryItem.getItemType() == E_BOOK
                        && displayedCollection.getBookMediaIds().contains(libraryItem.getMedia().getMediaId());
                boolean isCollectionAudioBook = displayedCollection != null && libraryItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK
                        && displayedCollection.getAudiobookMediaIds().contains(libraryItem.getMedia().getMediaId());

                // Passes when all collections are shown, or when the item belongs to the displayed
                // collection.
                bookCollectionCheck = displayAllCollections || isCollectionEBook || isCollectionAudioBook;
                // Example: with the AUDIO filter, an eBook yields false for both type checks and
                // is skipped before any category or search work.
                boolean showEBookBecauseFilter = (selectedBookTypeFilter == BookTypeFilter.ALL || selectedBookTypeFilter == BookTypeFilter.EBOOKS) && libraryItem.getItemType() == E_BOOK;
                boolean showAudioBookBecauseFilter = (selectedBookTypeFilter == BookTypeFilter.ALL || selectedBookTypeFilter == BookTypeFilter.AUDIO) && libraryItem.getItemType() == AUDIOBOOK;

                // Checks run in order: collection and type, category, search phrase, archived
                // setting. An item passing all of them takes the current edit mode and is added.
                if (bookCollectionCheck && (showEBookBecauseFilter || showAudioBookBecauseFilter)) {
                    if (isCorrectCategory(currentCategoryFilter, booksByCategory, libraryItem, allDBLinkStudyPlanToEBook)) {

                        if (hasSearchedPhrase(searchPhrase, libraryItem)) {

                            if (hasPassedArchivedRestriction(arePreviouslyDownloadedBooksHidden, libraryItem)) {
                                libraryItem.setInEditMode(isInManageCollectionsMode);
                                displayedBooks.add(libraryItem);
                            }
                        }
                    }
                }
            }
            }

            // Sorted in place while still locked, so the adapter never sees an unsorted list.
            sortByFilter(displayedBooks);
        }

        // Posted to the main thread because this method is also called from EventBus handlers on
        // background threads. The handler updates the enabled state of the move button.
        new Handler(Looper.getMainLooper()).post(() -> {
                onEventMainThread(new EvtSelectedLibraryItemsCountChanged());
               });

    }

    /**
     * Returns false only when archived books are hidden and the item is archived
     */
    private boolean hasPassedArchivedRestriction(boolean filterHideArchivedBooks, LibraryItem libraryItem) {
        // Example: with hiding on, an archived item returns false and a downloaded item returns
        // true; with hiding off, everything passes.
        return !(filterHideArchivedBooks && libraryItem.isArchived());
    }

    /**
     * Matches the phrase anywhere in the title or the author list, ignoring case.
     */
    private boolean hasSearchedPhrase(String searchPhrase, LibraryItem libraryItem) {
        return StringUtils.containsIgnoreCase(libraryItem.getMedia().getTitle(), searchPhrase)
                || StringUtils.containsIgnoreCase(libraryItem.getCommaSeparatedAuthors(), searchPhrase);
    }

    /**
     * Purchased and Favorite use the item's flags. Study Plans matches only eBooks whose book id
     * appears in a study-plan link, so audiobooks never match it. Any other category matches by
     * media id against the category's media list. An item matching nothing falls through to false.
     */
    private boolean isCorrectCategory(DBCategory category, List<DBMedia> booksByCategory, LibraryItem libraryItem, List<DBLinkStudyPlanToEBook> allDBLinkStudyPlanToEBook) {
        if (category.getId() == DBCategory.PURCHASED_CATEGORY_ID) { //"My Purchases"
            return libraryItem.isPurchased();

        } else if (category.getId() == DBCategory.FAVORITE_CATEGORY_ID) { //Favorite
            return libraryItem.isFavorite();

        } else if (category.getId() == DBCategory.STUDY_PLAN_CATEGORY_ID) { //Study Plans
            for (DBLinkStudyPlanToEBook bookWithStudyPlan : allDBLinkStudyPlanToEBook) {
                if (libraryItem.getItemType() == E_BOOK && ((DBBook)libraryItem.getMediaHolder()).getBookID() == bookWithStudyPlan.getBookId()) {
                    return true;
                }
            }


        } else {
            for (int g = 0; g < booksByCategory.size(); g++) {
                if (libraryItem.getMedia() != null && booksByCategory.get(g).getMediaId() == libraryItem.getMedia().getMediaId())
                    return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        // Registration is guarded because onResume runs again after every pause while the fragment
        // stays registered until onDestroy. It restarts progress polling if eBook downloads are
        // pending, reloads from the DB unless a reload is running, and requests the preloaded
        // books until AppSettings reports them finished.
        super.onResume();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (!(DownloadMediator.booksDownloadProgressMap == null || DownloadMediator.booksDownloadProgressMap.isEmpty())) {
            startProgressTimer();
        }

        if (!isCurrentlyUpdatingLibraryData) {
            new UpdateData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (!AppSettings.getInstance().isPreLoadedBooksFinished()) {
            EventBus.getDefault().post(new EvtLoadScriptures());
        }
    }

    @Override
    public void onDestroy() {
        // Stops polling and unregisters here rather than in onPause, so events keep updating the
        // lists while the fragment is paused.
        super.onDestroy();

        stopProgressTimer();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the adapter helper recompute its layout for the new configuration; the retained
        // fragment keeps its data.
        adapterHelper.updateOnConfigurationChanged(getActivity());
    }

    @Override
    public void onFiltersClicked(View v) {
        // The shared AppSettings popup flag allows only one popup at a time; this method sets it
        // but never clears it.
        if (!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);

            // Calls the keyboard handler directly instead of posting the event; the handler posts
            // the actual work to the main thread.
            onEvent(new EvtHideKeyboard());
            new LibraryFilterPopup(getActivity(), currentCategoryFilter, sortingOrder).
                    showAtLocation(v, Gravity.TOP, 0, BookshelfApp.pixelsFromDip(65));
        }
    }

    /**
     * Same as onFiltersClicked but anchored to the filter icon in the search view, 155 dp down
     * instead of 65.
     */
    public void onFiltersClickedNew(View destinationAnchorView) {
        if (!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);

            onEvent(new EvtHideKeyboard());
            new LibraryFilterPopup(getActivity(), currentCategoryFilter, sortingOrder).
                    showAtLocation(destinationAnchorView, Gravity.TOP, 0, BookshelfApp.pixelsFromDip(155));
        }
    }

    @Override
    public void onBackButtonPressed() {
        // In manage-collections mode, back only leaves that mode; otherwise it asks the app to
        // close.
        if (isInManageCollectionsMode) {
            onDoneManageCollectionsClick();
        } else {
            EventBus.getDefault().post(new EvtCloseApp());
        }
    }

    public void onEvent(EvtLibraryBackButtonPressed evt) {
        EventBus.getDefault().post(new EvtCloseApp());
    }

    /**
     * Resets the failed eBook to not downloading, archived (so it can be downloaded again) and not
     * dirty. EventBus may deliver this on a background thread, so the adapter notification is
     * posted to the main thread.
     */
    public void onEvent(EvtBookDownloadFailed evt) {
        synchronized (usersBooks) {
            for (int i = usersBooks.size() - 1; i >= 0; i--) {
                LibraryItem libraryItem = usersBooks.get(i);

                if (libraryItem.getItemType() == E_BOOK && ((DBBook) libraryItem.getMediaHolder()).getBookID() == evt.getBookID()) {
                    libraryItem.setDownloadProgress(-1);
                    libraryItem.setArchived(true);
                    libraryItem.setDirty(false);
                }
            }
        }

        filterDisplayedBooks();

        new Handler(Looper.getMainLooper()).post(() -> {
            if (adapterHelper != null) {
                adapterHelper.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns a generic sync result into the main-thread sync-finished handling, which stops the
     * spinner and reloads.
     */
    public void onEvent(EvtLibraryGenericSyncFinished evt) {
        new Handler(Looper.getMainLooper()).post(() -> {
            onEventMainThread(new EvtLibrarySyncFinished(true));
        });
    }

    /**
     * Marks the eBook as downloaded, then scrolls to it if no other downloads remain.
     */
    public void onEvent(EvtEBookDownloaded evt) {
        updateItemDownloaded(true, evt.getBook().getBookID());
        scrollToLastDownloadedBook(true, evt.getBook().getBookID());
    }

    /**
     * Stops at the first matching eBook whose favorite flag actually changes. If the flag already
     * matches, nothing is refiltered or redrawn.
     */
    public void onEvent(EvtBookFavorite evt) {
        boolean foundChange = false;
        synchronized (usersBooks) {
        for (int i = 0; i < usersBooks.size(); i++) {
            if (usersBooks.get(i).getItemType() == E_BOOK) {
                if (usersBooks.get(i).getMedia().getMediaId() == evt.getMediaId()) {
                    if (usersBooks.get(i).isFavorite() != evt.isFavorite()) {
                        usersBooks.get(i).setFavorite(evt.isFavorite());

                        foundChange = true;
                        break;
                    }
                }
            }
        }
        }

        if (foundChange) {
            filterDisplayedBooks();

            new Handler(Looper.getMainLooper()).post(() -> {
                adapterHelper.notifyDataSetChanged();
            });
        }
    }

    /**
     * Audiobook counterpart of the eBook favorite handler, matched by media id among audiobook
     * items only.
     */
    public void onEvent(EvtAudioBookFavorite evt) {
        boolean foundChange = false;
        synchronized (usersBooks) {
        for (int i = 0; i < usersBooks.size(); i++) {
            if (usersBooks.get(i).getItemType() == AUDIOBOOK) {
                if (usersBooks.get(i).getMedia().getMediaId() == evt.getMediaId()) {
                    if (usersBooks.get(i).isFavorite() != evt.isFavorite()) {
                        usersBooks.get(i).setFavorite(evt.isFavorite());

                        foundChange = true;
                        break;
                    }
                }
            }
        }
        }

        if (foundChange) {
            filterDisplayedBooks();

            new Handler(Looper.getMainLooper()).post(() -> {
                adapterHelper.notifyDataSetChanged();
            });
        }
    }

    /**
     * Scrolls to the book that was just downloaded once no audiobook or eBook downloads are running.
     * @param isEBook true if the id belongs to an eBook
     * @param id media id if audiobook, book id if ebook
     */
    private void scrollToLastDownloadedBook(boolean isEBook, int id) {
        // Runs on the main thread and scrolls only when no audiobook manifest or eBook download is
        // left, so after a batch the list lands on the book that finished last.
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean areAllDownloadsFinished = DownloadAudioBookManifestExecutorService.getInstance().downloadCount() == 0;
            boolean areAllEBookDownloadsFinished = DownloadMediator.booksDownloadProgressMap == null || DownloadMediator.booksDownloadProgressMap.isEmpty();

            if (areAllDownloadsFinished && areAllEBookDownloadsFinished) {
                adapterHelper.scrollToBook(isEBook, id);
            }
        });
    }

    /**
     * Audiobooks are identified by media id here, unlike eBooks, which use the book id.
     */
    public void onEvent(EvtAudioBookManifestDownloaded evt) {
        updateItemDownloaded(false, evt.getMediaId());
        scrollToLastDownloadedBook(false, evt.getMediaId());
    }

    /**
     * Marks the eBook with this book id as archived and refilters, which hides it when archived
     * books are hidden.
     */
    public void onEventMainThread(EvtArchivedSuccess evt) {
        updateItemArchived(true, evt.getBook().getBookID());
    }

    /**
     * Removing books is handled like a finished sync: stop the spinner and reload from the DB.
     */
    public void onEventMainThread(EvtBooksRemovedFromLibraryFinished evt) {
        onEventMainThread(new EvtLibrarySyncFinished(true));
    }

    public void onEventMainThread(EvtAudioBookArchived evt) {
        updateItemArchived(false, evt.mediaId);
    }

    /**
     * The keyboard work is posted to the main thread because this handler runs on the posting
     * thread; it uses getActivity, so the fragment must be attached.
     */
    public void onEvent(EvtHideKeyboard evt) {

        new Handler(Looper.getMainLooper()).post(() -> {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        });

    }

    /**
     * Stops the pull-to-refresh spinner and reloads unless a reload is already running.
     */
    public void onEventMainThread(EvtLibrarySyncFinished evt) {
        if (libraryRefreshLayout != null) {
            libraryRefreshLayout.setRefreshing(false);
        }

        if (!isCurrentlyUpdatingLibraryData) {
            new UpdateData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }


    /**
     * A queued eBook download starts progress polling; the timer stops itself once the progress
     * map empties.
     */
    public void onEvent(EvtEBookDownload evt) {
        startProgressTimer();
    }

    /**
     * The category comes straight from the event; filterDisplayedBooks replaces a null one with
     * All Books.
     */
    public void onEvent(EvtChangeBookFilters evt) {
        currentCategoryFilter = evt.selectedCategory;

        filterDisplayedBooks();

        new Handler(Looper.getMainLooper()).post(() -> {
            adapterHelper.notifyDataSetChanged();
        });
    }

    /**
     * Changes the order of displayedBooks; the label in the sort bar is managed separately through
     * sortingOptions.
     */
    public void onEvent(EvtChangeBooksSortOrder evt) {
        sortingOrder = evt.sortOrder;
        filterDisplayedBooks();
        new Handler(Looper.getMainLooper()).post(() -> {
            adapterHelper.notifyDataSetChanged();
        });
    }

    /**
     * For each displayed item that is both archived and selected, starts an audiobook manifest
     * download or queues an eBook download. A successful manifest download posts an event that
     * marks the item downloaded; failures are ignored. The analytics event is logged once, even
     * when nothing qualified.
     */
    public void onEvent(EvtDownloadAllClicked evt) {
        for (int i = 0; i < displayedBooks.size(); i++) {


            //If book is available for download, download it.
            if (displayedBooks.get(i).isArchived()) {
                if (displayedBooks.get(i).isSelected()) {

                    //Download: audio
                    if (displayedBooks.get(i).getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                        DBBookDownloadService.startActionDownloadAudioBookManifest(
                                getActivity(),
                                (DBAudioBook)displayedBooks.get(i).getMediaHolder(),
                                new DownloadAudioBookManifestInterface() {
                                    @Override
                                    public void onAudioBookManifestDownloadSuccess(DBAudioBook dbAudioBook, Object context) {
                                        EventBus.getDefault().post(new EvtAudioBookManifestDownloaded(dbAudioBook.getMediaId()));
                                    }

                                    @Override
                                    public void onAudioBookManifestDownloadFail(DBAudioBook dbAudioBook, Object context) {
                                    }
                                },
                                null);


                    } else { //Download: If it's not an audio book, then it is an eBook

                        // Queued with progress 0.0; this event also reaches
                        // onEvent(EvtEBookDownload), which starts the progress timer.
                        EventBus.getDefault().post(new EvtEBookDownload((DBBook)displayedBooks.get(i).getMediaHolder(), EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
                    }

                }
            }

        }


        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYDOWNLOADALL();
    }

    public void onEvent(EvtBookAddedToLibrary evt) {
        refreshData();
    }

    /**
     * Reloads the displayed collection from the DB only when the renamed collection is the one on
     * screen, then refreshes the header label.
     */
    public void onEventMainThread(EvtCollectionNameChanged evt) {
        if ((displayedCollection != null) && (displayedCollection.getId().equals(evt.getCollectionId()))) {
            displayedCollection = DBMediaCollection.findCollectionByCollectionId(displayedCollection.getId(), true);
            setCollectionNameInfo();
        }
    }

    /**
     * Switching collections leaves manage mode and clears selection and edit mode on the items
     * currently shown, before the new collection's items are filtered in. The header, buttons and
     * filter bar are then reset.
     */
    public void onEventMainThread(EvtCollectionSelected evt) {
        displayedCollection = DBMediaCollection.findCollectionByCollectionId(evt.getCollectionId(), true);

        isInManageCollectionsMode = false;
        synchronized (displayedBooks) {
            for (LibraryItem item : displayedBooks) {
                item.setSelected(false);
                item.setInEditMode(false);
            }
        }

        setCollectionNameInfo();
        setRemoveCollectionVisibility();
        setMoveOptionText();

        defaultManageCollectionsLayout.setVisibility(View.VISIBLE);
        manageCollectionsLayout.setVisibility(View.GONE);
        this.displayFilterBarSelectState();

        filterDisplayedBooks();
        adapterHelper.notifyDataSetChanged();
    }

    /**
     * Does nothing while all collections are shown. If the displayed collection was deleted, the
     * view falls back to all collections and leaves manage mode; otherwise the collection is
     * reloaded so membership changes from the sync appear.
     */
    public void onEventMainThread(EvtCollectionsSyncFinished evt) {
        if (displayedCollection != null) {
            if (evt.getDeletedCollectionsIds() != null) {
                for (String id : evt.getDeletedCollectionsIds()) {
                    if (id.equals(displayedCollection.getId())) {
                        displayedCollection = null;
                        isInManageCollectionsMode = false;
                        synchronized (displayedBooks) {
                            for (LibraryItem item : displayedBooks) {
                                item.setSelected(false);
                                item.setInEditMode(false);
                            }
                        }
                        break;
                    }
                }
            }

            if (displayedCollection != null) {
                displayedCollection = DBMediaCollection.findCollectionByCollectionId(displayedCollection.getId(), true);
            }

            setCollectionNameInfo();
            setRemoveCollectionVisibility();
            setMoveOptionText();

            filterDisplayedBooks();
            adapterHelper.notifyDataSetChanged();
        }
    }

    /**
     * The move button is enabled as soon as any displayed item is selected; selected items hidden
     * by the filters do not count.
     */
    public void onEventMainThread(EvtSelectedLibraryItemsCountChanged evt) {
        boolean itemsSelected = false;
        synchronized (displayedBooks) {
            for (LibraryItem item : displayedBooks) {
                if (item.isSelected()) {
                    itemsSelected = true;
                    break;
                }
            }
        }

        moveToCollectionButton.setEnabled(itemsSelected);
    }

    /**
     * Rebuilds the list with the new archived-visibility setting.
     */
    public void onEventMainThread(EvtOnHideArchivedBooksClicked evt) {
        filterDisplayedBooks();
        adapterHelper.notifyDataSetChanged();
    }

    /**
     * Starts the progress timer if eBook downloads are running and reloads the library data from the DB
     * unless an update is already in progress.
     */
    public void refreshData() {
        if (!(DownloadMediator.booksDownloadProgressMap == null || DownloadMediator.booksDownloadProgressMap.isEmpty())) {
            startProgressTimer();
        }

        if (!isCurrentlyUpdatingLibraryData) {
            new UpdateData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Radio buttons fire for both the newly checked and the unchecked button; each branch acts
        // only when checked, so a filter switch applies once.
        int code = compoundButton.getId();
        /////////////////////////////////////////
        ///             Grid/List
        /////////////////////////////////////////
        if (code == R.id.check_button_list_grid) {
            // For the list/grid toggle, checked means list mode.
            onChangeListOrGrid(isChecked);

            /////////////////////////////////////////
            ///             Filters
            /////////////////////////////////////////
        } else if (code == R.id.btn_library_all_books) {

            if (isChecked) {
                AppSettings.getInstance().setBookTypeFilter(BookTypeFilter.ALL);
                selectedBookTypeFilter = BookTypeFilter.ALL;
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYSELECT("All");
                onBookTypeFilterChange();
            }

        } else if (code == R.id.btn_library_audio_books) {

            if (isChecked) {
                AppSettings.getInstance().setBookTypeFilter(BookTypeFilter.AUDIO);
                selectedBookTypeFilter = BookTypeFilter.AUDIO;
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYSELECT("Audio_Books");
                onBookTypeFilterChange();
            }

        } else if (code == R.id.btn_library_e_books) {

            if (isChecked) {
                AppSettings.getInstance().setBookTypeFilter(BookTypeFilter.EBOOKS);
                selectedBookTypeFilter = BookTypeFilter.EBOOKS;
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYSELECT("eBooks");
                onBookTypeFilterChange();
            }

        }

    }

    /**
     * Shared by the three type radio buttons after each has stored the new filter.
     */
    public void onBookTypeFilterChange() {

            filterDisplayedBooks();
            adapterHelper.notifyDataSetChanged();

    }

    /**
     * Persists the mode so initUIComponents restores it, switches the layout manager through the
     * helper and logs the choice.
     */
    private void onChangeListOrGrid(boolean isChecked) {
        AppSettings.getInstance().setListViewOpened(isChecked);

        if (isChecked) {
            adapterHelper.showAsList(getActivity());
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYVIEWTYPE("List");
        } else {
            adapterHelper.showAsGrid();
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_LIBRARYVIEWTYPE("Grid");
        }

        setGridOrListContentDescription(isChecked);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.clear_library_search) {
            // Clearing the text triggers searchTextWatcher, which saves the empty phrase and shows
            // all matching items again.
            searchView.setText("");
        } else if (id == R.id.collection_name) {
            onCollectionNameClick(v);
        } else if (id == R.id.btn_edit_collection) {
            onManageCollectionsClick();
        } else if (id == R.id.move_to_collection_button || id == R.id.imv_add_to_collection_button) {
            onMoveBooksClick(v);
        } else if (id == R.id.remove_from_collection_button) {
            onRemoveFromCollectionClick();
            this.displayFilterBarSelectState();
        } else if (id == R.id.btn_done_edit_collections) {
            onDoneManageCollectionsClick();
            displayFilterBarSelectState();
        } else if (id == R.id.archive_selected_books) {
            // The callback resets the filter bar only when something was actually archived; with
            // nothing selected only a toast appears.
            this.onArchiveSelectedBooksClick(new BookshelfApp.IObjectCallbackRunnable() {
                @Override
                public Object runWithParameter(Object p) {
                    displayFilterBarSelectState();
                    return null;
                }
            });
        } else if (id == R.id.llSortOrderBtn52) {
            // The callback runs before the sort list becomes visible: it rebuilds the adapter,
            // highlights the current label and wires item clicks.
            this.displayFilterBarSortOrderPopupState(new BookshelfApp.IObjectCallbackRunnable() {
                @Override
                public Object runWithParameter(Object p) { //This is displaying the buttons

                    sortingOrder = AppSettings.getInstance().getBookSortFilter();
                    List<String> sortOrderArray = LibraryFilterPopup.createSortOrderArray(requireActivity());
                    sortAdapter = new SortListAdapter(getActivity(), R.layout.library_filter_item, sortOrderArray);
                    // A stored label that is not in the list falls back to the first entry, which
                    // is also saved into sortingOptions.
                    int selectedIndex = sortOrderArray.indexOf(sortingOptions);
                    if (selectedIndex < 0) {
                        sortingOptions = sortOrderArray.get(0);
                        selectedIndex = 0;
                    }
                    sortAdapter.setSelectedIndex(selectedIndex);
                    lvSortOrder.setAdapter(sortAdapter);

                    lvSortOrder.setOnItemClickListener(LibraryFilterPopup.buildOnItemClickListener(sortAdapter,
                            llSortOrder,
                            llFilterOptions,
                            null,
                            sortOrderArray,
                            new BookshelfApp.IObjectCallbackRunnable() {
                                @Override
                                public Object runWithParameter(Object p) {//Called with the sort order the user picked
                                    // Only the label and the select button are updated here; the
                                    // order of displayedBooks follows sortingOrder, which the
                                    // sort-order event sets.
                                    String sortOrderFilter = p.toString();
                                    sortingOptions = sortOrderFilter;
                                    tvSelect.setVisibility(View.VISIBLE);
                                    tvOrderFilter.setText(sortingOptions);
                                    return null;
                                }
                            }));
                    lvSortOrder.smoothScrollToPosition(selectedIndex);
                    return null;
                }
            });
        } else if (id == R.id.imvSortOrderBack52) {
            displayFilterBarDefaultState();
        } else if (id == R.id.tvSelect) {
            // The button toggles by comparing its current text with the select and cancel strings,
            // so those resources decide which action runs.
            if (tvSelect.getText().equals(getResources().getString(R.string.library_filter_bar_btn_select))) {
                onManageCollectionsClick();
                displayFilterBarCancelState();
            } else if (tvSelect.getText().equals(getResources().getString(R.string.library_filter_bar_btn_cancel))) {
                onDoneManageCollectionsClick();
                displayFilterBarSelectState();
            }
        } else if (id == R.id.imv_download_all) {

            // Offline shows the cannot-download dialog, and no selection shows a toast. If
            // archived books are hidden, every shown item is already downloaded, so only a toast
            // appears. Otherwise a confirmation dialog is shown and the notification type is
            // posted.
            if (BookshelfApp.isNetworkAvailable()) {
                boolean hasBookSelected = false;
                for (int i = 0; i < displayedBooks.size(); i++) {
                    if (displayedBooks.get(i) != null && displayedBooks.get(i).isSelected()) {
                        hasBookSelected = true;
                        break;
                    }
                }
                if (hasBookSelected) {
                    if (AppSettings.getInstance().hideArchivedBooks())
                        Toast.makeText(getActivity(), getString(R.string.all_selected_books_are_already_downloaded), Toast.LENGTH_SHORT).show();
                    else {
                        LibraryDialogs.showDownloadAllBooksDialogv4(getActivity(), new BookshelfApp.IObjectCallbackRunnable() {
                            @Override
                            public Object runWithParameter(Object p) {
                                onDoneManageCollectionsClick();
                                displayFilterBarSelectState();
                                return null;
                            }
                        });

                        EventBus.getDefault().post(new EvtSetNotificationType("downloadAll"));
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_books_are_selected), Toast.LENGTH_SHORT).show();
                }
            } else {
                LibraryDialogs.showCantDownloadBookDialog(getActivity(), true);
            }
        } else if (id == R.id.tv_select_all_button) {
            // Select all and unselect all toggle by label text and touch only displayed items;
            // filtered-out items keep their selection state.
            if (tvSelectAll.getText().equals(getResources().getString(R.string.select_all))) {
                for (int i = 0; i < displayedBooks.size(); i++) {
                    displayedBooks.get(i).setSelected(true);
                }
                tvSelectAll.setText(R.string.unselect_all);
            } else {
                for (int i = 0; i < displayedBooks.size(); i++) {
                    displayedBooks.get(i).setSelected(false);
                }
                tvSelectAll.setText(R.string.select_all);
            }

            adapterHelper.notifyDataSetChanged();
        }
    }

    /**
     * Default bar: the Select label, the filter controls shown and the edit controls hidden, with
     * the select-all label reset.
     */
    private void displayFilterBarSelectState() {
        tvSelect.setText(R.string.library_filter_bar_btn_select);
        filterEditLayout.setVisibility(View.VISIBLE);
        collectionEditLayout.setVisibility(View.GONE);
        tvSelectAll.setText(R.string.select_all);
    }

    /**
     * Editing bar: the Cancel label, with the collection edit controls replacing the filters.
     */
    private void displayFilterBarCancelState() {
        tvSelect.setText(R.string.library_filter_bar_btn_cancel);
        filterEditLayout.setVisibility(View.GONE);
        collectionEditLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The callback runs before the views switch, so the sort list is filled before it becomes
     * visible.
     */
    private void displayFilterBarSortOrderPopupState(BookshelfApp.IObjectCallbackRunnable objectCallbackRunnable) {
        if (objectCallbackRunnable != null)
            objectCallbackRunnable.runWithParameter(null);

        llFilterOptions.setVisibility(View.GONE);
        llSortOrder.setVisibility(View.VISIBLE);
        tvSelect.setVisibility(View.GONE);
    }

    private void displayFilterBarDefaultState() {
        llFilterOptions.setVisibility(View.VISIBLE);
        llSortOrder.setVisibility(View.GONE);
        tvSelect.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the selected displayed items under the lock and posts them in one archive event;
     * manage mode ends before the caller's callback runs.
     */
    private void onArchiveSelectedBooksClick(BookshelfApp.IObjectCallbackRunnable objectCallbackRunnable) {
        List<LibraryItem> selectedItems = new ArrayList<>();


        //Get all the selected items
        synchronized (displayedBooks) {
            for (LibraryItem item : displayedBooks) {
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }

        }

        if (selectedItems.size() == 0) {

            Toast.makeText(getActivity(), R.string.select_at_least_one_book, Toast.LENGTH_SHORT).show();

        } else {
            EventBus.getDefault().post(new EvtArchiveBookList(selectedItems));
            onDoneManageCollectionsClick();
            if (objectCallbackRunnable != null)
                objectCallbackRunnable.runWithParameter(null);
        }
    }

    private void onRemoveFromCollectionClick() {
        // Removing only applies to a real collection; with all collections shown, the click just
        // leaves manage mode.
        if ((displayedCollection != null) && (!displayedCollection.getId().equals("-1"))) {
            synchronized (displayedBooks) {
                for (LibraryItem item : displayedBooks) {
                    if (item.isSelected()) {
                        if (item.getItemType() == E_BOOK) {
                            // The Integer cast makes List.remove take the value, not an index:
                            // without it, media id 7 would remove the eighth element.
                            displayedCollection.getBookMediaIds().remove((Integer)item.getMedia().getMediaId());
                        } else {
                            displayedCollection.getAudiobookMediaIds().remove((Integer)item.getMedia().getMediaId());
                        }
                        item.setSelected(false);
                    }
                }
            }

            try {
                // Marked as edited so it syncs, then saved. A failed save is only printed, and the
                // in-memory collection and display keep the removal.
                displayedCollection.setMetadataUpdated(GenericSyncStatusCode.EDIT);
                displayedCollection.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            filterDisplayedBooks();
        }

        onDoneManageCollectionsClick();
    }

    /**
     * Tablets center the popup; phones anchor it at the top with a dimension offset. The id "-1"
     * stands for all collections when none is displayed.
     */
    private void onMoveBooksClick(View v) {
        List<LibraryItem> selectedItems = new ArrayList<>();
        synchronized (displayedBooks) {
            for (LibraryItem item : displayedBooks) {
                if (item.isSelected()) {
                    selectedItems.add(item);
                }
            }
        }

        if (selectedItems.isEmpty()) {
            Toast.makeText(getActivity(), R.string.select_at_least_one_book, Toast.LENGTH_SHORT).show();
            return;
        }

        String displayedCollectionId = displayedCollection == null ? "-1" : displayedCollection.getId();
        int gravity = Gravity.TOP;
        int popUpYOffset = 0;
        if (AppSettings.getInstance().isTablet()) {
            gravity = Gravity.CENTER;
        } else {
            popUpYOffset = (int) getActivity().getResources().getDimension(R.dimen.collections_popup_top_offset);
        }
        new CollectionsPopup(getActivity(), displayedCollectionId, selectedItems).
                showAtLocation(v, gravity, 0, popUpYOffset);
    }

    /**
     * Passes no selected items, so the popup is used to pick a collection. It is guarded by the
     * shared popup flag, unlike the move popup.
     */
    private void onCollectionNameClick(View v) {
        String displayedCollectionId = displayedCollection == null ? "-1" : displayedCollection.getId();
        if (!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);

            int gravity = Gravity.TOP;
            int popUpYOffset = 0;
            if (AppSettings.getInstance().isTablet()) {
                gravity = Gravity.CENTER;
            } else {
                popUpYOffset = (int) getActivity().getResources().getDimension(R.dimen.collections_popup_top_offset);
            }
            new CollectionsPopup(getActivity(), displayedCollectionId, null).
                    showAtLocation(v, gravity, 0, popUpYOffset);
        }
    }

    /**
     * Leaves manage mode, clears selection and edit mode on displayed items and hides the edit
     * controls. It does not reset the filter bar; callers do that.
     */
    private void onDoneManageCollectionsClick() {
        isInManageCollectionsMode = false;
        synchronized (displayedBooks) {
            for (LibraryItem item : displayedBooks) {
                item.setSelected(false);
                item.setInEditMode(false);
            }
        }

        adapterHelper.notifyDataSetChanged();
        manageCollectionsLayout.setVisibility(View.GONE);
    }

    /**
     * Puts displayed items into edit mode without changing their selection, shows the edit
     * controls and refreshes the move button state.
     */
    private void onManageCollectionsClick() {
        isInManageCollectionsMode = true;
        synchronized (displayedBooks) {
            for (LibraryItem item : displayedBooks) {
                item.setInEditMode(true);
            }
        }

        adapterHelper.notifyDataSetChanged();
        manageCollectionsLayout.setVisibility(View.VISIBLE);
        onEventMainThread(new EvtSelectedLibraryItemsCountChanged());
    }

    /**
     * Marks the matching item as downloaded: not archived, no progress and not dirty. eBooks match
     * by the media's book id, audiobooks by media id.
     */
    private void updateItemDownloaded(boolean isEbookEvt, int id) {
        synchronized (usersBooks) {
            for (int i = usersBooks.size() - 1; i >= 0; i--) {
                LibraryItem libraryItem = usersBooks.get(i);

                // && binds tighter than ||, so this reads as (eBook event and eBook item) or
                // (audiobook event and audiobook item).
                if (isEbookEvt && libraryItem.getItemType() == E_BOOK || !isEbookEvt && libraryItem.getItemType() == AUDIOBOOK) {
                    int libraryItemId;
                    if (isEbookEvt) {
                        libraryItemId = libraryItem.getMedia().getBookId();
                    } else {
                        libraryItemId = libraryItem.getMedia().getMediaId();
                    }

                    if (libraryItemId == id) {
                        libraryItem.setDownloadProgress(-1);
                        libraryItem.setArchived(false);
                        libraryItem.setDirty(false);
                    }
                }
            }
        }

        filterDisplayedBooks();

        new Handler(Looper.getMainLooper()).post(() -> {
            if (adapterHelper != null) {
                adapterHelper.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only sets the archived flag and leaves progress alone; null items or media are skipped.
     */
    private void updateItemArchived(boolean isEbookEvt, int id) {
        for (int i = usersBooks.size() - 1; i >= 0; i--) {
            LibraryItem libraryItem = usersBooks.get(i);
            if (libraryItem != null) {
                if (isEbookEvt && libraryItem.getItemType() == E_BOOK || !isEbookEvt && libraryItem.getItemType() == AUDIOBOOK) {
                    if (libraryItem.getMedia() != null) {
                        int libraryItemId;
                        if (isEbookEvt) {
                            libraryItemId = libraryItem.getMedia().getBookId();
                        } else {
                            libraryItemId = libraryItem.getMedia().getMediaId();
                        }

                        if (libraryItemId == id) {
                            libraryItem.setArchived(true);
                        }
                    }
                }
            }
        }

        filterDisplayedBooks();

        new Handler(Looper.getMainLooper()).post(() -> {
            if (adapterHelper != null) {
                adapterHelper.notifyDataSetChanged();
            }
        });
    }


    /**
     * Runs on the Timer thread once a second. Item state is changed under the usersBooks lock, and
     * the redraw is posted to the main thread.
     */
    private class ProgressUpdateTask extends TimerTask {
        @Override
        public void run() {
            // An empty or null progress map ends polling: the task and timer are cancelled and the
            // field cleared so startProgressTimer can create a new one.
            if (DownloadMediator.booksDownloadProgressMap == null || DownloadMediator.booksDownloadProgressMap.isEmpty()) {
                cancel();
                Timer timer = progressTimer;
                if (timer != null) {
                    timer.cancel();
                }
                progressTimer = null;
            } else {
                synchronized (usersBooks) {
                    for (int i = usersBooks.size() - 1; i >= 0; i--) {
                        // Guards the index in case the list is shorter than when iteration began.
                        if (i >= usersBooks.size()) {
                            break;
                        }

                        LibraryItem libraryItem = usersBooks.get(i);

                        if (libraryItem != null) {
                            // Only archived eBooks (not yet on the device) get progress. An item
                            // is dirty while its progress is 0 or more, and clean when absent
                            // (-1).
                            if (libraryItem.getItemType() == E_BOOK && libraryItem.isArchived()) {
                                if (libraryItem.getMediaHolder() != null) {
                                    int bookId = ((DBBook)libraryItem.getMediaHolder()).getBookID();
                                    Integer eBookDownloadProgress = DownloadMediator.booksDownloadProgressMap.get(bookId);
                                    if (eBookDownloadProgress == null) {
                                        eBookDownloadProgress = -1;
                                    }

                                    libraryItem.setDownloadProgress(eBookDownloadProgress);
                                    libraryItem.setDirty(eBookDownloadProgress >= 0);
                                }
                            }
                        }
                    }
                }

                if (adapterHelper != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (adapterHelper != null) {
                            adapterHelper.updateProgress();
                        }
                    });
                }
            }
        }
    }

    /**
     * Null whenever no polling runs; it is written from both the main thread and the Timer thread.
     */
    private Timer progressTimer = null;


    @Override
    public boolean hasFilters() {
        return false;
    }

    @Override
    public String getDocumentClass() {
        return TAG;
    }

    /**
     * Called from every onCreateView. It rebuilds the adapter helper over the retained
     * displayedBooks and restores the search, view mode, collection header, type filter and sort
     * label from fields and settings.
     */
    private void initUIComponents(View rootView) {
        llSearchControlsContainer = rootView.findViewById(R.id.ll_search_controls_container);
        clBelowSearchBar = rootView.findViewById(R.id.cl_below_search_bar);



        syncLayout = rootView.findViewById(R.id.syncing_layout);

        searchLayout = rootView.findViewById(R.id.library_search_view);

        searchLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        searchView = rootView.findViewById(R.id.library_search);

        // The phrase is restored before the watcher is attached, so setText does not start an
        // extra filter pass.
        searchView.setText(searchPhrase);
        searchView.addTextChangedListener(searchTextWatcher);

        // On tablets, the search box and its container are narrowed to the device's smallest width
        // and centered.
        if (AppSettings.getInstance().isTablet()) {
            int minWidth = Utils.getSmallestWidth(getActivity());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)searchLayout.getLayoutParams();
            layoutParams.width = minWidth;
            searchLayout.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)llSearchControlsContainer.getLayoutParams();
            layoutParams2.width = minWidth;
            layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
            llSearchControlsContainer.setLayoutParams(layoutParams2);
        }

        rootView.findViewById(R.id.clear_library_search).setOnClickListener(this);
        rootView.findViewById(R.id.ivFiltersChooser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onFiltersClickedNew(v);
            }
        });//This is within Library Search View

        RecyclerView recyclerView = rootView.findViewById(R.id.library_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(recyclerViewScrollListener);

        String userEmail = AppSettings.getInstance().getEmail();

        // If another account signed in since the last view, the stale display list is cleared
        // before the adapter is built over it.
        if ((displayedUserEmail != null) && (!displayedUserEmail.equals(userEmail))) {
            if (displayedBooks != null) {
                displayedBooks.clear();
            }
        }

        // The helper keeps this same list object, which is why displayedBooks is only ever changed
        // in place.
        adapterHelper = new ExpandableSectionedAdapterHelper(getActivity(),
                recyclerView, displayedBooks);

                boolean listViewSettingsListMode = AppSettings.getInstance().isListViewOpened();

        if (listViewSettingsListMode) {
            adapterHelper.showAsList(getActivity());
        } else {
            adapterHelper.showAsGrid();
        }

        listGridCheckBox = rootView.findViewById(R.id.check_button_list_grid);



        // The mode is restored before the listener is attached, so restoring it does not log
        // analytics or switch the layout twice.
        listGridCheckBox.setChecked(listViewSettingsListMode);
        listGridCheckBox.setOnCheckedChangeListener(this);
        setGridOrListContentDescription(listViewSettingsListMode);

        displayedUserEmail = userEmail;

        adapterHelper.notifyDataSetChanged();

        libraryRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        // Pull to refresh starts a 10 s fallback that stops the spinner, syncs the library (its
        // finish event also stops the spinner and reloads) and requests quotes unless a quote sync
        // is already running.
        libraryRefreshLayout.setOnRefreshListener(() -> {

            startLibraryRefreshTimeoutScheduler();
            LibraryMediator.syncLibrary(null);
            if (!Server.getInstance().getQuoteSyncActive()) {
                Server.getInstance().getQuotesRequest(false);
            }
        });

        collectionNameTextView = rootView.findViewById(R.id.collection_name);
        setCollectionNameInfo();
        collectionNameTextView.setOnClickListener(this);
        rootView.findViewById(R.id.btn_edit_collection).setOnClickListener(this);
        defaultManageCollectionsLayout = rootView.findViewById(R.id.default_collection_options_layout);
        defaultManageCollectionsLayout.setVisibility(View.VISIBLE);
        manageCollectionsLayout = rootView.findViewById(R.id.edit_collection_options_layout);
        manageCollectionsLayout.setVisibility(View.GONE);
        moveToCollectionButton = rootView.findViewById(R.id.move_to_collection_button);
        moveToCollectionButton.setOnClickListener(this);
        imvAddToCollectionButton = rootView.findViewById(R.id.imv_add_to_collection_button);
        imvAddToCollectionButton.setOnClickListener(this);
        removeFromCollectionButton = rootView.findViewById(R.id.remove_from_collection_button);
        removeFromCollectionButton.setOnClickListener(this);

        rootView.findViewById(R.id.archive_selected_books).setOnClickListener(this);


        setRemoveCollectionVisibility();
        setMoveOptionText();
        rootView.findViewById(R.id.btn_done_edit_collections).setOnClickListener(this);

        // The saved type filter is restored before the listeners are attached, so restoring it
        // does not log analytics or refilter.
        RadioButton btnLibraryAllBooks = rootView.findViewById(R.id.btn_library_all_books);
        RadioButton btnLibraryAudioBooks = rootView.findViewById(R.id.btn_library_audio_books);
        RadioButton btnLibraryEBooks = rootView.findViewById(R.id.btn_library_e_books);
        if (selectedBookTypeFilter == BookTypeFilter.AUDIO) {
            btnLibraryAudioBooks.setChecked(true);
        } else if (selectedBookTypeFilter == BookTypeFilter.EBOOKS) {
            btnLibraryEBooks.setChecked(true);
        } else {
            btnLibraryAllBooks.setChecked(true);
        }
        btnLibraryAllBooks.setOnCheckedChangeListener(this);
        btnLibraryEBooks.setOnCheckedChangeListener(this);
        btnLibraryAudioBooks.setOnCheckedChangeListener(this);

        // The sort label starts from the stored sort filter, the same source the constructor uses
        // for sortingOrder.
        sortingOptions = AppSettings.getInstance().getBookSortFilter();

        rootView.findViewById(R.id.llSortOrderBtn52).setOnClickListener(this);

        lvSortOrder = rootView.findViewById(R.id.lvSortOrder52);
        llFilterOptions = rootView.findViewById(R.id.llFilterOptions52);
        llSortOrder = rootView.findViewById(R.id.llSortOrder52);
        imvSortOrderBack = rootView.findViewById(R.id.imvSortOrderBack52);
        imvSortOrderBack.setOnClickListener(this);
        tvSelect = rootView.findViewById(R.id.tvSelect);
        tvSelect.setOnClickListener(this);
        tvOrderFilter = rootView.findViewById(R.id.tvOrderFilter);
        tvOrderFilter.setText(sortingOptions);
        filterEditLayout = rootView.findViewById(R.id.v52_filter_settings);
        collectionEditLayout = rootView.findViewById(R.id.v52_edit_collections);

        rootView.findViewById(R.id.imv_download_all).setOnClickListener(this);
        tvSelectAll = rootView.findViewById(R.id.tv_select_all_button);
        tvSelectAll.setOnClickListener(this);

    }

    private void setMoveOptionText() {
        // With all collections shown, only the add icon's container is visible; inside a real
        // collection, the text button appears labelled Move.
        if ((displayedCollection == null) || (displayedCollection.getId().equals("-1"))) {
            moveToCollectionButton.setText(R.string.add);
            moveToCollectionButton.setVisibility(View.GONE);
            ((View) imvAddToCollectionButton.getParent()).setVisibility(View.VISIBLE);
        } else {
            moveToCollectionButton.setText(R.string.move);
            moveToCollectionButton.setVisibility(View.VISIBLE);
            ((View) imvAddToCollectionButton.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * The visible text is the collections label joined directly to the name; screen readers get a
     * separate sentence that includes a hint.
     */
    private void setCollectionNameInfo() {
        String collectionName;
        if (displayedCollection != null) {
            collectionName = displayedCollection.getTitle();
        } else {
            collectionName = getString(R.string.default_collection_name);
        }

        collectionNameTextView.setContentDescription(getString(R.string.collection) + " " + collectionName +
                ". " + getString(R.string.content_description_collection_name));

        String labelCollectionName = getString(R.string.str_collections);
        collectionNameTextView.setText(labelCollectionName + collectionName);
    }

    private void setRemoveCollectionVisibility() {
        if ((displayedCollection != null) && (!displayedCollection.getId().equals("-1"))) {
            removeFromCollectionButton.setVisibility(View.VISIBLE);
        } else {
            removeFromCollectionButton.setVisibility(View.GONE);
        }
    }

    /**
     * The description names the action the next toggle performs: in list mode it announces show as
     * grid, in grid mode show as list.
     */
    private void setGridOrListContentDescription(boolean easyShowAsList) {
        if (easyShowAsList) {
            listGridCheckBox.setContentDescription(getString(R.string.content_description_show_as_grid));
        } else {
            listGridCheckBox.setContentDescription(getString(R.string.content_description_show_as_list));
        }
    }

    /**
     * Deltas are clamped to ±30, a direction change restarts the signal, and controls show near
     * the top or once the signal reaches -30. Example: signal +25 and a -40 move give a clamped
     * -30; the signs differ, so the signal becomes -30 and the controls show. Scrolling down keeps
     * the signal positive, so the controls hide once the offset reaches 50.
     */
    private void onMainContentScrolled(int recyclerViewOffset, int dy) {
        dy = dy > LIBRARY_SCROLL_SENSITIVITY ? LIBRARY_SCROLL_SENSITIVITY : dy < -LIBRARY_SCROLL_SENSITIVITY ? -LIBRARY_SCROLL_SENSITIVITY : dy;
        // A change of scroll direction restarts the accumulated signal
        if (Math.signum(dy) * Math.signum(mSearchBarAutoHideSignal) < 0) {
            mSearchBarAutoHideSignal = dy;
        } else {
            mSearchBarAutoHideSignal += dy;
        }

        autoShowOrHideActionBar(
                recyclerViewOffset < SEARCH_BAR_AUTO_HIDE_MIN_Y || mSearchBarAutoHideSignal <= -LIBRARY_SCROLL_SENSITIVITY);
    }


    private void autoShowOrHideActionBar(boolean show) {
        // Same state as last time: nothing happens, so the animation is not restarted on every
        // scroll event.
        if (show == mActionBarShown) {
            return;
        }
        mActionBarShown = show;

        onSearchControlsContainerHideOrShow(show);
    }

    /**
     * Slides the search layout up by its own bottom edge and fades it out, hiding the keyboard
     * too. Showing reverses the move over the same 200 ms.
     */
    private void onActionBarAutoShowOrHide(boolean shown) {
        if (shown) {
            ViewCompat.animate(searchLayout)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withLayer();
        } else {
            ViewCompat.animate(searchLayout)
                    .translationY(-searchLayout.getBottom())
                    .alpha(0)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withLayer();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * Same 200 ms slide and fade, applied to the area below the search bar.
     */
    private void onBelowSearchBarHideOrShow(boolean shown) {
        if (shown) {
            ViewCompat.animate(clBelowSearchBar)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withLayer();
        } else {
            ViewCompat.animate(clBelowSearchBar)
                    .translationY(-clBelowSearchBar.getBottom())
                    .alpha(0)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withLayer();
        }
    }

    /**
     * The container that autoShowOrHideActionBar animates: it slides up by its bottom edge and
     * fades out, or returns to zero offset and full opacity.
     */
    private void onSearchControlsContainerHideOrShow(boolean shown) {
        if (shown) {
            ViewCompat.animate(llSearchControlsContainer)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withLayer();
        } else {
            ViewCompat.animate(llSearchControlsContainer)
                    .translationY(-llSearchControlsContainer.getBottom())
                    .alpha(0)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .withLayer();
        }
    }

    private void sortByFilter(List<LibraryItem> books) {
        // Matches the stored label literally; any other value, including an unknown one, falls to
        // the author sort.
        if (sortingOrder.equals("Recently Added")) {
            Collections.sort(books, recentlyPurchasedComparator);

        } else if (sortingOrder.equals("Recently Read")) {
            Collections.sort(books, recentlyReadComparator);

        } else if (sortingOrder.equals("Favorites")) {
            Collections.sort(books, favoriteComparator);

        } else if (sortingOrder.equals("Title")) {
            Collections.sort(books, titleComparator);

        } else {
            Collections.sort(books, authorComparator);
        }
    }

    /**
     * The local copy lets the delayed callback cancel the timer it belongs to, even if a later
     * pull replaced the field. After 10 s plus a 100 ms post, it stops the spinner and clears the
     * eBook sync flag.
     */
    private void startLibraryRefreshTimeoutScheduler() {
        if (libraryRefreshLayoutTimeout != null) {
            libraryRefreshLayoutTimeout.cancel();
        }
        libraryRefreshLayoutTimeout = new Timer();
        final Timer timeout = libraryRefreshLayoutTimeout;
        libraryRefreshLayoutTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != libraryRefreshLayout) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        libraryRefreshLayout.setRefreshing(false);
                        Server.getInstance().setInEBookSync(false);

                        timeout.cancel();
                    }, 100);
                }
            }
        }, 10000); //10 secs
    }

}
