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

public class SearchFragment extends Fragment {

    public static final String TAG = "SearchFragment";

    /**
     * Argument key for the phrase to search for.
     */
    public static final String SEARCH_PHRASE_PARAM_KEY = "phrase";
    /**
     * Argument key for the main category, which takes SEARCH_CATEGORY_MY_LIBRARY or
     * SEARCH_CATEGORY_DESERET_BOOK.
     */
    public static final String SEARCH_CATEGORY_PARAM_KEY = "searchMainCategory";

    /**
     * The category sent to performSearch when the My Library radio button is checked.
     */
    public static final String SEARCH_CATEGORY_MY_LIBRARY = "library";
    /**
     * The category sent to performSearch when the Deseret Book radio button is checked.
     */
    public static final String SEARCH_CATEGORY_DESERET_BOOK = "catalog";

    /**
     * Number of different search categories that may be performed offline.
     */
    private static final int NUMBER_OF_DIFFERENT_OFFLINE_SEARCH_CATEGORIES = 9;

    //keys for the files storing the results of searches
    private static final String SEARCHES_METADATA_FILE_NAME = "searches-metadata.json";
    private static final String SEARCHES_SERVER_TOPICS_FILE_NAME = "searches-topics.json";
    private static final String SEARCHES_SERVER_TITLES_FILE_NAME = "searches-titles.json";
    private static final String SEARCHES_SERVER_AUTHOTS_FILE_NAME = "searches-authors.json";
    private static final String SEARCHES_SERVER_BOOKS_WITH_CONTENT_FILE_NAME = "searches-books-with-content.json";
    private static final String SEARCHES_SERVER_CONTENT_FILE_NAME = "searches-content.json";

    public static final int RECENT_SEARCH_MAX_LENGHT = 10;
    private static final int RGR_SEARCH_TYPE_HEIGHT = 50;
    /**
     * Caps the shortened result lists at 3 entries each.
     */
    private static final int SEARCH_SHORT_LIST_LIMIT = 3;
    /**
     * The slide animation runs for 475 ms.
     */
    private static final int SLIDE_ANIMATION_DURATION = 475;

    /**
     * Each constant carries an explicit int, so getValue stays fixed if the constants are
     * reordered, unlike ordinal().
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
    private MarkupsTabState markupsTabState = MarkupsTabState.DEFAULT;
    private boolean isMarkupsResultsSelected = false;
    private static final int SUGGESTIONS_SEARCH_PHRASE_LENGTH_THRESHOLD = 1;
    private EditText etSearchField;
    private TextView tvCancelButton;
    /**
     * Static, so this count is shared by every instance of the fragment and outlives any single
     * one.
     */
    private static int searchAttempsCounter;
    /**
     * Static, so this flag keeps its value across fragment instances until code sets it again.
     */
    private static boolean isBookOpenedFromAuthors;
    /**
     * Static and shared across instances, like the flags above.
     */
    private static boolean isSearchCanceled;
    private InputMethodManager imm;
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
     * Starts null; any code that awaits or counts it down must check for null first.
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
     * Static, so an offset set by one fragment instance is still in effect for the next.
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
    private View currentShownLayout;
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
    private boolean anakyticsIsSearchOnline = false;
    private boolean analyticsSearchInMyLibrary = false;
    private boolean shouldPerformSearchOnChangeSearchDestination = false;
    private String analyticsSearchPhrase;
    /**
     * Static, so the phrase is still available when a result item is clicked after the fragment
     * instance that ran the search is gone.
     */
    private static String analyticsSearchPhraseForClickOnSearchResultItem;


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
    private DBTagQuery currentDBTagQuery;
    private List<DBQuoteTopic> topicsQuotesList;

    private CompoundButton.OnCheckedChangeListener searchTypeCategoriesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            int id = button.getId();
            if (id == R.id.searchAll) {
                // Both radio listeners act only when isChecked is true, because checking one
                // button in a RadioGroup also fires this callback with false for the button being
                // unchecked, and acting on both events would switch the view twice.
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
     * Switches the search destination. A catalog search needs the network, and with no connection
     * the catalog branch never starts a search. An empty search field only changes the filter text
     * and never starts a search.
     */
    private CompoundButton.OnCheckedChangeListener mainFilterRadioButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            int id = button.getId();
            if (id == R.id.searchAllTorvoTro) {
                if (isChecked) {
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
            // Runs on every check change, including the unchecking event and the offline branch,
            // so the filter icon tracks the current selection.
            showOrHideFilterPopupIcon();
        }
    };

    private boolean isPerformingSearch;

    private boolean isContentViewCalledFromABook = false;
    private View searchView;
    private View searchTitleViewResults;
    private View searchQuotesViewResults;
    private View searchBookContentViewResults;
    private View searchScriptureViewResults;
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
    NgTitleMatchesForAuthor searchObject;

    private RelativeLayout rlBooksWithNotesLayout;
    private RelativeLayout rlBooksWithHighlightsLayout;
    private RelativeLayout rlBooksWithTagAnnotations;

    /**
     * The not-found message stays on screen for 2000 ms, which is 2 seconds.
     */
    private final int NOT_FOUND_MESSAGE_LONGEVITY_IN_MS = 2000;
    /**
     * The not-found message appears 300 ms after it is requested.
     */
    private final int NOT_FOUND_MESSAGE_DELAY_IN_MS = 300;




}
