/*
 * Backs a filterable list of books that have bookmarks. Each row shows the book's cover, title,
 * authors, status tags and bookmark count, and one book is marked as selected. The full list is
 * kept in books, while a separate display list holds what the current filter lets through;
 * getCount, getItem and getView read only the display list. Tapping a row moves the highlight,
 * redraws the list and posts EvtOpenBookmarksForBook on the default EventBus.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.bookshelf.events.v4.EvtOpenBookmarksForBook;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

class BooksWithBookmarksListAdapter extends BaseAdapter implements Filterable {

    /**
     * The source list that filtering reads. setBooks swaps it without touching the display list,
     * so the new books appear only after the next filter pass.
     */
    private CopyOnWriteArrayList<AnnotationsItem> books;
    private Activity activity;

    private BookmarksWordFilter filter;
    /**
     * What the list shows. It starts as a copy of books, and publishResults refills it in place,
     * so the source list itself is never cleared.
     */
    private ArrayList<AnnotationsItem> bookmarksToDisplay;

    private LibraryItem selectedBook;

    /**
     * The row wrapper that a tap last highlighted, kept so the next tap can clear its background.
     */
    private View rlSelectedItem;

    private final int selectionColor;
    /**
     * Download progress keyed by book id and shared by all instances. getView reads it only for
     * ebooks whose id is also in DownloadMediator's map.
     */
    public static Map<Integer, Integer> booksDownloadProgressMap = new TreeMap<>();


    BooksWithBookmarksListAdapter(CopyOnWriteArrayList<AnnotationsItem> books, Activity activity) {
        this.books = books;
        this.bookmarksToDisplay = new ArrayList<>(this.books);
        this.activity = activity;
        selectionColor = Utils.getColor(activity, R.color.v4_db_teal);
    }

    @Override
    public int getCount() {
        return bookmarksToDisplay.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarksToDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    void setSelectedBook(LibraryItem selectedBook) {
        this.selectedBook = selectedBook;
    }

    LibraryItem getSelectedBook() {
        return selectedBook;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new BookmarksWordFilter();
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final ViewHolder clickHolder;
        // Rows are recycled. A new row is inflated and its views are cached in a ViewHolder tag,
        // while a recycled row reuses its holder, so every view is reset below for the current
        // item.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.bookmark_fragment_book_item, parent, false);
            holder = new ViewHolder();
            holder.wrapper = convertView.findViewById(R.id.rlWrapper);
            holder.bookName = (TextView) convertView.findViewById(R.id.bookmarkFragmentItemBookHeader);
            holder.bookAuthor = (TextView) convertView.findViewById(R.id.bookmarkFragmentItemBookAuthor);
            holder.bookCover = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.downloadTag = convertView.findViewById(R.id.book_download_tag);
            holder.audioTag = convertView.findViewById(R.id.book_audio_tag);
            holder.favoriteTag = convertView.findViewById(R.id.book_favorite_tag);
            holder.plusView = convertView.findViewById(R.id.book_plus_tag);
            holder.progressBar = (ProgressPieView) convertView.findViewById(R.id.progressPieBookmarks);
            holder.bookmarksCount = (TextView) convertView.findViewById(R.id.bookmarksCount);
            holder.sampleTag = (ImageView) convertView.findViewById(R.id.book_sample_tag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AnnotationsItem currentItem = this.bookmarksToDisplay.get(position);

        clickHolder = holder;
        // The listener is rebuilt on each bind so that it captures this row's item. It clears the
        // previous highlight, marks this row, records the selection and redraws, so getView's own
        // selection check agrees.
        holder.wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rlSelectedItem != null){
                    rlSelectedItem.setBackgroundResource(R.color.transparent);
                }
                clickHolder.wrapper.setBackgroundResource(R.color.v4_selected_gray);
                rlSelectedItem = clickHolder.wrapper;
                selectedBook = currentItem;
                notifyDataSetChanged();
                EventBus.getDefault().post(new EvtOpenBookmarksForBook(currentItem, true));
            }
        });


        holder.bookName.setText(currentItem.getMedia().getTitle());
        holder.bookAuthor.setText(currentItem.getCommaSeparatedAuthors());

        MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, currentItem.getMedia().getCoverGridURL());

        // Archived books show the download tag and draw their cover at 66% opacity; other books
        // draw it fully opaque.
        if (currentItem.isArchived()) {
            holder.downloadTag.setVisibility(View.VISIBLE);
            setAlphaToItem(holder, 0.66f);
        } else {
            holder.downloadTag.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            setAlphaToItem(holder, 1.0f);
        }

        if (currentItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            holder.audioTag.setVisibility(View.VISIBLE);
        } else {
            holder.audioTag.setVisibility(View.GONE);
        }

        if (currentItem.isFavorite()) {
            holder.favoriteTag.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteTag.setVisibility(View.GONE);
        }

        if (Utils.shouldShowPlus(currentItem.isPurchased(),
                currentItem.isSubscription(),
                currentItem.getSubscriptionPlanIds())) {
            holder.plusView.setVisibility(View.VISIBLE);
        } else {
            holder.plusView.setVisibility(View.GONE);
        }

        if (currentItem.isSample()) {
            holder.sampleTag.setVisibility(View.VISIBLE);
        } else {
            holder.sampleTag.setVisibility(View.GONE);
        }

        // When nothing is selected yet, the first displayed item becomes the selection, so the
        // first row is highlighted by default.
        if(selectedBook == null){
            selectedBook = this.bookmarksToDisplay.get(0);
        }

        // Selection is matched by trimmed title and item type rather than by identity. An ebook
        // and an audiobook with the same title are told apart, but items of one type that share a
        // title both match.
        boolean isBookSelected = (selectedBook != null
                && holder.bookName.getText().toString().trim().equals(selectedBook.getMedia().getTitle())
                && currentItem.getItemType() == selectedBook.getItemType());

        if ( isBookSelected ) {
            markSelectedItem(holder);
        } else {
            unmarkSelectedItem(holder);
        }

        holder.bookmarksCount.setText(currentItem.getAnnotationsCountString());

        // The progress pie replaces the bookmark count only for ebooks whose id is in both
        // DownloadMediator's map and this class's map, and the value shown comes from this class's
        // map. Otherwise the pie is hidden and reset to 0.
        if (currentItem.getItemType() == LibraryItem.ItemType.E_BOOK
                && DownloadMediator.booksDownloadProgressMap.containsKey(currentItem.getMedia().getBookId())
                && booksDownloadProgressMap.containsKey(currentItem.getMedia().getBookId())) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(booksDownloadProgressMap.get(currentItem.getMedia().getBookId()));
            holder.bookmarksCount.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setProgress(0);
            holder.bookmarksCount.setVisibility(View.VISIBLE);
        }

        // The accessibility text is the book description, followed by the bookmark count label and
        // number, and then whether the row is selected or can be tapped to select it.
        StringBuilder csBuilder = new StringBuilder();
        Utils.getContentDescriptionForBook(activity, currentItem, csBuilder, false);
        csBuilder.append(activity.getString(R.string.content_description_bookmakrs_count)).append(" ")
                .append(currentItem.getAnnotationsCountString()).append(". ");
        csBuilder.append(isBookSelected
                ? activity.getString(R.string.content_description_selected)
                : activity.getString(R.string.content_description_tap_to_select));
        holder.wrapper.setContentDescription(csBuilder);

        return convertView;
    }

    private void setAlphaToItem(ViewHolder holder, float alpha){
        holder.bookCover.setAlpha(alpha);
    }

    private void markSelectedItem(ViewHolder holder){
        holder.wrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.bookName.setTextColor(selectionColor);
    }

    private void unmarkSelectedItem(ViewHolder holder){
        holder.wrapper.setBackgroundResource(R.color.transparent);
        holder.bookName.setTextColor(Color.parseColor("#FFFFFF"));
    }

    private class BookmarksWordFilter extends Filter {

        /**
         * Runs on a worker thread. A non-empty constraint keeps books whose title or
         * comma-separated authors contain it, ignoring case; for example, "sea" keeps a book
         * titled "The Sea Road" whatever its authors. A null or empty constraint returns the
         * source list itself.
         */
        @Override
        protected Filter.FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (prefix != null && prefix.toString().length() > 0) {
                prefix = prefix.toString().toLowerCase();
                List<AnnotationsItem> filteredItems = new ArrayList<>();

                for (int i = 0; i < books.size(); i++) {
                    if (StringUtils.containsIgnoreCase(books.get(i).getMedia().getTitle(), prefix.toString())
                            || StringUtils.containsIgnoreCase(books.get(i).getCommaSeparatedAuthors(), prefix.toString())) {
                        filteredItems.add(books.get(i));
                    }
                }

                results.values = filteredItems;
                results.count = filteredItems.size();

            } else {
                results.values = books;
                results.count = books.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The display list is cleared and refilled from the results, so
            // an unfiltered result that is the source list itself leaves that list intact.
            synchronized (BooksWithBookmarksListAdapter.this) {
                BooksWithBookmarksListAdapter.this.bookmarksToDisplay.clear();
                BooksWithBookmarksListAdapter.this.bookmarksToDisplay.addAll((Collection<AnnotationsItem>) results.values);
            }
            notifyDataSetChanged();
        }
    }

    public void setBooks(CopyOnWriteArrayList<AnnotationsItem> books) {
        this.books = books;
    }

    /**
     * Returns the live display list rather than a copy, so later filtering changes what callers
     * hold.
     */
    List<AnnotationsItem> getFilteredBooks() {
        return bookmarksToDisplay;
    }

    /**
     * Caches a row's child views so that recycled rows skip repeated findViewById lookups.
     */
    static class ViewHolder {
        ImageView bookCover;
        TextView bookName;
        TextView bookAuthor;
        View wrapper;
        View downloadTag;
        View audioTag;
        View favoriteTag;
        View plusView;
        ProgressPieView progressBar;
        TextView bookmarksCount;
        ImageView sampleTag;
    }
}
