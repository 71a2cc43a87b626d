package com.torvotro.bookshelf.v4.search;

import android.os.AsyncTask;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtHideSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtShowBooksForSearchedAuthors;
import com.torvotro.bookshelf.events.v4.EvtShowRecentSearchView;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultAuthorsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBookContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithTagAnnotations;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultQuotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchTopicsResultListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultObjects.NgTitleMatchesForAuthor;
import com.torvotro.bookshelf.v4.search.suggestionListAdapters.SuggestionReferenceListAdapter;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.BookshelfApp;
import com.google.gson.Gson;
import java.lang.ref.WeakReference;
import java.util.List;

public class SearchFragment
        extends Fragment {

    /**
     * Static, so the value is shared by every instance of this fragment and outlives a recreated
     * one. It is set back to false on every back press from the books view.
     */
    private static boolean isBookOpenedFromAuthors = false;

    private ListView lvAuthors, lvBooks, lvBookContent, lvQuotes;

    private ListView lvHighlights, lvBooksWithHighlights, lvNotes, lvBooksWithNotes, lvBooksWithTagAnnotations, lvTopics;

    private PopupListView lvReferenceResult;

    private ListView lvShortAuthorsResult;

    private PopupListView lvShortTitleResults, lvShortContentResults, lvShortQuotesResults, lvShortBooksWithContentResults;


    private RelativeLayout rlRecentAndSuggestionSearchLayout, rlRecentSearchLayout, rlSuggestionLayout, rlAuthorsLayout, rlBooksLayout, rlBookContentLayout, rlQuotesLayout, rlSearchResultsLayout, rlBooksWithHighlightsLayout, rlHighlightsLayout, rlBooksWithNotesLayout, rlNotesLayout, rlBooksWithTagAnnotations, rlTagsLayout;

    private LinearLayout llQuotesSubtitle;
    private ImageView ivBooksBackButton;
    private RadioButton rbAllResults, rbMarkupsResults;
    private View previousLayout, currentShownLayout;
    private RelativeLayout progressDialogLayout;
    private List<BookWithContentObject> bookWithContentObjectList;
    private List<AuthorSearchObject> authorsList;
    private ListView lvBooksWithContent;
    NgTitleMatchesForAuthor searchObject;
    List<BookSearchItem> booksForAuthor;
    private MarkupsTabState markupsTabState = MarkupsTabState.DEFAULT;
    private boolean isMarkupsResultsSelected = false;

    /**
     * The event carries the adapter whose item was just selected. Every list whose adapter is of a
     * different type loses its selection. Full and short lists of the same kind share one adapter
     * class, so both keep theirs. Every ListView field must be set before this runs.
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
     * Each cast assumes the list holds that exact adapter class; any other adapter throws
     * ClassCastException. Lists with no adapter yet are skipped.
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

    public void onEventMainThread(EvtShowRecentSearchView event) {
        // The recent-search view slides in only when it is hidden, so a repeated event does not
        // animate it again.
        if (rlRecentAndSuggestionSearchLayout.getVisibility() != View.VISIBLE) {
            showRecentSearchLayout(currentShownLayout, AnimationDirection.DIRECTION_LEFT);
        }
        switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
    }

    /**
     * Order matters: the first visible layout in this chain decides where back goes. The
     * recent-search check comes first and closing search is the fallback. The markups check runs
     * only when no drill-down layout is visible.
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

    private void mainBackButton() {
        onEvent(new EvtHideSearchFragment());
        openNavigationFragment();
    }

    private void booksViewBackButton() {
        // The books view returns to the authors list only when it was opened from an author and
        // the authors layout is recorded as the previous one. Otherwise it returns to
        // previousLayout, which must then be non-null.
        if (isBookOpenedFromAuthors && previousLayout.equals(rlAuthorsLayout)) {
            rlBooksLayout.setVisibility(View.GONE);
            showAuthorsList(authorsList, AnimationDirection.DIRECTION_RIGHT);
        } else {
            switchViews(rlBooksLayout, previousLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
            rbAllResults.setChecked(true);
        }
        isBookOpenedFromAuthors = false;
        // The books back arrow is shown only while browsing an author's books.
        ivBooksBackButton.setVisibility(View.GONE);
    }

    private void authorsViewBackButton() {
        // Refreshes the short authors list so its cleared selection is drawn before the results
        // layout slides back in.
        if (lvShortAuthorsResult != null && lvShortAuthorsResult.getAdapter() != null) {
            ((SearchResultAuthorsListAdapter) lvShortAuthorsResult.getAdapter()).notifyDataSetChanged();
        }
        switchViews(rlAuthorsLayout, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
    }

    private void quotesViewBackButton() {
        // A visible subtitle means quotes were opened from the combined results. Otherwise the
        // first back selects All results, and a back with All results already checked closes
        // search.
        if (llQuotesSubtitle.getVisibility() == View.VISIBLE) {
            switchViews(rlQuotesLayout, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else if (!rbAllResults.isChecked()) {
            rbAllResults.setChecked(true);
        } else {
            mainBackButton();
        }
    }

    /**
     * setChecked on a button that is already checked reports no change. Checking All results and
     * then Markups again produces a fresh switch to Markups. The flag is cleared first, so this
     * re-check happens once per selection.
     */
    private void markupsViewBackButton() {
        rbAllResults.setChecked(true);
        if (isMarkupsResultsSelected) {
            isMarkupsResultsSelected = false;
            rbMarkupsResults.setChecked(true);
        }
    }

    private void bookContentViewBackButton() {
        // A missing previous layout is treated as the combined results layout.
        if (previousLayout == null) {
            previousLayout = rlSearchResultsLayout;
        }
        // The comparison is by identity against the grouped list view itself, not its layout. The
        // grouped list is rebuilt from the stored bookWithContentObjectList.
        if (lvBookContent.getVisibility() == View.VISIBLE && previousLayout == lvBooksWithContent) {
            manageBooksWithContent(bookWithContentObjectList, AnimationDirection.DIRECTION_RIGHT);
        } else {
            rbAllResults.setChecked(true);
        }
    }

    private void tagsViewBackButton() {
        // Leaving any markups drill-down resets the tab state, so the markups tab reopens at its
        // default list.
        markupsTabState = MarkupsTabState.DEFAULT;
        markupsViewBackButton();
    }

    private void notesViewBackButton() {
        if (previousLayout == null) {
            previousLayout = rlSearchResultsLayout;
        }
        // Only in grouped-by-books mode does a books level sit behind the notes list. Otherwise
        // back leaves the notes and resets the markups tab.
        if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks() && previousLayout == rlBooksWithNotesLayout) {
            switchViews(rlNotesLayout, rlBooksWithNotesLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else {
            markupsTabState = MarkupsTabState.DEFAULT;
            markupsViewBackButton();
        }
    }

    private void highlightsViewBackButton() {
        if (previousLayout == null) {
            previousLayout = rlSearchResultsLayout;
        }

        // In grouped mode the highlights list can be reached from books with highlights or from
        // books with tags. Back returns to whichever of the two was recorded.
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

    private void booksWithNotesViewBackButton() {
        markupsTabState = MarkupsTabState.DEFAULT;
        markupsViewBackButton();
    }

    private void booksWithHighlightsViewBackButton() {
        markupsTabState = MarkupsTabState.DEFAULT;
        markupsViewBackButton();
    }

    private void booksWithTagsViewBackButton() {
        // Back goes to the tags layout whether the tags or the highlights layout was recorded as
        // previous.
        if (AppSettings.getInstance().isSearchMyMarkupsGroupedByBooks() && (previousLayout == rlTagsLayout || previousLayout == rlHighlightsLayout)) {
            switchViews(rlBooksWithTagAnnotations, rlTagsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else {
            markupsTabState = MarkupsTabState.DEFAULT;
            markupsViewBackButton();
        }
    }

    private void backToRecentSearchLayout() {
        // A missing current layout is treated as the combined results layout.
        if (currentShownLayout == null) {
            currentShownLayout = rlSearchResultsLayout;
        }
        // Animates back unless the recent-search layout is already the current one and visible.
        if (currentShownLayout != null && rlRecentAndSuggestionSearchLayout != null && (!currentShownLayout.equals(rlRecentAndSuggestionSearchLayout) || rlRecentAndSuggestionSearchLayout.getVisibility() != View.VISIBLE)) {
            showRecentSearchLayout(currentShownLayout, AnimationDirection.DIRECTION_RIGHT);
        }
        switchBetweenRecentSearchViewAndSuggestionView(rlSuggestionLayout, rlRecentSearchLayout);
    }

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
     * Explicit values keep the numbering fixed if constants are reordered.
     */
    public enum MarkupsTabState {
        DEFAULT(0), TAGS(1), NOTES(2), HIGHLIGHTS(3);
        private int value = 0;

        private MarkupsTabState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * switchViews takes the int from getValue, not the ordinal. NO_DIRECTION maps to -1.
     */
    public enum AnimationDirection {
        DIRECTION_LEFT(0), DIRECTION_RIGHT(1), NO_DIRECTION(-1);
        private int value = 0;

        private AnimationDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class SearchMetadata {
        boolean searchTorvoTro;
        String searchPhrase;
    }

    /**
     * Static nested class with a weak reference, so a pending task does not keep a destroyed
     * fragment alive. Each step re-reads the reference and does nothing if the fragment is gone.
     */
    private static class SearchForAuthorTask
            extends AsyncTask<Void, Void, Void> {

        private EvtShowBooksForSearchedAuthors event;
        private WeakReference<SearchFragment> searchFragmentWeakReference;


        SearchForAuthorTask(EvtShowBooksForSearchedAuthors event, SearchFragment searchFragment) {
            this.event = event;
            this.searchFragmentWeakReference = new WeakReference<>(searchFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchFragment searchFragment = searchFragmentWeakReference.get();
            // The fragment may already be gone when the task starts, so the spinner is shown only
            // if it still exists.
            if (searchFragment != null)
                searchFragment.progressDialogLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The author id is sent as a string. The category comes from the shared search model
            // at the moment the task runs.
            Server.getInstance().postNGSearchForMediaByAuthorAPIv4(String.valueOf(event.getAuthor().getId()), BookshelfApp.bookshelfAppSearchModel.mainSearchCategory, 50, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The callback stores its results on the fragment's fields rather than
                    // returning them. onPostExecute then reads those fields.
                    SearchFragment searchFragment = searchFragmentWeakReference.get();
                    if (searchFragment != null) {
                        searchFragment.searchObject = new Gson().fromJson(value, NgTitleMatchesForAuthor.class);
                        searchFragment.booksForAuthor = SearchService.setMediaTitleResultsForAuthor(searchFragment.searchObject, BookshelfApp.bookshelfAppSearchModel.mainSearchCategory);
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SearchFragment searchFragment = searchFragmentWeakReference.get();
            // The spinner is hidden only after the books list has been shown.
            if (searchFragment != null) {
                searchFragment.showBooksForAuthor(searchFragment.booksForAuthor);
                searchFragment.progressDialogLayout.setVisibility(View.GONE);
            }
        }
    }
}
