/*
 * Runs the app's search screen: a text field, a choice between searching the local library and the
 * online catalog, and result panels for titles, authors, book content, quotes, and the user's
 * tags, notes and highlights. Every edit starts SearchService for suggestions. A submitted phrase
 * goes through performSearch, which either starts SearchService for a server search or, offline,
 * queues one index search per local book, posts local search events, and counts their completions
 * on a CountDownLatch. Result and finished events arrive over EventBus and are parked on
 * BookshelfApp.bookshelfAppSearchModel. showSearchResults then fills short lists of up to three
 * rows and reveals the results overview. Panels slide through switchViews, which records
 * currentShownLayout and previousLayout; the back handlers choose where to return from those
 * fields, the tab radio buttons and layout visibility. Server results and recent searches are also
 * written to files under the user path so they can be restored later.
 */
package com.torvotro.bookshelf.v4.search;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgTitleMatchesForAuthor;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.torvotro.bookshelf.events.v4.EvtCancelAllSearchTasks;
import com.torvotro.bookshelf.events.v4.EvtClearRecentSearchCollection;
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import de.greenrobot.event.EventBus;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.EvtAddSearchTaskToQueue;
import com.torvotro.bookshelf.events.EvtAppToggleStudyTools;
import com.torvotro.bookshelf.events.EvtNotifySearchTaskFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookAuthors;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookReferences;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookSubjects;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookTitles;
import com.torvotro.bookshelf.events.EvtSearchOnLocalQuotes;
import com.torvotro.bookshelf.events.v4.EvtPerformSearchFromSearchSuggestionV4;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalHighlights;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalMediaAuthors;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalNotes;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTags;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.searching.AsyncSearchTask;
import com.torvotro.bookshelf.services.searching.SearchResultsOwnerIntf;
import com.torvotro.bookshelf.utils.Utils;
import java.util.ArrayList;
import timber.log.Timber;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.v4.EvtOnlineServerSearchResults;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.TreeMap;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.events.v4.EvtShowBookContentSearchResults;
import com.torvotro.bookshelf.events.v4.EvtShowBooksForSearchedAuthors;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultAuthorsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultQuotesListAdapter;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import com.torvotro.bookshelf.events.v4.EvtHideSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtSearchResultShowHighlightsForBook;
import com.torvotro.bookshelf.events.v4.EvtSearchResultShowNotesForBook;
import com.torvotro.bookshelf.events.v4.EvtSearchTagsShowAnnotations;
import com.torvotro.bookshelf.events.v4.EvtShowBooksWithTagAnnotations;
import com.torvotro.bookshelf.events.v4.EvtShowQuotesForTopic;
import com.torvotro.bookshelf.events.v4.EvtShowTagAnnotationsForBook;
import com.torvotro.bookshelf.studytools.quotes.QuoteTopic;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBookContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithTagAnnotations;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultTagListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchTopicsResultListAdapter;
import com.belvinix.bookshelf.v4.MainActivity4;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookAuthorsFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookSubjectsFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookTitlesFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalQuotesFinished;
import com.torvotro.bookshelf.events.v4.EvtDisplayLastSerializedSearchV4;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtPerformSearchFromRecentSearchList;
import com.torvotro.bookshelf.events.v4.EvtPerformSearchV4;
import com.torvotro.bookshelf.events.v4.EvtSaveRecentlySearchResult;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalHighlightsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalMediaAuthorsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalNotesFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTagsFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchOnLocalTopicsQuotesFinished;
import com.torvotro.bookshelf.events.v4.EvtSearchSuggestionResultsV4;
import com.torvotro.bookshelf.events.v4.EvtSendScripturesLinkFromSearch;
import com.torvotro.bookshelf.events.v4.EvtShowLAstSearchResults;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.events.EvtNetworkStatusChanged;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreenFromSearch;
import com.torvotro.bookshelf.events.v4.EvtServerSearchIsEmpty;
import com.torvotro.bookshelf.studytools.search.SuggestionData;
import com.torvotro.bookshelf.v4.search.searchResultObjects.Category;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchAudioBook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchEbook;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaContentMatches;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchMediaTitleMatch;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgSearchResultAuthor;
import com.torvotro.bookshelf.v4.search.searchResultObjects.wishListClasses.MediaForWishList;
import com.torvotro.bookshelf.v4.search.suggestionListAdapters.SuggestionReferenceListAdapter;
import com.torvotro.bookshelf.v4.search.suggestionListAdapters.SuggestionServerListAdapter;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.google.gson.internal.LinkedTreeMap;
import java.util.Date;
import org.json.JSONObject;
import android.webkit.ValueCallback;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtShowRecentSearchView;
import com.torvotro.bookshelf.server.Server;
import java.lang.ref.WeakReference;

public class SearchFragment extends Fragment {

    public static final String TAG = "SearchFragment";

    /**
     * Intent extra keys read by SearchService. The code below passes the same strings as literals
     * when it starts the service, so changing a value here also means changing those literals.
     */
    public static final String SEARCH_PHRASE_PARAM_KEY = "phrase";
    public static final String SEARCH_CATEGORY_PARAM_KEY = "searchMainCategory";

    /**
     * Scope values stored in bookshelfAppSearchModel.mainSearchCategory.
     * performedCorrectTypeOfSearch, the offline checks and the author lookup compare against the
     * literals "library" and "catalog", which equal these two constants.
     */
    public static final String SEARCH_CATEGORY_MY_LIBRARY = "library";
    public static final String SEARCH_CATEGORY_DESERET_BOOK = "catalog";

    /**
     * Number of different search categories that may be performed offline.
     */
    private static final int NUMBER_OF_DIFFERENT_OFFLINE_SEARCH_CATEGORIES = 9;

    //keys for the files storing the results of searches
    private static final String SEARCHES_METADATA_FILE_NAME = "searches-metadata.json";
    /**
     * File names under BookshelfApp.getUserPath(). readJsonStringFromFile picks its Gson element
     * type by comparing the requested name against the same strings written as literals. A name
     * changed here but not there makes every read of that file return null.
     */
    private static final String SEARCHES_SERVER_TOPICS_FILE_NAME = "searches-topics.json";
    private static final String SEARCHES_SERVER_TITLES_FILE_NAME = "searches-titles.json";
    private static final String SEARCHES_SERVER_AUTHOTS_FILE_NAME = "searches-authors.json";
    private static final String SEARCHES_SERVER_BOOKS_WITH_CONTENT_FILE_NAME = "searches-books-with-content.json";
    private static final String SEARCHES_SERVER_CONTENT_FILE_NAME = "searches-content.json";

    /**
     * Same value as the ten-entry cap that fillRecentSearchLayout applies with its own literal
     * when it builds the recent list.
     */
    public static final int RECENT_SEARCH_MAX_LENGHT = 10;
    /**
     * Same number of dip that calculateViewPaddings passes directly as the height of the search
     * type radio group.
     */
    private static final int RGR_SEARCH_TYPE_HEIGHT = 50;
    /**
     * Matches the literal 3 that the title, quote and content setters use when they cut the short
     * lists on the results overview.
     */
    private static final int SEARCH_SHORT_LIST_LIMIT = 3;
    /**
     * Matches the 475 ms that switchViews and switchContentViews pass to each slide animation.
     */
    private static final int SLIDE_ANIMATION_DURATION = 475;

    /**
     * Records which My Markups sub-list was opened last, so that showOnlyMyMarkupsResult can
     * reopen it when the My Markups tab is checked again. getValue gives the int that method
     * compares; DEFAULT sends it to the overview instead of a sub-list.
     */
    public enum MarkupsTabState {
        DEFAULT(0), TAGS(1), NOTES(2), HIGHLIGHTS(3);
        private int value;

        private MarkupsTabState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
    /**
     * Set to TAGS, NOTES or HIGHLIGHTS by the list show methods. The markup back handlers reset it
     * to DEFAULT before leaving a sub-list.
     */
    private MarkupsTabState markupsTabState = MarkupsTabState.DEFAULT;
    /**
     * Captured before a tag, note or highlight button checks the My Markups tab.
     * markupsViewBackButton reads it to decide whether back should land on My Markups again or
     * stay on All.
     */
    private boolean isMarkupsResultsSelected = false;
    /**
     * Same value as the minimum text length at which afterTextChanged starts SearchService with
     * the typed text.
     */
    private static final int SUGGESTIONS_SEARCH_PHRASE_LENGTH_THRESHOLD = 1;
    private EditText etSearchField;
    private TextView tvCancelButton;
    /**
     * Static, so shared by every instance of the fragment. It goes up once for each search that
     * gets past the empty-phrase check in performSearch.
     */
    private static int searchAttempsCounter;
    /**
     * Static. It is true while the books list shows one author's books, and booksViewBackButton
     * then returns to the authors list instead of the overview.
     */
    private static boolean isBookOpenedFromAuthors;
    /**
     * Static. The cancel button sets it, and a search started from the keyboard or through
     * performSearch clears it. showSearchResults returns at once while it is set, so results that
     * arrive after a cancel are not drawn.
     */
    private static boolean isSearchCanceled;
    private InputMethodManager imm;
    /**
     * Text of the search field when a search starts or saved results are restored. It is used in
     * the count captions and handed to the content, notes and highlights adapters; the flat
     * content adapter is only built once it is non-null.
     */
    private String searchPhraseTicket;
    private ListView lvAuthors;
    private ListView lvTopics;
    private ListView lvBooks;
    private ListView lvBookContent;
    private ListView lvBooksWithContent;
    private ListView lvBooksWithHighlights;
    private ListView lvBooksWithNotes;
    private ListView lvHighlights;
    private ListView lvNotes;
    private ListView lvRecentSearch;
    private ListView lvTags;
    private ListView lvBooksWithTagAnnotations;
    private ListView lvQuotes;
    /**
     * Created for each offline search with one count per indexed book plus nine. Null means no
     * offline search is waiting, and checkIfLocalSearchResultCanBeShown then ignores any
     * completion that arrives.
     */
    CountDownLatch cdlOfflineSearch = null;
    private TextView tvRecentSearchTitle;
    private TextView tvRecentSearch;
    private LinearLayout llTitlesSuggestionLayout;
    private LinearLayout llAuthorsSuggestionLayout;
    private LinearLayout llTopicsSuggestionLayout;
    private LinearLayout llReferencesSuggestionLayout;
    private PopupListView lvTitlesSuggestion;
    private PopupListView lvAuthorsSuggestion;
    private PopupListView lvTopicsSuggestion;
    private PopupListView lvReferenceSuggestion;
    private RelativeLayout titlesSuggestionsTitleLayout;
    private RelativeLayout authorsSuggestionsTitleLayout;
    private RelativeLayout topicsSuggestionTitleLayout;
    private RelativeLayout referencesSuggestionsTitleLayout;
    private RelativeLayout rlRecentSearchLayout;
    private RelativeLayout rlSuggestionLayout;
    /**
     * Static slide distance in pixels, loaded from resources in onCreateView. Incoming views start
     * at plus or minus this offset and move to 0; outgoing views move to the opposite offset.
     */
    private static int translationX;
    private ImageView ivBooksBackButton;
    private ImageView ivBookContentBackButton;
    private RelativeLayout rlRecentAndSuggestionSearchLayout;
    private RelativeLayout rlRecentSearchTitleView;
    private RelativeLayout rlSearchResultsLayout;
    private TextView tvBookWithContentTitle;
    private LinearLayout bookContentSubtitle;
    private TextView tvContentMatchesForBook;
    /**
     * The layout that switchViews made visible last. Show methods start their slide from it, and
     * several back handlers compare against it. switchContentViews does not update it.
     */
    private View currentShownLayout;
    /**
     * The layout that switchViews hid last, or a layout that an event handler stores just before
     * opening a sub-list. The back handlers use it to decide which panel to return to.
     */
    private View previousLayout;
    private TextView tvAuthorsSugestionTitle;
    private TextView tvTitlesSugestionTitle;
    private TextView tvTopicsSugestionTitle;
    private TextView tvReferencesSugestionTitle;
    private TextView tvQuotesSubtitle;
    private PopupListView lvReferenceResult;
    private LinearLayout llQuotesSubtitle;
    private TextView numberOfAuthors;
    private TextView numberOfBooks;
    private TextView numberOfBookContentResults;
    private TextView numberOfQuotes;
    private RelativeLayout progressDialogLayout;
    private RelativeLayout rlBooksLayout;
    private RelativeLayout rlBookContentLayout;
    private RelativeLayout rlAuthorsLayout;
    private RelativeLayout rlQuotesLayout;
    private ToggleButton tbtnBookContentState;
    private ToggleButton tbtnBookContentStateInContentView;
    private ProgressBar progressBar;
    private TextView progressDialogText;
    private RadioButton rbMyLibrary;
    private RadioButton rbAllResults;
    private RadioButton rbTitleResults;
    private RadioButton rbContentResults;
    private RadioButton rbQuotesResults;
    private RadioButton rbMarkupsResults;
    private RadioGroup rgSearchMainCategories;
    private RadioGroup rgSearchTypeCategories;
    private ImageView filterIcon;
    private ListView lvShortAuthorsResult;
    private PopupListView lvShortBooksWithContentResults;
    private PopupListView lvShortContentResults;
    private View searchMyMarkupsViewResults;
    private PopupListView lvShortTitleResults;
    private PopupListView lvShortQuotesResults;
    private View searchAuthorViewResults;
    /**
     * Analytics only. True when the last search was sent to the server, false when it ran on local
     * indexes.
     */
    private boolean anakyticsIsSearchOnline = false;
    private boolean analyticsSearchInMyLibrary = false;
    private boolean shouldPerformSearchOnChangeSearchDestination = false;
    private String analyticsSearchPhrase;
    /**
     * Static copy of the phrase behind the results currently shown, read through
     * getAnalyticsSearchPhraseForClickOnSearchResultItem when a result row is tapped.
     */
    private static String analyticsSearchPhraseForClickOnSearchResultItem;


    /**
     * Full result lists behind the three-row short lists. clearCollections replaces them with new
     * lists at each search, and the result setters assign the incoming lists to them, which may be
     * null.
     */
    private List<BookSearchItem> bookList;
    private List<AuthorSearchObject> authorsList;
    private List<DBSearchContent> bookContentList;
    private List<BookWithContentObject> bookWithContentObjectList;
    private List<BookWithContentObject> booksWithNotesList;
    private List<DBAnnotation> notesList;
    private List<BookWithContentObject> booksWithHighlightsList;
    private List<DBAnnotation> highlightsList;
    private List<BooksWithTagAnnotations> booksWithTagAnnotationList;
    private List<DBTagQuery> tagsList;
    private List<DBQuote> quotesList;
    /**
     * The tag whose books were listed last. showOnlyMyMarkupsResult needs it to reopen the grouped
     * tag view when the My Markups tab is checked again.
     */
    private DBTagQuery currentDBTagQuery;
    private List<DBQuoteTopic> topicsQuotesList;

    /**
     * When its group unchecks a radio button, this listener also runs for that button with
     * isChecked false. Only the newly checked button acts, so each tab change calls exactly one
     * show method.
     */
    private CompoundButton.OnCheckedChangeListener searchTypeCategoriesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            int id = button.getId();
            if (id == R.id.searchAll) {
                if (isChecked) {
                    showAllResults();
                }
            } else if (id == R.id.searchTitle) {
                if (isChecked) {
                    showOnlyTitleResults();
                }
            } else if (id == R.id.searchContent) {
                if (isChecked) {
                    showOnlyBookContentResults();
                }
            } else if (id == R.id.searchQuotesVault) {
                if (isChecked) {
                    showOnlyQuotesResults();
                }
            } else if (id == R.id.searchMyMarkups) {
                if (isChecked) {
                    showOnlyMyMarkupsResult();
                }
            }
        }
    };

    /**
     * Scope listener. Checking a scope re-runs the text already in the field in that scope. The
     * catalog scope needs a network; without one it only clears the running flag and shows the
     * no-internet toast, while the selection stays on the catalog button.
     */
    private CompoundButton.OnCheckedChangeListener mainFilterRadioButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            int id = button.getId();
            if (id == R.id.searchAllTorvoTro) {
                if (isChecked) {
                    // A network is required here because performSearch would otherwise refuse any
                    // scope other than "library" while offline.
                    if (BookshelfApp.isNetworkAvailable()) {
                        tvRecentSearch.setText(getResources().getString(R.string.allTorvoTroFilterText));
                        if (etSearchField.getText().length() != 0) {
                            performSearch(etSearchField.getText().toString(), SEARCH_CATEGORY_DESERET_BOOK);
                        }
                    } else {
                        cancelOfflineSearchInTorvoTro();
                    }
                }
            } else if (id == R.id.searchMyLibrary) {
                if (isChecked) {
                    tvRecentSearch.setText(getResources().getString(R.string.myLibraryFilterText));
                    if (etSearchField.getText().length() != 0) {
                        performSearch(etSearchField.getText().toString(), SEARCH_CATEGORY_MY_LIBRARY);
                    }
                }
            }
            // Runs for both buttons of the pair, checked or not, so the filter icon always follows
            // the scope now in effect, even when no search is started.
            showOrHideFilterPopupIcon();
        }
    };

    /**
     * Makes performSearch refuse to start a second search while one is running. showSearchResults,
     * the cancel button and cancelOfflineSearchInTorvoTro clear it.
     */
    private boolean isPerformingSearch;

    /**
     * EvtShowBookContentSearchResults sets this while one book's matches are being shown. When the
     * Content tab gets checked as part of that, showOnlyBookContentResults sees the flag and does
     * not replace those matches with all matches. showOnlyBookContentResults and
     * switchContentViews clear it.
     */
    private boolean isContentViewCalledFromABook = false;
    private View searchView;
    private View searchTitleViewResults;
    private View searchQuotesViewResults;
    private View searchBookContentViewResults;
    private View searchScriptureViewResults;
    /**
     * Filled by the offline author lookup or by the callback in SearchForAuthorTask, then shown by
     * showBooksForAuthor.
     */
    List<BookSearchItem> booksForAuthor;


    private TextView tvNotes;
    private TextView tvHighlights;
    private TextView tvTags;
    private TextView numberOfHighlights;
    private TextView numberOfNotes;
    private TextView numberOfTags;
    private RelativeLayout btnAuthors;
    private RelativeLayout btnTags;
    private RelativeLayout btnNotes;
    private RelativeLayout btnHighlights;
    private RelativeLayout btnBooks;
    private RelativeLayout btnQuotes;
    private ScrollView svSearchResults;
    private RelativeLayout rlNotesLayout;

    private RelativeLayout rlTagsLayout;
    private RelativeLayout rlHighlightsLayout;
    /**
     * Parsed server answer for the last author lookup made by SearchForAuthorTask.
     */
    NgTitleMatchesForAuthor searchObject;

    private RelativeLayout rlBooksWithNotesLayout;
    private RelativeLayout rlBooksWithHighlightsLayout;
    private RelativeLayout rlBooksWithTagAnnotations;

    /**
     * Same values as the delays in the EvtServerSearchIsEmpty handler: the not-found message
     * appears after 300 ms and stays for 2000 ms.
     */
    private final int NOT_FOUND_MESSAGE_LONGEVITY_IN_MS = 2000;
    private final int NOT_FOUND_MESSAGE_DELAY_IN_MS = 300;






    /**
     * =====================================================================
     *                           ON CREATE VIEW
     * =====================================================================
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        searchView = inflater.inflate(R.layout.search_fragment, container, false);

        // get translation for the slide animation from the resources
        translationX = (int) getActivity().getResources().getDimension(R.dimen.annotations_animation_slide_left);

        // All view lookups happen before listeners fire. The default scope check near the end runs
        // the scope listener, and that listener reads several of these fields.
        etSearchField = (EditText) searchView.findViewById(R.id.etSearch);
        rlRecentAndSuggestionSearchLayout = (RelativeLayout) searchView.findViewById(R.id.recentAndSuggestionLayout);
        rlRecentSearchLayout = (RelativeLayout) searchView.findViewById(R.id.recentSearchLayout);
        rlSuggestionLayout = (RelativeLayout) searchView.findViewById(R.id.suggestionLayout);
        // Suggestions start hidden. switchBetweenRecentSearchViewAndSuggestionView toggles this
        // layout against rlRecentSearchLayout, so only one of the two shows at a time.
        rlSuggestionLayout.setVisibility(View.GONE);
        rlSearchResultsLayout = (RelativeLayout) searchView.findViewById(R.id.searchResultsLayout);
        svSearchResults = (ScrollView) searchView.findViewById(R.id.svSearchResultView);
        rgSearchMainCategories = (RadioGroup) searchView.findViewById(R.id.mainSearchCategories);
        rgSearchTypeCategories = (RadioGroup) searchView.findViewById(R.id.searchTypeCategories);

        rlBooksLayout = (RelativeLayout) searchView.findViewById(R.id.booksLayout);
        rlAuthorsLayout = (RelativeLayout) searchView.findViewById(R.id.authorsLayout);
        rlQuotesLayout = (RelativeLayout) searchView.findViewById(R.id.quotesLayout);
        rlBookContentLayout = (RelativeLayout) searchView.findViewById(R.id.bookContentLayout);
        rlTagsLayout = (RelativeLayout) searchView.findViewById(R.id.tagsLayout);
        rlNotesLayout = (RelativeLayout) searchView.findViewById(R.id.notesLayout);
        rlHighlightsLayout = (RelativeLayout) searchView.findViewById(R.id.highlightsLayout);
        rlBooksWithNotesLayout = (RelativeLayout) searchView.findViewById(R.id.booksWithNotesLayout);
        rlBooksWithHighlightsLayout = (RelativeLayout) searchView.findViewById(R.id.booksWithHighlighsLayout);
        rlBooksWithTagAnnotations = (RelativeLayout) searchView.findViewById(R.id.booksWithTagAnnotationsLayout);

        // The keyboard's search action submits the text. It clears any earlier cancel and searches
        // in the scope of the checked radio button. Returning true consumes the action; any other
        // action returns false and the keyboard handles it.
        etSearchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                isSearchCanceled = false;
                performedCorrectTypeOfSearch(etSearchField.getText().toString());
                return true;
            }
            return false;
        });

        // this is used to remove text from the etSearchField (without using a cancel button)
        etSearchField.setOnTouchListener((v, event) -> {
            // A touch whose raw X lies within the width of the right compound drawable (index 2,
            // the right one) from the field's right edge counts as a tap on that drawable and
            // clears the text. The field needs a right drawable for this lookup. Clearing the text
            // fires afterTextChanged with length 0, which returns to the recent list. Returning
            // false lets the EditText handle the touch as usual.
            if (event.getRawX() >= ((EditText) v).getRight() - ((EditText) v).getCompoundDrawables()[2].getBounds().width()) {
                ((EditText) v).setText("");

                // The keyboard reopens 400 ms after the clear, through the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(SearchFragment.this::showKeyboard, 400);

            } else {
                // A touch anywhere else focuses the field and asks for the keyboard at once.
                v.requestFocus();
                showKeyboard();
            }
            return false;
        });

        // Each edit with at least one character starts SearchService with the trimmed text and an
        // empty searchMainCategory. performSearch, by contrast, always passes "library" or
        // "catalog".
        etSearchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // threshold for search service result
                if (s.length() >= 1) {
                    Intent intent = new Intent(getActivity(), SearchService.class);
                    intent.putExtra("phrase", s.toString().trim());
                    intent.putExtra("searchMainCategory", "");
                    getActivity().startService(intent);
                } else if (s.length() == 0) {
                    backToRecentSearchLayout();
                }
            }

        });

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        searchTitleViewResults = searchView.findViewById(R.id.searchTitlesView);
        searchAuthorViewResults = searchView.findViewById(R.id.searchAuthorsView);
        searchBookContentViewResults = searchView.findViewById(R.id.searchContentView);
        searchQuotesViewResults = searchView.findViewById(R.id.searchQuotesView);
        searchMyMarkupsViewResults = searchView.findViewById(R.id.searchMyMarkupsView);
        searchScriptureViewResults = searchView.findViewById(R.id.scriptureLinkView);

        /**
         * Initiating the TextViews
         */
        tvTags = (TextView) searchView.findViewById(R.id.tagsText);
        tvNotes = (TextView) searchView.findViewById(R.id.notesText);
        tvHighlights = (TextView) searchView.findViewById(R.id.highlightsText);
        numberOfTags = (TextView) searchView.findViewById(R.id.numberOfTags);
        numberOfNotes = (TextView) searchView.findViewById(R.id.numberOfNotes);
        numberOfHighlights = (TextView) searchView.findViewById(R.id.numberOfHighlights);
        tvContentMatchesForBook = (TextView) searchView.findViewById(R.id.tvContentMatchesForBook);
        tvBookWithContentTitle = (TextView) searchView.findViewById(R.id.bookTitleTextView);
        bookContentSubtitle = (LinearLayout) searchView.findViewById(R.id.bookContentSubtitle);

        searchView.findViewById(R.id.imvBackSearch).setOnClickListener(v -> {
            mainBackButton();
        });


        tvRecentSearch = (TextView) searchView.findViewById(R.id.recentSearchTextView);
        lvRecentSearch = (ListView) searchView.findViewById(R.id.recentSearchListView);

        lvBooks = (ListView) searchView.findViewById(R.id.booksList);
        lvAuthors = (ListView) searchView.findViewById(R.id.authorList);
        lvBookContent = (ListView) searchView.findViewById(R.id.bookContentList);
        lvQuotes = (ListView) searchView.findViewById(R.id.quotesList);
        lvBooksWithContent = (ListView) searchView.findViewById(R.id.booksWithContentList);
        lvTopics = (ListView) searchView.findViewById(R.id.topicsList);

        lvTags = (ListView) searchView.findViewById(R.id.tagsList);
        lvNotes = (ListView) searchView.findViewById(R.id.notesList);
        lvHighlights = (ListView) searchView.findViewById(R.id.highlightsList);
        lvBooksWithNotes = (ListView) searchView.findViewById(R.id.booksWithNotesList);
        lvBooksWithHighlights = (ListView) searchView.findViewById(R.id.booksWithHighlighsList);
        lvBooksWithTagAnnotations = (ListView) searchView.findViewById(R.id.booksWithTagAnnotationsList);

        // the onClick actions for the layout objects are defined here
        btnBooks = (RelativeLayout) searchView.findViewById(R.id.booksButtonLayout);
        // Opens the full title list only when there are titles. It does this by checking the Title
        // tab, whose listener calls showOnlyTitleResults.
        btnBooks.setOnClickListener(view -> {

            if ((null != bookList) && (bookList.size() > 0))
                rbTitleResults.setChecked(true);
        });

        numberOfBooks = (TextView) searchView.findViewById(R.id.numberOfBooks);

        btnAuthors = (RelativeLayout) searchView.findViewById(R.id.authorsButtonLayout);
        // Authors have no tab of their own, so the full authors list slides in directly from the
        // overview.
        btnAuthors.setOnClickListener(view -> {

            if ((null != authorsList) && (authorsList.size() > 0))
                showAuthorsList(authorsList, AnimationDirection.DIRECTION_LEFT);
        });

        numberOfAuthors = (TextView) searchView.findViewById(R.id.numberOfAuthors);
        View btnBookContent = searchView.findViewById(R.id.searchBookContentButton);
        // Always checks the Content tab. Whether the grouped or the flat list appears is decided
        // by showOnlyBookContentResults from AppSettings.
        btnBookContent.setOnClickListener(view -> {
            // checking radio button Search in Book
            rbContentResults.setChecked(true);
        });
        numberOfBookContentResults = (TextView) searchView.findViewById(R.id.numberOfBookContent);

        btnQuotes = (RelativeLayout) searchView.findViewById(R.id.searchQuotesButton);
        btnQuotes.setOnClickListener(view -> {
            if ((null != quotesList) && (quotesList.size() > 0))
                // checking radio button Quotes Vault
                rbQuotesResults.setChecked(true);
        });

        numberOfQuotes = (TextView) searchView.findViewById(R.id.numberOfQuotes);

        btnTags = (RelativeLayout) searchView.findViewById(R.id.searchTagsButton);

        // isMarkupsResultsSelected must be read before check() changes rbMarkupsResults. If My
        // Markups was not yet checked, check() first fires showOnlyMyMarkupsResult through the tab
        // listener. showTagsList runs after it and decides which view ends up on screen.
        btnTags.setOnClickListener(view -> {
            isMarkupsResultsSelected = rbMarkupsResults.isChecked();
            // checking radio button My Markups (in the Type of Search counter)
            rgSearchTypeCategories.check(R.id.searchMyMarkups);

            showTagsList(tagsList, AnimationDirection.DIRECTION_LEFT);
        });

        btnNotes = (RelativeLayout) searchView.findViewById(R.id.searchNotesButton);
        // Same order as the tags button: capture the tab state, check My Markups, then open the
        // notes.
        btnNotes.setOnClickListener(view -> {
            isMarkupsResultsSelected = rbMarkupsResults.isChecked();
            // checking radio button My Markups (in the Type of Search counter)
            rgSearchTypeCategories.check(R.id.searchMyMarkups);

            // The My Markups grouping setting chooses between the per-book notes list and the flat
            // notes list. The label colours then mark Notes as the active kind and Highlights as
            // inactive.
            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {

                showBooksWithNotesList(booksWithNotesList, AnimationDirection.DIRECTION_LEFT);
            } else {
                showNotesList(notesList, rlSearchResultsLayout, AnimationDirection.DIRECTION_LEFT);
            }
            tvNotes.setTextColor(getActivity().getResources().getColor(R.color.db_green, getActivity().getTheme()));
            tvHighlights.setTextColor(getActivity().getResources().getColor(R.color.white, getActivity().getTheme()));
        });

        btnHighlights = (RelativeLayout) searchView.findViewById(R.id.searchHighlightsButton);
        // Mirror of the notes button for highlights: same tab capture, same grouping choice, with
        // the label colours swapped.
        btnHighlights.setOnClickListener(view -> {
            isMarkupsResultsSelected = rbMarkupsResults.isChecked();
            // checking radio button My Markups (in the Type of Search counter)
            rgSearchTypeCategories.check(R.id.searchMyMarkups);

            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {

                showBooksWithHighlighsList(booksWithHighlightsList, AnimationDirection.DIRECTION_LEFT);
            } else {
                showHighlightsList(highlightsList, rlSearchResultsLayout, AnimationDirection.DIRECTION_LEFT);
            }
            tvHighlights.setTextColor(getActivity().getResources().getColor(R.color.db_green, getActivity().getTheme()));
            tvNotes.setTextColor(getActivity().getResources().getColor(R.color.white, getActivity().getTheme()));
        });

        progressDialogLayout = (RelativeLayout) searchView.findViewById(R.id.progressDialogLayout);
        progressDialogText = (TextView) searchView.findViewById(R.id.progressDialogText);
        progressBar = (ProgressBar) searchView.findViewById(R.id.progressBar);
        tvCancelButton = (TextView) searchView.findViewById(R.id.cancelButton);

        // Every panel's back arrow calls the same handler that onBackPressed uses when that panel
        // is visible, so arrow and system back behave alike.
        ivBooksBackButton = (ImageView) searchView.findViewById(R.id.booksBackButton);
        ivBooksBackButton.setOnClickListener(view -> {
            booksViewBackButton();
        });
        View ivAuthorsBackButton = searchView.findViewById(R.id.authorsBackButton);
        ivAuthorsBackButton.setOnClickListener(view -> {
            authorsViewBackButton();
        });
        llQuotesSubtitle = (LinearLayout) searchView.findViewById(R.id.quotesSubtitle);
        tvQuotesSubtitle = (TextView) searchView.findViewById(R.id.quotesTopicTextView);
        View ivQuotesBackButton = searchView.findViewById(R.id.quotesBackButton);
        ivQuotesBackButton.setOnClickListener(view -> {
            quotesViewBackButton();
        });

        ivBookContentBackButton = (ImageView) searchView.findViewById(R.id.bookContentBackButton);
        ivBookContentBackButton.setOnClickListener(view -> {
            bookContentViewBackButton();
        });
        View ivTagsBackButton = searchView.findViewById(R.id.tagsBackButton);
        ivTagsBackButton.setOnClickListener(view -> {
            tagsViewBackButton();
        });
        View ivNotesBackButton = searchView.findViewById(R.id.notesBackButton);
        ivNotesBackButton.setOnClickListener(view -> {
            notesViewBackButton();
        });
        View ivHighlightsBackButton = searchView.findViewById(R.id.highlightsBackButton);
        ivHighlightsBackButton.setOnClickListener(view -> {
            highlightsViewBackButton();
        });
        View ivBooksWithNotesBackButton = searchView.findViewById(R.id.booksWithNotesBackButton);
        ivBooksWithNotesBackButton.setOnClickListener(view -> {
            booksWithNotesViewBackButton();
        });
        View ivBooksWithHighlightsBackButton = searchView.findViewById(R.id.booksWithHighlighsBackButton);
        ivBooksWithHighlightsBackButton.setOnClickListener(view -> {
            booksWithHighlightsViewBackButton();
        });
        View ivBooksWithTagAnnotationsBackButton = searchView.findViewById(R.id.booksWithTagAnnotationsBackButton);
        ivBooksWithTagAnnotationsBackButton.setOnClickListener(view -> {
            booksWithTagsViewBackButton();
        });

        // Reset for this view, because the static flag may still be set by an earlier instance of
        // the fragment.
        isSearchCanceled = false;
        // Cancel marks the search as cancelled, so late results are dropped, and allows a new
        // search to start.
        tvCancelButton.setOnClickListener(view -> {
            isSearchCanceled = true;
            isPerformingSearch = false;

            // Clearing the field fires afterTextChanged with length 0, which already slides back
            // to the recent list.
            etSearchField.setText("");
            // ask all running search tasks to stop
            EventBus.getDefault().post(new EvtCancelAllSearchTasks());

            // Progress is hidden here directly, because showSearchResults, which would normally
            // hide it, returns early after a cancel.
            progressDialogLayout.setVisibility(View.GONE);

            // back to the recent Search layout if a search is cancelled
            showRecentSearchLayout(currentShownLayout, AnimationDirection.DIRECTION_LEFT);
            switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
        });

        filterIcon = (ImageView) searchView.findViewById(R.id.filterIcon);
        // Opens SearchFilterPopup anchored at the top-end of the top bar, with margins from
        // resources. It does nothing while AppSettings reports a popup showing, and it sets that
        // flag before opening.
        filterIcon.setOnClickListener(view -> {
            if (!AppSettings.getInstance().isShowingPopup()) {
                AppSettings.getInstance().setShowingPopup(true);
                SearchFilterPopup searchFilterPopup = new SearchFilterPopup(getActivity());
                searchFilterPopup.showAtLocation((View) searchView.findViewById(R.id.searchTopBar), Gravity.TOP | Gravity.END,
                            BookshelfApp.pixelsFromDip(getResources().getInteger(R.integer.search_popup_marginLeft)),
                            BookshelfApp.pixelsFromDip(getResources().getInteger(R.integer.search_popup_marginTop)));
            }
        });

        lvShortAuthorsResult = (ListView) searchView.findViewById(R.id.shortAuthorList);
        lvShortTitleResults = (PopupListView) searchView.findViewById(R.id.shortTitlesList);
        lvShortContentResults = (PopupListView) searchView.findViewById(R.id.shortContentList);
        lvShortBooksWithContentResults = (PopupListView) searchView.findViewById(R.id.shortBooksWithContentList);
        lvShortQuotesResults = (PopupListView) searchView.findViewById(R.id.shortQuotesList);


        /*==============================================================================================
        ================================   Toggle button for Search by Book
        ================================   Toggle button for MyMarkups
        =============================================================================================*/

        tbtnBookContentState = (ToggleButton) searchView.findViewById(R.id.tbtnBookContentState);
        // The initial state is set before the listener is attached, so it does not fire here. Both
        // grouping toggles share AppSettings.isSearchContentGroupedByBooks. Each listener sets the
        // other toggle. CompoundButton only calls a listener when the state actually changes, so
        // the echo stops after one bounce, and both listeners run once per tap.
        tbtnBookContentState.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        // Rebuilds the short content lists from the stored results, then slides between the flat
        // and grouped short lists. Grouped enters with the right direction value, flat with the
        // left.
        tbtnBookContentState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            AppSettings.getInstance().setSearchContentGroupedByBooks(isChecked);
            tbtnBookContentStateInContentView.setChecked(isChecked);
            setSearchBookContentResults(bookContentList, bookWithContentObjectList);
            if(isChecked){
                switchContentViews(lvShortContentResults, lvShortBooksWithContentResults, AnimationDirection.DIRECTION_RIGHT.getValue());
            } else {
                switchContentViews(lvShortBooksWithContentResults, lvShortContentResults, AnimationDirection.DIRECTION_LEFT.getValue());
            }
        });


        // The content-view toggle starts from the same setting as the overview toggle, again
        // before its own listener is attached.
        tbtnBookContentStateInContentView = (ToggleButton) searchView.findViewById(R.id.tbtnBookContentViewState);
        tbtnBookContentStateInContentView.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        // In the content view the same switch swaps the full lists. Grouped goes through
        // manageBooksWithContent; flat goes through manageContentData with no single book
        // selected, which hides the book subtitle.
        tbtnBookContentStateInContentView.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            AppSettings.getInstance().setSearchContentGroupedByBooks(isChecked);
            tbtnBookContentState.setChecked(isChecked);
            setSearchBookContentResults(bookContentList, bookWithContentObjectList);
            if(isChecked){
                manageBooksWithContent(bookWithContentObjectList, AnimationDirection.DIRECTION_LEFT);
            } else {
                manageContentData(bookContentList, AnimationDirection.DIRECTION_RIGHT,false);
            }
        });

        ToggleButton tbtnBookMyMarkupsState = (ToggleButton) searchView.findViewById(R.id.tbtnBookMyMarkupsState);
        // Only stores the setting. It takes effect the next time a notes or highlights list is
        // opened, or the My Markups tab reopens one.
        tbtnBookMyMarkupsState.setChecked(AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks());
        tbtnBookMyMarkupsState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            AppSettings.getInstance().setSearchMyMarkupsGroupedByBooks(isChecked);
        });


        /*==============================================================================================
        ================================   Layout for suggestions ================================

         parseScripturesShortcuts: loads the scripture shortcuts used for reference suggestions

        =============================================================================================*/

        lvReferenceSuggestion = (PopupListView) searchView.findViewById(R.id.referencesListView);
        lvAuthorsSuggestion = (PopupListView) searchView.findViewById(R.id.authorsSuggestionListView);
        lvTitlesSuggestion = (PopupListView) searchView.findViewById(R.id.titlesSuggestionListView);
        lvTopicsSuggestion = (PopupListView) searchView.findViewById(R.id.topicsSuggestionListView);
        lvReferenceResult = (PopupListView) searchView.findViewById(R.id.referencesResultListView);

        // A local instance. Only the side effects of parseScripturesShortcuts outlive this method.
        ScriptureSuggestionComponent scriptureSuggestionComponent = new ScriptureSuggestionComponent();
        scriptureSuggestionComponent.parseScripturesShortcuts();

        llReferencesSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.referencesLayout);
        llAuthorsSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.authorsSuggestionLayout);
        llTitlesSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.titlesSuggestionLayout);
        llTopicsSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.topicsSuggestionLayout);

        RadioButton rbAllTorvoTro = (RadioButton) searchView.findViewById(R.id.searchAllTorvoTro);
        // Listeners are attached before the default scope is checked below, so that check runs the
        // scope listener.
        rbAllTorvoTro.setOnCheckedChangeListener(mainFilterRadioButtonListener);
        rbMyLibrary = (RadioButton) searchView.findViewById(R.id.searchMyLibrary);
        rbMyLibrary.setOnCheckedChangeListener(mainFilterRadioButtonListener);

        rlRecentSearchTitleView = (RelativeLayout) searchView.findViewById(R.id.recentSearchTitleView);
        tvRecentSearchTitle = (TextView) searchView.findViewById(R.id.tvRecentSearch);

        referencesSuggestionsTitleLayout = (RelativeLayout) searchView.findViewById(R.id.referencesSuggestionTitleLayout);
        titlesSuggestionsTitleLayout = (RelativeLayout) searchView.findViewById(R.id.titlesSuggestionTitleLayout);
        authorsSuggestionsTitleLayout = (RelativeLayout) searchView.findViewById(R.id.authorsSuggestionTitleLayout);
        topicsSuggestionTitleLayout = (RelativeLayout) searchView.findViewById(R.id.topicsSuggestionTitleLayout);


        tvReferencesSugestionTitle = (TextView) searchView.findViewById(R.id.referencesTextView);
        tvTitlesSugestionTitle = (TextView) searchView.findViewById(R.id.titlesSuggestionTextView);
        tvAuthorsSugestionTitle = (TextView) searchView.findViewById(R.id.authorsSuggestionTextView);
        tvTopicsSugestionTitle = (TextView) searchView.findViewById(R.id.topicsSuggestionTextView);

        // With a network the default scope is rbAllTorvoTro, offline it is My Library. Either
        // choice fires the main filter listener.
        if (BookshelfApp.isNetworkAvailable()) {
            // The scope listener reads tvRecentSearch, etSearchField, filterIcon and rbMyLibrary,
            // so this check has to stay after all their lookups. With the field still empty at
            // this point, no search starts; only the caption and the filter icon change.
            rbAllTorvoTro.setChecked(true);
        } else {
            rbMyLibrary.setChecked(true);
        }

        // The tab buttons get their listener after the scope is set, so setting the default scope
        // cannot trigger a tab show method.
        rbAllResults = (RadioButton) searchView.findViewById(R.id.searchAll);
        rbAllResults.setOnCheckedChangeListener(searchTypeCategoriesListener);

        rbTitleResults = (RadioButton) searchView.findViewById(R.id.searchTitle);
        rbTitleResults.setOnCheckedChangeListener(searchTypeCategoriesListener);

        rbContentResults = (RadioButton) searchView.findViewById(R.id.searchContent);
        rbContentResults.setOnCheckedChangeListener(searchTypeCategoriesListener);

        rbQuotesResults = (RadioButton) searchView.findViewById(R.id.searchQuotesVault);
        rbQuotesResults.setOnCheckedChangeListener(searchTypeCategoriesListener);

        rbMarkupsResults = (RadioButton) searchView.findViewById(R.id.searchMyMarkups);
        rbMarkupsResults.setOnCheckedChangeListener(searchTypeCategoriesListener);

        View btnClearAllRecentSearches = searchView.findViewById(R.id.btnClearAllRecentSearches);
        // Posts the clear event, deletes the file, then rebuilds the list from
        // SearchService.recentSearchList. The list appears empty only once that list itself has
        // been emptied.
        btnClearAllRecentSearches.setOnClickListener(view -> {
            EventBus.getDefault().post(new EvtClearRecentSearchCollection());
            removeRecentSearchesFile();
            fillRecentSearchLayout();
        });

        // Both need the views found above. handleOnConfigurationChange and onConfigurationChanged
        // run them again after a rotation.
        calculateSearchFieldWidth();

        calculateViewPaddings();
        return searchView;
    }



    /**
     * Creates only the lists that are still null and keeps any results already held. Calling it
     * from onResume therefore never drops results that were on screen before a pause.
     */
    private void initCollections(){
        if(bookList == null)        bookList = new ArrayList<>();
        if(quotesList == null)      quotesList = new ArrayList<>();
        if(authorsList == null)     authorsList = new ArrayList<>();
        if(bookContentList == null) bookContentList = new ArrayList<>();
        if(bookWithContentObjectList == null)    bookWithContentObjectList = new ArrayList<>();
        if(topicsQuotesList == null) topicsQuotesList = new ArrayList<>();
        if(tagsList == null)        tagsList = new ArrayList<>();
        if(notesList == null)       notesList = new ArrayList<>();
        if(highlightsList == null)  highlightsList = new ArrayList<>();
        if(booksWithTagAnnotationList == null)  booksWithTagAnnotationList = new ArrayList<>();
        if(booksWithNotesList == null)  booksWithNotesList = new ArrayList<>();
        if(booksWithHighlightsList == null) booksWithHighlightsList = new ArrayList<>();
    }
    /**
     * On tablets only, the search field width becomes the shorter screen side. In portrait a
     * resource differential, converted through pixelsFromDip, is subtracted. Example: a 1600 x
     * 2560 portrait screen gives 1600 minus the converted differential; the same device in
     * landscape gives 1600. Phones keep the width from the layout.
     */
    private void calculateSearchFieldWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) etSearchField.getLayoutParams();
        if (AppSettings.getInstance().isTablet()) {
            int width= metrics.widthPixels > metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                width -=  BookshelfApp.pixelsFromDip(this.getResources().getDimensionPixelSize(R.dimen.search_field_portrait_differential));
                params.width = width;
            }else{
                params.width =width;
            }
            etSearchField.setLayoutParams(params);
        }
    }

    /**
     * Side padding is non-zero only on a tablet in landscape. Every other case resets it to 0,
     * which is why this must run again on each configuration change.
     */
    private void calculateViewPaddings(){
        int padding = 0;
        if(AppSettings.getInstance().isTablet()) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                padding = BookshelfApp.pixelsFromDip(this.getResources().getInteger(R.integer.search_landscape_padding));
            }
        }

        rgSearchMainCategories.setPadding(padding,0,padding,0);

        // The search type group gets a 50 dip height and side margins, rather than padding like
        // the other layouts.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BookshelfApp.pixelsFromDip(50));
        params.setMargins(padding, 0, padding, 0);
        rgSearchTypeCategories.setLayoutParams(params);

        rlRecentAndSuggestionSearchLayout.setPadding(padding,0,padding,0);
        rlSearchResultsLayout.setPadding(padding,0,padding,0);
        rlAuthorsLayout.setPadding(padding,0,padding,0);
        rlBooksLayout.setPadding(padding,0,padding,0);
        rlBookContentLayout.setPadding(padding,0,padding,0);
        rlQuotesLayout.setPadding(padding,0,padding,0);
        rlBooksWithNotesLayout.setPadding(padding,0,padding,0);
        rlNotesLayout.setPadding(padding,0,padding,0);
        rlHighlightsLayout.setPadding(padding,0,padding,0);
        rlBooksWithHighlightsLayout.setPadding(padding,0,padding,0);
        rlTagsLayout.setPadding(padding,0,padding,0);
        rlBooksWithTagAnnotations.setPadding(padding,0,padding,0);

    }

    /**
     * Each resume re-registers for events if needed, creates missing lists, and reloads recent
     * searches from the file.
     */
    @Override
    public void onResume() {
        super.onResume();
        getOrRestoreSearchFragmentData();
    }
    /**
     * Shared by onResume and handleOnConfigurationChange. A failure reading the recent searches
     * file is only printed, so the screen still opens with whatever the in-memory list holds.
     */
    private void getOrRestoreSearchFragmentData(){
        showOrHideFilterPopupIcon();
        initCollections();
        registerForEvents();
        try {
            recentSearchesReadFromFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Online, the parent of the filter icon is made INVISIBLE, which keeps its space in the
     * layout. Offline, it is visible only while My Library is the scope.
     */
    private void showOrHideFilterPopupIcon(){
        if(BookshelfApp.isNetworkAvailable()){
            ((View) filterIcon.getParent()).setVisibility(View.INVISIBLE);
        }else{
            if(rbMyLibrary.isChecked()){
                ((View) filterIcon.getParent()).setVisibility(View.VISIBLE);
            }else{
                ((View) filterIcon.getParent()).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Colours the recent and suggestion panels for the white theme, the sepia theme, or any other
     * theme. The last line casts the adapter of lvRecentSearch, so this expects
     * fillRecentSearchLayout to have run already, as onResume does.
     */
    @SuppressWarnings("deprecation")
    public void applyRecentSearchAndSuggestionTheme(){
        if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())){
            rlRecentAndSuggestionSearchLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.gsi_white));
            rlRecentSearchTitleView.setBackgroundColor(Utils.getColor(getActivity(),R.color.gsi_white));
            tvRecentSearchTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            referencesSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            titlesSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            authorsSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            topicsSuggestionTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            tvReferencesSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            tvTitlesSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            tvAuthorsSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            tvTopicsSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
        }else if(AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())){
            rlRecentAndSuggestionSearchLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.gsi_sepia));
            rlRecentSearchTitleView.setBackgroundColor(Utils.getColor(getActivity(),R.color.gsi_sepia));
            tvRecentSearchTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            referencesSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            titlesSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            authorsSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            topicsSuggestionTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_lighter_gray));
            tvReferencesSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            tvTitlesSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            tvAuthorsSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
            tvTopicsSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_search_text_color));
        }else{
            rlRecentAndSuggestionSearchLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.search_background));
            rlRecentSearchTitleView.setBackgroundColor(Utils.getColor(getActivity(),R.color.search_background));
            tvRecentSearchTitle.setTextColor(Utils.getColor(getActivity(),R.color.white));
            referencesSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_gray));
            titlesSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_gray));
            authorsSuggestionsTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_gray));
            topicsSuggestionTitleLayout.setBackgroundColor(Utils.getColor(getActivity(),R.color.db_gray));
            tvReferencesSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_green));
            tvTitlesSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_green));
            tvAuthorsSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_green));
            tvTopicsSugestionTitle.setTextColor(Utils.getColor(getActivity(),R.color.db_green));
        }
        ((RecentSearchListAdapter) lvRecentSearch.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The fragment unregisters only here, not in onPause, so it keeps receiving events while it is
     * hidden or paused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterForEvents();
    }

    /**
     * The isRegistered guard is needed because onResume and configuration changes both call this,
     * and EventBus rejects a second registration of the same subscriber.
     */
    private void registerForEvents() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void unregisterForEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A rotation reloads the fragment's data and recalculates the field width, then the paddings
     * for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOnConfigurationChange();
        calculateViewPaddings();
    }

    private void handleOnConfigurationChange(){
        getOrRestoreSearchFragmentData();
        calculateSearchFieldWidth();
    }
    /**
     * Posted by mainBackButton after the fragment has hidden itself.
     */
    private void openNavigationFragment(){
        EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
    }

    /**
     * Full search. Lists are emptied and both the results and recent layouts are hidden before any
     * of the guards below. That reset therefore applies on every call, including calls that return
     * early.
     */
    private void performSearch(String phrase, String searchMainCategory) {
        clearCollections();

        rgSearchTypeCategories.setVisibility(View.VISIBLE);
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
        rlSearchResultsLayout.setVisibility(View.GONE);
        svSearchResults.scrollTo(0, 0);

        hideKeyboard();
        isSearchCanceled = false;

        // A search already running keeps going, and this call ends after the reset above.
        if (isPerformingSearch) {
            return;
        }
        // An empty or blank phrase only refocuses the field after 400 ms. isPerformingSearch stays
        // false, so the next submit can run.
        if (phrase == null || phrase.trim().equals("")) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    etSearchField.requestFocus();
                }
            }, 400);
            return;
        }//pocetak pretrage
        // The counter is static, so it counts searches across instances of the fragment.
        searchAttempsCounter++;

        // This stays true until cancelOfflineSearchInTorvoTro or other completion handling
        // clears it, and any later call returns early while it is set.
        isPerformingSearch = true;
        //ukloni specijalne karaktere iz searchPhrase-a
        BookshelfApp.bookshelfAppSearchModel.searchPhrase =
                phrase
                        .replaceAll("[^A-Za-z0-9\"\\s\"]", "")
                        .trim();

        // The shared searchPhrase set just above keeps only ASCII letters, digits, double quotes
        // and whitespace, then trims. For example, "faith, hope & charity!" becomes "faith hope
        // charity", and an accented letter is dropped. Local searches get this cleaned phrase,
        // while SearchService receives the raw phrase.
        Timber.e("SRC %s", BookshelfApp.bookshelfAppSearchModel.searchPhrase);
        Timber.e("SRC %s", BookshelfApp.bookshelfAppSearchModel.searchType.toString());

        // Read later by showSearchResults, the offline author lookup and SearchForAuthorTask.
        BookshelfApp.bookshelfAppSearchModel.mainSearchCategory = searchMainCategory;
        // The ticket keeps the field text as typed, not the cleaned phrase, so the captions show
        // what the user entered.
        searchPhraseTicket = etSearchField.getText().toString();
        progressDialogLayout.setVisibility(View.VISIBLE);
        // Online path: one SearchService start, with searchType forced to PHRASE first. The server
        // results come back as EvtOnlineServerSearchResults, which calls showSearchResults.
        if (BookshelfApp.isNetworkAvailable()) {
            anakyticsIsSearchOnline = true;
            searchPhraseTicket = etSearchField.getText().toString();
            progressDialogText.setText(getResources().getString(R.string.searchingProgressDialogText));
            //search as phrase (not "M D M")

            BookshelfApp.bookshelfAppSearchModel.searchType = AsyncSearchParams.SEARCH_TYPE.PHRASE;
            Intent searchIntent = new Intent(getActivity(), SearchService.class);
            searchIntent.putExtra("phrase", phrase);
            searchIntent.putExtra("searchMainCategory", searchMainCategory);
            getActivity().startService(searchIntent);
        } else {
            // Offline, only My Library can be searched. Any other scope ends here with the toast,
            // before any local event is posted.
            if (!searchMainCategory.equals("library")){
                cancelOfflineSearchInTorvoTro();
                return;
            }

            // Null means there are no usable index files. In that case only the nine local
            // completions are counted.
            List<DBBook> localBookIndexes = prepareBookIndexesForSearch();
            if (localBookIndexes != null) {
                anakyticsIsSearchOnline = false;
                // The latch is created before any task is queued or event posted, because
                // completions that arrive while it is null are ignored. Example: two indexed books
                // give a count of 11, made of two onSearchEnded calls and one count from each of
                // the nine finished handlers below.
                cdlOfflineSearch = new CountDownLatch(localBookIndexes.size() + 9);
                for (DBBook book : localBookIndexes) {
                    // One listener per book. Its matches are appended to bookContentList, a book
                    // with at least one match also gets a BookWithContentObject, and the progress
                    // text names the book being searched.
                    SearchResultsOwnerIntf bookIndexSearchListener = new SearchResultsOwnerIntf() {
                        @Override
                        public AsyncTask onSearchResults(List<DBSearchContent> contentList, DBBook searchBook) {
                            // A book with no matches adds no group, so the grouped list only holds
                            // books that have hits.
                            if (contentList.size() > 0) {
                                setBooksWithContentData(searchBook, contentList);
                            }
                            for (DBSearchContent container : contentList) {
                                bookContentList.add(container);
                            }
                            progressDialogText.setText(String.format(getString(R.string.searching_in_x), searchBook.getTitle()));
                            return null;
                        }

                        @Override
                        public void onSearchEnded(List<DBSearchContent> searchResults) {
                            EventBus.getDefault().post(new EvtNotifySearchTaskFinished());
                            checkIfLocalSearchResultCanBeShown();
                        }

                        @Override
                        public List<DBSearchContent> getSearchResults() {
                            return null;
                        }
                    };
                    // Tasks are not run here. EvtAddSearchTaskToQueue hands each task and its
                    // params to whatever handles the queue.
                    AsyncSearchTask task = new AsyncSearchTask();
                    AsyncSearchParams params = new AsyncSearchParams(BookshelfApp.getAppContext(), book, BookshelfApp.bookshelfAppSearchModel.searchPhrase, bookIndexSearchListener, BookshelfApp.bookshelfAppSearchModel.searchType, BookshelfApp.bookshelfAppSearchModel.searchScope, -1);
                    //Posalji event da se doda u queue
                    EventBus.getDefault().post(new EvtAddSearchTaskToQueue(task,params));
                }
            }else{
                // No index files: only the nine local completions will count the latch down.
                cdlOfflineSearch = new CountDownLatch(9);
            }
            // These five local searches run only offline. The quote, tag, note and highlight
            // searches after the if run in both modes.
            EventBus.getDefault().post(new EvtSearchOnLocalBookTitles(BookshelfApp.bookshelfAppSearchModel.searchPhrase, BookshelfApp.bookshelfAppSearchModel.searchType));
            EventBus.getDefault().post(new EvtSearchOnLocalBookAuthors(BookshelfApp.bookshelfAppSearchModel.searchPhrase));
            EventBus.getDefault().post(new EvtSearchOnLocalBookReferences(BookshelfApp.bookshelfAppSearchModel.searchPhrase));
            EventBus.getDefault().post(new EvtSearchOnLocalMediaAuthors(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
            EventBus.getDefault().post(new EvtSearchOnLocalBookSubjects(BookshelfApp.bookshelfAppSearchModel.searchPhrase));
        }
        // In both modes, the finished events for these four searches store their results on the
        // shared model, where showSearchResults reads them.
        EventBus.getDefault().post(new EvtSearchOnLocalQuotes(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
        EventBus.getDefault().post(new EvtSearchOnLocalTags(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
        EventBus.getDefault().post(new EvtSearchOnLocalNotes(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
        EventBus.getDefault().post(new EvtSearchOnLocalHighlights(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
    }

    /**
     * Ends a catalog-scope attempt made without a network. It clears the running flag, hides
     * progress and shows a toast; the radio selection stays as it is.
     */
    private void cancelOfflineSearchInTorvoTro(){
        isPerformingSearch = false;
        progressDialogLayout.setVisibility(View.GONE);
        Toast.makeText(getActivity(),getString(R.string.search_deseret_book_no_internet_toast),Toast.LENGTH_SHORT).show();
    }
    /**
     * Maps the checked scope button to "library" or "catalog" and records the phrase and scope for
     * the analytics log in showSearchResults.
     */
    private void performedCorrectTypeOfSearch(String phrase) {
        analyticsSearchPhrase = phrase;
        if (rbMyLibrary.isChecked()) {
            performSearch(phrase, "library");
            analyticsSearchInMyLibrary = true;
        } else {
            performSearch(phrase, "catalog");
            analyticsSearchInMyLibrary = false;
        }
    }

    /**
     * Puts the suggestion text in the field, which also fires afterTextChanged, moves the cursor
     * to its end, and searches in the current scope.
     */
    public void onEvent(EvtPerformSearchFromSearchSuggestionV4 event) {
        etSearchField.setText(event.getSearchPhrase());
        etSearchField.setSelection(etSearchField.getText().length());
        performedCorrectTypeOfSearch(event.getSearchPhrase());
    }




    /**
     * Static class to SearchMetaData
     */

    public static class SearchMetadata {
        /**
         * Gson writes these fields under their own names. Renaming either one would stop older
         * metadata files from filling it.
         */
        String searchPhrase;
        boolean searchTorvoTro;
    }


    /**
     * switchViews compares the int values: 0 slides to the left, 1 slides to the right, and any
     * other value, such as -1, places the views without animation.
     */
    public enum AnimationDirection {
        DIRECTION_LEFT(0), DIRECTION_RIGHT(1), NO_DIRECTION(-1);

        private int value;

        AnimationDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }



    /**
     * Collecting all books that have corresponding index files, this 'DBBook'
     * objects are then added to a list and returned
     * @return the collection of books to be used for search
     */
    private List<DBBook> prepareBookIndexesForSearch() {
        // Also stores the found file names on the shared search model.
        BookshelfApp.bookshelfAppSearchModel.indexesAvailable = getIndexFiles();
        if (BookshelfApp.bookshelfAppSearchModel.indexesAvailable == null
                || BookshelfApp.bookshelfAppSearchModel.indexesAvailable.size() == 0) {
            return null;
        } else if (BookshelfApp.bookshelfAppSearchModel.indexesAvailable != null) {
            // Example: files B12 and B7 give book IDs 12 and 7. Because the TreeMap is keyed by
            // title, the returned list is ordered by title, and when two books share a title only
            // the later one stays.
            TreeMap<String, DBBook> treeMap = new TreeMap<>();
            for (String bookId: BookshelfApp.bookshelfAppSearchModel.indexesAvailable) {
                bookId = bookId.substring(1);
                int iBookId = Integer.parseInt(bookId);
                DBBook book = DBBook.findBookByBookID(iBookId);
                treeMap.put(book.getTitle(), book);
            }

            // Obtaining the map entries
            return new ArrayList<>(treeMap.values());
        } else return null;
    }

    /**
     * Getting all book indexes available for search (and stored on the appropriate
     * directory
     * @return a list of all index files currently available for search
     */
    private ArrayList<String> getIndexFiles() {
        // A missing or unreadable folder makes listFiles return null, and this method then returns
        // null.
        ArrayList<String> ifiles = new ArrayList<>();
        String indexFolder = getIndexesDbFolder();
        File directory = new File(indexFolder);
        File[] files = directory.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Keeps plain files whose name starts with B and does not end in -journal or .back.
            // The number after the first B is a book ID. A name that does not parse, or a lookup
            // that fails, throws inside the try, and that file is skipped.
            if (file.getName().startsWith("B") && !file.getName().endsWith("-journal")
                    && !file.getName().endsWith(".back") && !file.isDirectory()) {
                try {
                    DBBook book = DBBook.findBookByBookID(Integer.parseInt(file.getName().substring(file.getName().indexOf("B") + 1)));
                    // Only index files whose book is not archived are used for search
                    if (!book.isArchived()) {
                        ifiles.add(file.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty result becomes null, so callers only need to test for null.
        return ifiles.isEmpty() ? null : ifiles;
    }

    /**
     * Method to return the absolute path of the folder where the
     * indexes, per book are located
     * @return absolute path of the index files
     */
    private String getIndexesDbFolder() {
        // Index files live in the books folder under BookshelfApp.getUserPath().
        String userPath = BookshelfApp.getUserPath() + "/books/";
        File fileFolder = new File(userPath);
        return fileFolder.getAbsolutePath();
    }

    /**
     * Method that writes the recent search list to a text file, one search per line
     */
    private void recentSearchesSaveToFile() throws Exception {
        // Overwrites recent_searches.txt with SearchService.recentSearchList in list order, oldest
        // first. recentSearchesReadFromFile reads it back line by line in the same order.
        File file = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileOutputStream);
        for (String searchedElement : SearchService.recentSearchList) {
            outStreamWriter.write(searchedElement + "\n");
        }
        outStreamWriter.close();
    }

    /**
     * This static method will save a json string to a file, named appropriately
     * @param filename
     * @param jsonString
     */

    private static void saveJsonStringToFile(String filename, String jsonString)  {
        // Overwrites any existing file of that name. getBytes uses the platform default charset,
        // which is UTF-8 on Android and matches the UTF-8 reader used for these files. Errors are
        // printed, not thrown.
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(BookshelfApp.getUserPath(), filename);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(jsonString.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
    }

    /**
     * Method that de-serializes a saved search result json file into the list
     * type matching the file name
     * @return the deserialized list, or null if it could not be read
     */
    private static List readJsonStringFromFile(String jsonFile) {
        // Reads the whole file one char at a time, then picks the Gson element type from the file
        // name. An unknown name, an empty file or any exception gives null.
        FileInputStream inputStreamReader = null;
        Gson gson = new Gson();
        List list = null;
        try {
            File file = new File(BookshelfApp.getUserPath(), jsonFile);
            inputStreamReader = new FileInputStream(file);
            StringBuilder s = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(inputStreamReader, "UTF-8");
            int i;
            // read returns -1 at end of stream, which ends the loop.
            while ((i = reader.read()) != -1) {
                s.append((char) i);
            }
            Timber.e("deserialized search result is:...%s", s.toString());
            // Each branch deserializes with a TypeToken, so the list elements are real model
            // objects rather than untyped maps.
            if (jsonFile.equals("searches-authors.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<DBMediaAuthors>)gson.fromJson(s.toString(), new TypeToken<List<DBMediaAuthors>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-titles.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<BookSearchItem>)gson.fromJson(s.toString(), new TypeToken<List<BookSearchItem>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-content.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<DBSearchContent>)gson.fromJson(s.toString(), new TypeToken<List<DBSearchContent>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-topics.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<DBQuoteTopic>)gson.fromJson(s.toString(), new TypeToken<List<DBQuoteTopic>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-books-with-content.json") ) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<BookWithContentObject>) gson.fromJson(s.toString(), new TypeToken<List<BookWithContentObject>>() {}.getType());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        return list;
    }


    /**
     * Saving the search phrase and search scope to the metadata json file
     * @param searchPhrase
     * @param searchTorvoTro
     */

    private static void serializeSearchMetadata (String searchPhrase, boolean searchTorvoTro) {
        // Stores the phrase, and whether it was an online search, next to the result files so a
        // restore can put the phrase back into the field.
        Gson gson = new Gson();
        SearchMetadata searchMetadata = new SearchMetadata();
        searchMetadata.searchPhrase = searchPhrase;
        searchMetadata.searchTorvoTro = searchTorvoTro;
        String metadataJsonStringToSave = gson.toJson(searchMetadata);
        saveJsonStringToFile("searches-metadata.json", metadataJsonStringToSave);
    }

    /**
     * De-serializing the saved search metadata (from a json file)
     * @return the saved metadata, default metadata if no file exists, or null if
     * reading failed
     */
    private static SearchMetadata deserializeSearchMetadata() {
        // When the file is missing, the default is a single-space phrase with searchTorvoTro true.
        FileInputStream inputStreamReader = null;
        Gson gson = new Gson();
        SearchMetadata searchMetadata;
        String jsonFile = "searches-metadata.json";
        File file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            try {
                file = new File(BookshelfApp.getUserPath(), jsonFile);
                inputStreamReader = new FileInputStream(file);
                StringBuilder s = new StringBuilder();
                InputStreamReader reader = new InputStreamReader(inputStreamReader, "UTF-8");
                int i;
                while ((i = reader.read()) != -1) {
                    s.append((char) i);
                }
                Timber.e("deserialized search result metadata :...%s", s.toString());
                searchMetadata = gson.fromJson(s.toString(), SearchMetadata.class);
                return searchMetadata;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }
        } else {
            searchMetadata = new SearchMetadata();
            searchMetadata.searchPhrase = " ";
            searchMetadata.searchTorvoTro = true;
            return searchMetadata;
        }
        return null;
    }

    /**
     * Reloads each of the five saved lists whose file exists; a missing file leaves its list null.
     * The lists go into a new EvtOnlineServerSearchResults on the shared model, replacing whatever
     * it held, and the saved metadata is returned.
     */
    public static SearchMetadata deserializeLastSavedOnlineServerSearchResults() {
        String jsonFile;
        List authorsList = null;

        jsonFile = "searches-authors.json";
        File file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            authorsList = readJsonStringFromFile(jsonFile);
        }
        List titleList  = null;
        jsonFile = "searches-titles.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            titleList  = readJsonStringFromFile(jsonFile);
        }
        List contentList = null;
        jsonFile = "searches-content.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            contentList = readJsonStringFromFile(jsonFile);
        }
        List topicsList = null;
        jsonFile = "searches-topics.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            topicsList = readJsonStringFromFile(jsonFile);
        }
        List bookWithContentList = null;
        jsonFile = "searches-books-with-content.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            bookWithContentList = readJsonStringFromFile(jsonFile);
        }
        // This replacement is what showSearchResults later draws as server results.
        EvtOnlineServerSearchResults onlineServeSearchsResults =
                new EvtOnlineServerSearchResults(authorsList, titleList, contentList, topicsList,
                        bookWithContentList);
        BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults = onlineServeSearchsResults;
        return deserializeSearchMetadata();
    }


    /**
     * Serializes each list of the shared online results that is not null and writes it to its
     * file, then writes the metadata. A null list skips its file, which leaves any earlier file of
     * that name as it was.
     */
    public static void serializeCurrentOnlineServerSearchResults(String searchPhrase, boolean searchTorvoTro) {
        Gson gson = new Gson();
        String authorsJsonString = null,
                titlesJsonString = null, contentJsonString = null, bookWithContentJsonString = null,
        topicsJsonString = null;
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList() != null) {
            authorsJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList() != null) {
            titlesJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookContentList() != null) {
            contentJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookContentList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getTopicsList() != null) {
            topicsJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getTopicsList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookWithContentObjectList() != null) {
            bookWithContentJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookWithContentObjectList());
        }

        // All five JSON strings are built before any file is written.
        if (authorsJsonString != null) {
            saveJsonStringToFile("searches-authors.json", authorsJsonString);
        }
        if (titlesJsonString != null) {
            saveJsonStringToFile("searches-titles.json", titlesJsonString);
        }
        if (contentJsonString != null) {
            saveJsonStringToFile("searches-content.json", contentJsonString);
        }
        if (topicsJsonString != null) {
            saveJsonStringToFile("searches-topics.json", topicsJsonString);
        }
        if (bookWithContentJsonString != null) {
            saveJsonStringToFile("searches-books-with-content.json", bookWithContentJsonString);
        }
        serializeSearchMetadata(searchPhrase, searchTorvoTro);
    }

    /**
     * Only the file is deleted. The in-memory SearchService.recentSearchList is left as it is.
     */
    private void removeRecentSearchesFile() {
        File file = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Method that reads the recent search list from its file, if such file exists,
     * and then fills the recent search layout
     */
    private void recentSearchesReadFromFile() throws Exception {
        // When the file exists, its lines replace the in-memory SearchService.recentSearchList.
        // Without a file the list is kept. In both cases the list view is rebuilt.
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        File file = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        if (file.exists()) {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // Cleared only after the file opened successfully, so an open failure leaves the
            // current list in place.
            SearchService.recentSearchList.clear();
            String searchedElement = "";
            while ((searchedElement = bufferedReader.readLine()) != null) {
                SearchService.recentSearchList.add(searchedElement);
            }
            bufferedReader.close();
        }
        fillRecentSearchLayout();
        // Closed after fillRecentSearchLayout. With no file these stay null and are skipped.
        if (inputStreamReader != null) inputStreamReader.close();
        if (fileInputStream != null) fileInputStream.close();
    }

    /**
     * Slides currentView in and previousView out. With LEFT, previous moves from 0 to
     * -translationX while current enters from +translationX to 0, both over 475 ms; RIGHT mirrors
     * this. Any other value places both views at 0. A null argument returns before anything
     * changes, including the bookkeeping at the end.
     */
    public final void switchViews(final View previousView,
                                  final View currentView, int animationTypeDiretion) {
        if (previousView == null) return;
        if (currentView == null) return;
        currentView.setVisibility(View.VISIBLE);
        if (animationTypeDiretion == AnimationDirection.DIRECTION_LEFT.getValue()) {
            previousView.setX(0);
            currentView.setX(SearchFragment.translationX);
            previousView.animate().translationX(-SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else if (animationTypeDiretion == AnimationDirection.DIRECTION_RIGHT.getValue()) {
            previousView.setX(0);
            currentView.setX(-SearchFragment.translationX);
            previousView.animate().translationX(SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else {
            currentView.setX(0);
            previousView.setX(0);
        }
        // previousView is set GONE right after its animation starts, and the pair is then stored
        // in currentShownLayout and previousLayout.
        previousView.setVisibility(View.GONE);
        currentShownLayout = currentView;
        previousLayout = previousView;
    }
    /**
     * Same slide as switchViews, for the two lists inside the content layout, but without touching
     * currentShownLayout or previousLayout. It clears isContentViewCalledFromABook even when it
     * returns early on null. With no direction it runs zero-length animations.
     */
    public final void switchContentViews(final View previousView,
                                         final View currentView, int animationTypeDiretion) {
        isContentViewCalledFromABook = false;
        if (previousView == null) return;
        if (currentView == null) return;
        currentView.setVisibility(View.VISIBLE);
        if (animationTypeDiretion == AnimationDirection.DIRECTION_LEFT.getValue()) {
            previousView.setX(0);
            currentView.setX(SearchFragment.translationX);
            previousView.animate().translationX(-SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else if (animationTypeDiretion == AnimationDirection.DIRECTION_RIGHT.getValue()) {
            previousView.setX(0);
            currentView.setX(-SearchFragment.translationX);
            previousView.animate().translationX(SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else {
            previousView.setX(0);
            currentView.setX(0);
            previousView.animate().translationX(0);
            previousView.animate().setDuration(0);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(0);
            currentView.animate().start();
            previousView.animate().start();
        }
        // The content back arrow shows only while the flat lvBookContent list is the one coming
        // in.
        if (currentView.equals(lvBookContent)) {
            ((View) ivBookContentBackButton.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) ivBookContentBackButton.getParent()).setVisibility(View.GONE);
        }
        previousView.setVisibility(View.GONE);
    }






    /**
     * All tab. Each category panel is visible only when its list has entries.
     */
    private void showAllResults() {
        if (authorsList != null && authorsList.size() > 0) {
            searchAuthorViewResults.setVisibility(View.VISIBLE);
        } else {
            searchAuthorViewResults.setVisibility(View.GONE);
        }

        if (bookList != null && bookList.size() > 0) {
            searchTitleViewResults.setVisibility(View.VISIBLE);
        } else {
            searchTitleViewResults.setVisibility(View.GONE);
        }

        if (bookContentList != null && bookContentList.size() > 0) {
            searchBookContentViewResults.setVisibility(View.VISIBLE);
        } else {
            searchBookContentViewResults.setVisibility(View.GONE);
        }

        // Quotes show when either the quotes or the quote topics have entries; My Markups shows
        // when tags, notes or highlights do.
        if ((quotesList != null && quotesList.size() > 0)) {
            searchQuotesViewResults.setVisibility(View.VISIBLE);
        } else if (topicsQuotesList != null && topicsQuotesList.size() > 0) {
            searchQuotesViewResults.setVisibility(View.VISIBLE);
        } else {
            searchQuotesViewResults.setVisibility(View.GONE);
        }

        if ((tagsList != null && tagsList.size() > 0) || (notesList != null && notesList.size() > 0) || (highlightsList != null && highlightsList.size() > 0)) {
            searchMyMarkupsViewResults.setVisibility(View.VISIBLE);
        } else {
            searchMyMarkupsViewResults.setVisibility(View.GONE);
        }

        if (currentShownLayout == null) {
            // Before any switch has run, the recent and suggestion layout is treated as the one on
            // screen.
            currentShownLayout = rlRecentAndSuggestionSearchLayout;
        }

        // When the overview is already the current layout, the slide starts from previousLayout,
        // so the panel just left is the one that gets hidden.
        if (currentShownLayout != rlSearchResultsLayout) {
            switchViews(currentShownLayout, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else {
            View lastRemoved = previousLayout;
            switchViews(lastRemoved, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        }
        // Keeps the overview toggle in step with the setting, which the toggle inside the content
        // view may have changed.
        tbtnBookContentState.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
    }


    /**
     * Clears the author flag, so back from this list returns to the overview rather than to the
     * authors. An empty list leaves the screen as it is.
     */
    private void showOnlyTitleResults() {
        isBookOpenedFromAuthors = false;
        if (bookList != null && !bookList.isEmpty()) {
            showBooksList(bookList, AnimationDirection.NO_DIRECTION);
        }
    }

    /**
     * A set flag means this call came from manageContentData checking the Content tab for one
     * book's matches. The call then clears the flag and leaves those matches on screen.
     */
    private void showOnlyBookContentResults() {
        if (!isContentViewCalledFromABook) {
            if (AppSettings.getInstance().isSearchContentGroupedByBooks()) {
                showBooksWithContentList(bookWithContentObjectList, AnimationDirection.NO_DIRECTION);
            } else {
                showBookContentList(bookContentList, AnimationDirection.NO_DIRECTION);
            }

        } else {
            isContentViewCalledFromABook = false;
        }
    }

    /**
     * The Quotes tab always shows the full quotes list, without the topic subtitle.
     */
    private void showOnlyQuotesResults() {
        searchQuotesViewResults.setVisibility(View.VISIBLE);
        showQuotesList(quotesList, AnimationDirection.NO_DIRECTION, false);
    }

    /**
     * Hides the other panels and reopens the sub-list recorded in markupsTabState, grouped or flat
     * depending on the My Markups setting.
     */
    private void showOnlyMyMarkupsResult() {
        searchScriptureViewResults.setVisibility(View.GONE);
        searchAuthorViewResults.setVisibility(View.GONE);
        searchTitleViewResults.setVisibility(View.GONE);
        searchBookContentViewResults.setVisibility(View.GONE);
        searchQuotesViewResults.setVisibility(View.GONE);
        searchMyMarkupsViewResults.setVisibility(View.VISIBLE);

        // Grouped tags also need a tag chosen earlier and a list of its books; otherwise the plain
        // tag list opens.
        if (markupsTabState.getValue() == MarkupsTabState.TAGS.getValue()) {
            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks() && currentDBTagQuery != null && booksWithTagAnnotationList != null) {
                showBooksWithTagAnnotationsList(currentDBTagQuery, booksWithTagAnnotationList);
            } else {
                showTagsList(tagsList, AnimationDirection.NO_DIRECTION);
            }
        } else if (markupsTabState.getValue() == MarkupsTabState.NOTES.getValue()) {
            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {
                showBooksWithNotesList(booksWithNotesList, AnimationDirection.NO_DIRECTION);
            } else {
                showNotesList(notesList, currentShownLayout, AnimationDirection.NO_DIRECTION);
            }
        } else if (markupsTabState.getValue() == MarkupsTabState.HIGHLIGHTS.getValue()) {
            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {
                showBooksWithHighlighsList(booksWithHighlightsList, AnimationDirection.NO_DIRECTION);
            } else {
                showHighlightsList(highlightsList, currentShownLayout, AnimationDirection.NO_DIRECTION);
            }
        } else if (rlSearchResultsLayout.getVisibility() != View.VISIBLE) {
            switchViews(currentShownLayout, rlSearchResultsLayout, AnimationDirection.NO_DIRECTION.getValue());
        }
    }

    /**
     * Leaving the results empties every list and adapter first, so the next search starts from
     * nothing.
     */
    private void showRecentSearchLayout(View layoutToHide, AnimationDirection animationDirection) {
        clearCollections();
        rlSearchResultsLayout.setVisibility(View.GONE);
        rgSearchTypeCategories.setVisibility(View.GONE);
        fillRecentSearchLayout();

        // The slide starts from layoutToHide, or from the results layout when layoutToHide is null
        // or is the recent layout itself.
        if (layoutToHide != null && !layoutToHide.equals(rlRecentAndSuggestionSearchLayout)) {
            switchViews(layoutToHide, rlRecentAndSuggestionSearchLayout, animationDirection.getValue());
        } else {
            switchViews(rlSearchResultsLayout, rlRecentAndSuggestionSearchLayout, animationDirection.getValue());
        }
    }

    private void fillRecentSearchLayout() {
        // Newest searches first, at most 10
        ListIterator<String> recentSearchIterator = SearchService.recentSearchList.listIterator(SearchService.recentSearchList.size());
        // Always a ten-slot array, newest entry first; with fewer searches the tail stays null.
        // Example: [a, b, c] gives c, b, a followed by seven nulls.
        String[] recentSearches = new String[10];
        int count = 0;
        while (recentSearchIterator.hasPrevious() && count < 10) {
            recentSearches[count] = recentSearchIterator.previous();
            count++;
        }

        // A new adapter is built on each call, so applyRecentSearchAndSuggestionTheme must run
        // after this to restyle the rows.
        RecentSearchListAdapter mRecentSearchListAdapter = new RecentSearchListAdapter(getActivity(), R.layout.recent_search_list_item, recentSearches);
        lvRecentSearch.setAdapter(mRecentSearchListAdapter);
    }

    /**
     * Shows the first three titles in the short list and stores the full list in bookList.
     */
    public void setSearchBookTitlesResults(List<BookSearchItem> shortBookSearchList) {
        List<BookSearchItem> shortBookList = new ArrayList<>();

        if (shortBookSearchList != null && shortBookSearchList.size() > 0) {
            searchTitleViewResults.setVisibility(View.VISIBLE);

            for (BookSearchItem item : shortBookSearchList) {
                if (shortBookList.size() < 3) {
                    shortBookList.add(item);
                } else {
                    break;
                }
            }

            lvShortTitleResults.setVisibility(View.VISIBLE);
            // Without an activity the method returns here, before the caption is updated and
            // before bookList is replaced.
            if (getActivity() == null) {
                return;
            }
            SearchResultBooksListAdapter mSearchResultBooksListAdapter = new SearchResultBooksListAdapter(getActivity(), R.layout.search_book_list_item, shortBookList);
            lvShortTitleResults.setAdapter(mSearchResultBooksListAdapter);

            mSearchResultBooksListAdapter.notifyDataSetChanged();
        } else {
            searchTitleViewResults.setVisibility(View.GONE);
        }

        // Example: 7 titles show 3, and moreBooks is 4, so btnBooks appears. Three or fewer titles
        // give 0 and hide it; null gives 0.
        int moreBooks = shortBookSearchList != null ? shortBookSearchList.size() - shortBookList.size() : 0;
        numberOfBooks.setText(String.format(getResources().getString(R.string.all_titles_with), searchPhraseTicket));
        showOrHideArrowImage(btnBooks, moreBooks);
        bookList = shortBookSearchList;
    }

    /**
     * The parameters shadow the fields, which are assigned at the end.
     */
    public void setSearchQuotesResults(List<DBQuote> quotesList, List<DBQuoteTopic> topicsQuotesList) {
        List<DBQuote> shortQuotesList = new ArrayList<>();

        // With both lists empty or null the panel hides, and the fields keep their earlier values.
        if ((quotesList == null || quotesList.size() == 0) && (topicsQuotesList == null || topicsQuotesList.size() == 0)) {
            searchQuotesViewResults.setVisibility(View.GONE);
            return;
        }

        if (quotesList != null && quotesList.size() > 0) {
            searchQuotesViewResults.setVisibility(View.VISIBLE);
            for (DBQuote item : quotesList) {
                if (shortQuotesList.size() < 3) {
                    shortQuotesList.add(item);
                } else {
                    break;
                }
            }

            lvShortQuotesResults.setVisibility(View.VISIBLE);
            SearchResultQuotesListAdapter mSearchResultCockpitQuotesListAdapter = new SearchResultQuotesListAdapter(getActivity(), R.layout.search_quotes_list_item, shortQuotesList);
            lvShortQuotesResults.setAdapter(mSearchResultCockpitQuotesListAdapter);

            mSearchResultCockpitQuotesListAdapter.notifyDataSetChanged();
        }

        if (topicsQuotesList != null && topicsQuotesList.size() > 0) {
            showTopicsQuotesList(topicsQuotesList);
            searchView.findViewById(R.id.quotesDivider).setVisibility(View.VISIBLE);
        } else {
            searchView.findViewById(R.id.quotesDivider).setVisibility(View.GONE);
        }

        // Subtracts 3 from the total. Example: 5 quotes give 2 and show btnQuotes; 2 quotes give
        // -1 and hide it; null gives 0.
        int moreQuotes = quotesList != null ? quotesList.size() - 3 : 0;
        numberOfQuotes.setText(String.format(getString(R.string.more_from_quote_vault_x), searchPhraseTicket));
        showOrHideArrowImage(btnQuotes, moreQuotes);
        this.quotesList = quotesList;
        this.topicsQuotesList = topicsQuotesList;
    }

    /**
     * Only the first author counts as shown, while the short list view receives a copy of all
     * authors.
     */
    public void setSearchAuthorsResults(List<AuthorSearchObject> authorSearchList) {
        List<AuthorSearchObject> shortAuthorList = new ArrayList<>();

        if (authorSearchList != null && authorSearchList.size() > 0) {
            searchAuthorViewResults.setVisibility(View.VISIBLE);
            shortAuthorList.add(authorSearchList.get(0));

            lvShortAuthorsResult.setVisibility(View.VISIBLE);
            SearchResultAuthorsListAdapter mAdapter = new SearchResultAuthorsListAdapter(getActivity(), R.layout.search_authors_list_item, new ArrayList<>(authorSearchList));
            lvShortAuthorsResult.setAdapter(mAdapter);

            mAdapter.notifyDataSetChanged();
        } else {
            searchAuthorViewResults.setVisibility(View.GONE);
        }

        // Total minus one. Example: a single author gives 0 and hides btnAuthors; four authors
        // give 3 and show it.
        int additionalAuthorAmount = authorSearchList != null ? authorSearchList.size() - shortAuthorList.size() : 0;
        String authorNumber = String.format(getResources().getString(R.string.all_authors_with), searchPhraseTicket);
        numberOfAuthors.setText(authorNumber);
        showOrHideArrowImage(btnAuthors, additionalAuthorAmount);

        authorsList = authorSearchList;
    }

    /**
     * The panel appears only when both the flat matches and the per-book groups are non-empty.
     * Three-row short lists are built for each kind, and the overview toggle decides which one is
     * visible.
     */
    public void setSearchBookContentResults(List<DBSearchContent> bookContentSearchList, List<BookWithContentObject> bookWithContentObjectList) {
        List<DBSearchContent> shortContentList = new ArrayList<>();
        List<BookWithContentObject> shortBookWithContentObjectList = new ArrayList<>();

        if (bookContentSearchList != null && bookContentSearchList.size() > 0 && bookWithContentObjectList != null && bookWithContentObjectList.size() > 0) {
            searchBookContentViewResults.setVisibility(View.VISIBLE);
            tbtnBookContentState.setVisibility(View.VISIBLE);
            for (DBSearchContent item : bookContentSearchList) {
                if (shortContentList.size() < 3) {
                    shortContentList.add(item);
                } else {
                    break;
                }
            }

            lvShortContentResults.setVisibility(View.GONE);
            // The flat short adapter is built only once a search ticket exists, since the adapter
            // receives it.
            if (searchPhraseTicket != null) {
                setBookContentAdapter(shortContentList, true);
            }

            //Grouped by book content
            for (BookWithContentObject item : bookWithContentObjectList) {
                if (shortBookWithContentObjectList.size() < 3) {
                    shortBookWithContentObjectList.add(item);
                } else {
                    break;
                }
            }

            lvShortBooksWithContentResults.setVisibility(View.GONE);
            CopyOnWriteArrayList<BookWithContentObject> concurrentBookWithContentList = new CopyOnWriteArrayList<>(shortBookWithContentObjectList);
            SearchResultBooksWithContentListAdapter mBookSearchListAdapter = new SearchResultBooksWithContentListAdapter(getActivity(), R.layout.search_book_with_content_list_item, concurrentBookWithContentList);
            lvShortBooksWithContentResults.setAdapter(mBookSearchListAdapter);

            mBookSearchListAdapter.notifyDataSetChanged();

            // The toggle's state, not the setting, decides which short list is visible.
            if (tbtnBookContentState.isChecked()) {
                lvShortContentResults.setVisibility(View.GONE);
                lvShortBooksWithContentResults.setVisibility(View.VISIBLE);
            } else {
                lvShortBooksWithContentResults.setVisibility(View.GONE);
                lvShortContentResults.setVisibility(View.VISIBLE);
            }

        } else {
            searchBookContentViewResults.setVisibility(View.GONE);
        }

        String bookContentNumber = String.format(getResources().getString(R.string.more_content_with), searchPhraseTicket);
        numberOfBookContentResults.setText(bookContentNumber);

        // Both incoming lists are stored even when null or empty, and the grouping toggles rebuild
        // from them later.
        bookContentList = bookContentSearchList;
        this.bookWithContentObjectList = bookWithContentObjectList;
    }

    /**
     * Non-empty tags show the button with a plural count and replace tagsList. Otherwise the
     * button and the whole markups panel hide, and tagsList keeps its value.
     */
    public void setSearchTagsData(List<DBTagQuery> tagsQueryList) {
        if (tagsQueryList != null && tagsQueryList.size() > 0) {
            searchMyMarkupsViewResults.setVisibility(View.VISIBLE);
            btnTags.setVisibility(View.VISIBLE);
            tvTags.setText(getResources().getString(R.string.search_tag_title));
            numberOfTags.setText(getResources().getQuantityString(R.plurals.x_tags, tagsQueryList.size(), tagsQueryList.size()));
            tagsList = tagsQueryList;

        } else {
            btnTags.setVisibility(View.GONE);
            searchMyMarkupsViewResults.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as setSearchTagsData, for notes, also storing the per-book note groups used
     * when grouping is on.
     */
    private void setSearchNotesData(List<DBAnnotation> notesQueryList, List<BookWithContentObject> bookWithNotesQueryList) {
        if (notesQueryList != null && notesQueryList.size() > 0) {
            searchMyMarkupsViewResults.setVisibility(View.VISIBLE);
            btnNotes.setVisibility(View.VISIBLE);
            tvNotes.setText(getResources().getString(R.string.search_notes_title));
            numberOfNotes.setText(getResources().getQuantityString(R.plurals.annotation_result_found, notesQueryList.size(), notesQueryList.size()));
            notesList = notesQueryList;
            booksWithNotesList = bookWithNotesQueryList;

        } else {
            btnNotes.setVisibility(View.GONE);
            searchMyMarkupsViewResults.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for highlights, storing both the flat list and the per-book groups.
     */
    private void setSearchHighlightsData(List<DBAnnotation> highlightsQueryList, List<BookWithContentObject> bookWithHighlightsQueryList) {
        if (highlightsQueryList != null && highlightsQueryList.size() > 0) {
            searchMyMarkupsViewResults.setVisibility(View.VISIBLE);
            btnHighlights.setVisibility(View.VISIBLE);
            tvHighlights.setText(getResources().getString(R.string.search_highlights_title));
            numberOfHighlights.setText(getResources().getQuantityString(R.plurals.annotation_result_found, highlightsQueryList.size(), highlightsQueryList.size()));
            highlightsList = highlightsQueryList;
            booksWithHighlightsList = bookWithHighlightsQueryList;

        } else {
            btnHighlights.setVisibility(View.GONE);
            searchMyMarkupsViewResults.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the offline index listener for each book that has matches. The object keeps the
     * book and its match count.
     */
    private void setBooksWithContentData(DBBook book, List<DBSearchContent> bookContentList) {
        BookWithContentObject bookWithContentObject = new BookWithContentObject(book, bookContentList.size());
        bookWithContentObjectList.add(bookWithContentObject);
    }

    /**
     * A book row was chosen to see its matches. previousLayout records the grouped list while the
     * Content tab is on, or the overview otherwise, and bookContentViewBackButton returns there.
     */
    public void onEvent(EvtShowBookContentSearchResults event) {
        isContentViewCalledFromABook = true;

        if(rbContentResults.isChecked()){
            previousLayout = lvBooksWithContent;
        } else {
            previousLayout = rlSearchResultsLayout;
        }
        showCurrentSearchBookContentResults(event.getBook(), bookContentList);
    }

    /**
     * onEvent runs on the posting thread. Offline in My Library, the author's books are built from
     * the local database. In every other case, unless the books layout is already showing, the
     * server is asked through SearchForAuthorTask.
     */
    public void onEvent(EvtShowBooksForSearchedAuthors event) {
        booksForAuthor = new ArrayList<>();
        StringBuilder authorName = new StringBuilder(event.getAuthor().getMediaAuthor().getFirstName());
        authorName.append(" ");
        authorName.append(event.getAuthor().getMediaAuthor().getLastName());

        ((View) ivBooksBackButton.getParent()).setVisibility(View.VISIBLE);


        //Offline search
        if (BookshelfApp.bookshelfAppSearchModel.mainSearchCategory.equals("library") && !BookshelfApp.isNetworkAvailable()) {
            // Media are matched on first and last name. For each media ID: local ebook and
            // audiobook together give two rows, differing in the seventh argument (false, then
            // true); an audiobook alone gives one row built from its own fields; an ebook alone
            // gives one; neither gives none. Example: three IDs, one in both formats and two
            // ebooks, give four rows.
            for (Integer mediaId : DBMediaAuthors.findMediaIDsByAuthorName(event.getAuthor().getMediaAuthor().getFirstName(), event.getAuthor().getMediaAuthor().getLastName())) {

                DBMedia media = DBMedia.findMediaById(mediaId);
                DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);
                DBBook book = DBBook.findBookByMediaID(mediaId);


                // The audiobook is checked first, so a media ID that has both formats yields the
                // ebook row and then the audio row.
                if (audioBook != null) {
                    if (book != null) {
                        BookSearchItem bookSearchItem = new BookSearchItem(mediaId, media.getBookId(), media.getTitle(),
                                authorName.toString(), media.getCoverURL(), true, false, book.isSubscribable(),
                                book.isPurchased(), book.isArchived(), book.isFavorite(), book.getSubscriptionIds(), book.isSample());
                        booksForAuthor.add(bookSearchItem);
                        BookSearchItem audioBookSearchItem = new BookSearchItem(mediaId, media.getBookId(), media.getTitle(),
                                authorName.toString(), media.getCoverURL(), true, true, book.isSubscribable(), book.isPurchased(),
                                book.isArchived(), book.isFavorite(), book.getSubscriptionIds(), book.isSample());
                        booksForAuthor.add(audioBookSearchItem);

                    } else {
                        BookSearchItem bookSearchItem = new BookSearchItem(mediaId, media.getBookId(), media.getTitle(),
                                authorName.toString(), media.getCoverURL(), true, true, audioBook.isSubscribable(), audioBook.isPurchased(),
                                DBAudioBook.isArchived(audioBook.getMediaId()), audioBook.isFavorite(), audioBook.getSubscriptionIds(), audioBook.isSample());
                        booksForAuthor.add(bookSearchItem);
                    }

                } else if (book != null) {
                    BookSearchItem bookSearchItem = new BookSearchItem(mediaId, media.getBookId(), media.getTitle(),
                            authorName.toString(), media.getCoverURL(), true, false, book.isSubscribable(), book.isPurchased(),
                            book.isArchived(), book.isFavorite(), book.getSubscriptionIds(), book.isSample());
                    booksForAuthor.add(bookSearchItem);
                }
            }
            showBooksForAuthor(booksForAuthor);

        } else if (rlBooksLayout.getVisibility() != View.VISIBLE) {
            SearchForAuthorTask searchForAuthorTask = new SearchForAuthorTask(event, this);
            // Each lookup gets a new single-thread executor.
            searchForAuthorTask.executeOnExecutor(Executors.newSingleThreadExecutor());
        }
    }



    /**
     * Needs an activity. Slides the books layout in from the current layout unless it is already
     * current. The first call, with no current layout yet, starts from the overview.
     */
    private void showBooksList(List<BookSearchItem> booksSearchList, AnimationDirection direction) {
        if (getActivity() == null)
            return;
        SearchResultBooksListAdapter searchResultBooksListAdapter = new SearchResultBooksListAdapter(getActivity(), R.layout.search_book_list_item, booksSearchList);
        lvBooks.setAdapter(searchResultBooksListAdapter);
        searchResultBooksListAdapter.notifyDataSetChanged();

        if (currentShownLayout == null)
            currentShownLayout = rlSearchResultsLayout;
        if (!currentShownLayout.equals(rlBooksLayout))
            switchViews(currentShownLayout, rlBooksLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * A null or empty list shows a toast and leaves the screen as it is.
     */
    private void showBooksForAuthor(List<BookSearchItem> booksForAuthorSearchList) {
        if (booksForAuthorSearchList != null && booksForAuthorSearchList.size() > 0) {
            rlAuthorsLayout.setVisibility(View.GONE);

            isBookOpenedFromAuthors = true;
            showBooksList(booksForAuthorSearchList, AnimationDirection.DIRECTION_LEFT);
        } else {
            Toast.makeText(getActivity(), getString(R.string.search_no_media_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always slides from the overview, whatever is currently on screen.
     */
    private void showAuthorsList(List<AuthorSearchObject> authors, AnimationDirection direction){

        SearchResultAuthorsListAdapter searchResultAuthorsListAdapter = new SearchResultAuthorsListAdapter(getActivity(), R.layout.search_authors_list_item, authors);
        lvAuthors.setAdapter(searchResultAuthorsListAdapter);
        searchResultAuthorsListAdapter.notifyDataSetChanged();

        switchViews(rlSearchResultsLayout, rlAuthorsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * A null list does nothing.
     */
    private void showQuotesList(List<DBQuote> quotes, AnimationDirection direction, boolean isQuoteSearchQuery) {

        if (quotes != null) {
            SearchResultQuotesListAdapter searchResultQuotesListAdapter = new SearchResultQuotesListAdapter(getActivity(), R.layout.search_quotes_list_item, quotes);
            lvQuotes.setAdapter(searchResultQuotesListAdapter);
            searchResultQuotesListAdapter.notifyDataSetChanged();

            lvQuotes.setVisibility(View.VISIBLE);
            if (currentShownLayout == null)
                currentShownLayout = rlSearchResultsLayout;

            // True marks a topic's quotes and shows the subtitle; quotesViewBackButton checks that
            // subtitle's visibility to choose its target.
            if (!isQuoteSearchQuery) {
                llQuotesSubtitle.setVisibility(View.GONE);
            } else {
                llQuotesSubtitle.setVisibility(View.VISIBLE);
            }
            switchViews(currentShownLayout, rlQuotesLayout, direction.getValue());
            rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter gets a copy of the topics, so later changes to the caller's list do not reach
     * it.
     */
    private void showTopicsQuotesList(List<DBQuoteTopic> topics) {
        SearchTopicsResultListAdapter searchTopicAdapter = new SearchTopicsResultListAdapter(getActivity(), R.layout.search_topic_list_item, new ArrayList<>(topics));
        lvTopics.setAdapter(searchTopicAdapter);
        searchTopicAdapter.notifyDataSetChanged();
    }

    /**
     * Loads the topic's quotes through QuoteTopic and opens them with the topic subtitle.
     */
    private void showQuotesForTopic(final DBQuoteTopic topic) {
        String topicTitle = "Quote Topic: " + topic.getName();
        tvQuotesSubtitle.setText(Utils.getSpannableText("Quote Topic: ", topicTitle, -1), TextView.BufferType.SPANNABLE);
        QuoteTopic actualTopic = new QuoteTopic(topic);
        List<DBQuote> quotesForTopic = actualTopic.getQuotesListForTopic();
        showQuotesList(quotesForTopic, AnimationDirection.DIRECTION_LEFT, true);
    }

    /**
     * Records TAGS and always slides in from the overview.
     */
    private void showTagsList(List<DBTagQuery> tags, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.TAGS;
        SearchResultTagListAdapter searchResultBooksListAdapter = new SearchResultTagListAdapter(getActivity(), R.layout.search_tag_list_item, tags);
        lvTags.setAdapter(searchResultBooksListAdapter);
        searchResultBooksListAdapter.notifyDataSetChanged();

        //Do the switching
        switchViews(rlSearchResultsLayout, rlTagsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * A tag was chosen. Its highlights open from the tags layout, which previousLayout records for
     * highlightsViewBackButton.
     */
    public void onEvent(EvtSearchTagsShowAnnotations event) {
        previousLayout = rlTagsLayout;
        List<DBAnnotation> tagHighlights = DBTagQuery.getHighlightsForTag(event.getTagId(), false);
        showHighlightsList(tagHighlights, previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    /**
     * Groups the tag's highlights by book. Example: highlights in books 5, 5 and 9 give two
     * entries, book 5 with two highlights and book 9 with one. HashMap order decides the order of
     * the rows.
     */
    public void onEvent(EvtShowBooksWithTagAnnotations event) {
        List<DBAnnotation> tagHighlights = DBTagQuery.getHighlightsForTag(event.getTag().getId(), false);
        Map<Integer, DBBook> booksWithTags = new HashMap<>();
        for (DBAnnotation annotation : tagHighlights) {
            booksWithTags.put(annotation.getBookID(), DBBook.findBookByBookID(annotation.getBookID()));
        }

        // Emptied in place and refilled, then remembered together with the tag for
        // showOnlyMyMarkupsResult.
        booksWithTagAnnotationList.clear();
        for (Map.Entry<Integer, DBBook> entry : booksWithTags.entrySet()) {
            List<DBAnnotation> booksWithTag = new ArrayList<>();
            for (DBAnnotation annotation : tagHighlights) {
                if (entry.getValue().getBookID() == annotation.getBookID()) {
                    booksWithTag.add(annotation);
                }
            }
            BooksWithTagAnnotations booksWithTagAnnotation = new BooksWithTagAnnotations(entry.getValue(), booksWithTag);
            booksWithTagAnnotationList.add(booksWithTagAnnotation);
        }
        // Stored before showing, so reopening the My Markups tab can bring this grouped view back.
        currentDBTagQuery = event.getTag();
        showBooksWithTagAnnotationsList(event.getTag(), booksWithTagAnnotationList);
    }

    /**
     * Opens one book's tag highlights; back returns to the per-book tag list.
     */
    public void onEvent(EvtShowTagAnnotationsForBook event) {
        previousLayout = rlBooksWithTagAnnotations;
        showHighlightsList(event.getTagAnnotationsList(), previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    /**
     * The previousLayout parameter shadows the field and does not change it.
     */
    private void showNotesList(List<DBAnnotation> notes, View previousLayout, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.NOTES;
        final SearchResultsNotesListAdapter adapter = new SearchResultsNotesListAdapter(getActivity(), R.layout.search_notes_list_item, notes);
        lvNotes.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Null means the slide starts from the overview.
        if (previousLayout == null)
            previousLayout = rlSearchResultsLayout;
        switchViews(previousLayout, rlNotesLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * Slides from whatever layout is current, unlike the flat lists, which take an explicit start
     * layout.
     */
    private void showBooksWithNotesList(List<BookWithContentObject> books, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.NOTES;
        final SearchResultBooksWithNotesListAdapter adapter = new SearchResultBooksWithNotesListAdapter(getActivity(), R.layout.search_book_with_content_list_item, books, searchPhraseTicket);
        lvBooksWithNotes.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Do the switching
        switchViews(currentShownLayout, rlBooksWithNotesLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * Opens one book's notes and records the per-book list as the place back returns to.
     */
    public void onEvent(EvtSearchResultShowNotesForBook event) {
        previousLayout = rlBooksWithNotesLayout;
        showNotesList(event.getNotesForBook(), previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    /**
     * Records HIGHLIGHTS. A null start layout falls back to the overview.
     */
    private void showHighlightsList(List<DBAnnotation> highlights, View previousLayout,
                                    AnimationDirection direction) {
        markupsTabState = MarkupsTabState.HIGHLIGHTS;
        final SearchResultsHighlightsListAdapter adapter = new SearchResultsHighlightsListAdapter(getActivity(), R.layout.search_highlights_list_item, highlights);
        lvHighlights.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (previousLayout == null)
            previousLayout = rlSearchResultsLayout;
        switchViews(previousLayout, rlHighlightsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * Grouped highlights also slide from the current layout.
     */
    private void showBooksWithHighlighsList(List<BookWithContentObject> books, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.HIGHLIGHTS;
        final SearchResultBooksWithHighlightsListAdapter adapter = new SearchResultBooksWithHighlightsListAdapter(getActivity(), R.layout.search_book_with_content_list_item, books, searchPhraseTicket);
        lvBooksWithHighlights.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Do the switching
        switchViews(currentShownLayout, rlBooksWithHighlightsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * Opens one book's highlights from the grouped list and records it as the place back returns
     * to.
     */
    public void onEvent(EvtSearchResultShowHighlightsForBook event) {
        previousLayout = rlBooksWithHighlightsLayout;
        List<DBAnnotation> highlights = event.getHighlightsForBook();
        showHighlightsList(highlights, previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    /**
     * Always slides from the tags layout, under a Tag: header.
     */
    private void showBooksWithTagAnnotationsList(DBTagQuery tag, List<BooksWithTagAnnotations> booksWithTagAnnotationList) {
        markupsTabState = MarkupsTabState.TAGS;
        SearchResultBooksWithTagAnnotations searchResultBooksWithContentListAdapter = new SearchResultBooksWithTagAnnotations(getActivity(), R.layout.search_book_with_content_list_item, booksWithTagAnnotationList, tag);
        TextView tvBooksWithTagAnnotationsSearchResultTitle = (TextView) searchView.findViewById(R.id.booksWithTagAnnotationsSearchResultTitleTextView);
        String headerSpan = "Tag: " + tag.getName();
        lvBooksWithTagAnnotations.setAdapter(searchResultBooksWithContentListAdapter);
        tvBooksWithTagAnnotationsSearchResultTitle.setText(Utils.getSpannableText("Tag: ", headerSpan, -1), TextView.BufferType.SPANNABLE);
        switchViews(rlTagsLayout, rlBooksWithTagAnnotations, AnimationDirection.DIRECTION_LEFT.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);

    }

    /**
     * Keeps only the matches whose blr starts with this book's ID.
     */
    public void showCurrentSearchBookContentResults(DBBook book, List<DBSearchContent> contentSearchList) {
        List<DBSearchContent> filteredContentSearchList = new ArrayList<>();
        for (DBSearchContent content : contentSearchList) {
            String blr = content.getBlr();
            String[] splitBLR = blr.split("\\|");
            // Example: a blr of 412|3|7 splits on | and its first part, 412, is numeric, so the
            // match stays when the book ID is 412. A non-numeric first part drops the match.
            if (StringUtils.isNumeric(splitBLR[0])) {
                int blrBookId = Integer.valueOf(splitBLR[0]);
                if (blrBookId == book.getBookID())
                    filteredContentSearchList.add(content);
            }
        }
        String contentMatchesForBook = getString(R.string.content_matches_for_x);
        contentMatchesForBook = String.format(contentMatchesForBook, book.getTitle());
        tvContentMatchesForBook.setText(contentMatchesForBook);
        String bookWithContentTitle = "Book: " + book.getTitle();
        tvBookWithContentTitle.setText(Utils.getSpannableText("Book: ", bookWithContentTitle, -1), TextView.BufferType.SPANNABLE);

        manageContentData(filteredContentSearchList, AnimationDirection.DIRECTION_LEFT, true);
        // When the content layout is hidden, it slides in from the recent and suggestion layout
        // rather than from currentShownLayout.
        if (rlBookContentLayout.getVisibility() != View.VISIBLE)
            switchViews(rlRecentAndSuggestionSearchLayout, rlBookContentLayout, AnimationDirection.DIRECTION_LEFT.getValue());
    }

    public void onEvent(EvtShowQuotesForTopic event) {
        showQuotesForTopic(event.getTopic());
    }

    /**
     * onEvent runs on the posting thread. mainBackButton also calls this directly.
     */
    public void onEvent(EvtHideSearchFragment event) {
        hideKeyboard();
        // Hides the fragment without removing it, so its views and results stay for the next show.
        getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
    }

    /**
     * Flat list of all matches. It syncs the in-view toggle, hides the per-book caption and slides
     * the content layout in, then fills the list only if there are matches.
     */
    private void showBookContentList(List<DBSearchContent> contentSearchList, AnimationDirection direction) {
        tbtnBookContentStateInContentView.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        tvContentMatchesForBook.setVisibility(View.GONE);

        if (currentShownLayout == null)
            currentShownLayout = rlSearchResultsLayout;
        switchViews(currentShownLayout, rlBookContentLayout, direction.getValue());

        if (contentSearchList != null && contentSearchList.size() > 0)
            manageContentData(contentSearchList, direction, false);

        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * Needs a search ticket and a list; without them nothing changes.
     */
    private void manageContentData(List<DBSearchContent> contentSearchList, AnimationDirection direction, boolean isItemSelected) {
        if (searchPhraseTicket != null && contentSearchList != null) {
            setBookContentAdapter(contentSearchList, false);

            if (currentShownLayout == null)
                currentShownLayout = rlSearchResultsLayout;

            // For a single book it shows the book subtitle and checks the Content tab if needed.
            // The flag set by the show-book-content event keeps that check from replacing the
            // list.
            if (isItemSelected) {
                bookContentSubtitle.setVisibility(View.VISIBLE);
                if (!rbContentResults.isChecked())
                    rgSearchTypeCategories.check(R.id.searchContent);
            } else
                bookContentSubtitle.setVisibility(View.GONE);

            // Ends by sliding the flat list in over the grouped one.
            switchContentViews(lvBooksWithContent, lvBookContent, direction.getValue());
        }
    }

    /**
     * The adapter gets a CopyOnWriteArrayList copy of the list and the hosting activity cast to
     * MainActivity4, so the host activity must be of that type.
     */
    private void setBookContentAdapter(List<DBSearchContent> contentSearchList, boolean shouldShowShortListResults) {
        CopyOnWriteArrayList<DBSearchContent> threadSafeArrayList = new CopyOnWriteArrayList<DBSearchContent>(contentSearchList);
        SearchResultBookContentListAdapter searchResultBookContentListAdapter = new SearchResultBookContentListAdapter((MainActivity4) getActivity(), R.layout.search_book_content_list_item, threadSafeArrayList, searchPhraseTicket);
        if (shouldShowShortListResults) {
            lvShortContentResults.setAdapter(searchResultBookContentListAdapter);

        } else {
            lvBookContent.setAdapter(searchResultBookContentListAdapter);
        }
        searchResultBookContentListAdapter.notifyDataSetChanged();
    }

    /**
     * Grouped counterpart of showBookContentList. It syncs the toggle, slides the content layout
     * in, and fills it only when there are groups.
     */
    private void showBooksWithContentList(List<BookWithContentObject> contentSearchList, AnimationDirection direction) {
        tbtnBookContentStateInContentView.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        if (currentShownLayout == null)
            currentShownLayout = rlSearchResultsLayout;
        switchViews(currentShownLayout, rlBookContentLayout, direction.getValue());

        if (contentSearchList != null && contentSearchList.size() > 0)
            manageBooksWithContent(contentSearchList, direction);

        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * A null list gives an empty adapter.
     */
    private void manageBooksWithContent(List<BookWithContentObject> contentSearchList, AnimationDirection direction) {
        CopyOnWriteArrayList<BookWithContentObject> threadSafeArrayList;
        if (contentSearchList != null) {
            threadSafeArrayList = new CopyOnWriteArrayList<BookWithContentObject>(contentSearchList);
        } else {
            threadSafeArrayList = new CopyOnWriteArrayList<BookWithContentObject>();
        }
        SearchResultBooksWithContentListAdapter searchResultBooksWithContentListAdapter = new SearchResultBooksWithContentListAdapter(getActivity(), R.layout.search_book_with_content_list_item, threadSafeArrayList);
        lvBooksWithContent.setAdapter(searchResultBooksWithContentListAdapter);
        searchResultBooksWithContentListAdapter.notifyDataSetChanged();
        // The static selectedItemIndex of the adapter is restored as the list position when it is
        // in range. Example: index 4 with 6 books scrolls to the fifth row; index 6 with 6 books
        // leaves the list at the top.
        if (contentSearchList != null && SearchResultBooksWithContentListAdapter.selectedItemIndex < contentSearchList.size())
            lvBooksWithContent.setSelection(SearchResultBooksWithContentListAdapter.selectedItemIndex);

        bookContentSubtitle.setVisibility(View.GONE);
        switchContentViews(lvBookContent, lvBooksWithContent, direction.getValue());
    }



    /**
     * Clears adapters before lists. Result lists are replaced with new empty ones (the tag
     * annotation list is emptied in place), so every list is non-null after this call.
     */
    private void clearCollections (){

        // Adapters are emptied while they still hold the old lists.
        this.clearListAdapters();

        if (bookList != null){
            bookList = new ArrayList<BookSearchItem>();
        }
        else {
            bookList = new ArrayList<BookSearchItem>();
        }

        if (quotesList != null){
            quotesList = new ArrayList<DBQuote>();
        }
        else {
            quotesList = new ArrayList<DBQuote>();
        }

        if (authorsList != null){
            authorsList = new ArrayList<AuthorSearchObject>();
        }
        else{
            authorsList = new ArrayList<AuthorSearchObject>();
        }

        if (bookContentList != null){
            bookContentList = new ArrayList<DBSearchContent>();
        }
        else{
            bookContentList = new ArrayList<DBSearchContent>();
        }

        if (bookWithContentObjectList != null){
            bookWithContentObjectList = new ArrayList<BookWithContentObject>();
        }
        else{
            bookWithContentObjectList = new ArrayList<BookWithContentObject>();
        }

        if (topicsQuotesList != null){
            topicsQuotesList = new ArrayList<DBQuoteTopic>();
        }
        else{
            topicsQuotesList = new ArrayList<DBQuoteTopic>();
        }

        if (tagsList != null){
            tagsList = new ArrayList<DBTagQuery>();
        }
        else{
            tagsList = new ArrayList<DBTagQuery>();
        }

        if (notesList != null){
            notesList = new ArrayList<DBAnnotation>();
        }
        else{
            notesList = new ArrayList<DBAnnotation>();
        }

        if (highlightsList != null){
            highlightsList = new ArrayList<DBAnnotation>();
        }
        else{
            highlightsList = new ArrayList<DBAnnotation>();
        }

        if (booksWithTagAnnotationList != null){
            booksWithTagAnnotationList.clear();
        }
        else{
            booksWithTagAnnotationList = new ArrayList<BooksWithTagAnnotations>();
        }

        if (booksWithNotesList != null){
            booksWithNotesList = new ArrayList<BookWithContentObject>();
        }
        else{
            booksWithNotesList = new ArrayList<BookWithContentObject>();
        }

        if (booksWithHighlightsList != null){
            booksWithHighlightsList = new ArrayList<BookWithContentObject>();
        }
        else{
            booksWithHighlightsList = new ArrayList<BookWithContentObject>();
        }
    }

    /**
     * Called with the number of rows beyond the short list. Zero or a negative value hides the
     * view.
     */
    private void showOrHideArrowImage(View view, int count){
        if (count > 0)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Redraws from whatever the shared model still holds, with its phrase put back into the field
     * and the ticket.
     */
    public void onEventMainThread(EvtShowLAstSearchResults evtShowLAstSearchResults){
        etSearchField.setText(BookshelfApp.bookshelfAppSearchModel.searchPhrase);
        etSearchField.setSelection(etSearchField.getText().length());
        searchPhraseTicket = etSearchField.getText().toString();
        showSearchResults();
        shouldPerformSearchOnChangeSearchDestination = true;
    }

    /**
     * A null event or an empty phrase only sets the flag and starts no search.
     */
    public void onEventMainThread (EvtPerformSearchV4 evtPerformSearch){
        if (evtPerformSearch != null) {
            if (evtPerformSearch.getSearchPhrase() != null) {
                if (evtPerformSearch.getSearchPhrase().length() != 0) {
                    etSearchField.setText(evtPerformSearch.getSearchPhrase());
                    etSearchField.setSelection(etSearchField.getText().length());
                    performedCorrectTypeOfSearch(evtPerformSearch.getSearchPhrase());
                }
            }
        }
        shouldPerformSearchOnChangeSearchDestination = true;
    }

    /**
     * Loads the saved files into the shared model, puts the saved phrase into the field and the
     * model, and draws the results.
     */
    public void onEventMainThread(EvtDisplayLastSerializedSearchV4 evtDisplayLastSerializedSearchV4){

        SearchMetadata metadata = deserializeLastSavedOnlineServerSearchResults();

        etSearchField.setText(metadata.searchPhrase);
        etSearchField.setSelection(etSearchField.getText().length());
        searchPhraseTicket = etSearchField.getText().toString();
        BookshelfApp.bookshelfAppSearchModel.searchPhrase = etSearchField.getText().toString();
        showSearchResults();
        // Cleared after drawing.
        BookshelfApp.shouldDisplaySerializedSearchResults = false;
        shouldPerformSearchOnChangeSearchDestination = true;
    }

    /**
     * Download state changed, so every result adapter that exists is redrawn.
     */
    public void onEventMainThread (EvtEBookDownloaded evtEBookDownloaded){
        notifyDataSetChanegedForMultipleListAdapters();
    }

    /**
     * Each cast assumes the list holds the adapter type that its show method sets.
     */
    private void notifyDataSetChanegedForMultipleListAdapters(){
        if (lvBooks.getAdapter() != null){
            ((SearchResultBooksListAdapter)lvBooks.getAdapter()).notifyDataSetChanged();
        }
        if (lvShortTitleResults.getAdapter() != null){
            ((SearchResultBooksListAdapter)lvShortTitleResults.getAdapter()).notifyDataSetChanged();
        }
        if (lvBookContent.getAdapter() != null){
            ((SearchResultBookContentListAdapter)lvBookContent.getAdapter()).notifyDataSetChanged();
        }
        if (lvShortContentResults.getAdapter() != null){
            ((SearchResultBookContentListAdapter)lvShortContentResults.getAdapter()).notifyDataSetChanged();
        }
        if (lvBooksWithContent.getAdapter() != null){
            ((SearchResultBooksWithContentListAdapter)lvBooksWithContent.getAdapter()).notifyDataSetChanged();
        }
        if (lvShortBooksWithContentResults.getAdapter() != null){
            ((SearchResultBooksWithContentListAdapter)lvShortBooksWithContentResults.getAdapter()).notifyDataSetChanged();
        }
        if (lvNotes.getAdapter() != null){
            ((SearchResultsNotesListAdapter)lvNotes.getAdapter()).notifyDataSetChanged();
        }
        if (lvHighlights.getAdapter() != null){
            ((SearchResultsHighlightsListAdapter)lvHighlights.getAdapter()).notifyDataSetChanged();
        }
        if (lvTopics.getAdapter() != null){
            ((SearchTopicsResultListAdapter)lvTopics.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * onEvent runs on the posting thread. The phrase moves to the end of
     * SearchService.recentSearchList, which fillRecentSearchLayout shows first.
     */
    public void onEvent(EvtPerformSearchFromRecentSearchList evtPerformSearch) {

        if (evtPerformSearch.getSearchPhrase() != null) {
            if (evtPerformSearch.getSearchPhrase().length() > 0) {

                etSearchField.setText(evtPerformSearch.getSearchPhrase());
                etSearchField.setSelection(etSearchField.getText().length());

                // The phrase must already be in the list, because remove takes the index that
                // indexOf returns. Example: [a, b, c] with a tapped becomes [b, c, a].
                SearchService.recentSearchList.remove(SearchService.recentSearchList.indexOf(evtPerformSearch.getSearchPhrase()));
                SearchService.recentSearchList.add(evtPerformSearch.getSearchPhrase());

                performedCorrectTypeOfSearch(evtPerformSearch.getSearchPhrase());
            }
        }
    }

    /**
     * Also called directly by showSearchResults. A write error is only printed.
     */
    public void onEventMainThread(EvtSaveRecentlySearchResult evtSaveRecentlySearchResult){

        try {
            recentSearchesSaveToFile();
        }catch (Exception exc){
            exc.printStackTrace();
        }
    }

    /**
     * The finished handlers store their event on the shared model, where showSearchResults reads
     * it, and then count the latch down.
     */
    public void onEventMainThread (EvtSearchOnLocalQuotesFinished evtSearchOnLocalQuotesFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished = evtSearchOnLocalQuotesFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalTopicsQuotesFinished evtSearchOnLocalTopicsQuotesFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished = evtSearchOnLocalTopicsQuotesFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalBookTitlesFinished evtSearchOnLocalBookTitlesFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalBookTitlesFinished = evtSearchOnLocalBookTitlesFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    /**
     * The author-book and subject handlers only count the latch down; they store nothing.
     */
    public void onEventMainThread (EvtSearchOnLocalBookAuthorsFinished evtSearchOnLocalBookAuthorsFinished){
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalBookSubjectsFinished evtSearchOnLocalBookSubjectsFinished){
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalMediaAuthorsFinished evtSearchOnLocalMediaAuthorsFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalMediaAuthorsFinished = evtSearchOnLocalMediaAuthorsFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalTagsFinished evtSearchOnLocalTagsFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished = evtSearchOnLocalTagsFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalNotesFinished evtSearchOnLocalNotesFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished = evtSearchOnLocalNotesFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalHighlightsFinished evtSearchOnLocalHighlightsFinished){
        BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished = evtSearchOnLocalHighlightsFinished;
        checkIfLocalSearchResultCanBeShown();
    }

    // Shows the results once every pending local search has reported back
    private void checkIfLocalSearchResultCanBeShown (){
        // With no latch, as during an online search or after results were shown, completions
        // change nothing.
        if (cdlOfflineSearch != null) {
            cdlOfflineSearch.countDown();
            if (cdlOfflineSearch.getCount() == 0) {
                // Dropped before showing, so later completions cannot draw the results a second
                // time.
                cdlOfflineSearch = null;
                showSearchResults();
            }
        }
    }

    /**
     * Stored first, because showSearchResults reads the results from the shared model.
     */
    public void onEventMainThread (EvtOnlineServerSearchResults evtOnlineServerSearchResults){
        BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults = evtOnlineServerSearchResults;
        showSearchResults();
    }

    /**
     * Suggestions for the text typed so far.
     */
    public void onEventMainThread (EvtSearchSuggestionResultsV4 evtSearchSuggestionResults){
        showSuggestionResults(evtSearchSuggestionResults);
    }

    public void onEventMainThread (EvtSendScripturesLinkFromSearch evtSendScripturesLinkFromSearch){
        showScripturesResult(evtSendScripturesLinkFromSearch);
    }

    /**
     * Read when a result row is tapped, after showSearchResults has copied the phrase.
     */
    public static String getAnalyticsSearchPhraseForClickOnSearchResultItem (){
        return analyticsSearchPhraseForClickOnSearchResultItem;
    }

    /**
     * Draws every category from the shared search model.
     */
    private void showSearchResults (){

        // A cancelled search stops here, so results that arrive late are not drawn.
        if (isSearchCanceled == true)
            return;

        // Copied only when a search phrase was recorded by performedCorrectTypeOfSearch.
        if (this.analyticsSearchPhrase != null) {
            analyticsSearchPhraseForClickOnSearchResultItem = new String(this.analyticsSearchPhrase);
        }

        // Online with server results, titles, authors and content come from the server, and a
        // missing list becomes an empty one.
        if (BookshelfApp.isNetworkAvailable() == true && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null) {
            if (BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList() != null)
                setSearchBookTitlesResults(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList());
            else setSearchBookTitlesResults(new ArrayList<BookSearchItem>());
            if (BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList() != null)
                setSearchAuthorsResults(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList());
            else setSearchAuthorsResults(new ArrayList<AuthorSearchObject>());
            // The content setter accepts null lists and hides the panel for them.
            setSearchBookContentResults(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookContentList(), BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookWithContentObjectList());

            BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getTopicsList();

            // Saved with searchTorvoTro true; a later EvtDisplayLastSerializedSearchV4 restores
            // it.
            serializeCurrentOnlineServerSearchResults(etSearchField.getText().toString(), true);
        }

        // Offline in My Library, titles and authors come from the finished events, and content
        // from the lists the index listeners filled.
        if (BookshelfApp.bookshelfAppSearchModel.mainSearchCategory != null) {
            if (BookshelfApp.bookshelfAppSearchModel.mainSearchCategory.equals("library") == true && BookshelfApp.isNetworkAvailable() == false) {
                if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalBookTitlesFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalBookTitlesFinished.getFoundBooks() != null) {
                    setSearchBookTitlesResults(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalBookTitlesFinished.getFoundBooks());
                } else
                    setSearchBookTitlesResults(new ArrayList<BookSearchItem>());
                if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalMediaAuthorsFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalMediaAuthorsFinished.getAuthors() != null) {
                    setSearchAuthorsResults(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalMediaAuthorsFinished.getAuthors());
                } else setSearchAuthorsResults(new ArrayList<AuthorSearchObject>());

                setSearchBookContentResults(bookContentList, bookWithContentObjectList);
            }
        }

        // Quotes need both the quotes event and the topics event together with their lists;
        // otherwise empty lists hide the panel.
        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished != null
                && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished.getFoundQuotes() != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished.getTopicsList() != null) {
            setSearchQuotesResults(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished.getFoundQuotes(), BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished.getTopicsList());
        }
        else {
            setSearchQuotesResults(new ArrayList<DBQuote>(), new ArrayList<DBQuoteTopic>());
        }

        // Tags, notes and highlights each fall back to empty lists when their event or its lists
        // are missing.
        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished.getTagList() != null) {
            setSearchTagsData(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished.getTagList());
        }else
            setSearchTagsData(new ArrayList<DBTagQuery>());

        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getNotesList() != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getBookWithNotesList() != null) {
            setSearchNotesData(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getNotesList(), BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getBookWithNotesList());
        }else
            setSearchNotesData(new ArrayList<DBAnnotation>(), new ArrayList<BookWithContentObject>());


        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getHighlightsList() != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getBooksWithHighlightsList() != null) {
            setSearchHighlightsData(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getHighlightsList(), BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getBooksWithHighlightsList());
        }else
            setSearchHighlightsData(new ArrayList<DBAnnotation>(), new ArrayList<BookWithContentObject>());


        // The overview and the tabs become visible and the recent list is hidden.
        rlSearchResultsLayout.setVisibility(View.VISIBLE);
        rgSearchTypeCategories.setVisibility(View.VISIBLE);
        rlRecentSearchLayout.setVisibility(View.GONE);

        // setChecked fires showAllResults through the tab listener, but on a button that is
        // already checked it does nothing, so that case calls showAllResults directly.
        if (rbAllResults.isChecked() == true)
            showAllResults();
        else rbAllResults.setChecked(true);

        // The ticket is added to the recent list and the file is written straight away.
        SearchService.addRecentSearchPhrase(searchPhraseTicket);
        onEventMainThread(new EvtSaveRecentlySearchResult(searchPhraseTicket));

        // Only now may the next search start and the progress view hide.
        isPerformingSearch = false;
        progressDialogLayout.setVisibility(View.GONE);

        // Logs the phrase, the mode, the scope and the current results for analytics.
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCH(this.analyticsSearchPhrase, anakyticsIsSearchOnline, analyticsSearchInMyLibrary, BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults, BookshelfApp.bookshelfAppSearchModel, bookWithContentObjectList);
    }



    /**
     * Handles a suggestion result.
     */
    private void showSuggestionResults(EvtSearchSuggestionResultsV4 evt){
        // Suggestions are dropped while the progress view is up, so a running search keeps the
        // recent list on screen.
        if(evt== null || progressDialogLayout.getVisibility()==View.VISIBLE)
        {
            switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
            return;
        }

        //Reference Layout
        if(evt.getReferenseSuggestionList() != null && evt.getReferenseSuggestionList().size() > 0) {
            llReferencesSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedReferences(evt.getReferenseSuggestionList());
        }else{
            llReferencesSuggestionLayout.setVisibility(View.GONE);
        }

        if(evt.getAuthorsSuggestionList() != null && evt.getAuthorsSuggestionList().size() > 0){
            llAuthorsSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedAuthors(evt.getAuthorsSuggestionList());
        }else{
            llAuthorsSuggestionLayout.setVisibility(View.GONE);
        }

        if(evt.getTitlesSuggestionList() != null && evt.getTitlesSuggestionList().size() > 0){
            llTitlesSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedTitles(evt.getTitlesSuggestionList());
        }else{
            llTitlesSuggestionLayout.setVisibility(View.GONE);
        }

        if(evt.getTopicsSuggestionList() != null && evt.getTopicsSuggestionList().size() > 0){
            llTopicsSuggestionLayout.setVisibility(View.VISIBLE);
            setSuggestedTopics(evt.getTopicsSuggestionList());
        }else{
            llTopicsSuggestionLayout.setVisibility(View.GONE);
        }

        //if no suggestion is found then show recent search layout
        if(llReferencesSuggestionLayout.getVisibility()!= View.VISIBLE
                && llAuthorsSuggestionLayout.getVisibility()!= View.VISIBLE
                && llTitlesSuggestionLayout.getVisibility()!= View.VISIBLE
                && llTopicsSuggestionLayout.getVisibility()!= View.VISIBLE){
            // None of the four groups had entries, so the recent list comes back; otherwise
            // suggestions replace it.
            switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout,rlRecentSearchLayout);
        }else{
            switchBetweenRecentSearchViewAndSuggestionView(rlRecentSearchLayout,rlSuggestionLayout);
        }

    }

    /**
     * Fills the scripture panel on the results overview. The last adapter argument is true here
     * and false for the suggestion list.
     */
    private void showScripturesResult(EvtSendScripturesLinkFromSearch evt){
        if(evt.getReferenseSuggestionList() != null && evt.getReferenseSuggestionList().size() > 0) {
            SuggestionReferenceListAdapter refenrenceAdapter = new SuggestionReferenceListAdapter(getActivity(), R.layout.suggestion_item_layout,
                    evt.getReferenseSuggestionList(),true);

            lvReferenceResult.setAdapter(refenrenceAdapter);
            refenrenceAdapter.notifyDataSetChanged();
            searchScriptureViewResults.setVisibility(View.VISIBLE);
        }else{
            searchScriptureViewResults.setVisibility(View.GONE);
        }
    }

    /**
     * Each suggestion group gets a new adapter over the event's list.
     */
    private void setSuggestedReferences(List<Map.Entry<String, SuggestionData>> evt){
        SuggestionReferenceListAdapter refenrenceAdapter = new SuggestionReferenceListAdapter(getActivity(), R.layout.suggestion_item_layout, evt,false);
        lvReferenceSuggestion.setAdapter(refenrenceAdapter);
        refenrenceAdapter.notifyDataSetChanged();
    }

    /**
     * Authors, titles and topics share SuggestionServerListAdapter and the same row layout.
     */
    private void setSuggestedAuthors(List<String> evt){
        SuggestionServerListAdapter adapter = new SuggestionServerListAdapter(getActivity(),R.layout.suggestion_item_layout,evt);
        lvAuthorsSuggestion.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setSuggestedTitles(List<String> evt){
        SuggestionServerListAdapter adapter = new SuggestionServerListAdapter(getActivity(),R.layout.suggestion_item_layout,evt);
        lvTitlesSuggestion.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setSuggestedTopics(List<String> evt){
        SuggestionServerListAdapter adapter = new SuggestionServerListAdapter(getActivity(),R.layout.suggestion_item_layout,evt);
        lvTopicsSuggestion.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * The first argument is hidden and the second shown, with no animation.
     */
    private void switchBetweenRecentSearchViewAndSuggestionView(View hiddenView, View visibleView){
        hiddenView.setVisibility(View.GONE);
        visibleView.setVisibility(View.VISIBLE);
    }


    /**
     * Without a focused view it toggles the keyboard in forced mode; otherwise it asks to show the
     * keyboard for the focused view.
     */
    private void showKeyboard(){
        if(getActivity()!=null)
        {
            if (getActivity().getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                imm.showSoftInput(getActivity().getCurrentFocus(), 0);
            }
        }
    }
    /**
     * Deferred 300 ms on a Handler bound to the calling thread's looper, so it must be called from
     * a thread that has one, such as the main thread. The activity may be gone by then, hence the
     * check.
     */
    private void hideKeyboard(){
        Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null)
                {
                    if (getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
        },300);
    }


    // Refresh the filter icon when connectivity changes
    public void onEventMainThread(EvtNetworkStatusChanged event) {
        // Online or offline changes whether the filter icon shows.
        showOrHideFilterPopupIcon();
    }

    /**
     * Static entry point for a result row.
     */
    public static void openBookInfoPopup(int mediaId, Class mediaType, boolean isAudioBook, String  description){
        // With no server result held, the local info screen opens, but only when the media is in
        // the database.
        if(ServerSearchResult.ngServerSearchResult== null){
            DBMedia dbMedia = DBMedia.findMediaById(mediaId);
            if(dbMedia != null){
                EventBus.getDefault().post(new EvtOpenBookInfoScreen(!isAudioBook,mediaId));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,dbMedia,!isAudioBook);
            }

            return;
        }

        //Searching the media in ServerSearchResult
        NgSearchMediaTitleMatch ngMediaTitle = null;
        // The item is looked up in the server's title matches, then in the author's title matches,
        // then in the content matches. DBMedia.class matches on media ID, DBBook.class on the
        // ebook's book ID, and any other class matches nothing.
        for(NgSearchMediaTitleMatch ngTitle : ServerSearchResult.ngServerSearchResult.getMediaTitleMatches()){
            if(mediaType==DBMedia.class){
                if(ngTitle!= null && ngTitle.getMediaId()==mediaId){
                    ngMediaTitle = ngTitle;
                    break;
                }
            }else if(mediaType==DBBook.class){
                if(ngTitle!= null && ngTitle.getEbook()!=null
                        && ngTitle.getEbook().getBookId()==mediaId){
                    ngMediaTitle = ngTitle;
                    break;
                }
            }

        }

        // The author list is searched only when the title matches gave nothing.
        if(ngMediaTitle == null){
            if(ServerSearchResult.ngTitleMatchesForAuthor!=null){
                //search the media in author search list
                for(NgSearchMediaTitleMatch ngTitle : ServerSearchResult.ngTitleMatchesForAuthor.getMedia()){
                    if(mediaType==DBMedia.class){
                        if(ngTitle!= null && ngTitle.getMediaId()==mediaId){
                            ngMediaTitle = ngTitle;
                            break;
                        }
                    }else if(mediaType==DBBook.class){
                        if(ngTitle!= null && ngTitle.getEbook()!=null
                                && ngTitle.getEbook().getBookId()==mediaId){
                            ngMediaTitle = ngTitle;
                            break;
                        }
                    }

                }
            }
        }

        // A title match is turned into local model objects for a DiscoveryItem: a DBMedia, its
        // authors, a DBBook or DBAudioBook depending on isAudioBook, genres, categories and the
        // wish-list JSON.
        if(ngMediaTitle != null) {
            DBMedia dbMedia = new DBMedia();
            dbMedia.setBookId(ngMediaTitle.getBookId());
            dbMedia.setCoverGridURL(ngMediaTitle.getCover().getDetailUrl());
            dbMedia.setCoverListURL(ngMediaTitle.getCover().getThumbnailUrl());
            dbMedia.setCoverThumbnailURL(ngMediaTitle.getCover().getThumbnailUrl());
            dbMedia.setCoverURL(ngMediaTitle.getCover().getFullUrl());
            if(ngMediaTitle.getDescription()!=null){
                dbMedia.setMediaDescription(ngMediaTitle.getDescription());
            }else{
                dbMedia.setMediaDescription("");
            }

            dbMedia.setMediaId(ngMediaTitle.getMediaId());
            dbMedia.setTitle(ngMediaTitle.getTitle());

            // Each author is tagged with the media ID of the match.
            List<DBMediaAuthors> dbMediaAuthors = new ArrayList<>();
            for(NgSearchResultAuthor author : ngMediaTitle.getAuthors()){
                DBMediaAuthors dbAuthor = new DBMediaAuthors();
                dbAuthor.setMediaId(ngMediaTitle.getMediaId());
                dbAuthor.setFirstName(author.getFirstName());
                dbAuthor.setLastName(author.getLastName());
                dbMediaAuthors.add(dbAuthor);
            }

            NgSearchEbook ngeBook = ngMediaTitle.getEbook();
            NgSearchAudioBook ngAudio = ngMediaTitle.getAudiobook();

            DBBook dbBook = new DBBook();
            DBAudioBook dbAudioBook = new DBAudioBook();
            // When an ebook is wanted but the match has none, nothing is opened and nothing is
            // logged.
            if(!isAudioBook) {
                if(ngeBook == null){
                    return;
                }
                // Built books are marked archived. Together with isAudioBook on the other branch,
                // this makes the fourth DiscoveryItem argument true on both branches.
                dbBook.setArchived(true);
                dbBook.setAuthor("");
                dbBook.setBookDescription(ngMediaTitle.getDescription());
                dbBook.setBookID((int) ngeBook.getBookId());
                dbBook.setCoverGridURL(ngMediaTitle.getCover().getDetailUrl());
                dbBook.setCoverListURL(ngMediaTitle.getCover().getThumbnailUrl());
                dbBook.setCoverURL(ngMediaTitle.getCover().getFullUrl());
                dbBook.setCreated(new Date());
                dbBook.setDeleted(false);
                dbBook.setFavorite(ngeBook.getUserInfo().isFavorite());
                dbBook.setFeatured(false);

                dbBook.setInLibrary(ngeBook.getUserInfo().isInLibrary());
                dbBook.setMediaId(ngMediaTitle.getMediaId());
                dbBook.setPrice(ngeBook.getPrice());
                dbBook.setProductURL(ngeBook.getProductUrl());
                //Subscrition related Changes
                dbBook.setSubscribed(ngeBook.getUserInfo().isSubscribed());
                dbBook.setSubscribable(ngeBook.getUserInfo().isSubscribable());
                dbBook.setSku(ngMediaTitle.getEbook().getSku());
                dbBook.setPurchased(ngMediaTitle.getEbook().getUserInfo().isPurchased());
                dbBook.setSample(ngeBook.getUserInfo().isSample());
                dbBook.setSampleAvailable(ngeBook.isSampleAvailable());
                dbBook.setCanBuyNow(ngeBook.getUserInfo().isCanBuyNow());

                // Plan IDs are kept as strings, whatever type the server used.
                List<String> lstSubIds = new ArrayList<>();

                for (Object id : ngMediaTitle.getEbook().getSubscriptionPlanIds()) {
                    lstSubIds.add(id.toString());
                }
                dbBook.setSubscriptionIds(lstSubIds);
            }else {

                dbAudioBook.setAuthor("");
                dbAudioBook.setFavorite(ngAudio.getUserInfo().isFavorite());

                dbAudioBook.setInLibrary(ngAudio.getUserInfo().isInLibrary());
                dbAudioBook.setMediaId(ngMediaTitle.getMediaId());
                dbAudioBook.setPrice(ngAudio.getPrice());
                dbAudioBook.setProductURL(ngAudio.getProductUrl());
                //Subscrition related Changes
                dbAudioBook.setSubscribed(ngAudio.getUserInfo().isSubscribed());
                dbAudioBook.setSubscribable(ngAudio.getUserInfo().isSubscribable());
                dbAudioBook.setSku(ngMediaTitle.getAudiobook().getSku());
                dbAudioBook.setPurchased(ngMediaTitle.getAudiobook().getUserInfo().isPurchased());
                dbAudioBook.setSample(ngAudio.getUserInfo().isSample());
                dbAudioBook.setSampleAvailable(ngAudio.isSampleAvailable());

                List<String> lstSubIds = new ArrayList<>();

                for (Object id : ngMediaTitle.getAudiobook().getSubscriptionPlanIds()) {
                    lstSubIds.add(id.toString());
                }
                dbAudioBook.setSubscriptionIds(lstSubIds);
                dbAudioBook.setCanBuyNow(ngAudio.getUserInfo().isCanBuyNow());
            }

            // Topics become DBGenre objects and categories become DBCategory objects, each
            // carrying the server ID.
            List<DBGenre> dbGenres = new ArrayList<>();
            for(NgSearchMediaTitleMatch.Topic topic : ngMediaTitle.getTopics()){
                DBGenre genre = new DBGenre();
                genre.setDescription(topic.getDescription());
                genre.setName(topic.getName());
                genre.setServerID(topic.getId());
                dbGenres.add(genre);
            }

            ArrayList<DBCategory> dbCategories= new ArrayList<>();
            for(Category category : ngMediaTitle.getCategories()){
                DBCategory dbCategory = new  DBCategory();
                dbCategory.setCategoryDescription(category.getDescription());
                dbCategory.setCategoryId((int)category.getId());
                dbCategory.setMediaId(ngMediaTitle.getMediaId());
                dbCategory.setName(category.getName());
                dbCategories.add(dbCategory);
            }

            // A failed JSON build leaves jsonObject null, and the item still opens.
            JSONObject jsonObject = null;
            try{
                String jsonStr = MediaForWishList.jsonFromNgSearchMediaTitleMatch(ngMediaTitle);
                jsonObject = new JSONObject(jsonStr);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // Each field is taken from the audiobook or from the ebook, following isAudioBook.
            DiscoveryItem discoveryItem = new DiscoveryItem(dbMedia,dbMediaAuthors,isAudioBook? dbAudioBook : dbBook,isAudioBook || dbBook.isArchived(),isAudioBook? dbAudioBook.isFavorite():dbBook.isFavorite(),isAudioBook,isAudioBook? dbAudioBook.isSubscribable():dbBook.isSubscribable(),-1,dbGenres,dbCategories, isAudioBook? dbAudioBook.isInLibrary():dbBook.isInLibrary(), isAudioBook?dbAudioBook.getSku():dbBook.getSku(), jsonObject, isAudioBook? dbAudioBook.isPurchased():dbBook.isPurchased(), isAudioBook? dbAudioBook.isSample():dbBook.isSample(), isAudioBook? dbAudioBook.isSampleAvailable(): dbBook.isSampleAvailable(), isAudioBook? dbAudioBook.getPrice(): dbBook.getPrice(),  isAudioBook? dbAudioBook.canBuyNow() : dbBook.canBuyNow());
            // A description from the caller replaces the one from the server.
            if(description!= null)
                discoveryItem.getMedia().setMediaDescription(description);
            EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItem));
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,discoveryItem.getMedia(),!isAudioBook);
        }else{
            //search the media in MediaMatches of Content
            NgSearchMediaContentMatches ngMediaContent = null;
            // Reached only when neither title list gave a match.
            for(NgSearchMediaContentMatches ngMedia : ServerSearchResult.ngServerSearchResult.getMediaContentMatches()){
                if(mediaType==DBMedia.class){
                    if(ngMedia!= null && ngMedia.getMediaId()==mediaId){
                        ngMediaContent = ngMedia;
                        break;
                    }
                }else if(mediaType==DBBook.class){
                    if(ngMedia!= null && ngMedia.getEbook()!= null
                            && ngMedia.getEbook().getBookId()==mediaId){
                        ngMediaContent = ngMedia;
                        break;
                    }
                }
            }

            // Content matches always build an ebook, and isAudioBook only affects the analytics
            // flag.
            if(ngMediaContent != null){
                DBMedia dbMedia = new DBMedia();
                dbMedia.setBookId((int)ngMediaContent.getBookId());
                dbMedia.setCoverGridURL(ngMediaContent.getCover().getDetailUrl());
                dbMedia.setCoverListURL(ngMediaContent.getCover().getThumbnailUrl());
                dbMedia.setCoverThumbnailURL(ngMediaContent.getCover().getThumbnailUrl());
                dbMedia.setCoverURL(ngMediaContent.getCover().getFullUrl());
                // The caller's description wins, then the server's, then an empty string.
                if(description!=null){
                    dbMedia.setMediaDescription(description);
                } else if(ngMediaContent.getDescription()!= null){
                    dbMedia.setMediaDescription(ngMediaContent.getDescription());
                }else{
                    dbMedia.setMediaDescription("");
                }

                dbMedia.setMediaId((int)ngMediaContent.getMediaId());
                dbMedia.setTitle(ngMediaContent.getTitle());

                List<DBMediaAuthors> dbMediaAuthors = new ArrayList<>();
                for(NgSearchResultAuthor author : ngMediaContent.getAuthors()){
                    DBMediaAuthors dbAuthor = new DBMediaAuthors();
                    dbAuthor.setMediaId((int)ngMediaContent.getMediaId());
                    dbAuthor.setFirstName(author.getFirstName());
                    dbAuthor.setLastName(author.getLastName());
                    dbMediaAuthors.add(dbAuthor);
                }

                NgSearchEbook ngeBook = ngMediaContent.getEbook();

                    // Built the same way as in the title branch, and always marked archived.
                    DBBook dbBook = new DBBook();
                    dbBook.setArchived(true);
                    dbBook.setAuthor("");
                    if(ngMediaContent.getDescription()!= null){
                        dbBook.setBookDescription(ngMediaContent.getDescription());
                    }else{
                        dbBook.setBookDescription("");
                    }
                    dbBook.setBookID((int) ngeBook.getBookId());
                    dbBook.setCoverGridURL(ngMediaContent.getCover().getDetailUrl());
                    dbBook.setCoverListURL(ngMediaContent.getCover().getThumbnailUrl());
                    dbBook.setCoverURL(ngMediaContent.getCover().getFullUrl());
                    dbBook.setCreated(new Date());
                    dbBook.setDeleted(false);
                    dbBook.setFavorite(ngMediaContent.getEbook().getUserInfo().isFavorite());
                    dbBook.setFeatured(false);

                    dbBook.setInLibrary(ngMediaContent.getEbook().getUserInfo().isInLibrary());
                    dbBook.setMediaId((int)ngMediaContent.getMediaId());
                    dbBook.setPrice(ngeBook.getPrice());
                    dbBook.setProductURL(ngeBook.getProductUrl());
                    //Subscrition related Changes
                    dbBook.setSubscribable(ngeBook.getUserInfo().isSubscribable());
                    dbBook.setSku(ngMediaContent.getEbook().getSku());
                    dbBook.setSubscribed(ngMediaContent.getEbook().getUserInfo().isSubscribed());
                    dbBook.setPurchased(ngMediaContent.getEbook().getUserInfo().isPurchased());
                    dbBook.setSample(ngMediaContent.getEbook().getUserInfo().isSample());
                    dbBook.setSampleAvailable(ngMediaContent.getEbook().isSampleAvailable());
                    dbBook.setCanBuyNow(ngMediaContent.getEbook().getUserInfo().isCanBuyNow());
                    List<String> lstSubIds = new ArrayList<>();

                    for (Object id : ngMediaContent.getEbook().getSubscriptionPlanIds()) {
                        lstSubIds.add(id.toString());
                    }
                    dbBook.setSubscriptionIds(lstSubIds);

                List<DBGenre> dbGenres = new ArrayList<>();
                // Topics arrive as untyped Gson maps, where numbers are Doubles.
                for(Object o : ngMediaContent.getTopics()){
                    DBGenre genre = new DBGenre();
                    LinkedTreeMap topic = (LinkedTreeMap)o;

                    genre.setDescription(topic.get("description").toString());
                    genre.setName(topic.get("name").toString());
                    // The ID is parsed as a float and then cast, so "12.0" becomes 12.
                    genre.setServerID((int)Float.parseFloat(topic.get("id").toString()));
                    dbGenres.add(genre);
                }

                ArrayList<DBCategory> dbCategories= new ArrayList<>();
                for(Category category : ngMediaContent.getCategories()){
                    DBCategory dbCategory = new  DBCategory();
                    dbCategory.setCategoryDescription(category.getDescription());
                    dbCategory.setCategoryId((int)category.getId());
                    dbCategory.setMediaId((int)ngMediaContent.getMediaId());
                    dbCategory.setName(category.getName());
                    dbCategories.add(dbCategory);
                }

                JSONObject jsonObject = null;
                try{
                    String jsonStr = MediaForWishList.jsonFromNgSearchMediaContentMatches(ngMediaContent);
                    jsonObject = new JSONObject(jsonStr);
                }catch (Exception ex){
                    ex.printStackTrace();
                }


                DiscoveryItem discoveryItem = new DiscoveryItem(dbMedia,dbMediaAuthors,dbBook,dbBook.isArchived(),dbBook.isFavorite(),false,dbBook.isSubscribable(),-1,dbGenres,dbCategories,dbBook.isInLibrary(),dbBook.getSku(), jsonObject, dbBook.isPurchased(), dbBook.isSample(), dbBook.isSampleAvailable(),dbBook.getPrice(),dbBook.canBuyNow());
                EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreenFromSearch(discoveryItem));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,discoveryItem.getMedia(),!isAudioBook);
            }else{
                // No match anywhere, so it falls back to the local info screen, which here is
                // posted even when the media is missing from the database.
                DBMedia dbMedia = DBMedia.findMediaById(mediaId);
                EventBus.getDefault().post(new EvtOpenBookInfoScreen(!isAudioBook,mediaId));
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("SearchView" ,dbMedia,!isAudioBook);
            }
        }
    }

    /**
     * A main-looper Handler makes the view changes run on the UI thread, whatever thread posted
     * the event. After 300 ms it shows the phrase in quotes followed by the not-found text,
     * without spinner or cancel.
     */
    public void onEvent(final EvtServerSearchIsEmpty evt){
        final Handler han = new Handler(Looper.getMainLooper());
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialogLayout.setVisibility(View.VISIBLE);
                progressDialogText.setText("'"+evt.getSearchPhrase()+"'"+getString(R.string.search_not_found));
                progressBar.setVisibility(View.INVISIBLE);
                tvCancelButton.setVisibility(View.INVISIBLE);
                // 2000 ms later the progress view hides, and its text, spinner and cancel are
                // reset for the next search.
                han.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogLayout.setVisibility(View.GONE);
                        progressDialogText.setText("");
                        progressBar.setVisibility(View.VISIBLE);
                        tvCancelButton.setVisibility(View.VISIBLE);
                    }
                },2000);
            }
        },300);
    }


    /**
     * Clears the selection in every list whose adapter type differs from the event's adapter, so
     * both the short and the full list of the tapped type keep theirs. Each cast assumes the list
     * holds that adapter type.
     */
    public void onEvent(EvtClearSearchListsSelections event) {
        if (lvAuthors.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultAuthorsListAdapter)) {
            ((SearchResultAuthorsListAdapter) lvAuthors.getAdapter()).clearSelectedItem();
        }
        if (lvShortAuthorsResult.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultAuthorsListAdapter)) {
            ((SearchResultAuthorsListAdapter) lvShortAuthorsResult.getAdapter()).clearSelectedItem();
        }
        if (lvBooks.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBooksListAdapter)) {
            ((SearchResultBooksListAdapter) lvBooks.getAdapter()).clearSelectedItem();
        }
        if (lvShortTitleResults.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBooksListAdapter)) {
            ((SearchResultBooksListAdapter) lvShortTitleResults.getAdapter()).clearSelectedItem();
        }
        if (lvBookContent.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBookContentListAdapter)) {
            ((SearchResultBookContentListAdapter) lvBookContent.getAdapter()).clearSelectedItem();
        }
        if (lvShortContentResults.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBookContentListAdapter)) {
            ((SearchResultBookContentListAdapter) lvShortContentResults.getAdapter()).clearSelectedItem();
        }
        if(lvBooksWithContent.getAdapter() != null && !(event.getAdapter() instanceof SearchResultBooksWithContentListAdapter)) {
            ((SearchResultBooksWithContentListAdapter) lvBooksWithContent.getAdapter()).clearSelectedItem();
        }
        if(lvShortBooksWithContentResults.getAdapter() != null && !(event.getAdapter() instanceof SearchResultBooksWithContentListAdapter)) {
            ((SearchResultBooksWithContentListAdapter) lvShortBooksWithContentResults.getAdapter()).clearSelectedItem();
        }
        if (lvQuotes.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultQuotesListAdapter)) {
            ((SearchResultQuotesListAdapter) lvQuotes.getAdapter()).clearSelectedItem();
        }
        if (lvShortQuotesResults.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultQuotesListAdapter)) {
            ((SearchResultQuotesListAdapter) lvShortQuotesResults.getAdapter()).clearSelectedItem();
        }
        if (lvHighlights.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultsHighlightsListAdapter)) {
            ((SearchResultsHighlightsListAdapter) lvHighlights.getAdapter()).clearSelectedItem();
        }
        if (lvBooksWithHighlights.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBooksWithHighlightsListAdapter)) {
            ((SearchResultBooksWithHighlightsListAdapter) lvBooksWithHighlights.getAdapter()).clearSelectedItem();
        }
        if (lvNotes.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultsNotesListAdapter)) {
            ((SearchResultsNotesListAdapter) lvNotes.getAdapter()).clearSelectedItem();
        }
        if (lvBooksWithNotes.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBooksWithNotesListAdapter)) {
            ((SearchResultBooksWithNotesListAdapter) lvBooksWithNotes.getAdapter()).clearSelectedItem();
        }
        if (lvBooksWithTagAnnotations.getAdapter()!= null && !(event.getAdapter() instanceof SearchResultBooksWithTagAnnotations)) {
            ((SearchResultBooksWithTagAnnotations) lvBooksWithTagAnnotations.getAdapter()).clearSelectedItem();
        }
        if (lvTopics.getAdapter()!= null && !(event.getAdapter() instanceof SearchTopicsResultListAdapter)) {
            ((SearchTopicsResultListAdapter) lvTopics.getAdapter()).clearSelectedItem();
        }
    }

    /**
     * Empties every result adapter that exists, including the scripture result list.
     * clearCollections calls it before the lists are replaced.
     */
    private void clearListAdapters(){
        if (lvAuthors.getAdapter() != null) {
            ((SearchResultAuthorsListAdapter)lvAuthors.getAdapter()).clear();
        }
        if (lvShortAuthorsResult.getAdapter() != null) {
            ((SearchResultAuthorsListAdapter)lvShortAuthorsResult.getAdapter()).clear();
        }
        if (lvBooks.getAdapter() != null) {
            ((SearchResultBooksListAdapter)lvBooks.getAdapter()).clear();
        }
        if (lvShortTitleResults.getAdapter() != null) {
            ((SearchResultBooksListAdapter)lvShortTitleResults.getAdapter()).clear();
        }
        if (lvBookContent.getAdapter() != null) {
            ((SearchResultBookContentListAdapter)lvBookContent.getAdapter()).clear();
        }
        if (lvShortContentResults.getAdapter() != null) {
            ((SearchResultBookContentListAdapter)lvShortContentResults.getAdapter()).clear();
        }
        if(lvBooksWithContent.getAdapter() != null) {
            ((SearchResultBooksWithContentListAdapter) lvBooksWithContent.getAdapter()).clear();
        }
        if(lvShortBooksWithContentResults.getAdapter() != null) {
            ((SearchResultBooksWithContentListAdapter) lvShortBooksWithContentResults.getAdapter()).clear();
        }
        if (lvQuotes.getAdapter() != null) {
            ((SearchResultQuotesListAdapter)lvQuotes.getAdapter()).clear();
        }
        if (lvShortQuotesResults.getAdapter() != null) {
            ((SearchResultQuotesListAdapter)lvShortQuotesResults.getAdapter()).clear();
        }
        if (lvHighlights.getAdapter() != null) {
            ((SearchResultsHighlightsListAdapter)lvHighlights.getAdapter()).clear();
        }
        if (lvBooksWithHighlights.getAdapter() != null) {
            ((SearchResultBooksWithHighlightsListAdapter)lvBooksWithHighlights.getAdapter()).clear();
        }
        if (lvNotes.getAdapter() != null) {
            ((SearchResultsNotesListAdapter)lvNotes.getAdapter()).clear();
        }
        if (lvBooksWithNotes.getAdapter() != null) {
            ((SearchResultBooksWithNotesListAdapter)lvBooksWithNotes.getAdapter()).clear();
        }
        if (lvTopics.getAdapter() != null) {
            ((SearchTopicsResultListAdapter)lvTopics.getAdapter()).clear();
        }
        if(lvReferenceResult.getAdapter() != null){
            ((SuggestionReferenceListAdapter)lvReferenceResult.getAdapter()).clear();
        }
    }

    /**
     * Slides back to the recent layout when it is hidden, then shows the recent list rather than
     * suggestions.
     */
    public void onEventMainThread(EvtShowRecentSearchView event) {
        if (rlRecentAndSuggestionSearchLayout.getVisibility() != View.VISIBLE) {
            showRecentSearchLayout(currentShownLayout, AnimationDirection.DIRECTION_LEFT);
        }
        switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
    }

    /**
     * Tries each layout in a fixed order and runs the back handler of the first visible one. The
     * recent list comes first; a checked My Markups tab comes last, just before leaving the
     * fragment.
     */
    public void onBackPressed() {
        if (rlRecentSearchLayout.getVisibility() == View.VISIBLE) {
            mainBackButton();
        } else if (rlAuthorsLayout.getVisibility() == View.VISIBLE) {
            authorsViewBackButton();
        } else if (rlBooksLayout.getVisibility() == View.VISIBLE) {
            booksViewBackButton();
        } else if (rlBookContentLayout.getVisibility() == View.VISIBLE) {
            bookContentViewBackButton();
        } else if (rlQuotesLayout.getVisibility() == View.VISIBLE) {
            quotesViewBackButton();
        } else if (rlBooksWithTagAnnotations.getVisibility() == View.VISIBLE) {
            booksWithTagsViewBackButton();
        } else if (rlBooksWithNotesLayout.getVisibility() == View.VISIBLE) {
            booksWithNotesViewBackButton();
        } else if (rlBooksWithHighlightsLayout.getVisibility() == View.VISIBLE) {
            booksWithHighlightsViewBackButton();
        } else if (rlTagsLayout.getVisibility() == View.VISIBLE) {
            tagsViewBackButton();
        } else if (rlNotesLayout.getVisibility() == View.VISIBLE) {
            notesViewBackButton();
        } else if (rlHighlightsLayout.getVisibility() == View.VISIBLE) {
            highlightsViewBackButton();
        } else if (rbMarkupsResults.isChecked()) {
            markupsViewBackButton();
        } else {
            mainBackButton();
        }
    }

    /**
     * Hides the fragment, then posts the study tools event.
     */
    private void mainBackButton() {
        onEvent(new EvtHideSearchFragment());
        openNavigationFragment();
    }

    /**
     * The && short-circuits, so previousLayout is read here only when the books came from an
     * author. Otherwise the slide goes back to previousLayout, which switchViews ignores when
     * null, and the All tab is forced.
     */
    private void booksViewBackButton() {
        if (isBookOpenedFromAuthors && previousLayout.equals(rlAuthorsLayout)) {
            rlBooksLayout.setVisibility(View.GONE);
            showAuthorsList(authorsList, AnimationDirection.DIRECTION_RIGHT);
        } else {
            switchViews(rlBooksLayout, previousLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
            rbAllResults.setChecked(true);
        }
        isBookOpenedFromAuthors = false;
        ((View) ivBooksBackButton.getParent()).setVisibility(View.GONE);
    }

    /**
     * The short author list is refreshed before returning to the overview.
     */
    private void authorsViewBackButton() {
        if (lvShortAuthorsResult != null && lvShortAuthorsResult.getAdapter() != null) {
            ((SearchResultAuthorsListAdapter) lvShortAuthorsResult.getAdapter()).notifyDataSetChanged();
        }
        switchViews(rlAuthorsLayout, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
    }

    /**
     * Topic quotes, with the subtitle shown, go back to the overview. The Quotes tab goes back to
     * All. On All, back leaves the fragment.
     */
    private void quotesViewBackButton() {
        if (llQuotesSubtitle.getVisibility() == View.VISIBLE) {
            switchViews(rlQuotesLayout, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else if (!rbAllResults.isChecked()) {
            rbAllResults.setChecked(true);
        } else {
            mainBackButton();
        }
    }

    /**
     * Checking All shows the overview. If My Markups was the active tab when a markup button was
     * tapped, it is checked again. Because the callers reset markupsTabState to DEFAULT,
     * showOnlyMyMarkupsResult then only shows the overview.
     */
    private void markupsViewBackButton() {
        rbAllResults.setChecked(true);
        if (isMarkupsResultsSelected) {
            isMarkupsResultsSelected = false;
            rbMarkupsResults.setChecked(true);
        }
    }

    /**
     * From one book's flat matches reached through the grouped list, back returns to that grouped
     * list. Anything else goes to All.
     */
    private void bookContentViewBackButton() {
        if (previousLayout == null) {
            previousLayout = rlSearchResultsLayout;
        }
        if (lvBookContent.getVisibility() == View.VISIBLE && previousLayout == lvBooksWithContent) {
            manageBooksWithContent(bookWithContentObjectList, AnimationDirection.DIRECTION_RIGHT);
        } else {
            rbAllResults.setChecked(true);
        }
    }

    /**
     * The plain tag list is the top level of the markups, so back leaves it.
     */
    private void tagsViewBackButton() {
        markupsTabState = MarkupsTabState.DEFAULT;
        markupsViewBackButton();
    }

    /**
     * Back returns to the per-book notes list only when grouping is on and that list opened these
     * notes.
     */
    private void notesViewBackButton() {
        if (previousLayout == null) {
            previousLayout = rlSearchResultsLayout;
        }
        if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks() && previousLayout == rlBooksWithNotesLayout) {
            switchViews(rlNotesLayout, rlBooksWithNotesLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else {
            markupsTabState = MarkupsTabState.DEFAULT;
            markupsViewBackButton();
        }
    }

    /**
     * With grouping on, back returns to the per-book highlights list or the per-book tag list that
     * opened these highlights. Any other case resets the tab state and leaves the markups view.
     */
    private void highlightsViewBackButton() {
        if (previousLayout == null) {
            previousLayout = rlSearchResultsLayout;
        }

        if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {
            if (previousLayout == rlBooksWithHighlightsLayout) {
                switchViews(rlHighlightsLayout, rlBooksWithHighlightsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
            } else if (previousLayout == rlBooksWithTagAnnotations) {
                switchViews(rlHighlightsLayout, rlBooksWithTagAnnotations, AnimationDirection.DIRECTION_RIGHT.getValue());
            } else {
                markupsTabState = MarkupsTabState.DEFAULT;
                markupsViewBackButton();
            }
        } else {
            markupsTabState = MarkupsTabState.DEFAULT;
            markupsViewBackButton();
        }
    }

    /**
     * The per-book lists are top-level markup views, so back leaves them.
     */
    private void booksWithNotesViewBackButton() {
        markupsTabState = MarkupsTabState.DEFAULT;
        markupsViewBackButton();
    }

    private void booksWithHighlightsViewBackButton() {
        markupsTabState = MarkupsTabState.DEFAULT;
        markupsViewBackButton();
    }

    /**
     * With grouping on, and when the tags list or a highlight list was the last one left, back
     * returns to the tags list.
     */
    private void booksWithTagsViewBackButton() {
        if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks() && (previousLayout == rlTagsLayout || previousLayout == rlHighlightsLayout)) {
            switchViews(rlBooksWithTagAnnotations, rlTagsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else {
            markupsTabState = MarkupsTabState.DEFAULT;
            markupsViewBackButton();
        }
    }

    /**
     * Called when the field is emptied.
     */
    private void backToRecentSearchLayout() {
        if (currentShownLayout == null) {
            currentShownLayout = rlSearchResultsLayout;
        }
        if (currentShownLayout != null && rlRecentAndSuggestionSearchLayout != null && (!currentShownLayout.equals(rlRecentAndSuggestionSearchLayout) || rlRecentAndSuggestionSearchLayout.getVisibility() != View.VISIBLE)) {
            showRecentSearchLayout(currentShownLayout, AnimationDirection.DIRECTION_RIGHT);
        }
        switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
    }

    /**
     * Integer codes for the result list kinds, read through getValue.
     */
    public enum SearchResultsListType {
        BOOKS(0), BOOKS_CONTENT(1), AUTHORS(2), QUOTES(3), TAGS(4);
        private int value = 0;

        private SearchResultsListType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A static nested class holding a WeakReference, so a queued task does not keep a destroyed
     * fragment in memory; every step checks the reference.
     */
    private static class SearchForAuthorTask
            extends AsyncTask<Void, Void, Void> {

        private EvtShowBooksForSearchedAuthors event;
        /**
         * A null get() means the fragment is gone, and that step then does nothing.
         */
        private WeakReference<SearchFragment> searchFragmentWeakReference;


        SearchForAuthorTask(EvtShowBooksForSearchedAuthors event, SearchFragment searchFragment) {
            this.event = event;
            this.searchFragmentWeakReference = new WeakReference<>(searchFragment);
        }

        /**
         * Shows progress on the main thread before the lookup starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchFragment searchFragment = searchFragmentWeakReference.get();
            if (searchFragment != null)
                searchFragment.progressDialogLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Asks the server for the author's media in the current scope. The callback parses the
            // JSON and converts it into booksForAuthor. onPostExecute reads that field, so it
            // shows the callback's list only if the callback has run before doInBackground
            // returns.
            Server.getInstance().postNGSearchForMediaByAuthorAPIv4(String.valueOf(event.getAuthor().getId()), BookshelfApp.bookshelfAppSearchModel.mainSearchCategory, 50, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    SearchFragment searchFragment = searchFragmentWeakReference.get();
                    if (searchFragment != null) {
                        searchFragment.searchObject = new Gson().fromJson(value, NgTitleMatchesForAuthor.class);
                        searchFragment.booksForAuthor = SearchService.setMediaTitleResultsForAuthor(searchFragment.searchObject, BookshelfApp.bookshelfAppSearchModel.mainSearchCategory);
                    }
                }
            });
            return null;
        }

        /**
         * Back on the main thread, it shows the books, or the empty toast, and hides progress.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SearchFragment searchFragment = searchFragmentWeakReference.get();
            if (searchFragment != null) {
                searchFragment.showBooksForAuthor(searchFragment.booksForAuthor);
                searchFragment.progressDialogLayout.setVisibility(View.GONE);
            }
        }
    }

}
