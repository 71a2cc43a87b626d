/*
 * Binds a list of highlight annotations to ListView rows. Each row shows the highlight text, a
 * location line and a color swatch, plus a delete button, a cloud download icon or a download
 * progress pie, chosen by whether the annotation's book is archived. getView looks the book up for
 * every row, sets those indicators and wires two click handlers. One handler deletes the highlight
 * and broadcasts removal events over EventBus; the other either queues a book download or asks
 * listeners to open the book at the highlight. The selected highlight is compared by annotation ID
 * on every bind, and refreshData swaps the whole list and clears that selection.
 */
package com.torvotro.bookshelf.studytools.annotations;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtAnnotationRemovedFromSortedArray;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtOpenBookFromAnnotation;
import com.torvotro.bookshelf.events.EvtReloadTags;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

public class HighlightsAdapter extends BaseAdapter {

    /***             VARIABLES                ***/
    /**********************************************/
    private final Activity ctx;
    /**
     * Private copy of the caller's list: the delete button shortens only this copy, and
     * refreshData replaces it wholesale.
     */
    private CopyOnWriteArrayList<DBAnnotation> highlightsArray;
    private final LayoutInflater inflater;

    /**
     * Last row tapped. Rows are matched to it by annotation ID rather than position, so the mark
     * stays on the same highlight after a delete shifts the rows.
     */
    private DBAnnotation selectedHighlight;

    private final int selectionColor;
    private final int normalColor;

    /**
     * True for a tag's list. It makes the location line show the book title, enables the in-row
     * download progress pie, and stops the sorted-array removal event from being posted.
     */
    private final boolean isListCalledFromTag;

    /***             PUBLIC STATIC VARIABLES                ***/
    /**********************************************/
    public static Map<Integer, Integer> booksDownloadProgressMap = new TreeMap<>();

    /***             CONSTRUCTOR                ***/
    /**********************************************/

    HighlightsAdapter(Activity ctx, List<DBAnnotation> highlights, boolean isListCalledFromTag) {
        this.ctx = ctx;
        this.highlightsArray = new CopyOnWriteArrayList<>(highlights);
        this.isListCalledFromTag = isListCalledFromTag;

        /** Store the LayoutInflater to avoid calling other things run-time **/
        inflater = ctx.getLayoutInflater();

        // Both colors are resolved once here, so marking or unmarking a row only swaps between two
        // ints.
        selectionColor = Utils.getColor(ctx, R.color.v4_db_teal);
        normalColor = Utils.getColor(ctx, R.color.v4_primary_text_color);
    }

    /***             GETTER AND SETTER                ***/
    /**********************************************/
    @Override
    public int getCount() {
        return highlightsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return highlightsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0; selection relies on annotation IDs instead.
        return 0;
    }

    /**
     * This method is called when the ListView is showing Highlights
     * This item has the design and variables linked to the view and the main action is
     * download the book or read the chapter related to the highlight selected
     * */
    @Override
    public View getView(final int position, View cell, ViewGroup parent) {
        final ViewHolder holder;
        // Cached cell
        if (cell == null) {
            // Inflating against the parent without attaching lets the layout params apply while
            // ListView adds the cell itself. The holder is stored as the cell's tag, so recycled
            // cells skip the findViewById lookups.
            cell = inflater.inflate(R.layout.highlight_list_item, parent, false);
            holder = new ViewHolder();
            holder.wrapper = cell;
            holder.tvTitle = (TextView) cell.findViewById(R.id.tvHighlightTitle);
            holder.tvChapter = (TextView) cell.findViewById(R.id.tvHighlightChapter);
            holder.rlMoveable = (RelativeLayout) cell.findViewById(R.id.highlightMoveableRelativeLayout);
            holder.rlColor = (RelativeLayout) cell.findViewById(R.id.rlHighlighColor);
            holder.ivCloudIcon = (ImageView) cell.findViewById(R.id.tagDownloadImageView);
            holder.progressBarTagAnnotation = (ProgressPieView) cell.findViewById(R.id.progressPieViewTagAnnotation);
            holder.removeIcon = (ImageView)cell.findViewById(R.id.deleteButton);
            cell.setTag(holder);
        } else
            holder = (ViewHolder) cell.getTag();

        //Check if the book is downloaded or not - using the bookID from the Annotation
        DBBook book = DBBook.findBookByBookID(highlightsArray.get(position).getBookID()); // Get the highlight from the current annotation
        // When no book is found, this block changes no visibility at all.
        if (book != null) { // There is a book related
            if (book.isArchived()) {
                if (isListCalledFromTag) {
                    // A non-null entry in DownloadMediator's map marks a download in progress. The
                    // cloud and delete controls are hidden and the pie is shown, with its
                    // percentage taken from this class's own map.
                    if (DownloadMediator.booksDownloadProgressMap.get(book.getBookID()) != null) {
                        holder.ivCloudIcon.setVisibility(View.INVISIBLE);
                        ((View) holder.removeIcon.getParent()).setVisibility(View.INVISIBLE);
                        holder.progressBarTagAnnotation.setVisibility(View.VISIBLE);
                        //Check for the book's current state and make the correct flow.
                        if (booksDownloadProgressMap.get(book.getBookID()) != null) {
                            holder.progressBarTagAnnotation.setProgress(booksDownloadProgressMap.get(book.getBookID()));
                        } else {
                            // The download is in progress but no percentage is recorded yet, so
                            // the pie is hidden too and reset to 0, leaving the row with no
                            // indicator.
                            holder.progressBarTagAnnotation.setVisibility(View.INVISIBLE);
                            holder.progressBarTagAnnotation.setProgress(0);
                        }
                    } else {
                        holder.progressBarTagAnnotation.setVisibility(View.INVISIBLE);
                        holder.progressBarTagAnnotation.setProgress(0);
                        ((View) holder.removeIcon.getParent()).setVisibility(View.INVISIBLE);
                        holder.ivCloudIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In the full highlights list an archived book shows only the cloud icon; no
                    // progress is drawn here.
                    holder.progressBarTagAnnotation.setVisibility(View.INVISIBLE);
                    holder.progressBarTagAnnotation.setProgress(0);

                    ((View) holder.removeIcon.getParent()).setVisibility(View.INVISIBLE);
                    holder.ivCloudIcon.setVisibility(View.VISIBLE);

                }
            } else {
                // A downloaded book shows the delete control and hides both download indicators.
                holder.progressBarTagAnnotation.setVisibility(View.INVISIBLE);
                holder.progressBarTagAnnotation.setProgress(0);

                holder.ivCloudIcon.setVisibility(View.INVISIBLE);
                ((View) holder.removeIcon.getParent()).setVisibility(View.VISIBLE);
            }
        }

        String highlightTitleContent = highlightsArray.get(position).getHighlightContent();
        // abbreviate caps the shown text at 150 characters: a 200-character highlight shows its
        // first 147 characters followed by "...".
        holder.tvTitle.setText(StringUtils.abbreviate(highlightTitleContent, 150));

        // Book 2934 shows the highlight's source instead of the chapter
        String chapterName;
        if (highlightsArray.get(position).getBookID() == DBBook.SCRIPTURES_ID_EN) {
            if (highlightsArray.get(position).getSource() != null) {
                // The source is HTML, rendered through fromHtml; a null source leaves the location
                // line empty.
                chapterName = Utils.fromHtml(highlightsArray.get(position).getSource()) + " ";
            } else {
                chapterName = "";
            }
        } else {
            // Other books show their TOC path, or the book title in a tag list, always with a
            // trailing space.
            chapterName = Utils.fromHtml(getChapter(position)) + " ";
        }

        holder.tvChapter.setText(chapterName);

        // Set the alpha channel of the stored color to 0xFF
        int highlightColor = highlightsArray.get(position).getHighlightColor();
        // Worked example: a stored 0x00FF8800 minus 0x01000000 wraps the int to 0xFFFF8800, the
        // same RGB fully opaque. This holds only when the stored alpha byte is 0x00.
        int backgroundColor = highlightColor - 0x1000000;
        holder.rlColor.setBackgroundColor(backgroundColor);

        // Listener for the removeIcon - delete the highlight
        holder.removeIcon.setOnClickListener(view -> {
            try {
                // The row is resolved by the position captured at bind time. The change time is
                // stamped on the annotation before its database row is deleted.
                DBAnnotation annotation = highlightsArray.get(position);

                annotation.setDateChanged(new Date(System.currentTimeMillis()));
                annotation.deleteHighlightInfo();    // Delete the row in the Annotations table

                // Refresh the dataset
                highlightsArray.remove(position);
                // The local list drops the entry and the ListView is redrawn before any listener
                // hears of the removal.
                notifyDataSetChanged();

                // Notify the listeners that the highlight was removed
                EventBus.getDefault().post(new EvtAnnotationRemoved(annotation));

                // Only the non-tag list posts this event, always with a fixed second argument of
                // 3.
                if (!isListCalledFromTag) {
                    EventBus.getDefault().post(new EvtAnnotationRemovedFromSortedArray(annotation.getId(), 3));
                }

                // Ask the listeners to reload the tags
                EventBus.getDefault().post(new EvtReloadTags());

                // Analytic
                String bookName = book != null ? book.getTitle() : "";
                String documentId = annotation.getDocumentID();
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEHIGHLIGHT(documentId, bookName);

            } catch (Exception e) {
                // Any failure is printed and swallowed, so the steps after the failing one, such
                // as the events or the analytics call, are skipped.
                e.printStackTrace();
            }
        });

        // -- Code to mark the selected item as selected --
        if (selectedHighlight != null && selectedHighlight.getId() == highlightsArray.get(position).getId()) {
            markSelectedItem(holder);
        } else {
            unMarkSelectedItem(holder);
        }

        // Click listener for the item to either download book or show the highlighted content
        holder.rlMoveable.setOnClickListener(view -> {
            // Taps are ignored when the captured position no longer fits the list or the row has
            // no book.
            if (position < highlightsArray.size() && book != null) {
                selectedHighlight = highlightsArray.get(position);

                //Check if the book is downloaded or not - using the bookID from the Annotation
                if (book.isArchived()) {
                    // Only trigger the download if this book isn't downloading already and the Network is available
                    if (DownloadMediator.booksDownloadProgressMap.get(book.getBookID()) == null && BookshelfApp.isNetworkAvailable()) {

                            // In a tag list the cloud icon is swapped for an empty pie at once,
                            // before any progress arrives.
                            if (isListCalledFromTag) {
                                holder.ivCloudIcon.setVisibility(View.INVISIBLE);
                                holder.progressBarTagAnnotation.setProgress(0);
                                holder.progressBarTagAnnotation.setVisibility(View.VISIBLE);
                            }
                            // The book is looked up again by ID for the event, and the download is
                            // posted as QUEUED with 0.0 progress.
                            EventBus.getDefault().post(new EvtEBookDownload(DBBook.findBookByBookID(highlightsArray.get(position).getBookID()),
                                    EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
                    } else {
                        // If the book is already downloading and the network is up, the tap only
                        // selects the row.
                        if (!BookshelfApp.isNetworkAvailable()) {
                            AnnotationsDialogsComponent.showCantDownloadBookDialog(ctx);
                        }
                    }
                } else {
                    // Opening needs the document found from the annotation's book and document
                    // IDs; the label "Goto Highlight" travels with the event.
                    EventBus.getDefault().post(new EvtOpenBookFromAnnotation(highlightsArray.get(position),
                            DBDocument.findDocumentByIdentifierInBook(highlightsArray.get(position).getBookID(), highlightsArray.get(position).getDocumentID()) ,
                            "Goto Highlight"));
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("MarkupsView", "eBook", book.getTitle(), book.getBookID());
                }
                // Redraw so the selection mark moves to the tapped row.
                notifyDataSetChanged();
            }
        });
        // The color's name is looked up from the highlight color so it can be spoken. The delete
        // description formats the text, the location line and that name, in that order.
        String colorLabel = ctx.getString(Utils.getColorStringId(highlightsArray.get(position).getHighlightColor()));
        // tvChapter is read after it was set above, so the spoken location matches the shown one.
        String contentDescriptionRemoveIcon = String.format(ctx.getString(R.string.content_description_delete_highlight), highlightTitleContent, holder.tvChapter.getText().toString(), colorLabel);

        holder.removeIcon.setContentDescription(contentDescriptionRemoveIcon);

        if (book != null) {
            // The row description names what a tap will do: download for an archived book,
            // otherwise go to the highlight.
            String action = book.isArchived() ? ctx.getString(R.string.content_description_tap_to_download_a_book) : ctx.getString(R.string.content_description_go_to_highlight);
            String contentDescription = String.format(ctx.getString(R.string.content_description_highlight_info), highlightTitleContent, holder.tvChapter.getText().toString(), action, colorLabel);
            holder.wrapper.setContentDescription(contentDescription);
            holder.rlMoveable.setContentDescription(contentDescription);
        }

        return cell;
    }

    // Get the chapter name's from the TOC
    private String getChapter(int position) {

        // In a tag list the location is just the book title, or "" when the book is not found.
        if (isListCalledFromTag) {
            DBBook tagBook = DBBook.findBookByBookID(highlightsArray.get(position).getBookID());
            return tagBook != null ? tagBook.getTitle() : "";
        }

        int bookID = highlightsArray.get(position).getBookID();
        String documentId = highlightsArray.get(position).getDocumentID();
        DBBook chapterBook = DBBook.findBookByBookID(bookID);
        boolean scriptures = chapterBook != null && chapterBook.isScriptures();
        DBDocument doc = null;
        String href = null;
        DBTOCItem toc = null;
        StringBuilder chapter = new StringBuilder();

        // The lookups chain document ID → document → href → TOC item; a null at any step leaves
        // toc null, and the method returns "".
        if (documentId != null) {
            doc = DBDocument.findDocumentByIdentifierInBook(bookID, documentId);

            if (doc != null) {
                href = doc.getHref();

                if (href != null) {
                    toc = DBTOCItem.findTOCItemByContentInBook(bookID, href);
                }
            }
        }

        if (toc != null) {
            List<String> a = new ArrayList<>();
            // Walks from the matched TOC item up through parent IDs until findById returns null.
            // Each label is inserted at index 0, so the list runs from root to leaf.
            do {
                a.add(0, toc.getLabel());
                toc = DBTOCItem.findById(toc.getParentID());
            } while (toc != null);

            for (int i = 0; i < a.size(); i++) {
                boolean skip = false;
                // For scripture books with more than three levels, labels 0 and 2 are dropped, so
                // [A, B, C, D] gives "B · D". With three or fewer levels only the root goes, so
                // [A, B, C] gives "B · C". Other books keep every label.
                if (scriptures && (
                        (a.size() > 3 && (i == 0 || i == 2)) ||
                                (a.size() <= 3 && i == 0)
                )) {
                    skip = true;
                }
                if (!skip) {
                    // A separator goes only between kept labels, never before the first one.
                    if (chapter.toString().length() > 0) {
                        // The entity pair renders as a non-breaking space, a middle dot and a
                        // space.
                        chapter.append(Utils.fromHtml("&nbsp;&#183; "));
                    }
                    chapter.append(a.get(i));
                }
            }
        }

        return chapter.toString();
    }

    /***             OTHER METHODS               ***/
    /**********************************************/
    public void refreshData(List<DBAnnotation> filteredHighlights) {
        // A fresh copy of the filtered list replaces the old one, and the old selection is dropped
        // along with it.
        highlightsArray = new CopyOnWriteArrayList<>(filteredHighlights);
        //Clean the selection
        selectedHighlight = null;
        notifyDataSetChanged();
    }

    private void markSelectedItem(HighlightsAdapter.ViewHolder holder) {
        // Selected rows get the gray background and the color resolved from v4_db_teal;
        // unMarkSelectedItem restores a transparent background and the normal text color.
        holder.wrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvTitle.setTextColor(selectionColor);
    }

    private void unMarkSelectedItem(HighlightsAdapter.ViewHolder holder) {
        holder.wrapper.setBackgroundResource(R.color.transparent);
        holder.tvTitle.setTextColor(normalColor);
    }

    /**
     * Holds the views of one recycled cell, stored as its tag; wrapper is the cell root itself.
     */
    static class ViewHolder {
        public View wrapper;
        TextView tvTitle;
        TextView tvChapter;
        public RelativeLayout rlMoveable;
        RelativeLayout rlColor;

        ImageView ivCloudIcon;
        ProgressPieView progressBarTagAnnotation;
        ImageView removeIcon;
    }
}
