/*
 * Shows search results as a list of books with tag annotations, one row per
 * BooksWithTagAnnotations with a cover, a shortened title, an annotation count and status icons.
 * Rows are reused through a ViewHolder kept in each view's tag. The plus tag check runs on the
 * result's own book, and the stored DBBook, when found, then sets the archive, favourite and
 * sample icons. A click asks the search lists to clear their selections, posts the book's tag
 * annotations for display, and marks the row selected. The selected position is a static field, so
 * every instance of this adapter shares it.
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
import com.torvotro.bookshelf.datamodel.DBTagQuery;
import com.torvotro.bookshelf.events.v4.EvtClearSearchListsSelections;
import com.torvotro.bookshelf.events.v4.EvtShowTagAnnotationsForBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.search.BooksWithTagAnnotations;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchResultBooksWithTagAnnotations extends ArrayAdapter{

    private Context context;
    /**
     * The same list given to the superclass, so a position indexes both.
     */
    private List<BooksWithTagAnnotations> books;
    /**
     * Static and public, so all instances of this adapter share one selected position; -1 means
     * none. clearSelectedItem resets it for all of them but redraws only the adapter it is called
     * on.
     */
    public static int selectedItemIndex = -1;

    public SearchResultBooksWithTagAnnotations(Context context, int resource, List<BooksWithTagAnnotations> books, DBTagQuery query) {
        super(context, resource, books);
        this.context = context;
        this.books = books;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v;

        // A null convertView means a new row. Its child views are cached in a ViewHolder stored as
        // the tag, so a recycled row skips findViewById.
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

        final BooksWithTagAnnotations bookWithContent = books.get(position);
        // If the result holds no book, all per-book binding is skipped and only the title colour
        // below is updated.
        final DBBook currentBook = bookWithContent.getBook();

        if (currentBook != null)
        {
            DBBook book = DBBook.findBookByBookID(currentBook.getBookID());

            // When the plus tag shows, the cloud and favourite icons are hidden first. The stored
            // book's flags below can turn them back on, so an archived book shows both the plus
            // tag and the cloud icons.
            if (Utils.shouldShowPlus(currentBook.isPurchased(), currentBook.isSubscribable(), currentBook.getSubscriptionIds())) {
                viewHolder.subscriptionIcon.setVisibility(View.VISIBLE);
                viewHolder.cloudImage.setVisibility(View.GONE);
                viewHolder.cloudIcon.setVisibility(View.GONE);
                viewHolder.favoriteIcon.setVisibility(View.GONE);
            } else {
                viewHolder.subscriptionIcon.setVisibility(View.GONE);
            }

            // When no stored book is found, every icon except the plus tag is hidden, so a
            // recycled row keeps none from its previous book.
            if (book != null) {
                //Update the icons.
                if (book.isArchived()) {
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
            } else {
                viewHolder.favoriteIcon.setVisibility(View.GONE);
                viewHolder.cloudImage.setVisibility(View.GONE);
                viewHolder.cloudIcon.setVisibility(View.GONE);
                viewHolder.sampleTag.setVisibility(View.GONE);
            }

            // The cover and title come from the result's book, not the reloaded one.
            MediaCoverProvider.loadCoverIntoImageView(viewHolder.bookCover, null, bookWithContent.getBook().getCoverURL());

            if (AppSettings.getInstance().isTablet()) {
                viewHolder.bookTitle.setText(StringUtils.abbreviate(bookWithContent.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length_tablet)));
            } else {
                viewHolder.bookTitle.setText(org.apache.commons.lang.StringUtils.abbreviate(bookWithContent.getBook().getTitle(), context.getResources().getInteger(R.integer.search_result_book_title_max_length)));
            }

            // The count column shows how many tag annotations the book has, for example 3 for a
            // list of three.
            viewHolder.matches.setText(String.valueOf(bookWithContent.getTagAnnotations().size()));

            // A new listener is set on every bind so it captures this row's annotations and
            // position.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentBook != null) {
                        EventBus.getDefault().post(new EvtClearSearchListsSelections(SearchResultBooksWithTagAnnotations.this));
                        EventBus.getDefault().post(new EvtShowTagAnnotationsForBook(bookWithContent.getTagAnnotations()));

                    }
                    // The position is recorded after both posts; notifyDataSetChanged then redraws
                    // the titles of this adapter only.
                    selectedItemIndex = position;
                    notifyDataSetChanged();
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
