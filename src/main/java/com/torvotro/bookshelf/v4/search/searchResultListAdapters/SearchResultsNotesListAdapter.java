/*
 * Binds note annotations from a search to rows showing the book's cover, title, status icons and
 * an HTML-decorated excerpt of the note text. For each note, getView looks up the book and fills
 * or clears the book parts of the row. It builds the excerpt from the shared search model's phrase
 * and type with decorateFoundPhrase or formatSearchResult, and colors the selected row green. When
 * the book exists, a click opens the book info popup for archived books or posts events to clear
 * other selections and open the book at the note. It then records the row in selectedItemIndex,
 * redraws and logs analytics. clearSelectedItem resets the selection.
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
 * Adapter for displaying note results of search in SearchFragment
 */
public class SearchResultsNotesListAdapter extends ArrayAdapter {

  private static final int SYMBOLS_BEFORE_SEARCHED = 25;
  /**
   * Note text longer than this goes through formatSearchResult, which trims the decorated result
   * to at most this many characters.
   */
  private static final int TOTAL_SEARCH_RESULT_LENGTH = 250;

  private List<DBAnnotation> notesList;
  private Context context;

  /**
   * Position of the clicked row, or -1 when no row is selected; getView compares against it to
   * choose the text color.
   */
  private int selectedItemIndex = -1;

  /**
   * @param notesList          list of notes by which search was performed
   */
  public SearchResultsNotesListAdapter(Context context, int textViewResourceId, List<DBAnnotation> notesList) {
    super(context, textViewResourceId, notesList);
    this.context = context;
    this.notesList = notesList;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // Only a missing convertView triggers inflation; recycled rows reuse the ViewHolder stored in
    // their tag.
    if(convertView == null) {
      holder = new ViewHolder();

      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.search_notes_list_item, null);

      holder.rlItemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
      holder.bookCover = (ImageView) convertView.findViewById(R.id.ivBookCover);
      holder.noteText = (TextView) convertView.findViewById(R.id.noteText);
      holder.bookData = (TextView) convertView.findViewById(R.id.bookData);
      holder.subscriptionIcon = (ImageView) convertView.findViewById(R.id.book_plus_tag);
      holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.book_favorite_tag);
      holder.cloudImage = (ImageView) convertView.findViewById(R.id.cloudIcon);
      holder.cloudIcon = (ImageView) convertView.findViewById(R.id.book_download_tag);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final DBAnnotation note = notesList.get(position);

    // If no book is found for the note, the cover, title and icons are cleared, and a
    // click does nothing.
    final DBBook book = DBBook.findBookByBookID(note.getBookID());
    if(book != null) {
      // Each icon is set either way because a recycled row may carry the previous book's icons.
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
      MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, book.getCoverURL());
      holder.bookData.setText(book.getTitle());
    } else {
      holder.subscriptionIcon.setVisibility(View.GONE);
      holder.favoriteIcon.setVisibility(View.GONE);
      holder.cloudIcon.setVisibility(View.GONE);
      holder.cloudImage.setVisibility(View.GONE);
      holder.bookCover.setImageDrawable(null);
      holder.bookData.setText("");
    }

    // Notes of 250 characters or fewer are shown whole, with only the whole phrase decorated.
    // Longer notes are decorated by search type and trimmed. Example: a 260-character note is cut
    // back to a word boundary within 250 characters and wrapped in "...".
    String searchedText = note.getNoteText().length() > TOTAL_SEARCH_RESULT_LENGTH ? formatSearchResult(note.getNoteText())
            : decorateFoundPhrase(note.getNoteText(), BookshelfApp.bookshelfAppSearchModel.searchPhrase);

    // The two-argument Html.fromHtml is available only from API 24 (N); below that Utils.fromHtml
    // parses the markup.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      holder.noteText.setText(Html.fromHtml(searchedText, Html.FROM_HTML_MODE_LEGACY));
    } else {
      holder.noteText.setText(Utils.fromHtml(searchedText));
    }

    holder.rlItemLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if(book != null) {
          if(book.isArchived()) {
            SearchFragment.openBookInfoPopup(book.getMediaId(), DBMedia.class, false, null);
          } else {

            // make all other items without selected state
            EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultsNotesListAdapter.this));

            // The note's document is looked up at click time from its book id and document id, and
            // posted with the annotation and the "Goto Note" label.
            EventBus.getDefault().post(
                new EvtOpenBookFromAnnotation(notesList.get(position),
                    DBDocument.findDocumentByIdentifierInBook(notesList.get(position).getBookID(),
                        notesList.get(position).getDocumentID()), "Goto Note"));
          }
          // The selection, redraw and analytics all sit inside the book check, so they run for
          // archived and non-archived books alike.
          selectedItemIndex = position;
          notifyDataSetChanged();
          AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(
                  SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Markup", position);
        }
      }
    });

    // Both branches set the color because recycled views keep the last color they were given.
    if(selectedItemIndex == position) {
      holder.noteText.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
    } else {
      holder.noteText.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
    }
    return convertView;
  }

  /**
   * Applies decoration by search type before trimming: PHRASE marks the whole phrase once, while
   * ALLWORDS and ANYWORD mark the first match of each space-separated word in turn. Other types
   * get no decoration.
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

    // The length check counts the 14 characters of tags added per decorated match. Example: 270
    // characters are cut to 250, then back to the last space, so a word at the edge is dropped
    // whole.
    if(searchedText.length() > TOTAL_SEARCH_RESULT_LENGTH) {
      searchedText = searchedText.substring(0, TOTAL_SEARCH_RESULT_LENGTH);

      // If the only space is at index 0, or there is none, the hard 250-character cut is kept.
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
        // Inserting at the match's end before its start keeps the end index valid. Example: "See
        // Note" with "note" matches at 4; "</b></u>" goes at 8, then "<u><b>" at 4, giving "See
        // <u><b>Note</b></u>". Text with no match is returned unchanged.
        searchedText = builder.insert(indexOfKeywordInSearchedText + searchStr.length(), "</b></u>")
            .insert(indexOfKeywordInSearchedText, "<u><b>")
            .toString();
      }
    }
    return searchedText;
  }

  /**
   * Sets the selection to none and rebinds, so every row's text turns white again.
   */
  public void clearSelectedItem() {
    selectedItemIndex = -1;
    notifyDataSetChanged();
  }

  private class ViewHolder {
    private RelativeLayout rlItemLayout;
    private ImageView bookCover;
    private ImageView subscriptionIcon;
    private ImageView favoriteIcon;
    private TextView noteText;
    private TextView bookData;
    private ImageView cloudIcon;
    private ImageView cloudImage;
  }
}
