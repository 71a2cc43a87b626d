/*
 * A ListView adapter that shows the bookmarks of one library item's book, one row per
 * DBAnnotation, with the title, table-of-contents location and saved date, plus a delete button
 * or, for archived books, a cloud icon. Tapping a row posts an event that opens the book at that
 * bookmark. If the bookmark's document is not in the local book, the tap queues an ebook download
 * instead, or shows a can't-download dialog when there is no network. The tapped annotation is
 * kept as the selection, which getView highlights on later redraws. Deleting removes the bookmark
 * from storage and from the list the adapter was given, then posts removal events.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBAnnotation;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtOpenBookFromAnnotation;
import com.torvotro.bookshelf.events.EvtSetVisibilityOfBookmarksCloudImages;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.v4.EvtBookmarkRemoved;
import com.torvotro.bookshelf.studytools.annotations.AnnotationsDialogsComponent;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.DownloadMediator;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

class EbookBookmarksListAdapter4 extends BaseAdapter {

    private Activity activity;
    /**
     * The caller's list reference, kept as is: deletes call remove on it directly, so the caller
     * sees the shrunken list too.
     */
    private List<DBAnnotation> bookmarksLocalList;
    /**
     * Supplies the media whose book id is used for document lookup, table-of-contents lookup and
     * queued downloads.
     */
    private LibraryItem selectedItem;
    /**
     * Null until the first row tap, so no row is highlighted before then; rows are matched to it
     * by annotation id, not by position.
     */
    private DBAnnotation selectedAnnotation;
    /**
     * Both colours are resolved once here, and the selected row's title switches between them.
     */
    private final int selectionColor;
    private final int normalColor;

    /**
     * Used both to display the date and to test for "today": two dates on the same calendar day
     * format to the same M/d/yyyy string.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);

    /**
     * Caches the row's child views, found once per inflated row and stored as the row's tag.
     */
    static class ViewHolder {
        public View wrapper;
        ImageView cloudImage;
        ImageView removeImage;
        RelativeLayout rlMovableLayout;
        TextView tvBookmarkTitle;
        TextView tvBookmarkLocation;
        TextView tvBookmarkDate;
    }

    EbookBookmarksListAdapter4(Activity activity, List<DBAnnotation> bookmarksLocalList, LibraryItem selectedItem) {
        this.activity = activity;
        this.bookmarksLocalList = bookmarksLocalList;
        this.selectedItem = selectedItem;

        selectionColor = Utils.getColor(activity, R.color.v4_db_teal);
        normalColor = Utils.getColor(activity, R.color.v4_primary_text_color);
    }

    @Override
    public int getCount() {
        return bookmarksLocalList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarksLocalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Rows are recycled, so a new row is inflated only when there is none to reuse. Every
        // property set below (colours, visibility, text, listeners) must be set on both paths, or
        // a recycled row would keep another bookmark's state.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) BookshelfApp.getAppContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.bookmark_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.wrapper = rowView;
            viewHolder.rlMovableLayout = (RelativeLayout) rowView.findViewById(R.id
                    .bookmarkFragmentMoveableRelativeLayout);
            viewHolder.cloudImage = (ImageView) rowView.findViewById(R.id.downloadImageView);
            viewHolder.removeImage = (ImageView) rowView.findViewById(R.id.deleteButton);
            viewHolder.tvBookmarkTitle = (TextView) rowView.findViewById(R.id.bookmarkTitleTextView);
            viewHolder.tvBookmarkLocation = (TextView) rowView.findViewById(R.id.tvBookmarkLocation);
            viewHolder.tvBookmarkDate = (TextView) rowView.findViewById(R.id.bookmarkDateTextView);
            rowView.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) rowView.getTag();

        // Posted each time any row is bound, carrying the selected item's book, whatever that
        // row's own book is.
        EventBus.getDefault().post(new EvtSetVisibilityOfBookmarksCloudImages(DBBook.findBookByBookID
                (selectedItem.getMedia().getBookId())));

        //Selection
        if (selectedAnnotation != null && selectedAnnotation.getId() == bookmarksLocalList.get(position)
                .getId()) {
            // The else branch matters for recycled rows: it clears a highlight left from the row's
            // previous bookmark.
            markSelectedItem(holder);
        } else {
            unMarkSelectedItem(holder);
        }

        // RelativeLayout -> Title, Subtitle, Image, Icon
        holder.rlMovableLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is captured when the row was bound, and a later delete can shrink
                // the list, so it is checked again before use.
                if (position >= 0 && position < bookmarksLocalList.size()) {
                    DBDocument bookmarkDocument = DBDocument.findDocumentByIdentifierInBook(selectedItem
                            .getMedia().getBookId(), bookmarksLocalList.get(position).getDocumentID());
                    // A null document means the bookmark's document is not in the local copy of
                    // the book, which sends control to the download branch.
                    if (bookmarkDocument != null) {
                        final DBBook book = DBBook.findBookByBookID(bookmarkDocument.getBookID());
                        if (!book.isArchived()) {
                            EventBus.getDefault().post(new EvtOpenBookFromAnnotation(bookmarksLocalList.get
                                    (position), bookmarkDocument, "Goto Bookmark"));

                            // After 2000 ms on the main thread, if the ebook screen is now showing
                            // a loaded book, the list is redrawn so the selection set at the end
                            // of this handler is highlighted, and the jump is logged.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Fragment f = DocumentRegistry.getInstance().getCurrentDocument();
                                    if ((f instanceof EBookFragment) && ((EBookFragment) f)
                                            .mBook != null && selectedItem != null && selectedItem.getMedia()
                                            != null) {
                                        notifyDataSetChanged();
                                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_GOTOBOOKMARK
                                                ("MarkupsView", book);
                                    }
                                }
                            }, 2000);
                        }
                    } else {
                        // A download is queued only when the book exists, is not already in the
                        // download progress map and the network is up. When offline, a dialog is
                        // shown. When online but already downloading, nothing happens.
                        final DBBook book = DBBook.findBookByBookID(selectedItem.getMedia().getBookId());
                        if (book != null && !DownloadMediator.booksDownloadProgressMap.containsKey
                                (book.getBookID()) && BookshelfApp.isNetworkAvailable()) {
                            EventBus.getDefault().post(new EvtEBookDownload(DBBook.findBookByBookID
                                    (selectedItem.getMedia().getBookId()), EvtEBookDownload
                                    .EBOOKDOWNLOADSTATE.QUEUED, 0));
                        } else if (!BookshelfApp.isNetworkAvailable()) {
                            AnnotationsDialogsComponent.showCantDownloadBookDialog(activity);
                        }
                    }

                    // Recorded on every path, including downloads, but it only shows once getView
                    // runs again.
                    selectedAnnotation = bookmarksLocalList.get(position);
                }
            }
        });

        // delete button
        holder.removeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A failure in logging or in deleting the stored bookmark is only printed, and the
                // row is still removed from the list below.
                try {
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEBOOKMARK("MarkupsView", bookmarksLocalList
                            .get(position));
                    bookmarksLocalList.get(position).deleteBookmarkInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                EventBus.getDefault().post(new EvtBookmarkRemoved(selectedItem));

                // This reads the annotation before the removal on the next step changes what the
                // position points to.
                EventBus.getDefault().post(new EvtAnnotationRemoved(bookmarksLocalList.get(position)));

                // The int argument picks List.remove(int), so this removes by index, not by
                // object.
                bookmarksLocalList.remove(position);
                notifyDataSetChanged();

                //Notify when the last Bookmark was deleted
                if (bookmarksLocalList.size() == 0) {
                    // Fires only when this delete emptied the list.
                    EventBus.getDefault().post(new EvtShowBookmarks());
                }
            }
        });

        // The archived check uses the bookmark's own book id, while the location lookup below uses
        // the selected item's book id.
        DBBook book = DBBook.findBookByBookID(bookmarksLocalList.get(position).getBookID());
        // The delete button's parent container is hidden rather than the button itself. INVISIBLE
        // keeps its space, so the cloud icon and the text do not shift.
        if (book != null && book.isArchived()) { // show cloud for archived books
            ((View) holder.removeImage.getParent()).setVisibility(View.INVISIBLE);
            holder.cloudImage.setVisibility(View.VISIBLE);
        } else {
            holder.cloudImage.setVisibility(View.INVISIBLE);
            ((View) holder.removeImage.getParent()).setVisibility(View.VISIBLE);
        }

        // The location label is the table-of-contents entry whose content matches the document's
        // href, and it is empty when either lookup fails.
        DBDocument document = DBDocument.findDocumentByIdentifierInBook(selectedItem.getMedia()
                .getBookId(), bookmarksLocalList.get(position)
                .getDocumentID());
        DBTOCItem item = null;
        if (document != null) {
            item = DBTOCItem.findTOCItemByContentInBook(selectedItem.getMedia().getBookId(), document
                    .getHref());
        }

        DBBook mBook = DBBook.findBookByMediaID(selectedItem.getMedia().getMediaId());
        if (item != null)
            holder.tvBookmarkLocation.setText(item.getLabel());
        else
            holder.tvBookmarkLocation.setText("");
        // The location is shown when it differs from the bookmark name. Titles are cut to 80
        // characters including the ellipsis. Example: a bookmark named "Chapter 1" in an entry
        // labelled "Chapter 1" takes the else branch, and the location is hidden with GONE.
        if (mBook != null && item != null && item.getLabel() != null && !bookmarksLocalList.get(position)
                .getBookmarkName().equals(item.getLabel())) {
            holder.tvBookmarkLocation.setVisibility(View.VISIBLE);
            holder.tvBookmarkTitle.setText(StringUtils.abbreviate(bookmarksLocalList.get(position)
                    .getBookmarkName(), 80));
        } else {
            holder.tvBookmarkTitle.setText(StringUtils.abbreviate(bookmarksLocalList.get(position)
                    .getBookmarkName(), 80));
            // Here the abbreviated title is compared, so a name over 80 characters never equals
            // its label and the label stays visible.
            if (!holder.tvBookmarkLocation.getText().equals("") && !holder.tvBookmarkLocation
                    .getText().equals(holder.tvBookmarkTitle.getText()))
                holder.tvBookmarkLocation.setVisibility(View.VISIBLE);
            else
                holder.tvBookmarkLocation.setVisibility(View.GONE);
        }

        // A null or unformattable date lands in the catch below and leaves the date blank.
        Date dateBookmarkSaved = bookmarksLocalList.get(position).getDateChanged();

        try {
            Date currentDate = new Date();
            if ((this.sdf.format(currentDate)).equals(this.sdf.format(dateBookmarkSaved))) {
                holder.tvBookmarkDate.setText(R.string.today);
            } else {
                holder.tvBookmarkDate.setText(this.sdf.format(dateBookmarkSaved));
            }
        } catch (Exception e) {
            holder.tvBookmarkDate.setText("");
            e.printStackTrace();
        }

        // Built from texts already set above, so it must stay after the title, location and date
        // are filled in.
        String deleteBookmarkDescription = String.format(activity.getString(R.string
                .content_description_delete_ebook_bookmark), holder.tvBookmarkTitle.getText()
                .toString(), holder.tvBookmarkLocation.getText().toString
                ());
        holder.removeImage.setContentDescription(deleteBookmarkDescription);

        // The spoken action matches the tap behaviour: download for archived books, go to bookmark
        // otherwise.
        String bookmarkActionDescription = book != null && book.isArchived() ? activity.getString
                (R.string.content_description_tap_to_download_a_book) : activity.getString(R
                .string.content_description_tap_to_go_to_bookmark);

        String bookmarkItemDescription = String.format(activity.getString(R.string
                .content_description_ebook_bookmark_info), holder.tvBookmarkTitle.getText()
                .toString(), holder.tvBookmarkLocation.getText().toString
                (), holder.tvBookmarkDate.getText().toString(), bookmarkActionDescription);

        holder.rlMovableLayout.setContentDescription(bookmarkItemDescription);

        return rowView;
    }

    private void markSelectedItem(ViewHolder holder) {
        // The background is tinted and the title colour changed, and unMarkSelectedItem must reset
        // both.
        holder.wrapper.setBackgroundResource(R.color.v4_selected_gray);
        holder.tvBookmarkTitle.setTextColor(selectionColor);
    }

    private void unMarkSelectedItem(ViewHolder holder) {
        holder.wrapper.setBackgroundResource(R.color.transparent);
        holder.tvBookmarkTitle.setTextColor(normalColor);
    }
}
