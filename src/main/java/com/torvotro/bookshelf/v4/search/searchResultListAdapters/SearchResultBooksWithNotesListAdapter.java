/*
 * Shows search results as a list of books whose notes matched, one row per BookWithContentObject
 * with a cover, a shortened title, a match count and status icons. getView reuses rows through a
 * ViewHolder kept in each view's tag, reads flags from the stored DBBook for the icons, and sets a
 * click handler on the row. A click looks up the book's matching notes from the search phrase and
 * the app-wide search type, posts them on the EventBus, asks the search lists to clear their
 * selections, and marks the row selected. The selected position lives in selectedItemIndex and
 * shows as a green title until clearSelectedItem resets it.
 */
package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtSearchResultShowNotesForBook;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchResultBooksWithNotesListAdapter extends ArrayAdapter{

    /**
     * Used to inflate rows and to read the title length limits and colours from resources.
     */
    private Context context;
    /**
     * The same list given to the superclass, so a position indexes both.
     */
    private List<BookWithContentObject> booksWithNotesList;
    /**
     * Position of the clicked row, whose title is drawn green; -1 means no row is selected.
     */
    private int selectedItemIndex = -1;
    /**
     * Phrase the click handler searches notes for. A phrase with no space is matched as one text;
     * otherwise it is split on single spaces.
     */
    private String searchPhrase = "";

    public SearchResultBooksWithNotesListAdapter(Context context, int resource, List<BookWithContentObject> booksWithNotesList, String searchPhrase) {
        super(context, resource, booksWithNotesList);
        this.context = context;
        this.booksWithNotesList = booksWithNotesList;
        this.searchPhrase = searchPhrase;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v;

        // A null convertView means a new row. It is inflated and its child views are cached in a
        // ViewHolder stored as the tag, so a recycled row reads them back without findViewById.
        if (convertView == null){
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.search_book_with_content_list_item, null);
            viewHolder.itemLayout = (RelativeLayout) v.findViewById(R.id.itemLayout);
            viewHolder.bookCover = (ImageView) v.findViewById(R.id.ivBookCover);
            viewHolder.bookTitle = (TextView) v.findViewById(R.id.bookTitle);
            viewHolder.matches = (TextView) v.findViewById(R.id.matches);
            viewHolder.cloudImage = (ImageView) v.findViewById(R.id.cloudIcon);
            viewHolder.cloudIcon = (ImageView) v.findViewById(R.id.book_download_tag);
            viewHolder.subscriptionIcon = (ImageView) v.findViewById(R.id.book_plus_tag);
            viewHolder.favoriteIcon = (ImageView) v.findViewById(R.id.book_favorite_tag);
            viewHolder.sampleTag = (ImageView) v.findViewById(R.id.book_sample_tag);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        final BookWithContentObject currentBook = booksWithNotesList.get(position);
        if (currentBook != null){
            // First setting of the plus tag, taken from the result's own book. If a stored book is
            // found below, Utils.shouldShowPlus decides it instead.
            if (currentBook.getBook().isSubscribable() && !currentBook.getBook().isPurchased()){
                viewHolder.subscriptionIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subscriptionIcon.setVisibility(View.GONE);
            }

            // Reloads the book by ID so the archive, favourite and sample flags come from the
            // stored record rather than the copy held in the search result.
            DBBook book = DBBook.findBookByBookID(currentBook.getBook().getBookID());

            if (book != null) {
                //Update the icons.
                if (book.isArchived()) {
                    // Archived books get a cover at 0.66 alpha and both cloud icons. Other rows go
                    // back to full alpha, which a recycled row needs.
                    setAlphaToItem(viewHolder, .66f);
                    viewHolder.cloudImage.setVisibility(View.VISIBLE);
                    viewHolder.cloudIcon.setVisibility(View.VISIBLE);
                } else {
                    setAlphaToItem(viewHolder, 1.0f);
                    viewHolder.cloudImage.setVisibility(View.GONE);
                    viewHolder.cloudIcon.setVisibility(View.GONE);
                }

                if (book.isFavorite()) {
                    viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.favoriteIcon.setVisibility(View.GONE);
                }

                if (book.isSample()) {
                    viewHolder.sampleTag.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.sampleTag.setVisibility(View.GONE);
                }

                if (Utils.shouldShowPlus(book.isPurchased(), book.isSubscribable(), book.getSubscriptionIds())) {
                    viewHolder.subscriptionIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.subscriptionIcon.setVisibility(View.GONE);
                }
            }

            MediaCoverProvider.loadCoverIntoImageView(viewHolder.bookCover, null, currentBook.getBook().getCoverURL());

            // Titles are cut with StringUtils.abbreviate to a length read from integer resources,
            // with a separate limit on tablets. abbreviate ends a cut title with an ellipsis.
            if (AppSettings.getInstance().isTablet()) {
                viewHolder.bookTitle.setText(StringUtils.abbreviate(currentBook.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length_tablet)));
            } else {
                viewHolder.bookTitle.setText(org.apache.commons.lang.StringUtils.abbreviate(currentBook.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length)));
            }

            viewHolder.matches.setText(String.valueOf(currentBook.getMatches()));

            // A new listener is set on every bind so it captures this row's book and position,
            // replacing the one a recycled row carried.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if (currentBook != null)
                        {
                            List<DBAnnotation> notesList = new ArrayList<>();
                            // A phrase with no space is looked up as one text. With spaces,
                            // ALLWORDS and ANYWORD pass the split words to their queries, so
                            // "grace peace" under ANYWORD queries with ["grace", "peace"]. For any
                            // other search type the posted list stays empty.
                            if (!searchPhrase.contains(" ")){
                                notesList  = DBAnnotation.findNotesByBookIDAndText(currentBook.getBook().getBookID(), searchPhrase);
                            } else if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS){
                                notesList  = DBAnnotation.getNotesByBookIdAndMultipleWords(currentBook.getBook().getBookID(), searchPhrase.split(" "));
                            } else if (BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD){
                                notesList = DBAnnotation.getNotesByBookIdAndAnyWord(currentBook.getBook().getBookID(), searchPhrase.split(" "));
                            }
                            // Posts the notes first, then the clear-selection event carrying this
                            // adapter, and only then records the selected position and redraws.
                            EventBus.getDefault().post(new EvtSearchResultShowNotesForBook(notesList));
                            EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBooksWithNotesListAdapter.this));
                            selectedItemIndex = position;
                            notifyDataSetChanged();
                        }
                }
            });
        }

        // Both branches set the colour because a recycled row may still carry the green of a
        // previously selected position.
        if (selectedItemIndex == position){
            viewHolder.bookTitle.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
        } else {
            viewHolder.bookTitle.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
        }

        return v;
    }

    /**
     * Only the cover's alpha changes; the other row views keep their own.
     */
    private void setAlphaToItem(ViewHolder viewHolder, float alphaValue){
        viewHolder.bookCover.setAlpha(alphaValue);
    }

    /**
     * Sets the selected item to none.
     */
    public void clearSelectedItem(){
        selectedItemIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Holds one row's child views. cloudImage holds R.id.cloudIcon and cloudIcon holds
     * R.id.book_download_tag.
     */
    private class ViewHolder {
        private RelativeLayout itemLayout;
        private ImageView cloudIcon;
        private ImageView subscriptionIcon;
        private ImageView bookCover;
        private TextView bookTitle;
        private TextView matches;
        private ImageView cloudImage;
        private ImageView favoriteIcon;
        private ImageView sampleTag;
    }
}
