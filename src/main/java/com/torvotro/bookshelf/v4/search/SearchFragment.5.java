package com.torvotro.bookshelf.v4.search;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.v4.EvtShowBookContentSearchResults;
import com.torvotro.bookshelf.events.v4.EvtShowBooksForSearchedAuthors;
import com.torvotro.bookshelf.services.SearchService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultAuthorsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultQuotesListAdapter;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class SearchFragment extends Fragment {
    private RelativeLayout rlRecentAndSuggestionSearchLayout;
    private RelativeLayout rlSearchResultsLayout;
    private ListView lvRecentSearch;
    private View searchView;
    private RadioGroup rgSearchTypeCategories;
    private List<DBSearchContent> bookContentList;

    private View previousLayout;
    private View currentShownLayout;
    private List<DBAnnotation> notesList;
    private List<DBAnnotation> highlightsList;
    private List<DBTagQuery> tagsList;
    private List<BookWithContentObject> bookWithContentObjectList;
    private List<BookWithContentObject> booksWithNotesList;
    private List<BookWithContentObject> booksWithHighlightsList;
    private List<BooksWithTagAnnotations> booksWithTagAnnotationList;

    private TextView tvTags;
    private TextView tvNotes;
    private TextView tvHighlights;

    /**
     * This field is static, so the value is shared by every instance of this fragment.
     */
    private static boolean isBookOpenedFromAuthors;

    private PopupListView lvShortBooksWithContentResults;
    private PopupListView lvShortContentResults;

    private ToggleButton tbtnBookContentState;
    /**
     * Set by the book-content event and consumed once by showOnlyBookContentResults, which then
     * skips redrawing the list and resets the flag.
     */
    private boolean isContentViewCalledFromABook = false;

    private View searchBookContentViewResults;
    private PopupListView lvShortTitleResults;
    private List<BookSearchItem> bookList;
    private TextView numberOfBooks;
    private View searchScriptureViewResults;
    private ListView lvShortAuthorsResult;
    private List<AuthorSearchObject> authorsList;
    private View searchQuotesViewResults;
    private List<DBQuote> quotesList;
    private List<DBQuoteTopic> topicsQuotesList;
    private RadioButton rbContentResults;
    private View searchMyMarkupsViewResults;
    private TextView numberOfQuotes;
    private PopupListView lvShortQuotesResults;

    private TextView numberOfBookContentResults;
    private RelativeLayout btnAuthors;
    private RelativeLayout btnBooks;
    private RelativeLayout btnQuotes;
    private RelativeLayout btnNotes;
    private RelativeLayout btnTags;
    private RelativeLayout btnHighlights;
    private ListView lvBooksWithContent;
    private RelativeLayout rlBooksLayout;
    private View searchAuthorViewResults;
    private TextView numberOfAuthors;
    private String searchPhraseTicket;
    private View searchTitleViewResults;
    private ImageView ivBooksBackButton;
    private TextView numberOfNotes;
    private MarkupsTabState markupsTabState = MarkupsTabState.DEFAULT;
    private TextView numberOfHighlights;
    private TextView numberOfTags;
    private DBTagQuery currentDBTagQuery;
    List<BookSearchItem> booksForAuthor;

    public enum AnimationDirection {
        DIRECTION_LEFT(0),
        DIRECTION_RIGHT(1),
        NO_DIRECTION(-1);

        private int value;

        AnimationDirection(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MarkupsTabState {
        DEFAULT(0),
        TAGS(1),
        NOTES(2),
        HIGHLIGHTS(3);

        private int value;

        MarkupsTabState(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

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

        // The quotes section stays visible when only topic matches exist.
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

        // A null current layout is treated as the recent-search layout, so the first switch always
        // has a source view.
        if (currentShownLayout == null) {
            currentShownLayout = rlRecentAndSuggestionSearchLayout;
        }

        // If results are already showing, switching the results layout onto itself is avoided by
        // animating from the layout recorded in previousLayout.
        if (currentShownLayout != rlSearchResultsLayout) {
            switchViews(currentShownLayout, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        } else {
            View lastRemoved = previousLayout;
            switchViews(lastRemoved, rlSearchResultsLayout, AnimationDirection.DIRECTION_RIGHT.getValue());
        }
        // The toggle mirrors the persisted grouping setting each time all results are shown.
        tbtnBookContentState.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
    }


    private void showOnlyTitleResults() {
        isBookOpenedFromAuthors = false;
        if (bookList != null && !bookList.isEmpty()) {
            showBooksList(bookList, AnimationDirection.NO_DIRECTION);
        }
    }

    private void showOnlyBookContentResults() {
        // When the flag is set, the book-specific content view is already on screen, so this call
        // only clears the flag.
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

    private void showOnlyQuotesResults() {
        searchQuotesViewResults.setVisibility(View.VISIBLE);
        showQuotesList(quotesList, AnimationDirection.NO_DIRECTION, false);
    }

    private void showOnlyMyMarkupsResult() {
        searchScriptureViewResults.setVisibility(View.GONE);
        searchAuthorViewResults.setVisibility(View.GONE);
        searchTitleViewResults.setVisibility(View.GONE);
        searchBookContentViewResults.setVisibility(View.GONE);
        searchQuotesViewResults.setVisibility(View.GONE);
        searchMyMarkupsViewResults.setVisibility(View.VISIBLE);

        // DEFAULT matches none of the three tab values and falls through to the final branch,
        // which switches only if the results layout is not visible yet.
        if (markupsTabState.getValue() == MarkupsTabState.TAGS.getValue()) {
            // The grouped tag view needs both a selected tag query and its grouped list; if either
            // is missing, the flat tag list is shown.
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

    private void showRecentSearchLayout(View layoutToHide, AnimationDirection animationDirection) {
        // Stored results are cleared before the recent list is rebuilt, so no earlier result
        // survives a return to this screen.
        clearCollections();
        rlSearchResultsLayout.setVisibility(View.GONE);
        rgSearchTypeCategories.setVisibility(View.GONE);
        fillRecentSearchLayout();

        // If there is no layout to hide, or it is already the recent layout, the animation starts
        // from the results layout instead.
        if (layoutToHide != null && !layoutToHide.equals(rlRecentAndSuggestionSearchLayout)) {
            switchViews(layoutToHide, rlRecentAndSuggestionSearchLayout, animationDirection.getValue());
        } else {
            switchViews(rlSearchResultsLayout, rlRecentAndSuggestionSearchLayout, animationDirection.getValue());
        }
    }

    private void fillRecentSearchLayout() {
        // Newest searches first, at most 10
        ListIterator<String> recentSearchIterator = SearchService.recentSearchList.listIterator(SearchService.recentSearchList.size());
        // The array always has 10 slots, so with fewer recent searches the tail stays null; with 4
        // searches, slots 0 to 3 hold them and slots 4 to 9 are null when handed to the adapter.
        String[] recentSearches = new String[10];
        int count = 0;
        // The iteration runs backwards from the end of the list, so the newest entries are taken
        // first.
        while (recentSearchIterator.hasPrevious() && count < 10) {
            recentSearches[count] = recentSearchIterator.previous();
            count++;
        }

        RecentSearchListAdapter mRecentSearchListAdapter = new RecentSearchListAdapter(getActivity(), R.layout.recent_search_list_item, recentSearches);
        lvRecentSearch.setAdapter(mRecentSearchListAdapter);
    }

    public void setSearchBookTitlesResults(List<BookSearchItem> shortBookSearchList) {
        List<BookSearchItem> shortBookList = new ArrayList<>();

        if (shortBookSearchList != null && shortBookSearchList.size() > 0) {
            searchTitleViewResults.setVisibility(View.VISIBLE);

            for (BookSearchItem item : shortBookSearchList) {
                // The preview holds at most 3 items; the loop stops at the first item past that.
                if (shortBookList.size() < 3) {
                    shortBookList.add(item);
                } else {
                    break;
                }
            }

            lvShortTitleResults.setVisibility(View.VISIBLE);
            // Returning here skips the count label, the arrow and the assignment to bookList, so
            // the previous full list stays stored.
            if (getActivity() == null) {
                return;
            }
            SearchResultBooksListAdapter mSearchResultBooksListAdapter = new SearchResultBooksListAdapter(getActivity(), R.layout.search_book_list_item, shortBookList);
            lvShortTitleResults.setAdapter(mSearchResultBooksListAdapter);

            mSearchResultBooksListAdapter.notifyDataSetChanged();
        } else {
            searchTitleViewResults.setVisibility(View.GONE);
        }

        // The hidden count is the total minus the preview, so 7 results give 4 and a null list
        // gives 0.
        int moreBooks = shortBookSearchList != null ? shortBookSearchList.size() - shortBookList.size() : 0;
        // The label shows the search phrase, not a number; the count only drives the arrow.
        numberOfBooks.setText(String.format(getResources().getString(R.string.all_titles_with), searchPhraseTicket));
        showOrHideArrowImage(btnBooks, moreBooks);
        bookList = shortBookSearchList;
    }

    public void setSearchQuotesResults(List<DBQuote> quotesList, List<DBQuoteTopic> topicsQuotesList) {
        List<DBQuote> shortQuotesList = new ArrayList<>();

        // With both lists empty this returns before the fields are assigned, so quotesList and
        // topicsQuotesList keep their previous values.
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

        // This subtracts a fixed 3 without clamping: 8 quotes give 5, 2 quotes give -1, and a null
        // list gives 0.
        int moreQuotes = quotesList != null ? quotesList.size() - 3 : 0;
        numberOfQuotes.setText(String.format(getString(R.string.more_from_quote_vault_x), searchPhraseTicket));
        showOrHideArrowImage(btnQuotes, moreQuotes);
        this.quotesList = quotesList;
        this.topicsQuotesList = topicsQuotesList;
    }

    public void setSearchAuthorsResults(List<AuthorSearchObject> authorSearchList) {
        List<AuthorSearchObject> shortAuthorList = new ArrayList<>();

        if (authorSearchList != null && authorSearchList.size() > 0) {
            searchAuthorViewResults.setVisibility(View.VISIBLE);
            // Only the first author goes into this list, and it is used only for the count below;
            // the adapter is given the full author list.
            shortAuthorList.add(authorSearchList.get(0));

            lvShortAuthorsResult.setVisibility(View.VISIBLE);
            SearchResultAuthorsListAdapter mAdapter = new SearchResultAuthorsListAdapter(getActivity(), R.layout.search_authors_list_item, authorSearchList);
            lvShortAuthorsResult.setAdapter(mAdapter);

            mAdapter.notifyDataSetChanged();
        } else {
            searchAuthorViewResults.setVisibility(View.GONE);
        }

        // This is the full count minus the single counted author, so 5 authors give 4 and a null
        // list gives 0.
        int additionalAuthorAmount = authorSearchList != null ? authorSearchList.size() - shortAuthorList.size() : 0;
        String authorNumber = String.format(getResources().getString(R.string.all_authors_with), searchPhraseTicket);
        numberOfAuthors.setText(authorNumber);
        showOrHideArrowImage(btnAuthors, additionalAuthorAmount);

        authorsList = authorSearchList;
    }

    public void setSearchBookContentResults(List<DBSearchContent> bookContentSearchList, List<BookWithContentObject> bookWithContentObjectList) {
        List<DBSearchContent> shortContentList = new ArrayList<>();
        List<BookWithContentObject> shortBookWithContentObjectList = new ArrayList<>();

        // The section appears only when both the flat and the grouped lists are non-empty.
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

            // Both preview lists start hidden, and the toggle state below reveals exactly one of
            // them.
            lvShortContentResults.setVisibility(View.GONE);
            // The flat adapter is set only when a search phrase is present.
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
            // The grouped adapter receives a CopyOnWriteArrayList copy of the preview, not the
            // caller's list.
            CopyOnWriteArrayList<BookWithContentObject> concurrentBookWithContentList = new CopyOnWriteArrayList<>(shortBookWithContentObjectList);
            SearchResultBooksWithContentListAdapter mBookSearchListAdapter = new SearchResultBooksWithContentListAdapter(getActivity(), R.layout.search_book_with_content_list_item, concurrentBookWithContentList);
            lvShortBooksWithContentResults.setAdapter(mBookSearchListAdapter);

            mBookSearchListAdapter.notifyDataSetChanged();

            // A checked toggle means grouped by book.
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

        // Both fields are stored even when empty or null, and showAllResults later reads them to
        // decide visibility.
        bookContentList = bookContentSearchList;
        this.bookWithContentObjectList = bookWithContentObjectList;
    }

    public void setSearchTagsData(List<DBTagQuery> tagsQueryList) {
        if (tagsQueryList != null && tagsQueryList.size() > 0) {
            searchMyMarkupsViewResults.setVisibility(View.VISIBLE);
            btnTags.setVisibility(View.VISIBLE);
            tvTags.setText(getResources().getString(R.string.search_tag_title));
            // The count serves both as the plural selector and as the format argument, so 1 tag
            // and 5 tags pick different strings.
            numberOfTags.setText(getResources().getQuantityString(R.plurals.x_tags, tagsQueryList.size(), tagsQueryList.size()));
            tagsList = tagsQueryList;

        } else {
            // Each markup setter hides the shared markups section when its own list is empty, so
            // the last of the three setters called decides the section's visibility.
            btnTags.setVisibility(View.GONE);
            searchMyMarkupsViewResults.setVisibility(View.GONE);
        }
    }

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

    private void setBooksWithContentData(DBBook book, List<DBSearchContent> bookContentList) {
        // The stored number is the count of content hits for this book, so 12 matches give 12.
        BookWithContentObject bookWithContentObject = new BookWithContentObject(book, bookContentList.size());
        bookWithContentObjectList.add(bookWithContentObject);
    }

    public void onEvent(EvtShowBookContentSearchResults event) {
        isContentViewCalledFromABook = true;

        // Record where to return to: the grouped book list when the content tab is checked,
        // otherwise the results layout.
        if(rbContentResults.isChecked()){
            previousLayout = lvBooksWithContent;
        } else {
            previousLayout = rlSearchResultsLayout;
        }
        showCurrentSearchBookContentResults(event.getBook(), bookContentList);
    }

    public void onEvent(EvtShowBooksForSearchedAuthors event) {
        // The list is replaced on every event, so results from an earlier author do not carry
        // over.
        booksForAuthor = new ArrayList<>();
        StringBuilder authorName = new StringBuilder(event.getAuthor().getMediaAuthor().getFirstName());
        authorName.append(" ");
        authorName.append(event.getAuthor().getMediaAuthor().getLastName());

        ivBooksBackButton.setVisibility(View.VISIBLE);


        //Offline search
        if (BookshelfApp.bookshelfAppSearchModel.mainSearchCategory.equals("library") && !BookshelfApp.isNetworkAvailable()) {
            for (Integer mediaId : DBMediaAuthors.findMediaIDsByAuthorName(event.getAuthor().getMediaAuthor().getFirstName(), event.getAuthor().getMediaAuthor().getLastName())) {

                DBMedia media = DBMedia.findMediaById(mediaId);
                DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);
                DBBook book = DBBook.findBookByMediaID(mediaId);


                // A media ID with both an audio and a text book yields two items that differ only
                // in the audio flag. Audio alone yields one audio item. With neither present, the
                // ID is skipped.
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
                        // With no text book, subscription, purchase and favorite state come from
                        // the audio book, and the archive state comes from the static DBAudioBook
                        // lookup by media ID.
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
            // Each call creates a new single-thread executor for this task.
            searchForAuthorTask.executeOnExecutor(Executors.newSingleThreadExecutor());
        }
    }

}
