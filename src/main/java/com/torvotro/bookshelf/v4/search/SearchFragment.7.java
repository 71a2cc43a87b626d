package com.torvotro.bookshelf.v4.search;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookAuthorsFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookSubjectsFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalBookTitlesFinished;
import com.torvotro.bookshelf.events.EvtSearchOnLocalQuotesFinished;
import com.torvotro.bookshelf.events.v4.EvtDisplayLastSerializedSearchV4;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtOnlineServerSearchResults;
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
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBookContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchTopicsResultListAdapter;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.BookshelfApp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SearchFragment extends Fragment {

    /*Local storage*/
    private List<BookSearchItem> bookList;
    private List<DBQuote> quotesList;
    private List<AuthorSearchObject> authorsList;
    private List<DBSearchContent> bookContentList;
    private List<BookWithContentObject> bookWithContentObjectList;
    private List<DBQuoteTopic> topicsQuotesList;
    private List<DBTagQuery> tagsList;
    private List<DBAnnotation> notesList;
    private List<DBAnnotation> highlightsList;
    private List<BooksWithTagAnnotations> booksWithTagAnnotationList;
    private List<BookWithContentObject> booksWithNotesList;
    private List<BookWithContentObject> booksWithHighlightsList;

    private EditText etSearchField;
    private ListView lvBookContent;
    private ListView lvBooks;
    private ListView lvBooksWithContent;
    private ListView lvHighlights;
    private ListView lvNotes;
    private PopupListView lvShortBooksWithContentResults;
    private PopupListView lvShortContentResults;
    private PopupListView lvShortTitleResults;
    private ListView lvTopics;
    private RelativeLayout progressDialogLayout;
    private RadioButton rbAllResults;
    private RadioGroup rgSearchTypeCategories;
    private RelativeLayout rlRecentSearchLayout;
    private RelativeLayout rlSearchResultsLayout;

    private String analyticsSearchPhrase;
    private boolean isPerformingSearch;

    CountDownLatch cdlOfflineSearch = null;

    private static String analyticsSearchPhraseForClickOnSearchResultItem = null;
    private static boolean isSearchCanceled = false;

    private String searchPhraseTicket = null;
    private boolean anakyticsIsSearchOnline = false;
    private boolean analyticsSearchInMyLibrary = false;
    private boolean shouldPerformSearchOnChangeSearchDestination = false;

    public static class SearchMetadata {
        String searchPhrase;
        boolean searchTorvoTro;
    }

    /**
     * Clears adapters before lists. Existing lists are emptied in place and missing ones created,
     * so every list is non-null after this call.
     */
    private void clearCollections (){

        this.clearListAdapters();

        if (bookList != null){
            bookList.clear();
        }
        else {
            bookList = new ArrayList<BookSearchItem>();
        }

        if (quotesList != null){
            quotesList.clear();
        }
        else {
            quotesList = new ArrayList<DBQuote>();
        }

        if (authorsList != null){
            authorsList.clear();
        }
        else{
            authorsList = new ArrayList<AuthorSearchObject>();
        }

        if (bookContentList != null){
            bookContentList.clear();
        }
        else{
            bookContentList = new ArrayList<DBSearchContent>();
        }

        if (bookWithContentObjectList != null){
            bookWithContentObjectList.clear();
        }
        else{
            bookWithContentObjectList = new ArrayList<BookWithContentObject>();
        }

        if (topicsQuotesList != null){
            topicsQuotesList.clear();
        }
        else{
            topicsQuotesList = new ArrayList<DBQuoteTopic>();
        }

        if (tagsList != null){
            tagsList.clear();
        }
        else{
            tagsList = new ArrayList<DBTagQuery>();
        }

        if (notesList != null){
            notesList.clear();
        }
        else{
            notesList = new ArrayList<DBAnnotation>();
        }

        if (highlightsList != null){
            highlightsList.clear();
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
            booksWithNotesList.clear();
        }
        else{
            booksWithNotesList = new ArrayList<BookWithContentObject>();
        }

        if (booksWithHighlightsList != null){
            booksWithHighlightsList.clear();
        }
        else{
            booksWithHighlightsList = new ArrayList<BookWithContentObject>();
        }
    }

    /**
     * Any count above zero shows the view. Zero or a negative count hides it and frees its layout
     * space.
     */
    private void showOrHideArrowImage(View view, int count){
        if (count > 0)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Shows results already in the app-wide search model without searching again. The ticket is
     * set first because showSearchResults records it as a recent search.
     */
    public void onEventMainThread(EvtShowLAstSearchResults evtShowLAstSearchResults){
        etSearchField.setText(BookshelfApp.bookshelfAppSearchModel.searchPhrase);
        etSearchField.setSelection(etSearchField.getText().length());
        searchPhraseTicket = etSearchField.getText().toString();
        showSearchResults();
        shouldPerformSearchOnChangeSearchDestination = true;
    }

    /**
     * A null or empty phrase starts no search, but the destination-change flag is still set.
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
     * Only the phrase is taken from the saved metadata. It is also copied into the app-wide model.
     * Clearing BookshelfApp.shouldDisplaySerializedSearchResults keeps the saved results from
     * being shown again.
     */
    public void onEventMainThread(EvtDisplayLastSerializedSearchV4 evtDisplayLastSerializedSearchV4){

        SearchMetadata metadata = deserializeLastSavedOnlineServerSearchResults();

        etSearchField.setText(metadata.searchPhrase);
        etSearchField.setSelection(etSearchField.getText().length());
        searchPhraseTicket = etSearchField.getText().toString();
        BookshelfApp.bookshelfAppSearchModel.searchPhrase = etSearchField.getText().toString();
        showSearchResults();
        BookshelfApp.shouldDisplaySerializedSearchResults = false;
        shouldPerformSearchOnChangeSearchDestination = true;
    }

    public void onEventMainThread (EvtEBookDownloaded evtEBookDownloaded){
        notifyDataSetChanegedForMultipleListAdapters();
    }

    /**
     * Only lists that already have an adapter are refreshed. Each cast fixes the adapter type that
     * list must hold; any other type throws ClassCastException.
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
     * Moves the chosen phrase to the end of SearchService.recentSearchList before searching, so
     * the most recently used phrase sits last.
     */
    public void onEvent(EvtPerformSearchFromRecentSearchList evtPerformSearch) {

        if (evtPerformSearch.getSearchPhrase() != null) {
            if (evtPerformSearch.getSearchPhrase().length() > 0) {

                etSearchField.setText(evtPerformSearch.getSearchPhrase());
                etSearchField.setSelection(etSearchField.getText().length());

                SearchService.recentSearchList.remove(SearchService.recentSearchList.indexOf(evtPerformSearch.getSearchPhrase()));
                SearchService.recentSearchList.add(evtPerformSearch.getSearchPhrase());

                performedCorrectTypeOfSearch(evtPerformSearch.getSearchPhrase());
            }
        }
    }

    public void onEventMainThread(EvtSaveRecentlySearchResult evtSaveRecentlySearchResult){

        // A failed save is only logged; the search display carries on.
        try {
            recentSearchesSaveToFile();
        }catch (Exception exc){
            exc.printStackTrace();
        }
    }

    public void onEventMainThread (EvtSearchOnLocalQuotesFinished evtSearchOnLocalQuotesFinished){
        // Each finished local search is stored in the app-wide model, where showSearchResults
        // reads it, and then counts down the pending-search latch.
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

    public void onEventMainThread (EvtSearchOnLocalBookAuthorsFinished evtSearchOnLocalBookAuthorsFinished){
        // Only counts down the latch; this event's data is not stored in the model.
        checkIfLocalSearchResultCanBeShown();
    }

    public void onEventMainThread (EvtSearchOnLocalBookSubjectsFinished evtSearchOnLocalBookSubjectsFinished){
        // Only counts down the latch; this event's data is not stored in the model.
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
        // A null latch means no local search is pending, so late or stray events show nothing.
        // With a count of 3, the third event shows the results. Nulling it at zero keeps later
        // events from showing them a second time.
        if (cdlOfflineSearch != null) {
            cdlOfflineSearch.countDown();
            if (cdlOfflineSearch.getCount() == 0) {
                cdlOfflineSearch = null;
                showSearchResults();
            }
        }
    }

    /**
     * Online results are shown at once, without waiting on the local-search latch.
     */
    public void onEventMainThread (EvtOnlineServerSearchResults evtOnlineServerSearchResults){
        BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults = evtOnlineServerSearchResults;
        showSearchResults();
    }

    public void onEventMainThread (EvtSearchSuggestionResultsV4 evtSearchSuggestionResults){
        showSuggestionResults(evtSearchSuggestionResults);
    }

    public void onEventMainThread (EvtSendScripturesLinkFromSearch evtSendScripturesLinkFromSearch){
        showScripturesResult(evtSendScripturesLinkFromSearch);
    }

    public static String getAnalyticsSearchPhraseForClickOnSearchResultItem (){
        return analyticsSearchPhraseForClickOnSearchResultItem;
    }

    /**
     * The static cancel flag stops every display path, including the latch and online-results
     * paths.
     */
    private void showSearchResults (){

        if (isSearchCanceled == true)
            return;

        if (this.analyticsSearchPhrase != null) {
            // Kept in a static field so code without a reference to this fragment can read the
            // phrase through getAnalyticsSearchPhraseForClickOnSearchResultItem.
            analyticsSearchPhraseForClickOnSearchResultItem = new String(this.analyticsSearchPhrase);
        }

        // Online results are used only while the network is up at display time. Null title or
        // author lists become empty lists, so the setters never get null.
        if (BookshelfApp.isNetworkAvailable() == true && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null) {
            if (BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList() != null)
                setSearchBookTitlesResults(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList());
            else setSearchBookTitlesResults(new ArrayList<BookSearchItem>());
            if (BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList() != null)
                setSearchAuthorsResults(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList());
            else setSearchAuthorsResults(new ArrayList<AuthorSearchObject>());
            setSearchBookContentResults(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookContentList(), BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookWithContentObjectList());

            BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getTopicsList();

            // Saves the shown online results under the current field text, which is what the
            // EvtDisplayLastSerializedSearchV4 handler restores.
            serializeCurrentOnlineServerSearchResults(etSearchField.getText().toString(), true);
        }

        if (BookshelfApp.bookshelfAppSearchModel.mainSearchCategory != null) {
            // Runs only for the "library" category with no network, so it never overlaps the
            // online branch. Content uses the fragment's own lists rather than an event's.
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

        // Quotes are shown only when both the quotes event and the topics event have lists.
        // Otherwise both sections get empty lists.
        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished != null
                && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished.getFoundQuotes() != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished.getTopicsList() != null) {
            setSearchQuotesResults(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalQuotesFinished.getFoundQuotes(), BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTopicsQuotesFinished.getTopicsList());
        }
        else {
            setSearchQuotesResults(new ArrayList<DBQuote>(), new ArrayList<DBQuoteTopic>());
        }

        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished.getTagList() != null) {
            setSearchTagsData(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalTagsFinished.getTagList());
        }else
            setSearchTagsData(new ArrayList<DBTagQuery>());

        // Notes and the books holding them are set together. If either list is missing, both are
        // emptied.
        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getNotesList() != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getBookWithNotesList() != null) {
            setSearchNotesData(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getNotesList(), BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalNotesFinished.getBookWithNotesList());
        }else
            setSearchNotesData(new ArrayList<DBAnnotation>(), new ArrayList<BookWithContentObject>());


        // Highlights follow the same all-or-nothing rule as notes.
        if (BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getHighlightsList() != null && BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getBooksWithHighlightsList() != null) {
            setSearchHighlightsData(BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getHighlightsList(), BookshelfApp.bookshelfAppSearchModel.evtSearchOnLocalHighlightsFinished.getBooksWithHighlightsList());
        }else
            setSearchHighlightsData(new ArrayList<DBAnnotation>(), new ArrayList<BookWithContentObject>());


        rlSearchResultsLayout.setVisibility(View.VISIBLE);
        rgSearchTypeCategories.setVisibility(View.VISIBLE);
        rlRecentSearchLayout.setVisibility(View.GONE);

        // setChecked(true) on a button that is already checked changes nothing, so in that case
        // the all-results view is shown directly.
        if (rbAllResults.isChecked() == true)
            showAllResults();
        else rbAllResults.setChecked(true);

        // Records the ticket phrase and saves the recent list by calling the handler directly, on
        // this thread, rather than posting an event.
        SearchService.addRecentSearchPhrase(searchPhraseTicket);
        onEventMainThread(new EvtSaveRecentlySearchResult(searchPhraseTicket));

        // The busy flag and progress overlay are cleared only after every section has been filled.
        isPerformingSearch = false;
        progressDialogLayout.setVisibility(View.GONE);

        // Logged on every display, so a search that reports through several events is logged once
        // per display.
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCH(this.analyticsSearchPhrase, anakyticsIsSearchOnline, analyticsSearchInMyLibrary, BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults, BookshelfApp.bookshelfAppSearchModel, bookWithContentObjectList);
    }

}
