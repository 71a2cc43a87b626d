/*
 * Backs a list of books that have notes, drawing each row from a DBAnnotationQuery plus the
 * matching book and media records: cover, status tags, note count or download progress, and a
 * spoken description. Two lists are kept: the full list passed in, and the displayed list that
 * getCount, getItem and getView read, which the text filter rebuilds from the full one. One
 * selected book is shared by getView, the row click handler and the filter, which selects the
 * first match. Tapping a row selects it, posts an open-notes event on the default EventBus and
 * redraws every visible row.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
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
import com.torvotro.bookshelf.events.v4.EvtOpenNotesForBook;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("DefaultFileTemplate")
public class BooksWithNotesAdapter extends BaseAdapter implements Filterable {

    /**
     * Keyed by book ID; a row shows the stored value in its progress pie only while
     * DownloadMediator's progress map also holds that ID. Being static and public, one map serves
     * every adapter instance.
     */
    public static Map<Integer, Integer> booksWithNotesDownloadProgressMap = new TreeMap<>();
    /**
     * Full, unfiltered list as passed in, possibly null; the filter reads it but never changes it.
     */
    private final List<DBAnnotationQuery> notesArray;
    private final int selectionColor;
    private final Activity activity;
    /**
     * Starts as a separate copy of the full list, so filtering and removeItem change what is shown
     * without touching notesArray.
     */
    private List<DBAnnotationQuery> displayedNotes;
    private DBBook selectedBook;
    private NotesFilter filter;
    /**
     * Row view and title last marked as selected, kept so the next click can clear their
     * highlight.
     */
    private View rlSelectedItem;
    private TextView tvSelectedTitle;

    BooksWithNotesAdapter(final Activity activity, final List<DBAnnotationQuery> notes) {
        this.activity = activity;
        notesArray = notes;
        displayedNotes = new ArrayList<>();
        // A null list leaves nothing to show, so getCount returns 0.
        if (notes != null) {
            displayedNotes.addAll(notes);
        }
        selectionColor = Utils.getColor(this.activity, R.color.v4_db_teal);
    }

    @Override
    public int getCount() {
        return displayedNotes.size();
    }

    @Override
    public Object getItem(final int position) {
        // A position at or past the end gives null instead of an exception; with 3 rows, position
        // 3 returns null.
        return displayedNotes.size() > 0 && displayedNotes.size() > position
                ? displayedNotes.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new NotesFilter();
        }
        return filter;
    }

    @SuppressLint({"InflateParams", "SetTextI18n", "SimpleDateFormat"})
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // The book is looked up by ID on every bind; its media record and notes are then fetched
        // through it further down.
        final DBBook currentBook = DBBook.findBookByBookID(displayedNotes.get(position)
                .getBookID());
        final ViewHolder viewHolder;
        // New rows inflate the layout and cache their child views in a ViewHolder stored as the
        // view's tag; recycled rows read the holder back instead of searching again.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(
                    R.layout.notes_highlights_list_item, parent, false);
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
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final DBMedia itemMedia = DBMedia.findMediaById(currentBook.getMediaId());
        MediaCoverProvider.loadCoverIntoImageView(viewHolder.bookCover,
                null, itemMedia.getCoverGridURL());
        viewHolder.bookTitle.setTextColor(Color.WHITE);
        viewHolder.bookTitle.setText(displayedNotes.get(position).getTitle());
        viewHolder.bookAuthors.setText(displayedNotes.get(position).getAuthor());
        // Archived books show the download tag and dim the cover to 0.66 alpha. The progress pie
        // hidden in the else branch has its visibility set again by the download check below.
        if (currentBook.isArchived()) {
            viewHolder.downloadTag.setVisibility(View.VISIBLE);
            viewHolder.bookCover.setAlpha((float) 0.66);
        } else {
            viewHolder.downloadTag.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.bookCover.setAlpha((float) 1.0);
        }

        if (currentBook.isFavorite()) {
            viewHolder.favoriteTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteTag.setVisibility(View.GONE);
        }

        // Utils.shouldShowPlus decides the plus tag from the book's purchase state, whether it can
        // be subscribed to, and its subscription IDs.
        if (Utils.shouldShowPlus(currentBook.isPurchased(), currentBook.isSubscribable(),
                currentBook.getSubscriptionIds())) {
            viewHolder.plusView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.plusView.setVisibility(View.GONE);
        }

        if (currentBook.isSample()) {
            viewHolder.sampleTag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.sampleTag.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so it captures this row's book and holder rather
        // than those of a row the view showed earlier.
        viewHolder.rlWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The old highlight is cleared through the saved views, then this row is marked.
                // notifyDataSetChanged makes every visible row recompute highlightFrame, so
                // recycled views end up matching the new selectedBook.
                if (rlSelectedItem != null) {
                    rlSelectedItem.setBackgroundResource(R.color.transparent);
                    viewHolder.rlWrapper.setBackgroundResource(R.color.transparent);
                }
                if (tvSelectedTitle != null) {
                    tvSelectedTitle.setTextColor(Color.parseColor("#FFFFFF"));
                    viewHolder.bookTitle.setTextColor(Color.parseColor("#FFFFFF"));
                }
                selectedBook = currentBook;
                markSelectedItem(viewHolder);
                EventBus.getDefault().post(new EvtOpenNotesForBook(currentBook));
                notifyDataSetChanged();
            }
        });

        // Selection is matched by comparing book IDs.
        final boolean highlightFrame = selectedBook != null && selectedBook.getBookID() == currentBook.getBookID();
        // Each bind must either mark or unmark the row; without the else, a recycled view would
        // keep the highlight of whichever book it showed before.
        if (highlightFrame) {
            markSelectedItem(viewHolder);
        } else {
            unmarkSelectedItem(viewHolder);
        }

        final List<DBAnnotation> allAnnotations =
                DBAnnotation.findNotesByBookID(currentBook.getBookID());
        // The count is the size of the book's whole annotation list from DBAnnotation, not
        // anything held in the query row.
        final int notesCount = allAnnotations.size();
        viewHolder.annotationCount.setText(String.valueOf(notesCount));

        // Both maps must hold the book ID. For example, if book 42 is in both and this map holds
        // 30, the pie shows 30 and the count is hidden. If either map lacks the ID, the count is
        // shown instead.
        if (DownloadMediator.booksDownloadProgressMap.containsKey(currentBook.getBookID())
                && booksWithNotesDownloadProgressMap.containsKey(currentBook.getBookID())) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(booksWithNotesDownloadProgressMap
                    .get(currentBook.getBookID()));
            viewHolder.annotationCount.setVisibility(View.GONE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.annotationCount.setVisibility(View.VISIBLE);
        }

        // The description is built from Utils' text for the book, then the notes count, then
        // either the selected or the tap-to-select string.
        StringBuilder accessibilityText = new StringBuilder();
        Utils.getContentDescriptionForBook(activity, currentBook, accessibilityText,
                displayedNotes.get(position));
        accessibilityText.append(activity.getString(R.string.content_description_notes_count))
                .append(" ").append(notesCount).append(". ");

        if (highlightFrame) {
            accessibilityText.append(activity.getString(R.string.content_description_selected));
        } else {
            accessibilityText.append(activity.getString(R.string.content_description_tap_to_select));
        }

        viewHolder.rlWrapper.setContentDescription(accessibilityText);

        return convertView;
    }

    /**
     * Records this row as the current selection, so the next click can clear it, and paints it
     * with the gray background and the selection color.
     */
    private void markSelectedItem(final ViewHolder viewHolder) {
        rlSelectedItem = viewHolder.rlWrapper;
        viewHolder.rlWrapper.setBackgroundResource(R.color.v4_selected_gray);
        viewHolder.bookTitle.setTextColor(selectionColor);
        tvSelectedTitle = viewHolder.bookTitle;
    }

    /**
     * Only repaints; rlSelectedItem and tvSelectedTitle keep pointing at the last marked row.
     */
    private void unmarkSelectedItem(final ViewHolder viewHolder) {
        viewHolder.rlWrapper.setBackgroundResource(R.color.transparent);
        viewHolder.bookTitle.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Only stores the book. Nothing repaints until notifyDataSetChanged runs or a filter result is
     * published.
     */
    void setSelectedBook(final DBBook book) {
        selectedBook = book;
    }

    /**
     * Removes the item from the displayed list only, matching it with equals. notesArray still
     * holds it, so the next filter run, including one with an empty query, shows it again.
     */
    public void removeItem(final DBAnnotationQuery aimg) {
        displayedNotes.remove(aimg);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        public View rlWrapper;
        View favoriteTag;
        View plusView;
        public TextView bookTitle;
        TextView bookAuthors;
        public ImageView bookCover;
        View downloadTag;
        public ProgressPieView progressBar;
        TextView annotationCount;
        ImageView sampleTag;
    }

    /**
     * Per the Filter contract, performFiltering runs on a worker thread and publishResults on the
     * UI thread. Only publishResults changes displayedNotes.
     */
    private class NotesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            final FilterResults oReturn = new FilterResults();
            final List<DBAnnotationQuery> results;

            //Reset and return all items
            if (constraint == null || constraint.toString().length() <= 0) {
                // An empty or null query returns the full list itself rather than a copy;
                // publishResults copies its items into displayedNotes, so the two lists stay
                // separate. The current selection is left as it is.
                oReturn.values = notesArray != null ? notesArray : new ArrayList<DBAnnotationQuery>();
                oReturn.count = notesArray != null ? notesArray.size() : 0;
                return oReturn;
            }
            // Matching is a case-insensitive substring test on the title, first name and last
            // name; for example, "SEA" becomes "sea" and matches the title "The Sea Below".
            final String query = constraint.toString().toLowerCase();

            results = new ArrayList<>();
            // When the downloaded-only setting is on, archived books are dropped even if their
            // text matches.
            final boolean isDownloadedChosen = AppSettings.getInstance()
                    .isDownloadedFilterChoosed();
            for (int i = 0; notesArray != null && i < notesArray.size(); i++) {
                final DBAnnotationQuery dbBook = notesArray.get(i);
                if (dbBook.getTitle().toLowerCase().contains(query)
                        || dbBook.getFirstName().toLowerCase().contains(query)
                        || dbBook.getLastName().toLowerCase().contains(query)) {
                    if (isDownloadedChosen) {

                        if (dbBook.isArchived()) {
                            // not adding to the results
                            continue;
                        }
                    }

                    results.add(dbBook);
                }
            }
            // The first match becomes the selected book. When nothing matches, the previous
            // selection stays.
            if (results.size() > 0) {
                final DBBook book = DBBook.findBookByBookID(results.get(0).getBookID());
                setSelectedBook(book);
            }
            oReturn.values = results;
            oReturn.count = results.size();

            return oReturn;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint,
                                      final FilterResults results) {
            // Replaces the displayed rows with the filter's list and redraws.
            displayedNotes.clear();
            displayedNotes.addAll((List<DBAnnotationQuery>) results.values);
            notifyDataSetChanged();
        }
    }
}
