package com.torvotro.bookshelf.v4.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.v4.EvtCancelAllSearchTasks;
import com.torvotro.bookshelf.events.v4.EvtClearRecentSearchCollection;
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.search.ScriptureSuggestionComponent;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;
import java.util.List;

/**
 * Search screen: a text field with recent-search and suggestion panes, one radio group for scope
 * and one for result type, and per-type result lists with their own back buttons. Result lists
 * stay null until results are assigned, and most click handlers check them first.
 */
public class SearchFragment extends Fragment {

    private boolean isPerformingSearch;

    /**
     * Static, so one cancel flag is shared by every instance of this fragment and outlives a
     * recreated view. onCreateView and the search action reset it to false.
     */
    private static boolean isSearchCanceled;
    /**
     * Static and recomputed on every onCreateView, so the value from the most recently created
     * instance is the one in use.
     */
    private static int translationX;

    /**
     * Null until results are assigned. The Books, Authors and Quotes buttons do nothing while
     * their list is null or empty.
     */
    private List<BookSearchItem> bookList;
    private List<AuthorSearchObject> authorsList;
    private List<DBSearchContent> bookContentList;
    private List<DBQuote> quotesList;
    private List<BookWithContentObject> bookWithContentObjectList;
    private List<DBTagQuery> tagsList;
    private List<DBAnnotation> notesList;
    private List<DBAnnotation> highlightsList;
    private List<BookWithContentObject> booksWithNotesList;
    private List<BookWithContentObject> booksWithHighlightsList;

    private View searchView;

    private View currentShownLayout;

    private View searchTitleViewResults;
    private View searchAuthorViewResults;
    private View searchBookContentViewResults;
    private View searchQuotesViewResults;
    private View searchMyMarkupsViewResults;
    private View searchScriptureViewResults;

    private RadioGroup rgSearchMainCategories;
    private RadioGroup rgSearchTypeCategories;
    private RadioButton rbMyLibrary;
    private RadioButton rbAllResults;
    private RadioButton rbTitleResults;
    private RadioButton rbContentResults;
    private RadioButton rbQuotesResults;
    private RadioButton rbMarkupsResults;

    private RelativeLayout btnBooks;
    private RelativeLayout btnAuthors;
    private RelativeLayout btnQuotes;
    private RelativeLayout btnTags;
    private RelativeLayout btnNotes;
    private RelativeLayout btnHighlights;
    private RelativeLayout progressDialogLayout;

    private RelativeLayout rlRecentAndSuggestionSearchLayout;
    private RelativeLayout rlRecentSearchLayout;
    private RelativeLayout rlSuggestionLayout;
    private RelativeLayout rlSearchResultsLayout;

    private RelativeLayout rlBooksLayout;
    private RelativeLayout rlAuthorsLayout;
    private RelativeLayout rlBookContentLayout;
    private RelativeLayout rlQuotesLayout;
    private RelativeLayout rlTagsLayout;
    private RelativeLayout rlNotesLayout;
    private RelativeLayout rlHighlightsLayout;
    private RelativeLayout rlBooksWithNotesLayout;
    private RelativeLayout rlBooksWithHighlightsLayout;
    private RelativeLayout rlBooksWithTagAnnotations;

    private RelativeLayout authorsSuggestionsTitleLayout;
    private RelativeLayout referencesSuggestionsTitleLayout;
    private RelativeLayout titlesSuggestionsTitleLayout;
    private RelativeLayout topicsSuggestionTitleLayout;
    private RelativeLayout rlRecentSearchTitleView;

    private LinearLayout llReferencesSuggestionLayout;
    private LinearLayout llAuthorsSuggestionLayout;
    private LinearLayout llTitlesSuggestionLayout;
    private LinearLayout llTopicsSuggestionLayout;
    private LinearLayout llQuotesSubtitle;
    private LinearLayout bookContentSubtitle;

    private TextView tvContentMatchesForBook;
    private TextView tvBookWithContentTitle;
    private TextView tvTags;
    private TextView tvNotes;
    private TextView tvHighlights;
    private TextView numberOfTags;
    private TextView numberOfNotes;
    private TextView numberOfHighlights;
    private TextView tvCancelButton;
    private TextView tvQuotesSubtitle;
    private TextView numberOfBooks;
    private TextView numberOfAuthors;
    private TextView numberOfBookContentResults;
    private TextView numberOfQuotes;
    private TextView tvReferencesSugestionTitle;
    private TextView tvAuthorsSugestionTitle;
    private TextView tvRecentSearchTitle;
    private TextView progressDialogText;
    private TextView tvRecentSearch;

    private ListView lvBooks;
    private ListView lvAuthors;
    private ListView lvBookContent;
    private ListView lvQuotes;
    private ListView lvBooksWithContent;
    private ListView lvTopics;
    private ListView lvBooksWithTagAnnotations;
    private ListView lvTags;
    private ListView lvNotes;
    private ListView lvHighlights;
    private ListView lvBooksWithNotes;
    private ListView lvBooksWithHighlights;
    private ListView lvShortAuthorsResult;
    private ListView lvRecentSearch;

    private ImageView ivBooksBackButton;
    private ImageView ivBookContentBackButton;
    private ImageView filterIcon;

    private ToggleButton tbtnBookContentState;
    private ToggleButton tbtnBookContentStateInContentView;

    private ProgressBar progressBar;

    private PopupListView lvReferenceResult;
    private PopupListView lvReferenceSuggestion;
    private PopupListView lvAuthorsSuggestion;
    private PopupListView lvTitlesSuggestion;
    private PopupListView lvTopicsSuggestion;
    private PopupListView lvShortTitleResults;
    private PopupListView lvShortContentResults;
    private PopupListView lvShortBooksWithContentResults;
    private PopupListView lvShortQuotesResults;

    private InputMethodManager imm;

    private EditText etSearchField;
    private ScrollView svSearchResults;

    /**
     * =====================================================================
     *                           ON CREATE VIEW
     * =====================================================================
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        searchView = inflater.inflate(R.layout.search_fragment, container, false);

        // get translation for the slide animation from the resources
        translationX = (int) getActivity().getResources().getDimension(R.dimen.annotations_animation_slide_left);

        etSearchField = (EditText) searchView.findViewById(R.id.etSearch);
        rlRecentAndSuggestionSearchLayout = (RelativeLayout) searchView.findViewById(R.id.recentAndSuggestionLayout);
        rlRecentSearchLayout = (RelativeLayout) searchView.findViewById(R.id.recentSearchLayout);
        rlSuggestionLayout = (RelativeLayout) searchView.findViewById(R.id.suggestionLayout);
        // Starts hidden, so recent searches show first.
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

        etSearchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                // Cleared before searching so an earlier cancel does not carry over to this
                // search.
                isSearchCanceled = false;
                performedCorrectTypeOfSearch(etSearchField.getText().toString());
                return true;
            }
            return false;
        });

        // this is used to remove text from the etSearchField (without using a cancel button)
        etSearchField.setOnTouchListener((v, event) -> {
            // Index 2 of getCompoundDrawables is the right-hand drawable. A touch whose raw X is
            // within that drawable's width of the field's right edge counts as a tap on the clear
            // icon.
            if (event.getRawX() >= ((EditText) v).getRight() - ((EditText) v).getCompoundDrawables()[2].getBounds().width()) {
                ((EditText) v).setText("");

                // The keyboard is requested 400 ms later on the main looper, not at once.
                new Handler(Looper.getMainLooper()).postDelayed(SearchFragment.this::showKeyboard, 400);

            } else {
                v.requestFocus();
                showKeyboard();
            }
            // Returning false leaves the event to the EditText's own touch handling, so focus and
            // cursor placement still happen.
            return false;
        });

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
                    // Every edit that leaves at least one character starts SearchService, so each
                    // keystroke issues a request. The phrase is trimmed, so input of only spaces
                    // still starts the service, with an empty phrase.
                    Intent intent = new Intent(getActivity(), SearchService.class);
                    // These extra names are the keys SearchService reads. Renaming them here alone
                    // breaks the request.
                    intent.putExtra("phrase", s.toString().trim());
                    // The field watcher always sends an empty main category.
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
        btnBooks.setOnClickListener(view -> {

            // The title radio is checked only when titles exist. A null or empty list leaves the
            // selection unchanged. Checking it fires searchTypeCategoriesListener, attached
            // further down in this method.
            if ((null != bookList) && (bookList.size() > 0))
                rbTitleResults.setChecked(true);
        });

        numberOfBooks = (TextView) searchView.findViewById(R.id.numberOfBooks);

        btnAuthors = (RelativeLayout) searchView.findViewById(R.id.authorsButtonLayout);
        btnAuthors.setOnClickListener(view -> {

            // Authors open only when the list is non-null and non-empty.
            if ((null != authorsList) && (authorsList.size() > 0))
                showAuthorsList(authorsList, AnimationDirection.DIRECTION_LEFT);
        });

        numberOfAuthors = (TextView) searchView.findViewById(R.id.numberOfAuthors);
        View btnBookContent = searchView.findViewById(R.id.searchBookContentButton);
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

        btnTags.setOnClickListener(view -> {
            // Read before check() switches the type group, so it records whether My Markups was
            // already selected when the button was tapped.
            isMarkupsResultsSelected = rbMarkupsResults.isChecked();
            // checking radio button My Markups (in the Type of Search counter)
            rgSearchTypeCategories.check(R.id.searchMyMarkups);

            // tagsList is passed as it stands and may still be null.
            showTagsList(tagsList, AnimationDirection.DIRECTION_LEFT);
        });

        btnNotes = (RelativeLayout) searchView.findViewById(R.id.searchNotesButton);
        btnNotes.setOnClickListener(view -> {
            isMarkupsResultsSelected = rbMarkupsResults.isChecked();
            // checking radio button My Markups (in the Type of Search counter)
            rgSearchTypeCategories.check(R.id.searchMyMarkups);

            // The My Markups grouping toggle decides between the per-book list and the flat list.
            // The same check appears in the Highlights handler.
            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {

                showBooksWithNotesList(booksWithNotesList, AnimationDirection.DIRECTION_LEFT);
            } else {
                showNotesList(notesList, rlSearchResultsLayout, AnimationDirection.DIRECTION_LEFT);
            }
            // The tapped category's label turns green and the other white.
            tvNotes.setTextColor(getActivity().getResources().getColor(R.color.db_green, getActivity().getTheme()));
            tvHighlights.setTextColor(getActivity().getResources().getColor(R.color.white, getActivity().getTheme()));
        });

        btnHighlights = (RelativeLayout) searchView.findViewById(R.id.searchHighlightsButton);
        btnHighlights.setOnClickListener(view -> {
            isMarkupsResultsSelected = rbMarkupsResults.isChecked();
            // checking radio button My Markups (in the Type of Search counter)
            rgSearchTypeCategories.check(R.id.searchMyMarkups);

            if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks()) {

                showBooksWithHighlighsList(booksWithHighlightsList, AnimationDirection.DIRECTION_LEFT);
            } else {
                showHighlightsList(highlightsList, rlSearchResultsLayout, AnimationDirection.DIRECTION_LEFT);
            }
            // Mirror of the Notes handler: highlights green, notes white.
            tvHighlights.setTextColor(getActivity().getResources().getColor(R.color.db_green, getActivity().getTheme()));
            tvNotes.setTextColor(getActivity().getResources().getColor(R.color.white, getActivity().getTheme()));
        });

        progressDialogLayout = (RelativeLayout) searchView.findViewById(R.id.progressDialogLayout);
        progressDialogText = (TextView) searchView.findViewById(R.id.progressDialogText);
        progressBar = (ProgressBar) searchView.findViewById(R.id.progressBar);
        tvCancelButton = (TextView) searchView.findViewById(R.id.cancelButton);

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

        // Reset here because the static flag may still be true from an earlier instance.
        isSearchCanceled = false;
        tvCancelButton.setOnClickListener(view -> {
            isSearchCanceled = true;
            // Cancel marks the search stopped and not running before the field is cleared, so the
            // watcher's empty-text path runs with both flags already set.
            isPerformingSearch = false;

            // Clearing the text fires afterTextChanged with an empty Editable, which calls
            // backToRecentSearchLayout before the two layout calls below run.
            etSearchField.setText("");
            // ask all running search tasks to stop
            EventBus.getDefault().post(new EvtCancelAllSearchTasks());

            progressDialogLayout.setVisibility(View.GONE);

            // back to the recent Search layout if a search is cancelled
            showRecentSearchLayout(currentShownLayout, AnimationDirection.DIRECTION_LEFT);
            switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
        });

        filterIcon = (ImageView) searchView.findViewById(R.id.filterIcon);
        filterIcon.setOnClickListener(view -> {
            // The app-wide showing-popup flag stops a second filter popup from opening while one
            // is up. It is set before showing, and this listener never clears it.
            if (!AppSettings.getInstance().isShowingPopup()) {
                AppSettings.getInstance().setShowingPopup(true);
                SearchFilterPopup searchFilterPopup = new SearchFilterPopup(getActivity());
                // Anchored to the top bar at top-end. The margins are read as integers in dip and
                // converted to pixels.
                searchFilterPopup.showAtLocation(searchView.findViewById(R.id.searchTopBar), Gravity.TOP | Gravity.END,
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
        // The stored state is applied before the listener is attached, so restoring it neither
        // saves the setting again nor rebuilds results.
        tbtnBookContentState.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        // Both content toggles mirror each other. setChecked on the twin fires its listener only
        // when the state really changes, so one flip runs both listeners once each. The chain then
        // stops, because the twin's setChecked back on this button finds the state already equal.
        // As a result the setting is stored and the content results rebuilt twice.
        tbtnBookContentState.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            AppSettings.getInstance().setSearchContentGroupedByBooks(isChecked);
            // The twin toggle is assigned later in this method. The listener reads the field only
            // when clicked, so it is set by then.
            tbtnBookContentStateInContentView.setChecked(isChecked);
            setSearchBookContentResults(bookContentList, bookWithContentObjectList);
            if(isChecked){
                // The short content list slides right into the grouped-by-book list, and slides
                // left back to the flat list.
                switchContentViews(lvShortContentResults, lvShortBooksWithContentResults, AnimationDirection.DIRECTION_RIGHT.getValue());
            } else {
                switchContentViews(lvShortBooksWithContentResults, lvShortContentResults, AnimationDirection.DIRECTION_LEFT.getValue());
            }
        });


        tbtnBookContentStateInContentView = (ToggleButton) searchView.findViewById(R.id.tbtnBookContentViewState);
        // Same order as the other content toggle: restore first, then attach the listener.
        tbtnBookContentStateInContentView.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        tbtnBookContentStateInContentView.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            AppSettings.getInstance().setSearchContentGroupedByBooks(isChecked);
            tbtnBookContentState.setChecked(isChecked);
            setSearchBookContentResults(bookContentList, bookWithContentObjectList);
            if(isChecked){
                // In the full content view the toggle reloads grouped or flat data instead of
                // swapping the short lists.
                manageBooksWithContent(bookWithContentObjectList, AnimationDirection.DIRECTION_LEFT);
            } else {
                manageContentData(bookContentList, AnimationDirection.DIRECTION_RIGHT,false);
            }
        });

        ToggleButton tbtnBookMyMarkupsState = (ToggleButton) searchView.findViewById(R.id.tbtnBookMyMarkupsState);
        // Restored before the listener is attached, so no write happens on creation.
        tbtnBookMyMarkupsState.setChecked(AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks());
        // Only stores the setting. It takes effect the next time Notes or Highlights is tapped.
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

        ScriptureSuggestionComponent scriptureSuggestionComponent = new ScriptureSuggestionComponent();
        scriptureSuggestionComponent.parseScripturesShortcuts();

        llReferencesSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.referencesLayout);
        llAuthorsSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.authorsSuggestionLayout);
        llTitlesSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.titlesSuggestionLayout);
        llTopicsSuggestionLayout = (LinearLayout) searchView.findViewById(R.id.topicsSuggestionLayout);

        RadioButton rbAllTorvoTro = (RadioButton) searchView.findViewById(R.id.searchAllTorvoTro);
        // These listeners are attached before the default scope is checked further down, so that
        // initial setChecked fires mainFilterRadioButtonListener during view creation.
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
            rbAllTorvoTro.setChecked(true);
        } else {
            rbMyLibrary.setChecked(true);
        }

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
        // Posts the clear event, deletes the stored file, then refills the list from whatever
        // remains.
        btnClearAllRecentSearches.setOnClickListener(view -> {
            EventBus.getDefault().post(new EvtClearRecentSearchCollection());
            removeRecentSearchesFile();
            fillRecentSearchLayout();
        });

        // Run last, after every view has been looked up.
        calculateSearchFieldWidth();

        calculateViewPaddings();
        return searchView;
    }

}
