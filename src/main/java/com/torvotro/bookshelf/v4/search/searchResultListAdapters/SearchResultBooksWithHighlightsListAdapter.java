/*
 * Lists books whose highlights matched a search, showing each book's cover, abbreviated title,
 * match count and status tags from its local book record. Rows are recycled through a ViewHolder
 * kept in the row's tag. On a tap, the adapter queries that book's highlights from the annotation
 * store using the phrase given at construction and the app-wide search type. It then posts the
 * results in an event, posts a clear-selection event carrying this adapter, and marks the row
 * selected so its title stays green until clearSelectedItem resets the index.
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
import com.torvotro.bookshelf.events.v4.EvtSearchResultShowHighlightsForBook;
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

public class SearchResultBooksWithHighlightsListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * The list handed to ArrayAdapter; getView reads its entries by position.
     */
    private List<BookWithContentObject> booksWithHighlightsList;
    /**
     * Index of the row drawn with the green title, -1 for none; each instance keeps its own value.
     */
    private int selectedItemIndex = -1; // '-1' = none selected
    /**
     * Fixed at construction and used by every click to build the highlight query, since this class
     * has no setter for it.
     */
    private String searchPhrase;

    public SearchResultBooksWithHighlightsListAdapter(Context context, int resourceId, List<BookWithContentObject> objects, String searchPhrase) {
        super(context, resourceId, objects);
        this.context = context;
        this.booksWithHighlightsList = objects;
        this.searchPhrase = searchPhrase;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // No row to recycle: inflate one and cache its child views in a ViewHolder kept as the
        // row's tag.
        if(convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.search_book_with_content_list_item, null);
            holder.itemLayout = (RelativeLayout) rowView.findViewById(R.id.itemLayout);
            holder.bookCover = (ImageView) rowView.findViewById(R.id.ivBookCover);
            holder.bookTitle = (TextView) rowView.findViewById(R.id.bookTitle);
            holder.matches = (TextView) rowView.findViewById(R.id.matches);
            // cloudImage holds the view with id cloudIcon and cloudIcon holds book_download_tag;
            // the two are always shown or hidden together.
            holder.cloudImage = (ImageView) rowView.findViewById(R.id.cloudIcon);
            holder.cloudIcon = (ImageView) rowView.findViewById(R.id.book_download_tag);
            holder.subscriptionIcon = (ImageView) rowView.findViewById(R.id.book_plus_tag);
            holder.favoriteIcon = (ImageView) rowView.findViewById(R.id.book_favorite_tag);
            holder.sampleTag = (ImageView) rowView.findViewById(R.id.book_sample_tag);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BookWithContentObject currentBook = booksWithHighlightsList.get(position);
        // A null entry skips all binding, and only the title colour below is updated.
        if(currentBook != null){
            // All four tags here come from the local record: favorite, archived, plus and sample.
            DBBook book = DBBook.findBookByBookID(currentBook.getBook().getBookID());

            if(book != null) {
                if (book.isFavorite()) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }
                // Archived books get a cover dimmed to 0.66 alpha and the cloud tags; other books
                // are fully opaque.
                if (book.isArchived()) {
                    setAlphaToItem(holder, 0.66f);
                    holder.cloudImage.setVisibility(View.VISIBLE);
                    holder.cloudIcon.setVisibility(View.VISIBLE);
                } else {
                    setAlphaToItem(holder, 1.0f);
                    holder.cloudImage.setVisibility(View.GONE);
                    holder.cloudIcon.setVisibility(View.GONE);
                }

                if(Utils.shouldShowPlus(book.isPurchased(), book.isSubscribable(), book.getSubscriptionIds())) {
                    holder.subscriptionIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.subscriptionIcon.setVisibility(View.GONE);
                }

                if (book.isSample()) {
                    holder.sampleTag.setVisibility(View.VISIBLE);
                } else {
                    holder.sampleTag.setVisibility(View.GONE);
                }

            } else {
                // With no local record, every tag is hidden and the cover goes back to full
                // opacity, so a recycled row does not keep a dimmed cover.
                holder.favoriteIcon.setVisibility(View.GONE);
                setAlphaToItem(holder, 1.0f);
                holder.cloudImage.setVisibility(View.GONE);
                holder.cloudIcon.setVisibility(View.GONE);
                holder.subscriptionIcon.setVisibility(View.GONE);
                holder.sampleTag.setVisibility(View.GONE);
            }

            MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, currentBook.getBook().getCoverURL());

            // abbreviate trims the title to the tablet or phone limit from resources: with a limit
            // of 8, "Moby Dick" (9 characters) becomes "Moby ...". A title within the limit is
            // unchanged, and a limit under 4 makes abbreviate throw.
            if (AppSettings.getInstance().isTablet()) {
                holder.bookTitle.setText(StringUtils.abbreviate(currentBook.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length_tablet)));
            } else {
                holder.bookTitle.setText(StringUtils.abbreviate(currentBook.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length)));
            }
            // Match count as plain text, so 3 becomes "3".
            holder.matches.setText(String.valueOf(currentBook.getMatches()));

            // A new listener is set on each bind so it captures this row's position and book.
            holder.itemLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                    public void onClick(View v) {
                        if(currentBook != null){
                            // Starts as an empty list, so a multi-word phrase whose search type is
                            // neither ALLWORDS nor ANYWORD posts an empty list rather than null.
                            List<DBAnnotation> highlights = new ArrayList<>();

                            // A phrase with no space is matched as one text. Otherwise it is split
                            // on single spaces, so "red fox" becomes ["red", "fox"], and the
                            // app-wide search type picks the all-words or any-word query.
                            if(!searchPhrase.contains(" ")){
                                //single word
                                highlights = DBAnnotation.findHighlightsByBookIDAndText(currentBook.getBook().getBookID(), searchPhrase);
                            } else {
                                //phrase
                                if(BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ALLWORDS){
                                    //all words search, split by space
                                    highlights = DBAnnotation.getHighlightsByBookIdMultipleWords(currentBook.getBook().getBookID(), searchPhrase.split(" "));
                                } else if(BookshelfApp.bookshelfAppSearchModel.searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD){
                                    //any word search, split by space
                                    highlights = DBAnnotation.getHighlightsByBookIdAndAnyWord(currentBook.getBook().getBookID(), searchPhrase.split(" "));
                                }
                            }
                            // The annotation query above runs synchronously inside onClick, before
                            // this event is posted.
                            EventBus.getDefault().post(new EvtSearchResultShowHighlightsForBook(highlights));
                        }
                        // Posted with this adapter as its source.
                        EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBooksWithHighlightsListAdapter.this));

                        // Storing the position and calling notifyDataSetChanged redraws the
                        // visible rows, so only this row turns green.
                        selectedItemIndex = position;
                        notifyDataSetChanged();

                    }
                });
        }

        // The colour is set on every bind, so a recycled row does not keep the colour of its
        // earlier position.
        if(this.selectedItemIndex == position) {
            holder.bookTitle.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
        } else {
            holder.bookTitle.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
        }

        return rowView;
    }

    /**
     * Helper method to update the alpha of certain views in an item
     *
     * @param holder the row's view holder
     * @param alphaValue pass in a value between 0 and 1.0f (1.0f is completely opaque and 0 is 100% transparent)
     */
    private void setAlphaToItem(ViewHolder holder, float alphaValue) {
        // Only the cover is dimmed here; the tag icons keep full opacity.
        holder.bookCover.setAlpha(alphaValue);
    }

    /**
     * Remove the green text from the selected list item
     */
    public void clearSelectedItem() {
        // Resetting to -1 and redrawing turns every title white again.
        selectedItemIndex = -1; // unselect
        notifyDataSetChanged();
    }

    /**
     * Child views of one inflated row, looked up once and reused for each position the row is
     * bound to.
     */
    private class ViewHolder {
        private RelativeLayout itemLayout;
        private ImageView bookCover;
        private TextView bookTitle;
        private TextView matches;
        private ImageView cloudImage;
        private ImageView cloudIcon;
        private ImageView subscriptionIcon;
        private ImageView favoriteIcon;
        private ImageView sampleTag;
    }
}
