/*
 * Binds note annotations to ListView rows, showing the note text, a location line, and either a
 * delete button or a cloud download icon depending on whether the note's book is archived. A row's
 * delete handler removes the note from the database and the local list, then broadcasts removal
 * events. A tap on the row either queues a download of an archived book or asks listeners to open
 * the book at the note. The adapter registers itself on the default EventBus when built, and an
 * EvtRefreshNotesList event reloads all notes of that event's book and swaps them in on the UI
 * thread. Selection is tracked by annotation ID, and the row at swipedPosition is drawn shifted
 * left.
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
import com.torvotro.bookshelf.events.EvtRefreshNotesList;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotesAdapter extends BaseAdapter {

    /***             VARIABLES                ***/
    /**********************************************/
    private final Activity ctx;
    /**
     * Private copy of the caller's list: delete shortens it, while refreshData and the refresh
     * event replace it.
     */
    private CopyOnWriteArrayList<DBAnnotation> notesArray;
    private final LayoutInflater inflater;
    /**
     * Matched against each row by annotation ID when binding.
     */
    private DBAnnotation selectedNote;

    // Label to know which is the position of the swiped note or -1 if there isn't one
    private int swipedPosition = -1;

    /**
     * Notes whose title equals this string get a TOC path as their location; all other notes show
     * their own title.
     */
    private final String bookTitle;

    /**
     * Static and overwritten by every binding whose book exists, so it holds the book ID of the
     * most recently drawn row with a book, shared by all instances.
     */
    public static int selectedBookID = -1;
    
    private final int selectionColor;
    private final int normalColor;
    /**
     * Pixel distance a swiped row is shifted left; the float from getDimension is truncated here.
     */
    private final int animOffset;

    /***             CONSTRUCTOR                ***/
    /**********************************************/
    public NotesAdapter(Activity ctx, List<DBAnnotation> notes, String title) {
        this.ctx = ctx;
        this.notesArray = new CopyOnWriteArrayList<>(notes);
        bookTitle = title;

        /** Store the LayoutInflater to avoid calling other things run-time **/
        inflater = ctx.getLayoutInflater();

        //Animation
        animOffset = (int) ctx.getResources().getDimension(R.dimen.annotation_anim_offset);

        // Registering makes onEvent receive EvtRefreshNotesList posts; the check skips
        // registration when this object is already registered.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        selectionColor = Utils.getColor(ctx, R.color.v4_db_teal);
        normalColor = Utils.getColor(ctx, R.color.v4_primary_text_color);
    }

    /***             GETTER AND SETTER                ***/
    /**********************************************/
    @Override
    public int getCount() {
        return notesArray.size();
    }

    @Override
    public Object getItem(int position) {
        return notesArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * This method is called when the ListView is showing Notes
     * This item has the design and variables linked to the view and the main action is
     * when the user click in the note removing it or showing the highlighted content (if the book is downloaded)
     */
    @Override
    synchronized public View getView(final int position, View cell, ViewGroup parent) {
        final ViewHolder holder;

        // Cached cell
        if (cell == null) {
            // Inflated without attaching, and the holder is kept as the tag so recycled cells skip
            // the view lookups.
            cell = inflater.inflate(R.layout.note_list_item, parent, false);
            holder = new ViewHolder();
            holder.wrapper = cell;
            holder.tvTitle = (TextView) cell.findViewById(R.id.tvNoteTitle);
            holder.tvChapter = (TextView) cell.findViewById(R.id.tvNoteChapter);
            holder.rlMoveable = (RelativeLayout) cell.findViewById(R.id.noteMoveableRelativeLayout);
            holder.ivCloudIcon = (ImageView) cell.findViewById(R.id.downloadImageView);
            holder.removeIcon = (ImageView) cell.findViewById(R.id.deleteButton);
            cell.setTag(holder);
        } else
            holder = (ViewHolder) cell.getTag();

        //Set the annotation
        String noteContent = notesArray.get(position).getNoteText();
        // The note text is shown in full, without the abbreviation highlights get.
        holder.tvTitle.setText(noteContent);

        //Animate the note if the position is for the swipedPosition
        if(position==swipedPosition){
            // The row at swipedPosition is drawn shifted left by animOffset. Every other row is
            // reset to 0, because a recycled cell may still carry an old offset.
            holder.rlMoveable.setX(-animOffset);
        } else{
            holder.rlMoveable.setX(0f);
        }

        // Check and retrieve the book for this note
        DBBook book = DBBook.findBookByBookID(notesArray.get(position).getBookID());

        if (book != null) {
            // Written on every bind, so the last row drawn that has a book decides the value.
            selectedBookID = book.getBookID();
        }

        // The delete control shows when the book is downloaded or not found; the cloud icon shows
        // only for archived books.
        if (book != null && book.isArchived()) {
            ((View) holder.removeIcon.getParent()).setVisibility(View.INVISIBLE);
            holder.ivCloudIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivCloudIcon.setVisibility(View.INVISIBLE);
            ((View) holder.removeIcon.getParent()).setVisibility(View.VISIBLE);
        }

        // The location comes back as HTML and is rendered through fromHtml.
        holder.tvChapter.setText(Utils.fromHtml(getChapter(position)));

        // -- Code to mark the selected item as selected --
        if (selectedNote != null && selectedNote.getId() == notesArray.get(position).getId()) {
            markSelectedItem(holder);

        } else {
            unMarkSelectedItem(holder);
        }

        holder.removeIcon.setOnClickListener(view -> {
            try {
                // Resolved by the bind-time position. The change time is stamped before the note's
                // database row is deleted.
                DBAnnotation annotation = notesArray.get(position);

                annotation.setDateChanged(new Date(System.currentTimeMillis()));
                annotation.deleteNoteInfo();    // Delete the row in the Annotations table

                // Refresh the dataset and reset position back to -1
                notesArray.remove(position);
                // The rows shift after a removal, so the swiped index goes back to -1 rather than
                // landing on another note.
                swipedPosition = -1;
                notifyDataSetChanged();

                // Notify the listeners that the note was removed
                EventBus.getDefault().post(new EvtAnnotationRemoved(annotation));
                // Posted for every delete, with a fixed second argument of 2.
                EventBus.getDefault().post(new EvtAnnotationRemovedFromSortedArray(annotation.getId(), 2));

                // Analytic
                String bookName = book != null ? book.getTitle() : null;
                String documentId = annotation.getDocumentID();
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETENOTE(documentId, bookName);

            } catch (Exception e) {
                // Failures are printed and swallowed, so the later events and the analytics call
                // are skipped.
                e.printStackTrace();
            }
        });

        // Click listener for the item
        holder.rlMoveable.setOnClickListener(view -> {
            // Out-of-range taps are ignored; a tap on a row without a book only moves the
            // selection.
            if (position < notesArray.size()) {
                selectedNote = notesArray.get(position);

                if (book != null) {
                    // Download the book if it is archived, otherwise open it at the note
                    if (book.isArchived()) {
                        // The book is fetched again by ID and rechecked for null before the
                        // download is queued as QUEUED with 0.0 progress.
                        DBBook b = DBBook.findBookByBookID(notesArray.get(position).getBookID());

                        // Only trigger the download if this book isn't downloading already and the Network is available
                        if (b != null && DownloadMediator.booksDownloadProgressMap.get(b.getBookID()) == null
                                && BookshelfApp.isNetworkAvailable()) {
                            EventBus.getDefault().post(new EvtEBookDownload(b, EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
                        } else {
                            // With the book already downloading and the network up, the tap only
                            // selects the row.
                            if (!BookshelfApp.isNetworkAvailable()) {
                                AnnotationsDialogsComponent.showCantDownloadBookDialog(ctx);
                            }
                        }
                    } else {
                        // The open event carries the note, its document found by book and document
                        // IDs, and the label "Goto Bookmark".
                        EventBus.getDefault().post(new EvtOpenBookFromAnnotation(notesArray.get(position),
                                DBDocument.findDocumentByIdentifierInBook(notesArray.get(position).getBookID(),
                                        notesArray.get(position).getDocumentID()),
                                "Goto Bookmark"));
                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("MarkupsView", "eBook", book.getTitle(), book.getBookID());
                    }
                }
                // Redraw so the selection mark moves to the tapped row.
                notifyDataSetChanged();
            }
        });

        // The delete description formats the note text and then the location line read back from
        // tvChapter.
        String contentDescriptionDeleteIcon = String.format(ctx.getString(R.string.content_description_tap_to_delete_note), noteContent, holder.tvChapter.getText().toString());
        holder.removeIcon.setContentDescription(contentDescriptionDeleteIcon);

        // The download action is named only when a book exists and is archived; a missing book
        // gets the go-to-note wording.
        String action = book != null && book.isArchived() ? ctx.getString(R.string.content_description_tap_to_download_a_book) : ctx.getString(R.string.content_description_go_to_note);
        String contentDescription = String.format(ctx.getString(R.string.content_description_note_info), noteContent, holder.tvChapter.getText().toString(), action);
        holder.rlMoveable.setContentDescription(contentDescription);
        holder.wrapper.setContentDescription(contentDescription);

        return cell;
    }

    // Get the chapter name's from the TOC, or the note title when no TOC path is found
    private String getChapter(int position) {
        // Notes whose title is the current book's title get their TOC path
        if (bookTitle != null && bookTitle.equals(notesArray.get(position).getNoteTitle())) {

            int bookID = notesArray.get(position).getBookID();
            String documentId = notesArray.get(position).getDocumentID();
            DBBook book = DBBook.findBookByBookID(bookID);
            boolean scriptures = book != null && book.isScriptures();

            DBDocument doc = null;
            String href = null;
            DBTOCItem toc = null;
            StringBuilder chapter = new StringBuilder();

            // The lookups chain document ID → document → href → TOC item; if any step is null, the
            // method falls through to the note title.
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
                // Walks up through parent IDs until findById returns null, inserting each label at
                // index 0 so the list runs root first.
                do {
                    if(toc != null){
                        a.add(0, toc.getLabel());
                    }
                    toc = DBTOCItem.findById(toc.getParentID());
                } while (toc !=  null);

                for (int i = 0; i < a.size(); i++) {
                    boolean skip = false;

                    // The same trimming as highlights: [A, B, C, D] gives "B · D", and [A, B, C]
                    // gives "B · C"; non-scripture books keep all labels.
                    if (scriptures && ((a.size() > 3 && (i == 0 || i == 2)) ||(a.size() <= 3 && i == 0))) {
                        skip = true;
                    }
                    if (!skip) {
                        if (chapter.toString().length() > 0) {
                            chapter.append(Utils.fromHtml("&nbsp;&#183; "));
                        }
                        chapter.append(a.get(i));
                    }
                }

                // Once a TOC item is found, its path is returned even if trimming left it empty,
                // as a single-level scripture path [A] does.
                return chapter.toString();
            }
        }

        // Fallback when the titles differ or no TOC item is found.
        return notesArray.get(position).getNoteTitle();
    }

    /***             OTHER METHODS               ***/
    /**********************************************/

    public void refreshData(List<DBAnnotation> filteredNotes) {
        // The swipe and the selection are both reset, because their positions and IDs refer to the
        // old list.
        swipedPosition = -1;
        notesArray = new CopyOnWriteArrayList<>(filteredNotes);
        //Clean the selection
        selectedNote = null;
        notifyDataSetChanged();
    }

    public void onEvent(EvtRefreshNotesList evt) {
        DBAnnotation m =  evt.getAnnotation();

        // The query runs on whichever thread delivers the event; only the swap and the notify are
        // moved to the UI thread.
        final CopyOnWriteArrayList<DBAnnotation> notes = new CopyOnWriteArrayList<>(DBAnnotation.findNotesByBookID(m.getBookID()));

        // The adapter data must change and be notified on the UI thread, so the list is swapped
        // and the refresh notified there.
        ctx.runOnUiThread(() -> {
            notesArray = notes;
            // The selection is cleared together with the swap.
            selectedNote = null;
            notifyDataSetChanged();
        });
    }

    private void markSelectedItem(NotesAdapter.ViewHolder holder) {
        holder.wrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvTitle.setTextColor(selectionColor);
    }

    private void unMarkSelectedItem(NotesAdapter.ViewHolder holder) {
        holder.wrapper.setBackgroundResource(R.color.transparent);
        holder.tvTitle.setTextColor(normalColor);
    }

    /**
     * Holds the views of one recycled cell, stored as its tag; wrapper is the cell root.
     */
    static class ViewHolder {
        public View wrapper;
        public TextView tvTitle;
        public TextView tvChapter;
        public ImageView ivCloudIcon;
        public ImageView removeIcon;
        public RelativeLayout rlMoveable;
    }
}
