package com.torvotro.bookshelf.v4.search;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.v4.EvtHideSearchFragment;
import com.torvotro.bookshelf.events.v4.EvtSearchResultShowHighlightsForBook;
import com.torvotro.bookshelf.events.v4.EvtSearchResultShowNotesForBook;
import com.torvotro.bookshelf.events.v4.EvtSearchTagsShowAnnotations;
import com.torvotro.bookshelf.events.v4.EvtShowBooksWithTagAnnotations;
import com.torvotro.bookshelf.events.v4.EvtShowQuotesForTopic;
import com.torvotro.bookshelf.events.v4.EvtShowTagAnnotationsForBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.studytools.quotes.QuoteTopic;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultAuthorsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBookContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithContentListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultBooksWithTagAnnotations;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultQuotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultTagListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsHighlightsListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchResultsNotesListAdapter;
import com.torvotro.bookshelf.v4.search.searchResultListAdapters.SearchTopicsResultListAdapter;
import com.torvotro.bookshelf.v4.studytools.library.PopupListView;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

public class SearchFragment extends Fragment {

    //----- General UI -----//

    private View searchView;
    private RelativeLayout rlRecentAndSuggestionSearchLayout;
    private RelativeLayout rlBooksLayout;
    private RelativeLayout rlQuotesLayout;
    private RelativeLayout rlTagsLayout;
    private RelativeLayout rlNotesLayout;
    private RelativeLayout rlAuthorsLayout;
    private RelativeLayout rlHighlightsLayout;
    private RelativeLayout rlBooksWithHighlightsLayout;
    private RelativeLayout rlBooksWithNotesLayout;
    private RelativeLayout rlSearchResultsLayout;
    private RelativeLayout rlBookContentLayout;
    private RelativeLayout rlBooksWithTagAnnotations;
    private View currentShownLayout;
    private View previousLayout;

    private RadioButton rbContentResults;
    private RadioGroup rgSearchTypeCategories;

    private ListView lvAuthors;
    private ListView lvBookContent;
    private ListView lvBooks;
    private ListView lvBooksWithContent;
    private ListView lvBooksWithHighlights;
    private ListView lvBooksWithNotes;
    private ListView lvBooksWithTagAnnotations;
    private ListView lvHighlights;
    private ListView lvNotes;
    private ListView lvQuotes;
    private PopupListView lvShortContentResults;
    private ListView lvTags;
    private ListView lvTopics;

    private LinearLayout bookContentSubtitle;
    private LinearLayout llQuotesSubtitle;
    private ToggleButton tbtnBookContentStateInContentView;
    private TextView tvBookWithContentTitle;
    private TextView tvContentMatchesForBook;
    private TextView tvQuotesSubtitle;

    private String searchPhraseTicket;

    /**
     * getValue is the int passed to switchViews. NO_DIRECTION carries -1.
     */
    public enum AnimationDirection {
        DIRECTION_LEFT(0), DIRECTION_RIGHT(1), NO_DIRECTION(-1);
        AnimationDirection(int value) {
            this.value = value;
        }
        private int value;

        public int getValue(){
            return this.value;
        }
    }

    /**
     * The adapter needs the activity as its context, so nothing is shown while the fragment has no
     * activity.
     */
    private void showBooksList(List<BookSearchItem> booksSearchList, AnimationDirection direction) {
        if (getActivity() == null)
            return;
        SearchResultBooksListAdapter searchResultBooksListAdapter = new SearchResultBooksListAdapter(getActivity(), R.layout.search_book_list_item, booksSearchList);
        lvBooks.setAdapter(searchResultBooksListAdapter);
        searchResultBooksListAdapter.notifyDataSetChanged();

        // A null current layout counts as the results layout.
        if (currentShownLayout == null)
            currentShownLayout = rlSearchResultsLayout;
        // Switching is skipped when the books layout is already showing, so it is never animated
        // onto itself.
        if (!currentShownLayout.equals(rlBooksLayout))
            switchViews(currentShownLayout, rlBooksLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    /**
     * A null or empty list only shows a toast and leaves the current view in place.
     */
    private void showBooksForAuthor(List<BookSearchItem> booksForAuthorSearchList) {
        if (booksForAuthorSearchList != null && booksForAuthorSearchList.size() > 0) {
            // The authors layout is hidden directly because showBooksList switches from
            // currentShownLayout, not from the authors layout.
            rlAuthorsLayout.setVisibility(View.GONE);

            // This flag is static, so it is shared by every instance of this fragment and keeps
            // its value when the fragment is recreated.
            isBookOpenedFromAuthors = true;
            showBooksList(booksForAuthorSearchList, AnimationDirection.DIRECTION_LEFT);
        } else {
            Toast.makeText(getActivity(), getString(R.string.search_no_media_found), Toast.LENGTH_LONG).show();
        }
    }

    private void showAuthorsList(List<AuthorSearchObject> authors, AnimationDirection direction){

        SearchResultAuthorsListAdapter searchResultAuthorsListAdapter = new SearchResultAuthorsListAdapter(getActivity(), R.layout.search_authors_list_item, authors);
        lvAuthors.setAdapter(searchResultAuthorsListAdapter);
        searchResultAuthorsListAdapter.notifyDataSetChanged();

        // This always switches away from the results layout, whatever layout is currently shown.
        switchViews(rlSearchResultsLayout, rlAuthorsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    private void showQuotesList(List<DBQuote> quotes, AnimationDirection direction, boolean isQuoteSearchQuery) {

        // A null list changes nothing on screen.
        if (quotes != null) {
            SearchResultQuotesListAdapter searchResultQuotesListAdapter = new SearchResultQuotesListAdapter(getActivity(), R.layout.search_quotes_list_item, quotes);
            lvQuotes.setAdapter(searchResultQuotesListAdapter);
            searchResultQuotesListAdapter.notifyDataSetChanged();

            lvQuotes.setVisibility(View.VISIBLE);
            if (currentShownLayout == null)
                currentShownLayout = rlSearchResultsLayout;

            // The subtitle is shown only when the list comes from a quote query such as a topic.
            if (!isQuoteSearchQuery) {
                llQuotesSubtitle.setVisibility(View.GONE);
            } else {
                llQuotesSubtitle.setVisibility(View.VISIBLE);
            }
            switchViews(currentShownLayout, rlQuotesLayout, direction.getValue());
            rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
        }
    }

    private void showTopicsQuotesList(List<DBQuoteTopic> topics) {
        SearchTopicsResultListAdapter searchTopicAdapter = new SearchTopicsResultListAdapter(getActivity(), R.layout.search_topic_list_item, topics);
        lvTopics.setAdapter(searchTopicAdapter);
        searchTopicAdapter.notifyDataSetChanged();
    }

    private void showQuotesForTopic(final DBQuoteTopic topic) {
        // The prefix passed to getSpannableText is the same text that starts topicTitle.
        String topicTitle = "Quote Topic: " + topic.getName();
        tvQuotesSubtitle.setText(Utils.getSpannableText("Quote Topic: ", topicTitle, -1), TextView.BufferType.SPANNABLE);
        QuoteTopic actualTopic = new QuoteTopic(topic);
        List<DBQuote> quotesForTopic = actualTopic.getQuotesListForTopic();
        showQuotesList(quotesForTopic, AnimationDirection.DIRECTION_LEFT, true);
    }

    private void showTagsList(List<DBTagQuery> tags, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.TAGS;
        SearchResultTagListAdapter searchResultBooksListAdapter = new SearchResultTagListAdapter(getActivity(), R.layout.search_tag_list_item, tags);
        lvTags.setAdapter(searchResultBooksListAdapter);
        searchResultBooksListAdapter.notifyDataSetChanged();

        //Do the switching
        switchViews(rlSearchResultsLayout, rlTagsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    private DBTagQuery currentDBTagQuery;

    /**
     * previousLayout is set before the call so the highlights list animates away from the tags
     * layout.
     */
    public void onEvent(EvtSearchTagsShowAnnotations event) {
        previousLayout = rlTagsLayout;
        List<DBAnnotation> tagHighlights = DBTagQuery.getHighlightsForTag(event.getTagId(), false);
        showHighlightsList(tagHighlights, previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    private List<BooksWithTagAnnotations> booksWithTagAnnotationList;

    /**
     * Groups the tag's highlights by book. The map keyed by book ID removes duplicate books, and
     * the second pass gathers each book's annotations. For example, annotations in books 5, 5 and
     * 9 give two entries holding 2 and 1 annotations. The order follows HashMap iteration, not
     * annotation order.
     */
    public void onEvent(EvtShowBooksWithTagAnnotations event) {
        List<DBAnnotation> tagHighlights = DBTagQuery.getHighlightsForTag(event.getTag().getId(), false);
        Map<Integer, DBBook> booksWithTags = new HashMap<>();
        for (DBAnnotation annotation : tagHighlights) {
            booksWithTags.put(annotation.getBookID(), DBBook.findBookByBookID(annotation.getBookID()));
        }

        // The list is cleared and refilled rather than replaced, so every holder of this reference
        // sees the new contents.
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
        currentDBTagQuery = event.getTag();
        showBooksWithTagAnnotationsList(event.getTag(), booksWithTagAnnotationList);
    }

    public void onEvent(EvtShowTagAnnotationsForBook event) {
        previousLayout = rlBooksWithTagAnnotations;
        showHighlightsList(event.getTagAnnotationsList(), previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    private void showNotesList(List<DBAnnotation> notes, View previousLayout, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.NOTES;
        final SearchResultsNotesListAdapter adapter = new SearchResultsNotesListAdapter(getActivity(), R.layout.search_notes_list_item, notes);
        lvNotes.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // This fallback reassigns only the parameter, which shadows the field of the same name.
        if (previousLayout == null)
            previousLayout = rlSearchResultsLayout;
        switchViews(previousLayout, rlNotesLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    private void showBooksWithNotesList(List<BookWithContentObject> books, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.NOTES;
        final SearchResultBooksWithNotesListAdapter adapter = new SearchResultBooksWithNotesListAdapter(getActivity(), R.layout.search_book_with_content_list_item, books, searchPhraseTicket);
        lvBooksWithNotes.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Do the switching
        switchViews(currentShownLayout, rlBooksWithNotesLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    public void onEvent(EvtSearchResultShowNotesForBook event) {
        previousLayout = rlBooksWithNotesLayout;
        showNotesList(event.getNotesForBook(), previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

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

    private void showBooksWithHighlighsList(List<BookWithContentObject> books, AnimationDirection direction) {
        markupsTabState = MarkupsTabState.HIGHLIGHTS;
        final SearchResultBooksWithHighlightsListAdapter adapter = new SearchResultBooksWithHighlightsListAdapter(getActivity(), R.layout.search_book_with_content_list_item, books, searchPhraseTicket);
        lvBooksWithHighlights.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Do the switching
        switchViews(currentShownLayout, rlBooksWithHighlightsLayout, direction.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    public void onEvent(EvtSearchResultShowHighlightsForBook event) {
        previousLayout = rlBooksWithHighlightsLayout;
        List<DBAnnotation> highlights = event.getHighlightsForBook();
        showHighlightsList(highlights, previousLayout, AnimationDirection.DIRECTION_LEFT);
    }

    private void showBooksWithTagAnnotationsList(DBTagQuery tag, List<BooksWithTagAnnotations> booksWithTagAnnotationList) {
        markupsTabState = MarkupsTabState.TAGS;
        SearchResultBooksWithTagAnnotations searchResultBooksWithContentListAdapter = new SearchResultBooksWithTagAnnotations(getActivity(), R.layout.search_book_with_content_list_item, booksWithTagAnnotationList, tag);
        TextView tvBooksWithTagAnnotationsSearchResultTitle = (TextView) searchView.findViewById(R.id.booksWithTagAnnotationsSearchResultTitleTextView);
        String headerSpan = "Tag: " + tag.getName();
        lvBooksWithTagAnnotations.setAdapter(searchResultBooksWithContentListAdapter);
        tvBooksWithTagAnnotationsSearchResultTitle.setText(Utils.getSpannableText("Tag: ", headerSpan, -1), TextView.BufferType.SPANNABLE);
        // This always moves from the tags layout to the left, ignoring the direction used
        // elsewhere.
        switchViews(rlTagsLayout, rlBooksWithTagAnnotations, AnimationDirection.DIRECTION_LEFT.getValue());
        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);

    }

    /**
     * Keeps only the matches whose BLR starts with this book's ID. For example, a BLR beginning
     * "42|" is kept when book.getBookID() is 42. Entries whose first segment is not all digits are
     * dropped.
     */
    public void showCurrentSearchBookContentResults(DBBook book, List<DBSearchContent> contentSearchList) {
        List<DBSearchContent> filteredContentSearchList = new ArrayList<>();
        for (DBSearchContent content : contentSearchList) {
            String blr = content.getBlr();
            // The pipe is escaped because split takes a regular expression. An unescaped "|"
            // matches the empty string and would split between every character.
            String[] splitBLR = blr.split("\\|");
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
        // The layout is switched only when it is not already visible, so repeated selections
        // within the content view do not animate it in again.
        if (rlBookContentLayout.getVisibility() != View.VISIBLE)
            switchViews(rlRecentAndSuggestionSearchLayout, rlBookContentLayout, AnimationDirection.DIRECTION_LEFT.getValue());
    }

    /**
     * Each show method records here which markup list, tags, notes or highlights, was shown last.
     */
    public enum MarkupsTabState {
        DEFAULT(0), TAGS(1), NOTES(2), HIGHLIGHTS(3);
        MarkupsTabState(int value) {
            this.value = value;
        }
        private int value;

        public int getValue(){
            return this.value;
        }
    }

    private MarkupsTabState markupsTabState = MarkupsTabState.DEFAULT;
    private static boolean isBookOpenedFromAuthors = false;

    public void onEvent(EvtShowQuotesForTopic event) {
        showQuotesForTopic(event.getTopic());
    }

    /**
     * The fragment is hidden rather than removed, so its views and state stay in place. The
     * keyboard is dismissed first.
     */
    public void onEvent(EvtHideSearchFragment event) {
        hideKeyboard();
        getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
    }

    private void showBookContentList(List<DBSearchContent> contentSearchList, AnimationDirection direction) {
        // The toggle is re-synced with the stored grouping setting each time the content view
        // opens.
        tbtnBookContentStateInContentView.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        tvContentMatchesForBook.setVisibility(View.GONE);

        if (currentShownLayout == null)
            currentShownLayout = rlSearchResultsLayout;
        switchViews(currentShownLayout, rlBookContentLayout, direction.getValue());

        // With a null or empty list the layout still switches, but the list keeps whatever adapter
        // it already had.
        if (contentSearchList != null && contentSearchList.size() > 0)
            manageContentData(contentSearchList, direction, false);

        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

    private void manageContentData(List<DBSearchContent> contentSearchList, AnimationDirection direction, boolean isItemSelected) {
        // Nothing happens until a search phrase ticket exists, because the adapters take it as an
        // argument.
        if (searchPhraseTicket != null && contentSearchList != null) {
            setBookContentAdapter(contentSearchList, false);

            if (currentShownLayout == null)
                currentShownLayout = rlSearchResultsLayout;

            // isItemSelected is true only on the single-book path. It shows the book subtitle and
            // makes sure the content category is the checked radio button.
            if (isItemSelected) {
                bookContentSubtitle.setVisibility(View.VISIBLE);
                if (!rbContentResults.isChecked())
                    rgSearchTypeCategories.check(R.id.searchContent);
            } else
                bookContentSubtitle.setVisibility(View.GONE);

            // Moves from the grouped books list to the flat content list. manageBooksWithContent
            // does the reverse.
            switchContentViews(lvBooksWithContent, lvBookContent, direction.getValue());
        }
    }

    private void setBookContentAdapter(List<DBSearchContent> contentSearchList, boolean shouldShowShortListResults) {
        // The constructor copies the caller's list, so later changes the caller makes to its own
        // list do not reach the adapter.
        CopyOnWriteArrayList<DBSearchContent> threadSafeArrayList = new CopyOnWriteArrayList<DBSearchContent>(contentSearchList);
        // The host activity must be a MainActivity4, or this cast throws ClassCastException.
        SearchResultBookContentListAdapter searchResultBookContentListAdapter = new SearchResultBookContentListAdapter((MainActivity4) getActivity(), R.layout.search_book_content_list_item, threadSafeArrayList, searchPhraseTicket);
        // shouldShowShortListResults selects the popup short list instead of the full content
        // list.
        if (shouldShowShortListResults) {
            lvShortContentResults.setAdapter(searchResultBookContentListAdapter);

        } else {
            lvBookContent.setAdapter(searchResultBookContentListAdapter);
        }
        searchResultBookContentListAdapter.notifyDataSetChanged();
    }

    private void showBooksWithContentList(List<BookWithContentObject> contentSearchList, AnimationDirection direction) {
        tbtnBookContentStateInContentView.setChecked(AppSettings.getInstance().isSearchContentGroupedByBooks());
        if (currentShownLayout == null)
            currentShownLayout = rlSearchResultsLayout;
        switchViews(currentShownLayout, rlBookContentLayout, direction.getValue());

        // An empty list leaves the grouped list's current adapter in place.
        if (contentSearchList != null && contentSearchList.size() > 0)
            manageBooksWithContent(contentSearchList, direction);

        rlRecentAndSuggestionSearchLayout.setVisibility(View.GONE);
    }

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
        // selectedItemIndex is static and outlives each adapter. It is restored only while it is
        // below the new list's size. For example, index 3 is ignored when only 2 books are listed.
        if (contentSearchList != null && SearchResultBooksWithContentListAdapter.selectedItemIndex < contentSearchList.size())
            lvBooksWithContent.setSelection(SearchResultBooksWithContentListAdapter.selectedItemIndex);

        bookContentSubtitle.setVisibility(View.GONE);
        // Moves from the flat content list back to the grouped books list.
        switchContentViews(lvBookContent, lvBooksWithContent, direction.getValue());
    }

}
