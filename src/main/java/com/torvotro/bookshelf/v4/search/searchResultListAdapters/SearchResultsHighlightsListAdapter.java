/*
 * Binds highlight annotations from a search to rows showing the book's cover, title, status icons
 * and an HTML-decorated excerpt of the highlighted text. For each highlight, getView looks up its
 * book and fills or clears the book parts of the row. It builds the excerpt with
 * decorateFoundPhrase or formatSearchResult, using the phrase and type in the shared search model,
 * and colors the selected row green. A click opens the book info popup for an archived book, or
 * posts events to clear other selections and open the book at the highlight. It then stores the
 * row in selectedItemIndex and redraws; clearSelectedItem resets that state.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.events.EvtOpenBookFromAnnotation;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Adapter for displaying highlight results of search in SearchFragment
 */
public class SearchResultsHighlightsListAdapter extends ArrayAdapter {

  /**
   * Cut-off for excerpts: longer highlight text goes through formatSearchResult, which trims the
   * decorated text to at most this many characters before adding the ellipses.
   */
  private static final int TOTAL_SEARCH_RESULT_LENGTH = 250;

  private List<DBAnnotation> highlightsList;
  private Context context;

  /**
   * Position of the last clicked row, or -1 when none; getView compares each position against it
   * to pick the text color.
   */
  private int selectedItemIndex = -1;

  /**
   * @param highlightsList     list of highlights by which search was performed
   */
  public SearchResultsHighlightsListAdapter(Context context, int textViewResourceId, List<DBAnnotation> highlightsList) {
    super(context, textViewResourceId, highlightsList);
    this.context = context;
    this.highlightsList = highlightsList;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // A new row is inflated and its child views cached in a ViewHolder only when no recycled view
    // is passed in.
    if(convertView == null) {
      holder = new ViewHolder();

      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.search_highlights_list_item, null);

      holder.rlItemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
      holder.bookCover = (ImageView) convertView.findViewById(R.id.ivBookCover);
      holder.highlightsText = (TextView) convertView.findViewById(R.id.highlightText);
      holder.bookData = (TextView) convertView.findViewById(R.id.bookData);
      holder.subscriptionIcon = (ImageView) convertView.findViewById(R.id.book_plus_tag);
      holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.book_favorite_tag);
      holder.cloudImage = (ImageView) convertView.findViewById(R.id.cloudIcon);
      holder.cloudIcon = (ImageView) convertView.findViewById(R.id.book_download_tag);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final DBAnnotation highlight = highlightsList.get(position);

    // If no book is found for the highlight, the cover, title and icons are cleared, and
    // a click only selects the row.
    final DBBook book = DBBook.findBookByBookID(highlight.getBookID());
    if(book != null) {
      // Every icon is set in both directions because a recycled row may still show the previous
      // book's icons.
      if(Utils.shouldShowPlus(book.isPurchased(), book.isSubscribable(), book.getSubscriptionIds())){
        holder.subscriptionIcon.setVisibility(View.VISIBLE);
      }else{
        holder.subscriptionIcon.setVisibility(View.GONE);
      }
      if(book.isFavorite()) {
        holder.favoriteIcon.setVisibility(View.VISIBLE);
      } else {
        holder.favoriteIcon.setVisibility(View.GONE);
      }
      if(book.isArchived()) {
        holder.cloudIcon.setVisibility(View.VISIBLE);
        holder.cloudImage.setVisibility(View.VISIBLE);
      } else {
        holder.cloudIcon.setVisibility(View.GONE);
        holder.cloudImage.setVisibility(View.GONE);
      }
      holder.bookData.setText(book.getTitle());
      MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, book.getCoverURL());
    } else {
      holder.subscriptionIcon.setVisibility(View.GONE);
      holder.favoriteIcon.setVisibility(View.GONE);
      holder.cloudIcon.setVisibility(View.GONE);
      holder.cloudImage.setVisibility(View.GONE);
      holder.bookData.setText("");
      holder.bookCover.setImageDrawable(null);
    }

    // Text of 250 characters or fewer gets only the whole search phrase decorated and is shown in
    // full. Longer text goes through formatSearchResult, which decorates by search type and trims.
    // Example: a 100-character highlight is shown whole; a 400-character one comes back cut short
    // and wrapped in "...".
    String searchedtext = highlight.getHighlightContent().length() > TOTAL_SEARCH_RESULT_LENGTH ?
            formatSearchResult(highlight.getHighlightContent()) : decorateFoundPhrase(highlight.getHighlightContent(), BookshelfApp.bookshelfAppSearchModel.searchPhrase);

    // The two-argument Html.fromHtml exists from API 24 (N); older devices go through
    // Utils.fromHtml.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      holder.highlightsText.setText(Html.fromHtml(searchedtext, Html.FROM_HTML_MODE_LEGACY));
    } else {
      holder.highlightsText.setText(Utils.fromHtml(searchedtext));
    }

    holder.rlItemLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if(book != null) {
          if(book.isArchived()) {
            SearchFragment.openBookInfoPopup(book.getMediaId(), DBMedia.class, false, null);
          } else {
            // make all other items without selected state
            EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultsHighlightsListAdapter.this));

            // The document is found at click time from the highlight's book id and document id,
            // then passed with the annotation and the "Goto Highlight" label.
            EventBus.getDefault().post(
                    new EvtOpenBookFromAnnotation(highlightsList.get(position),
                            DBDocument.findDocumentByIdentifierInBook(highlightsList.get(position).getBookID(),
                                    highlightsList.get(position).getDocumentID()), "Goto Highlight"));

          }
        }
        selectedItemIndex = position;
        // Rebinds the visible rows so the previously selected text turns white and the clicked row
        // turns green.
        notifyDataSetChanged();
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(
                SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Markup", position);
      }
    });

    // The color is set in both branches because a recycled view keeps whatever color it was last
    // given.
    if(selectedItemIndex == position) {
      holder.highlightsText.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
    } else {
      holder.highlightsText.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
    }
    return convertView;
  }

  /**
   * Decorates the text according to the shared search type, then trims it. PHRASE marks the first
   * match of the whole phrase. ALLWORDS and ANYWORD split the phrase on single spaces and mark the
   * first match of each word in turn. Any other type leaves the text undecorated.
   */
  private String formatSearchResult(String searchedText) {

    if(BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
      searchedText = decorateFoundPhrase(searchedText, BookshelfApp.bookshelfAppSearchModel.searchPhrase);
    } else if(BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS
            || BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
      String[] words = BookshelfApp.bookshelfAppSearchModel.searchPhrase.split(" ");
      if(words != null) {
        for(String word : words) {
          searchedText = decorateFoundPhrase(searchedText, word);
        }
      }
    }

    // Length is measured after the tags are added, so each decorated match uses 14 of the 250
    // characters. Example: a 300-character result is cut to its first 250 characters, then back to
    // the last space inside them so no word is split.
    if(searchedText.length() > TOTAL_SEARCH_RESULT_LENGTH) {
      searchedText = searchedText.substring(0, TOTAL_SEARCH_RESULT_LENGTH);

      // A space at index 0, or no space at all, leaves the 250-character cut as it is.
      if(searchedText.lastIndexOf(" ") > 0) {
        searchedText = searchedText.substring(0, searchedText.lastIndexOf(" "));
      }
    }

    return "..." + searchedText + "...";
  }

  public String decorateFoundPhrase(String searchedText, String searchStr) {

    // wraps the first case-insensitive match of searchStr in underline and bold tags
    if(searchedText.toLowerCase().indexOf(searchStr.toLowerCase()) > -1) {
      int indexOfKeywordInSearchedText = searchedText.toLowerCase().indexOf(searchStr.toLowerCase());
      if(indexOfKeywordInSearchedText >= 0) {
        StringBuilder builder = new StringBuilder(searchedText);
        // The closing tags go in first, at the match's end, so that inserting the opening tags at
        // the earlier index does not shift that end. Example: "Hello World" with "world" matches
        // at 6; "</b></u>" goes at 11, then "<u><b>" at 6, giving "Hello <u><b>World</b></u>".
        // Text with no match is returned unchanged.
        searchedText = builder.insert(indexOfKeywordInSearchedText + searchStr.length(), "</b></u>")
                .insert(indexOfKeywordInSearchedText, "<u><b>")
                .toString();
      }
    }
    return searchedText;
  }

  /**
   * Sets the selection to none and rebinds, so every row returns to white text.
   */
  public void clearSelectedItem() {
    selectedItemIndex = -1;
    notifyDataSetChanged();
  }

  private class ViewHolder {
    private RelativeLayout rlItemLayout;
    private ImageView bookCover;
    private ImageView subscriptionIcon;
    private TextView highlightsText;
    private TextView bookData;
    private ImageView favoriteIcon;
    private ImageView cloudIcon;
    private ImageView cloudImage;
  }
}
