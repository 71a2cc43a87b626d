/*
 * Binds books that matched a content search to list rows, each showing a cover, an abbreviated
 * title, the match count and status tags read from the local book record when one exists. getView
 * reuses rows through a ViewHolder kept in the row's tag, so each visibility must be set on every
 * pass or a recycled row shows the previous book's state. Tapping a row posts an event to show
 * that book's content matches, posts a clear-selection event carrying this adapter, and stores the
 * row as selected so the redraw paints its title green. clearSelectedItem resets that selection.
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

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtShowBookContentSearchResults;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.BookWithContentObject;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchResultBooksWithContentListAdapter extends ArrayAdapter {
    private Context context;
    private List<BookWithContentObject> books;
    /**
     * Index of the row with the green title, -1 for none. Because it is static, every instance of
     * this adapter shares one value, so a click in one instance changes which row any other
     * instance paints green.
     */
    public static int selectedItemIndex = -1;

    public SearchResultBooksWithContentListAdapter(Context context, int resourceId, List<BookWithContentObject> objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.books = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        // No row to recycle: inflate one and cache its child views in a ViewHolder stored as the
        // row's tag, so later binds skip findViewById.
        if(convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.search_book_with_content_list_item, null);
            holder.itemLayout = (RelativeLayout) rowView.findViewById(R.id.itemLayout);
            holder.bookCover = (ImageView) rowView.findViewById(R.id.ivBookCover);
            holder.bookTitle = (TextView) rowView.findViewById(R.id.bookTitle);
            holder.matches = (TextView) rowView.findViewById(R.id.matches);
            // cloudImage holds the view with id cloudIcon, while cloudIcon holds
            // book_download_tag; the code sets both to the same visibility every time.
            holder.cloudImage = (ImageView) rowView.findViewById(R.id.cloudIcon);
            holder.cloudIcon = (ImageView) rowView.findViewById(R.id.book_download_tag);
            holder.subscriptionIcon = (ImageView) rowView.findViewById(R.id.book_plus_tag);
            holder.favoriteIcon = (ImageView) rowView.findViewById(R.id.book_favorite_tag);
            holder.sampleTag = (ImageView) rowView.findViewById(R.id.book_sample_tag);
            rowView.setTag(holder);
        } else {

            // A recycled row still shows whatever its previous position set.
            holder = (ViewHolder) convertView.getTag();
        }

        final BookWithContentObject bookWithContentObject = books.get(position);

        final DBBook currentBook = bookWithContentObject.getBook();

        // When the item has no book, the row's views are cleared in the else branch below.
        if(currentBook != null){
            // Local database copy looked up by ID. Purchase data and title come from the result's
            // own book, while archived, favorite and sample flags come only from this local
            // record.
            DBBook book = DBBook.findBookByBookID(currentBook.getBookID());

            if(Utils.shouldShowPlus(currentBook.isPurchased(), currentBook.isSubscribable(), currentBook.getSubscriptionIds())) {
                holder.subscriptionIcon.setVisibility(View.VISIBLE);

                holder.cloudImage.setVisibility(View.GONE);
                holder.cloudIcon.setVisibility(View.GONE);
                holder.favoriteIcon.setVisibility(View.GONE);

            } else {
                holder.subscriptionIcon.setVisibility(View.GONE);
            }

            // With no local record, the local-state tags are hidden and only cover, title and
            // match count remain.
            if(book != null) {

                // Archived books get their cover dimmed to 0.66 alpha and show the cloud tags;
                // other books are drawn fully opaque.
                if (book.isArchived()) {
                    setAlphaToItem(holder, 0.66f);
                    holder.cloudImage.setVisibility(View.VISIBLE);
                    holder.cloudIcon.setVisibility(View.VISIBLE);
                } else {
                    setAlphaToItem(holder, 1.0f);
                    holder.cloudImage.setVisibility(View.GONE);
                    holder.cloudIcon.setVisibility(View.GONE);
                }


                if (book.isFavorite()) {
                    holder.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favoriteIcon.setVisibility(View.GONE);
                }

                if (book.isSample()) {
                    holder.sampleTag.setVisibility(View.VISIBLE);
                } else {
                    holder.sampleTag.setVisibility(View.GONE);
                }

            }else{
                holder.favoriteIcon.setVisibility(View.GONE);
                holder.cloudImage.setVisibility(View.GONE);
                holder.cloudIcon.setVisibility(View.GONE);
                holder.sampleTag.setVisibility(View.GONE);
            }

            MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, bookWithContentObject.getBook().getCoverURL());

            // StringUtils.abbreviate cuts the title to the tablet or phone limit from resources:
            // with a limit of 10, "The Great Gatsby" (16 characters) becomes "The Gre...", and a
            // title within the limit is left as is.
            if (AppSettings.getInstance().isTablet()) {
                holder.bookTitle.setText(StringUtils.abbreviate(bookWithContentObject.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length_tablet)));
            } else {
                holder.bookTitle.setText(StringUtils.abbreviate(bookWithContentObject.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length)));
            }
            // Match count shown as plain text, so 12 becomes "12".
            holder.matches.setText(String.valueOf(bookWithContentObject.getMatches()));

            // A new listener is set on each bind so it captures this position and book rather than
            // those of the row's earlier use.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(currentBook != null){
                        EventBus.getDefault().post(new EvtShowBookContentSearchResults(currentBook));
                        EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBooksWithContentListAdapter.this));
                    }
                    // Storing the position and calling notifyDataSetChanged redraws the visible
                    // rows, so only this row gets the green title.
                    selectedItemIndex = position;
                    notifyDataSetChanged();
                }
            });
        } else {
            holder.bookCover.setImageDrawable(null);
            holder.bookTitle.setText("");
            holder.matches.setText("");
            // Removing the listener stops a recycled row from opening the book it showed before.
            holder.itemLayout.setOnClickListener(null);
            holder.subscriptionIcon.setVisibility(View.GONE);
            holder.favoriteIcon.setVisibility(View.GONE);
            holder.cloudImage.setVisibility(View.GONE);
            holder.cloudIcon.setVisibility(View.GONE);
            holder.sampleTag.setVisibility(View.GONE);
        }

        // The colour is set on every bind, empty rows included, so a recycled row never keeps the
        // colour of its earlier position.
        if(selectedItemIndex == position) {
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
        // In this adapter only the cover is dimmed; the tag icons keep full opacity.
        holder.bookCover.setAlpha(alphaValue);
    }

    public void clearSelectedItem () {
        // Setting the shared index back to -1 and redrawing turns every title white again.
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
