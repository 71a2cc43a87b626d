package com.torvotro.bookshelf.v4.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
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
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.searching.AsyncSearchTask;
import com.torvotro.bookshelf.services.searching.SearchResultsOwnerIntf;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class SearchFragment extends Fragment {

    /**
     * These are static, so every instance of this fragment shares them.
     */
    private static boolean isSearchCanceled;
    private static int searchAttempsCounter;

    private String searchPhraseTicket;
    private RadioButton rbMyLibrary;
    private ImageView filterIcon;

    private RelativeLayout rlRecentSearchTitleView;
    private RelativeLayout rlRecentAndSuggestionSearchLayout;
    private RelativeLayout referencesSuggestionsTitleLayout;
    private RelativeLayout titlesSuggestionsTitleLayout;
    private RelativeLayout authorsSuggestionsTitleLayout;
    private RelativeLayout topicsSuggestionTitleLayout;

    private TextView tvReferencesSugestionTitle;
    private TextView tvTitlesSugestionTitle;
    private TextView tvAuthorsSugestionTitle;
    private TextView tvTopicsSugestionTitle;
    private TextView tvRecentSearchTitle;


    private EditText etSearchField;
    private ScrollView svSearchResults;
    private RelativeLayout rlSearchResultsLayout;
    private RelativeLayout progressDialogLayout;
    private TextView progressDialogText;
    private RadioGroup rgSearchTypeCategories;
    private RadioGroup rgSearchMainCategories;

    private ListView lvRecentSearch;

    private RelativeLayout rlAuthorsLayout;
    private RelativeLayout rlBooksLayout;
    private RelativeLayout rlBookContentLayout;
    private RelativeLayout rlQuotesLayout;
    private RelativeLayout rlBooksWithNotesLayout;
    private RelativeLayout rlNotesLayout;
    private RelativeLayout rlHighlightsLayout;
    private RelativeLayout rlBooksWithHighlightsLayout;
    private RelativeLayout rlTagsLayout;
    private RelativeLayout rlBooksWithTagAnnotations;

    private boolean isPerformingSearch;

    //promenljive za metod za nove rezultate
    private List<BookSearchItem> bookList;
    private List<DBQuote> quotesList;
    private List<AuthorSearchObject> authorsList;

    private List<DBTagQuery> tagsList;
    private List<DBQuoteTopic> topicsQuotesList;
    private List<DBSearchContent> bookContentList;
    private List<BookWithContentObject> bookWithContentObjectList;

    private List<BookWithContentObject> booksWithNotesList;
    private List<DBAnnotation> notesList;
    private List<BookWithContentObject> booksWithHighlightsList;
    private List<DBAnnotation> highlightsList;
    private List<BooksWithTagAnnotations> booksWithTagAnnotationList;
    private String analyticsSearchPhrase;

    /**
     * Only missing lists are created, so results already held survive onResume and configuration
     * changes.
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
     * Tablets only. The width comes from the shorter screen side, so it is the same in both
     * orientations before the portrait reduction. On a 1200x1920 screen the base is 1200 in both.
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
     * Padding is non-zero only on a tablet in landscape. Every other case sets it back to 0, so
     * rotating back to portrait removes the landscape inset.
     */
    private void calculateViewPaddings(){
        int padding = 0;
        if(AppSettings.getInstance().isTablet()) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                padding = BookshelfApp.pixelsFromDip(this.getResources().getInteger(R.integer.search_landscape_padding));
            }
        }

        rgSearchMainCategories.setPadding(padding,0,padding,0);

        // The category bar height is fixed at 50 dp, and these params replace its layout params on
        // every call.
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

    @Override
    public void onResume() {
        super.onResume();
        getOrRestoreSearchFragmentData();
    }
    /**
     * This runs on every resume and configuration change, so each step must be safe to repeat.
     */
    private void getOrRestoreSearchFragmentData(){
        showOrHideFilterPopupIcon();
        initCollections();
        registerForEvents();
        // A failure reading recent searches is printed and ignored, so the rest of the restore
        // still completes.
        try {
            recentSearchesReadFromFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The filter icon shows only when there is no network and My Library is selected.
     */
    private void showOrHideFilterPopupIcon(){
        if(BookshelfApp.isNetworkAvailable()){
            filterIcon.setVisibility(View.INVISIBLE);
        }else{
            if(rbMyLibrary.isChecked()){
                filterIcon.setVisibility(View.VISIBLE);
            }else{
                filterIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void applyRecentSearchAndSuggestionTheme(){
        // Themes are compared case-insensitively. Any value that is not white or sepia gets the
        // dark colours in the last branch.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterForEvents();
    }

    /**
     * greenrobot EventBus throws when the same subscriber registers twice, and this is reached
     * from both onResume and configuration changes.
     */
    private void registerForEvents() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Registration lasts until onDestroy, so events are still delivered while the fragment is
     * paused.
     */
    private void unregisterForEvents() {
        EventBus.getDefault().unregister(this);
    }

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
    private void openNavigationFragment(){
        EventBus.getDefault().post(new EvtAppToggleStudyTools(false));
    }

    CountDownLatch cdlOfflineSearch = null;
    private boolean anakyticsIsSearchOnline = false;

    private void performSearch(String phrase, String searchMainCategory) {
        clearCollections();

        rgSearchTypeCategories.setVisibility(View.VISIBLE);
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
        rlSearchResultsLayout.setVisibility(View.GONE);
        svSearchResults.scrollTo(0, 0);

        hideKeyboard();
        isSearchCanceled = false;

        // The views are reset and the lists cleared before this check, so a call made while a
        // search is running still blanks the results and then returns.
        if (isPerformingSearch) {
            return;
        }
        // A null or blank phrase starts no search. It leaves the counter and the busy flag
        // untouched and only puts focus back on the field after 400 ms on the main looper.
        if (phrase == null || phrase.trim().equals("")) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    etSearchField.requestFocus();
                }
            }, 400);
            return;
        }//pocetak pretrage
        searchAttempsCounter++;

        // This stays true until cancelOfflineSearchInTorvoTro or other completion handling
        // clears it, and any later call returns early while it is set.
        isPerformingSearch = true;
        //ukloni specijalne karaktere iz searchPhrase-a
        BookshelfApp.bookshelfAppSearchModel.searchPhrase =
                phrase
                        .replaceAll("[^A-Za-z0-9\"\\s\"]", "")
                        .trim();

        Timber.e("SRC %s", BookshelfApp.bookshelfAppSearchModel.searchPhrase);
        // This logs the search type from before the assignment below, since the online branch only
        // sets PHRASE afterwards.
        Timber.e("SRC %s", BookshelfApp.bookshelfAppSearchModel.searchType.toString());

        BookshelfApp.bookshelfAppSearchModel.mainSearchCategory = searchMainCategory;
        searchPhraseTicket = etSearchField.getText().toString();
        progressDialogLayout.setVisibility(View.VISIBLE);
        if (BookshelfApp.isNetworkAvailable()) {
            anakyticsIsSearchOnline = true;
            searchPhraseTicket = etSearchField.getText().toString();
            progressDialogText.setText(getResources().getString(R.string.searchingProgressDialogText));
            //search as phrase (not "M D M")

            BookshelfApp.bookshelfAppSearchModel.searchType = AsyncSearchParams.SEARCH_TYPE.PHRASE;
            Intent searchIntent = new Intent(getActivity(), SearchService.class);
            // The service gets the raw phrase, not the stripped copy stored in the search model.
            searchIntent.putExtra("phrase", phrase);
            searchIntent.putExtra("searchMainCategory", searchMainCategory);
            getActivity().startService(searchIntent);
        } else {
            // Offline, only "library" searches can run. The value must match the literal passed by
            // performedCorrectTypeOfSearch.
            if (!searchMainCategory.equals("library")){
                cancelOfflineSearchInTorvoTro();
                return;
            }

            List<DBBook> localBookIndexes = prepareBookIndexesForSearch();
            if (localBookIndexes != null) {
                anakyticsIsSearchOnline = false;
                // The latch starts at one count per indexed book plus 9. With 3 indexed books it
                // starts at 12; nine local-search events are posted after this in the offline
                // path.
                cdlOfflineSearch = new CountDownLatch(localBookIndexes.size() + 9);
                for (DBBook book : localBookIndexes) {
                    SearchResultsOwnerIntf bookIndexSearchListener = new SearchResultsOwnerIntf() {
                        @Override
                        public AsyncTask onSearchResults(List<DBSearchContent> contentList, DBBook searchBook) {
                            // Only books with at least one hit get a per-book entry, but every hit
                            // goes into the flat content list.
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
                    AsyncSearchTask task = new AsyncSearchTask();
                    AsyncSearchParams params = new AsyncSearchParams(BookshelfApp.getAppContext(), book, BookshelfApp.bookshelfAppSearchModel.searchPhrase, bookIndexSearchListener, BookshelfApp.bookshelfAppSearchModel.searchType, BookshelfApp.bookshelfAppSearchModel.searchScope, -1);
                    //Posalji event da se doda u queue
                    EventBus.getDefault().post(new EvtAddSearchTaskToQueue(task,params));
                }
            }else{
                // With no book indexes the latch covers only the fixed 9, so no per-book content
                // tasks are queued.
                cdlOfflineSearch = new CountDownLatch(9);
            }
            EventBus.getDefault().post(new EvtSearchOnLocalBookTitles(BookshelfApp.bookshelfAppSearchModel.searchPhrase, BookshelfApp.bookshelfAppSearchModel.searchType));
            EventBus.getDefault().post(new EvtSearchOnLocalBookAuthors(BookshelfApp.bookshelfAppSearchModel.searchPhrase));
            EventBus.getDefault().post(new EvtSearchOnLocalBookReferences(BookshelfApp.bookshelfAppSearchModel.searchPhrase));
            EventBus.getDefault().post(new EvtSearchOnLocalMediaAuthors(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
            EventBus.getDefault().post(new EvtSearchOnLocalBookSubjects(BookshelfApp.bookshelfAppSearchModel.searchPhrase));
        }
        // These four searches are posted in both the online and offline paths.
        EventBus.getDefault().post(new EvtSearchOnLocalQuotes(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
        EventBus.getDefault().post(new EvtSearchOnLocalTags(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
        EventBus.getDefault().post(new EvtSearchOnLocalNotes(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
        EventBus.getDefault().post(new EvtSearchOnLocalHighlights(BookshelfApp.bookshelfAppSearchModel.searchPhrase,BookshelfApp.bookshelfAppSearchModel.searchType));
    }

    /**
     * This clears the busy flag so the next search is not swallowed by the in-progress check.
     */
    private void cancelOfflineSearchInTorvoTro(){
        isPerformingSearch = false;
        progressDialogLayout.setVisibility(View.GONE);
        Toast.makeText(getActivity(),getString(R.string.search_deseret_book_no_internet_toast),Toast.LENGTH_SHORT).show();
    }

    private boolean analyticsSearchInMyLibrary = false;
    /**
     * Only "library" and "catalog" are ever passed from here, chosen by the My Library radio
     * button.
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

    public void onEvent(EvtPerformSearchFromSearchSuggestionV4 event) {
        etSearchField.setText(event.getSearchPhrase());
        // This moves the cursor to the end of the suggested phrase.
        etSearchField.setSelection(etSearchField.getText().length());
        performedCorrectTypeOfSearch(event.getSearchPhrase());
    }

}
