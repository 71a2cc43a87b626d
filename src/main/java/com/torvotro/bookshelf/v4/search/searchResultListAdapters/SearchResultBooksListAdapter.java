package com.torvotro.bookshelf.v4.search.searchResultListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.BookSearchItem;
import com.torvotro.bookshelf.v4.search.SearchFragment;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Lists catalog and library search results for both eBooks and audiobooks. Each row shows the
 * cover, an abbreviated title, the authors and status tags, and tapping a row opens the book or
 * its info popup.
 */
public class SearchResultBooksListAdapter extends ArrayAdapter {

    private Context context;
    private List<BookSearchItem> books;

    private int selectedItemIndex = -1; // '-1' = none selected

    public SearchResultBooksListAdapter(Context context, int resourceId, List<BookSearchItem> objects) {
        super(context, resourceId, objects);
        this.context = context;
        // This is the same list handed to the ArrayAdapter, so the positions passed to getView
        // index it directly.
        this.books = objects;
    }

    /**
     * Rows are recycled, so every branch below sets the alpha and the visibility of each status
     * tag explicitly. A branch that skipped one would show the state of whichever book last used
     * the row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView = convertView;

        // A new row looks up its child views once and stores them in the tag, and recycled rows
        // reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.search_book_list_item, null);

            holder.itemLayout = (RelativeLayout) rowView.findViewById(R.id.itemLayout);
            holder.bookCover = (ImageView) rowView.findViewById(R.id.ivBookCover);
            holder.bookTitle = (TextView) rowView.findViewById(R.id.bookTitle);
            holder.bookAuthor = (TextView) rowView.findViewById(R.id.bookAuthor);
            holder.cloudIcon = (ImageView) rowView.findViewById(R.id.book_download_tag);
            holder.audioBookIcon = (ImageView) rowView.findViewById(R.id.book_audio_tag);
            holder.subscriptionIcon = (ImageView) rowView.findViewById(R.id.book_plus_tag);
            holder.favoriteIcon = (ImageView) rowView.findViewById(R.id.book_favorite_tag);
            holder.sampleTag = (ImageView) rowView.findViewById(R.id.book_sample_tag);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BookSearchItem book = books.get(position);

        // Both lookups run for every row, whatever kind the item is. A null result is treated as
        // not in the local library, both here and in the click handler.
        final DBBook dbBook = DBBook.findBookByBookID(book.getBookId());
        final DBAudioBook dbAudioBook = DBAudioBook.findBookByMediaID(book.getMediaId());


        // The plus tag comes from the search item's own purchase and subscription data, not from
        // the local record.
        if (Utils.shouldShowPlus(book.isPurchased(), book.isSubscribable(), book.getSubscriptionPlans())) {
            holder.subscriptionIcon.setVisibility(View.VISIBLE);
        } else {
            holder.subscriptionIcon.setVisibility(View.GONE);
        }

        if (book.isAudioBook() == false) {
            //EBook Experience

            //Hide the audiobook tag for ebooks
            holder.audioBookIcon.setVisibility(View.GONE);

            //Check the users local library and show appropriate graphics
            if (dbBook != null && book.isInLibrary()) {
                //Book is in the local library and cloud


                if (dbBook.isArchived()) {
                    // Archived items are drawn at 0.66 alpha with the cloud tag showing.
                    setAlphaToItem(holder, 0.66f);
                    holder.cloudIcon.setVisibility(View.VISIBLE);
                } else {
                    setAlphaToItem(holder, 1.0f);
                    holder.cloudIcon.setVisibility(View.GONE);
                }

                if (dbBook.isFavorite()) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }

                if (dbBook.isSample()) {
                    holder.sampleTag.setVisibility(View.VISIBLE);
                } else {
                    holder.sampleTag.setVisibility(View.GONE);
                }

            } else {
                //Book isn't in the local library
                setAlphaToItem(holder, 1.0f);
                holder.cloudIcon.setVisibility(View.GONE);
                holder.favoriteIcon.setVisibility(View.GONE);
                holder.sampleTag.setVisibility(View.GONE);
            }

        } else {

            //AudioBook Experience

            holder.audioBookIcon.setVisibility(View.VISIBLE);


            //Check the users local library and show appropriate graphics
            if (dbAudioBook != null && book.isInLibrary()) {


                //Book is in the local library and cloud
                if (DBAudioBook.isArchived(dbAudioBook.getMediaId())) {
                    // For audiobooks the archive state is looked up by media ID through
                    // DBAudioBook, not read from the record itself.
                    holder.cloudIcon.setVisibility(View.VISIBLE);
                    setAlphaToItem(holder, 0.66f);

                } else {
                    holder.cloudIcon.setVisibility(View.GONE);
                    setAlphaToItem(holder, 1.0f);
                }


                if (dbAudioBook.isFavorite()) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }

                if (dbAudioBook.isSample()) {
                    holder.sampleTag.setVisibility(View.VISIBLE);
                } else {
                    holder.sampleTag.setVisibility(View.GONE);
                }
            }else{
                //Book isn't in the local library
                setAlphaToItem(holder, 1.0f);
                holder.cloudIcon.setVisibility(View.GONE);
                holder.favoriteIcon.setVisibility(View.GONE);
                holder.sampleTag.setVisibility(View.GONE);
            }

        }

        MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, book.getCoverURL());

        // Set book title and author
        if (AppSettings.getInstance().isTablet()) {
            // abbreviate shortens titles longer than the limit and ends them with "...". For
            // example, a 30-character title with a limit of 20 becomes 17 characters plus "...". A
            // limit below 4 makes it throw.
            holder.bookTitle.setText(StringUtils.abbreviate(book.getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length_tablet)));
        } else {
            holder.bookTitle.setText(StringUtils.abbreviate(book.getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length)));
        }

        holder.bookAuthor.setText(book.getAuthors());

        // Open the book or its info popup when the list item is clicked
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (book != null) {
                    if (book.isAudioBook()) {
                        // The click decision rests on the local records captured when the row was
                        // bound, not on isInLibrary.
                        if (dbAudioBook != null) {

                            //This is an audio book that is in the local database and is archived
                            if (DBAudioBook.isArchived(dbAudioBook.getMediaId())) {
                                // An archived audiobook opens its info popup instead of being
                                // opened.
                                SearchFragment.openBookInfoPopup(dbAudioBook.getMediaId(), DBMedia.class, true, null);
                            } else {
                                //This is an audio book that is in the local database and is not archived
                                EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(dbAudioBook.getMediaId(),  null, true));
                                // This is posted after the open request, with this adapter as the
                                // source.
                                EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBooksListAdapter.this));
                            }

                        } else {
                            //This is a search result from the full catalog that is not available locally
                            SearchFragment.openBookInfoPopup(book.getMediaId(), DBMedia.class, book.isAudioBook(), null);
                        }
                    } else {
                        //This is an eBook
                        if (dbBook != null) {

                            //This is an eBook that is in the local database and is archived
                            if (dbBook.isArchived()) {
                                SearchFragment.openBookInfoPopup(dbBook.getMediaId(), DBMedia.class, book.isAudioBook(), null);
                            } else {
                                //This is an eBook that is in the local database and is not archived
                                EventBus.getDefault().post(new EvtStartReadingEBook(dbBook.getMediaId()));
                                EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBooksListAdapter.this));
                            }

                        } else {
                            //This is a search result from the full catalog that is not available locally
                            SearchFragment.openBookInfoPopup(book.getMediaId(), DBMedia.class, book.isAudioBook(), null);
                        }
                    }
                }


                // Recording the position and then redrawing every row turns this title green and
                // the previous selection back to white.
                selectedItemIndex = position;
                notifyDataSetChanged();

                // The position reported is the zero-based row index, and it is logged on every tap
                // whichever branch ran.
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SEARCHRESULTSELECTED(SearchFragment.getAnalyticsSearchPhraseForClickOnSearchResultItem(), "Title", position);
            }
        });

        // getColor with a Theme argument needs API level 23 or later.
        if (this.selectedItemIndex == position) {
            holder.bookTitle.setTextColor(context.getResources().getColor(R.color.db_green, context.getTheme()));
        } else {
            holder.bookTitle.setTextColor(context.getResources().getColor(R.color.white, context.getTheme()));
        }


        // The spoken description is the book details plus a hint. The hint is chosen from the
        // search item's isInLibrary and isArchived values, not from the local records the click
        // uses.
        StringBuilder b = new StringBuilder();
        Utils.getContentDescriptionForBook(context, book, b, true);
        if (book.isInLibrary() && !book.isArchived()) {
            b.append(context.getString(R.string.content_description_tap_to_open));
        } else {
            b.append(context.getString(R.string.content_description_tap_to_open_info));
        }
        holder.itemLayout.setContentDescription(b);

        return rowView;
    }

    /**
     * Helper method to update the alpha of certain views in an item
     *
     * @param holder the row's view holder
     * @param alphaValue pass in a value between 0 and 1.0f (1.0f is completely opaque and 0 is 100% transparent)
     */
    private void setAlphaToItem(ViewHolder holder, float alphaValue) {

        // Only the cover and the favorite tag fade. The title, the authors and the other tags stay
        // fully opaque.
        holder.bookCover.setAlpha(alphaValue);

        holder.favoriteIcon.setAlpha(alphaValue);

    }

    /**
     * Remove the green text from the selected list item
     */
    public void clearSelectedItem() {
        // -1 matches no position, so after the redraw every title is white.
        selectedItemIndex = -1; // unselect
        notifyDataSetChanged();
    }


    /**
     * ViewHolder pattern
     */
    private class ViewHolder {

        private RelativeLayout itemLayout;
        private ImageView bookCover;
        private TextView bookTitle;
        private TextView bookAuthor;

        private ImageView cloudIcon;
        private ImageView audioBookIcon;
        private ImageView subscriptionIcon;
        private ImageView favoriteIcon;
        private ImageView sampleTag;
    }
}
