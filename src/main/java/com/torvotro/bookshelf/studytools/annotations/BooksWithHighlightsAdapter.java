/*
 * Backs a filterable list of books that have highlights. Each row finds its book and media by ID,
 * then shows the cover, title, author, archived, favorite, plus and sample tags, the highlight
 * count or a download progress pie, and a spoken description. The source list is kept as given; a
 * separate displayed list is what getCount, getItem and getView read, and the filter rebuilds it
 * from the source by a case-insensitive match on title or author names. A tap stores the selected
 * book, posts EvtOpenHighlightsForBook on the default EventBus and refreshes every row; each
 * non-empty search selects its first match.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBAnnotationQuery;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.events.v4.EvtOpenHighlightsForBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter for items in the list of books with highlights.
 */
public class BooksWithHighlightsAdapter extends BaseAdapter implements Filterable {

    /**
     * Unfiltered source list, which may be null; it is only read here and is the base for every
     * filter pass.
     */
    private final List<DBAnnotationQuery> highlightsArray;
    /**
     * Rows currently shown; starts as a copy of the source, is replaced by each published filter
     * result and shrinks through removeItem.
     */
    private final List<DBAnnotationQuery> displayedHighlights;
    private final Activity activity;
    private HighlightsFilter filter;
    /**
     * Wrapper and title last marked selected, kept so a tap can reset their colors first; since
     * rows are recycled they may by then show a different book.
     */
    private View rlSelectedItem;
    private TextView tvSelectedTitle;
    private final int selectionColor;

    /**
     * Download progress keyed by book ID, shared by all instances; a row uses it only when
     * DownloadMediator.booksDownloadProgressMap also holds that ID.
     */
    public static Map<Integer, Integer> booksWithHighlighsDownloadProgressMap = new TreeMap<>();
    /**
     * Compared by book ID in getView, so a different DBBook object with the same ID still counts
     * as selected.
     */
    private DBBook selectedBook;

    BooksWithHighlightsAdapter(Activity activity, List<DBAnnotationQuery> highlightsArray) {
        this.activity = activity;
        this.highlightsArray = highlightsArray;
        displayedHighlights = new ArrayList<>();
        if (highlightsArray != null) {
            displayedHighlights.addAll(highlightsArray);
        }
        selectionColor = Utils.getColor(activity, R.color.v4_db_teal);
    }


    @Override
    public int getCount() {
        return displayedHighlights.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns null for any position past the end, including every position on an empty list,
        // instead of throwing.
        if (displayedHighlights.size() > 0 && displayedHighlights.size() > position) {
            return displayedHighlights.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    static class ViewHolder {
        public View rlWrapper;

        public ImageView bookCover;

        TextView bookAuthors;
        public TextView bookTitle;

        View downloadTag, favoriteTag, plusView;
        public ProgressPieView progressBar;

        TextView annotationCount;
        ImageView sampleTag;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later filter call.
        if (filter == null) {
            filter = new HighlightsFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Text comes from the displayed entry, while tags and counts come from the DBBook found by
        // its ID; book is used below without a null check, so each entry's ID is expected to match
        // a stored book.
        DBAnnotationQuery highlights = displayedHighlights.get(position);
        DBBook book = DBBook.findBookByBookID(highlights.getBookID());

        ViewHolder viewHolder;
        // Views are looked up only for a new row; a recycled row reuses the holder in its tag, so
        // every branch below sets each view's state explicitly.
        if (convertView == null) {

            LayoutInflater inf = activity.getLayoutInflater();
            convertView = inf.inflate(R.layout.notes_highlights_list_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.rlWrapper = convertView.findViewById(R.id.rlWrapper);
            viewHolder.bookAuthors = convertView.findViewById(R.id.tvBookAuthor);
            viewHolder.bookTitle = convertView.findViewById(R.id.tvBookHeader);

            viewHolder.bookCover = convertView.findViewById(R.id.book_cover);

            viewHolder.downloadTag = convertView.findViewById(R.id.book_download_tag);
            viewHolder.favoriteTag = convertView.findViewById(R.id.book_favorite_tag);
            viewHolder.plusView = convertView.findViewById(R.id.book_plus_tag);
            viewHolder.progressBar = convertView.findViewById(R.id.progressPieHighlightsNotes);
            viewHolder.annotationCount = convertView.findViewById(R.id.annotationsCount);
            viewHolder.sampleTag = convertView.findViewById(R.id.book_sample_tag);

            //set the tag
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DBMedia bookMedia = DBMedia.findMediaById(book.getMediaId());
        if (bookMedia != null) {
            MediaCoverProvider.loadCoverIntoImageView(viewHolder.bookCover, null, bookMedia.getCoverGridURL());
        }
        viewHolder.bookTitle.setTextColor(Color.WHITE);
        viewHolder.bookTitle.setText(displayedHighlights.get(position).getTitle());
        viewHolder.bookAuthors.setText(displayedHighlights.get(position).getAuthor());

        //Download tag
        if (book.isArchived()) {
            // Archived books get a download tag and a cover at 66% opacity; the progress pie's
            // final visibility is settled by the progress check further down.
            viewHolder.downloadTag.setVisibility(View.VISIBLE);
            viewHolder.bookCover.setAlpha(0.66f);
        } else {
            viewHolder.downloadTag.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.bookCover.setAlpha(1f);
        }
        //Favorite tag
        if (book.isFavorite()) {
            viewHolder.favoriteTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteTag.setVisibility(View.GONE);
        }
        //Plus tag.
        if (Utils.shouldShowPlus(book.isPurchased(),book.isSubscribable(), book.getSubscriptionIds())) {
            viewHolder.plusView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.plusView.setVisibility(View.GONE);
        }
        if(book.isSample()){
            viewHolder.sampleTag.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.sampleTag.setVisibility(View.GONE);
        }

        // On tap the previously marked row and this row are reset to transparent with white
        // titles, the book is stored and marked, the event is posted, and the refresh rebinds rows
        // so only the one whose book ID matches shows as selected.
        viewHolder.rlWrapper.setOnClickListener(view -> {
            if (rlSelectedItem != null) {
                rlSelectedItem.setBackgroundResource(R.color.transparent);
                viewHolder.rlWrapper.setBackgroundResource(R.color.transparent);
            }
            if (tvSelectedTitle != null) {
                tvSelectedTitle.setTextColor(Color.parseColor("#FFFFFF"));
                viewHolder.bookTitle.setTextColor(Color.parseColor("#FFFFFF"));
            }

            selectedBook = book;
            markSelectedItem(viewHolder);
            EventBus.getDefault().post(new EvtOpenHighlightsForBook(book));
            notifyDataSetChanged();

        });
        // Selection is matched by comparing book IDs.
        boolean isSelected = selectedBook != null && selectedBook.getBookID() == book.getBookID();
        // Unselected rows are reset too, because a recycled view may still carry selected colors.
        if (isSelected) {
            markSelectedItem(viewHolder);
        } else {
            unmarkSelectedItem(viewHolder);
        }

        // Highlights are fetched for the book on every bind; for example 3 found highlights show
        // the text "3".
        List<DBAnnotation> annotations = DBAnnotation.findHighlightsByBookID(book.getBookID());
        int annotationsCount = annotations.size();
        viewHolder.annotationCount.setText(String.valueOf(annotationsCount));

        // The progress pie replaces the count only when both maps hold the book ID; the value
        // shown comes from this class's static map.
        if (DownloadMediator.booksDownloadProgressMap.containsKey(book.getBookID()) && booksWithHighlighsDownloadProgressMap.containsKey(book.getBookID())) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(booksWithHighlighsDownloadProgressMap.get(book.getBookID()));
            viewHolder.annotationCount.setVisibility(View.GONE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.annotationCount.setVisibility(View.VISIBLE);
        }

        StringBuilder contentDescriptionBuilder = new StringBuilder();
        // Built as the book details from Utils, then the highlights label, a space, the count and
        // ". ", then a selected or tap-to-select hint; with 3 highlights the middle reads label +
        // " 3. ".
        Utils.getContentDescriptionForBook(activity, book, contentDescriptionBuilder, displayedHighlights.get(position));
        contentDescriptionBuilder.append(activity.getString(R.string.content_description_highlights_count));
        contentDescriptionBuilder.append(" ");
        contentDescriptionBuilder.append(annotationsCount);
        contentDescriptionBuilder.append(". ");
        if (isSelected) {
            contentDescriptionBuilder.append(activity.getString(R.string.content_description_selected));
        } else {
            contentDescriptionBuilder.append(activity.getString(R.string.content_description_tap_to_select));
        }
        viewHolder.rlWrapper.setContentDescription(contentDescriptionBuilder);


        return convertView;
    }


    /**
     * Remembers this row's wrapper and title as the current selection so the next tap can reset
     * them, then paints a gray background and teal title.
     */
    private void markSelectedItem(ViewHolder viewHolder) {
        this.rlSelectedItem = viewHolder.rlWrapper;
        viewHolder.rlWrapper.setBackgroundResource(R.color.v4_selected_gray);
        viewHolder.bookTitle.setTextColor(selectionColor);
        tvSelectedTitle = viewHolder.bookTitle;
    }

    /**
     * Resets colors only; rlSelectedItem and tvSelectedTitle keep pointing where they were.
     */
    private void unmarkSelectedItem(ViewHolder viewHolder) {
        viewHolder.rlWrapper.setBackgroundResource(R.color.transparent);
        viewHolder.bookTitle.setTextColor(Color.parseColor("#FFFFFF"));
    }


    /**
     * Sets the selection without refreshing, so it shows on the next rebind.
     */
    void setSelectedBook(DBBook book) {
        this.selectedBook = book;
    }

    private class HighlightsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty query restores the whole source list, or an empty list when the
            // source is null.
            if (constraint != null && constraint.toString().length() > 0) {

                // Query and fields are both lowercased, so matching ignores case; for example
                // "tol" matches a last name "Tolstoy".
                final String filterString = constraint.toString().toLowerCase();

                final List<DBAnnotationQuery> filteredHighlights = new ArrayList<>();

                // The setting is read once per pass; when it is on, archived books are left out of
                // the matches.
                boolean onlyDownloadFilter = AppSettings.getInstance().isDownloadedFilterChoosed();


                for (int i = 0; highlightsArray != null && i < highlightsArray.size(); i++) {
                    DBAnnotationQuery bookDetails = highlightsArray.get(i);

                    if ((bookDetails.getTitle().toLowerCase().contains(filterString))
                            ||
                            (bookDetails.getFirstName().toLowerCase().contains(filterString)
                                    || (bookDetails.getLastName().toLowerCase().contains(filterString))
                            )) {

                        if (onlyDownloadFilter){
                            if (!bookDetails.isArchived()) {
                                filteredHighlights.add(bookDetails);
                            }
                        } else {
                            filteredHighlights.add(bookDetails);
                        }
                    }


                }
                // Each search with a match selects its first result; performFiltering runs on the
                // Filter's worker thread, so this write happens off the main thread.
                if (filteredHighlights.size() > 0){
                //set the first book as the selected book, whenever a search is made
                DBBook book = DBBook.findBookByBookID(filteredHighlights.get(0).getBookID());
                setSelectedBook(book);
                }
                results.values = filteredHighlights;
                results.count = filteredHighlights.size();

            } else {
                results.values = highlightsArray != null ? highlightsArray : new ArrayList<DBAnnotationQuery>();
                results.count = highlightsArray != null ? highlightsArray.size() : 0;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread and refills the displayed list in place, leaving the source
            // list as it was.
            displayedHighlights.clear();
            displayedHighlights.addAll((Collection) results.values);
            notifyDataSetChanged();
        }
    }


    /**
     * Removes from the displayed list only; the source keeps the item, so the next filter pass
     * brings it back if it still matches.
     */
    public void removeItem(DBAnnotationQuery highlights) {
        displayedHighlights.remove(highlights);
        notifyDataSetChanged();
    }

}
