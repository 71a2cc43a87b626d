/*
 * Backs the bookmarks dialog's list for one selected audiobook, with one row per stored bookmark
 * showing the chapter name, the elapsed position and the date it was changed. Each row's touch
 * listener tells a horizontal right-to-left swipe from a tap. A swipe records the row in
 * swipedItemPosition, and the redraw slides that row's views and reveals its delete button. A tap
 * moves the chapter to the bookmark's second, saves the book and chapter, then navigates to the
 * bookmark and dismisses the dialog. Touch coordinates and the swiped position are single fields
 * shared by all rows, so only one row is drawn as swiped at a time. Deleting a row marks its
 * record for sync deletion, drops it from the list and posts events.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBookFragmentFactory;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.events.EvtAudioBookmarkDeleted;
import com.torvotro.bookshelf.events.EvtGoToAudioBookmark;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

 /**
  * A swipe or delete changes adapter fields and then calls notifyDataSetChanged, so every row's
  * look is rebuilt from those fields in getView.
  */
 class DialogAudioBookListAdapter extends BaseAdapter {

    private Context context;
    private List<DBAudioBookmark> bookmarkList;
    /**
     * Start and end points of the current gesture, shared by every row's listener; ACTION_DOWN
     * writes x1/y1 and ACTION_UP writes x2/y2.
     */
    private float x1, x2;
    private float y1, y2;
    /**
     * Compared with MotionEvent coordinates, so it is in pixels rather than dp.
     */
    private final int SWIPE_THRESHOLD = 100;
    /**
     * Pixel distance the swiped row's views move left; the location text moves twice this far.
     */
    private int slideLeftValue = 0;
    /**
     * Index of the one row shown swiped, or -1 when no row is.
     */
    private int swipedItemPosition = -1;
    private BookmarkItem selectedItem;
    private BookmarksDialogFragment dialog;
    /**
     * Read only when a row is bound, so a change takes effect after the next redraw.
     */
    private boolean showCloseButton;

    /**
     * Day-level format, used both for display and to test whether a bookmark was changed today.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

    DialogAudioBookListAdapter(Activity context, List<DBAudioBookmark> bookmarkList, BookmarkItem selectedItem, BookmarksDialogFragment dialog) {
        this.context = context;
        this.bookmarkList = bookmarkList;
        this.selectedItem = selectedItem;
        // getDimension returns pixels as a float; the cast drops the fraction.
        slideLeftValue = (int)context.getResources().getDimension(R.dimen.bookmarks_animation_slide_right);
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list.
        return bookmarkList != null ? bookmarkList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return bookmarkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift for later rows when a bookmark is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        // Recycled rows reuse the holder stored in the tag, so view lookups happen once per
        // inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) BookshelfApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_audio_bookmarks_list_item, parent, false);

            holder = new ViewHolder();

            holder.rlMovableLayout = convertView.findViewById(R.id.bookmarkFragmentMoveableRelativeLayout);
            holder.tvBookmarkTitle = convertView.findViewById(R.id.bookmarkTitleTextView);
            holder.tvBookmarkLocation = convertView.findViewById(R.id.tvBookmarkLocationAndDate);
            holder.imvBookmark = convertView.findViewById(R.id.bookmarkImageView);
            holder.deleteButton = convertView.findViewById(R.id.bookmarkDeleteButton);
            holder.removeBookmark = convertView.findViewById(R.id.removeBookmark);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Chapters are queried on every bind and used only to pick this row's title.
        final List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(selectedItem.getMedia().getMediaId());

        // Handle swipes and taps on the item
        holder.rlMovableLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A press on any row while some row is swiped clears the swipe and returns early,
                // but the release of that same gesture is still classified below.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    x1 = event.getX();
                    y1 = event.getY();

                    if (swipedItemPosition != -1) {

                        swipedItemPosition = -1;

                        return true;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    x2 = event.getX();
                    y2 = event.getY();

                    float deltaX = x2 - x1;
                    float deltaY = y2 - y1;

                    // Swipe only when horizontal motion dominates and exceeds 100 px: deltaX -150,
                    // deltaY 20 sets the swipe; deltaX +150 does nothing; deltaX -80 or deltaX
                    // -120 with deltaY 130 counts as a tap.
                    if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > SWIPE_THRESHOLD) {

                        if (deltaX < 0) {
                            // Right to left
                            swipedItemPosition = position;

                        }
                    }
                    else {
                        // Regular tap event

                        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(selectedItem.getMedia().getMediaId());
                        // Looked up by the selected media so the analytics call below can still
                        // log a book when the chapter branch is skipped.
                        DBAudioBook book = selectedItem != null ? DBAudioBook.findBookByMediaID(selectedItem.getMedia().getMediaId()) : null;
                        // Seeking needs both chapters and bookmarks; otherwise the tap asks
                        // listeners whether the book can be opened instead.
                        if (chapters != null && chapters.size() > 0 && bookmarkList.size() > 0)
                        {
                            DBAudioBookmark bookmark = bookmarkList.get(position);
                            // A tocindex outside the chapter list gives no chapter, so the tap
                            // neither seeks nor dismisses the dialog.
                            DBAudioManifestItem chapter = bookmark.getTocindex() >= 0 && bookmark.getTocindex() < chapters.size() ? chapters.get(bookmark.getTocindex()) : null;
                            if (chapter != null)
                            {
                                // resume the chapter at the bookmark location
                                chapter.setListenedToSeconds(bookmark.getBookmarkLocation());

                                // try to get the associated book
                                book = DBAudioBook.findBookByMediaID(chapter.getMediaId());
                                if (book != null)
                                {
                                    // update the opened date
                                    book.setOpenedDate(new Date());
                                    // The book is saved before the chapter; if either save throws,
                                    // navigation is skipped, but the dialog is still dismissed.
                                    try {
                                        book.update();
                                        chapter.update();

                                        // opens up the book
                                        // go to the bookmark
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            EventBus.getDefault().post(new EvtGoToAudioBookmark(bookmark, book.getMediaId()));
                                        } else {
                                            // On versions before O the context is cast to
                                            // MainActivity4, so this path throws
                                            // ClassCastException for any other activity.
                                            AudioBookFragmentFactory.showAudioBookFragment4((MainActivity4)context, book.getMediaId(), new EvtGoToAudioBookmark(bookmark, book.getMediaId()));
                                        }

                                        // Two seconds later, on the main thread, the list is
                                        // redrawn only if the audio books view is the current
                                        // document and a media item is still selected.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (DocumentRegistry.getInstance().getCurrentDocument() instanceof AudioBooksFragment
                                                        && selectedItem != null
                                                        && selectedItem.getMedia() != null) {

                                                    notifyDataSetChanged();
                                                }

                                            }
                                        }, 2000);
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }

                                // close the bookmarks dialog
                                dialog.dismiss();
                            }
                        }
                        else
                        {
                            // open the book
                            EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(selectedItem.getMedia().getMediaId(), null, false));
                        }

                        // Logged for every tap that found a book, even when no chapter was
                        // resumed.
                        if (book != null) {
                            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_GOTOBOOKMARK("AudioBookView", book);
                        }
                    }

                    // Runs after both swipes and taps so the swiped state is redrawn.
                    notifyDataSetChanged();
                }

                // Every event is consumed, so the row's own click handling never runs.
                return true;
            }
        });

        // Cleared first because a recycled row may still show an earlier title; it stays empty
        // when the chapter index is out of range.
        holder.tvBookmarkTitle.setText("");
        if (chapters != null && chapters.size() > 0)
        {
            // Get the index of the chapter
            int audioManifestIndex = bookmarkList.get(position).getTocindex();

            // Set the bookmark title
            if (audioManifestIndex >= 0 && audioManifestIndex < chapters.size())
            {
                holder.tvBookmarkTitle.setText(chapters.get(audioManifestIndex).getName());
            }
        }

        // Set the bookmark's location in time
        int[] times = Utils.splitSecondsToTime(bookmarkList.get(position).getBookmarkLocation());

        // The three array slots are read as hours, minutes and seconds by position.
        int hours = times[0];
        int minutes = times[1];
        int seconds = times[2];

        // Pads to two digits, so 5 minutes and 7 seconds display as "05" and "07".
        DecimalFormat formatter = new DecimalFormat("00");

        StringBuilder elapsedTime = new StringBuilder();

        // Show the hours if it's greater than 0
        if (hours > 0)
        {
            // Hours appear only when positive; each plural form is chosen from the int value,
            // while minutes and seconds are shown as their padded text.
            elapsedTime.append(context.getResources().getQuantityString(R.plurals.elapsed_hours, hours, hours)).append(" ");
        }

        // Always show the minutes and seconds
        elapsedTime.append(context.getResources().getQuantityString(R.plurals.elapsed_minutes, minutes, formatter.format(minutes))).append(" ")
                .append(context.getResources().getQuantityString(R.plurals.elapsed_seconds, seconds, formatter.format(seconds)));

        // Date Section
        Date bookmarkDate = bookmarkList.get(position).getChanged();
        // Stays empty if date formatting throws, leaving the location text ending after the
        // separator.
        String formattedDate = "";

        try {
            String currentDateString = sdf.format(new Date());
            // Comparing formatted strings matches on calendar day in the default locale, so any
            // time earlier today shows the "today" string.
            formattedDate = currentDateString.equals(sdf.format(bookmarkDate)) ? context.getString(R.string.today) : sdf.format(bookmarkDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Add the date to the end of the elapsed time string
        elapsedTime.append(StringEscapeUtils.unescapeHtml(" &middot; ")).append(formattedDate);
        // The text holds the elapsed time, a middle-dot separator and the date.
        holder.tvBookmarkLocation.setText(elapsedTime.toString());

        // Set the slide animation
        if (swipedItemPosition != -1 && swipedItemPosition == position) {

            // animate() returns the same animator for a view, so the translation, duration and
            // start calls build one 100 ms animation.
            holder.imvBookmark.animate().translationX(-slideLeftValue);
            holder.imvBookmark.animate().setDuration(100);
            holder.imvBookmark.animate().start();

            holder.tvBookmarkTitle.animate().translationX(-slideLeftValue);
            holder.tvBookmarkTitle.animate().setDuration(100);
            holder.tvBookmarkTitle.animate().start();

            holder.tvBookmarkLocation.animate().translationX(-(slideLeftValue * 2));
            holder.tvBookmarkLocation.animate().setDuration(100);
            holder.tvBookmarkLocation.animate().start();

            // Only the swiped row exposes its delete button.
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {

            // Every other row animates back to zero, so a row swiped earlier slides back when
            // another row is swiped or the swipe is cleared.
            holder.imvBookmark.animate().translationX(0);
            holder.imvBookmark.animate().setDuration(100);
            holder.imvBookmark.animate().start();

            holder.tvBookmarkTitle.animate().translationX(0);
            holder.tvBookmarkTitle.animate().setDuration(100);
            holder.tvBookmarkTitle.animate().start();

            holder.tvBookmarkLocation.animate().translationX(0);
            holder.tvBookmarkLocation.animate().setDuration(100);
            holder.tvBookmarkLocation.animate().start();

            holder.deleteButton.setVisibility(View.GONE);
        }


        // Delete bookmark(only visible after swiping to left)
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // reset the swipedItemPosition if it has not been reset
                if (swipedItemPosition != -1) {

                    swipedItemPosition = -1;

                } else {

                    swipedItemPosition = -1;

                }

                // Uses the position captured at bind time; the redraw after removal rebinds rows
                // so later listeners get updated positions.
                deleteAudioBookmark(position);


            }
        });

        // delete bookmark(only visible when the showCloseButton boolean is true)
        holder.removeBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the delete path with the swipe button, but this control does not clear
                // the swipe state first.
                deleteAudioBookmark(position);
            }
        });

        // Visibility follows showCloseButton as read during this bind.
        if (showCloseButton) {
            holder.removeBookmark.setVisibility(View.VISIBLE);
        } else {
            holder.removeBookmark.setVisibility(View.GONE);
        }

        // Applied on each bind, because recycled rows may carry colours from an earlier theme.
        applyUiTheme(convertView, holder.rlMovableLayout, holder.tvBookmarkTitle);

        return convertView;
    }

    /**
     * Marks the bookmark for deletion on the next sync instead of erasing the record, then drops
     * it from this list. The row is kept if saving the mark fails.
     */
    private void deleteAudioBookmark(int position) {

        // Placeholder only; it is replaced by the list element, and on failure the method returns
        // before using it.
        DBAudioBookmark bookmark = new DBAudioBookmark();

        try {
            // get the bookmark object
            bookmark = bookmarkList.get(position);

            // mark the bookmark for deletion
            bookmark.setMetadataUpdated(GenericSyncStatusCode.DELETE);
            // Persists the DELETE sync status; if this throws, the method returns and the row
            // stays in the list.
            bookmark.update();

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Logs the bookmark that was marked for deletion.
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEBOOKMARK("AudioBookView", bookmark);

        // let listeners know an audio bookmark was deleted
        EventBus.getDefault().post(new EvtAudioBookmarkDeleted(selectedItem.getMedia().getMediaId(), false));

        // remove the bookmark from the list
        bookmarkList.remove(position);

        // Removing by index shifts later rows up by one, so the list must be redrawn to rebind
        // positions.
        notifyDataSetChanged();

        // notify when no bookmarks are left
        if (bookmarkList.size() == 0) {
            // An empty list triggers EvtShowBookmarks so listeners can react to no bookmarks
            // remaining.
            EventBus.getDefault().post(new EvtShowBookmarks());
        }
    }

    boolean isShowCloseButton() {
        return showCloseButton;
    }

    void setShowCloseButton(boolean showCloseButton) {
        // Does not redraw; the close button changes on the next getView.
        this.showCloseButton = showCloseButton;
    }

    /**
     * Caches a row's child views so binding avoids repeated findViewById calls.
     */
    private static class ViewHolder {

        RelativeLayout rlMovableLayout;
        TextView tvBookmarkTitle;
        TextView tvBookmarkLocation;
        ImageView imvBookmark;
        View deleteButton;
        ImageView removeBookmark;
    }

    //region - Apply UI Theme
    private void applyUiTheme(View rootView, RelativeLayout rlMovableRelativeLayout, TextView tvBookmarkTitle) {

        // A missing root view leaves the row unthemed.
        if (rootView == null) {
            return;
        }

        // The theme is matched case-insensitively; an unmatched value leaves the row's colours as
        // they were.
        if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_WHITE.getValue())) {

            rootView.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
            // The title colour is set only when the movable layout was found.
            if (rlMovableRelativeLayout != null) {
                rlMovableRelativeLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_white));
                tvBookmarkTitle.setTextColor(Utils.getColor(context, R.color.black));
            }

        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_SEPIA.getValue())) {

            rootView.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
            if (rlMovableRelativeLayout != null) {
                rlMovableRelativeLayout.setBackgroundColor(Utils.getColor(context, R.color.gsi_sepia));
                tvBookmarkTitle.setTextColor(Utils.getColor(context, R.color.black));
            }

        } else if (AppSettings.getInstance().getTheme().equalsIgnoreCase(AppSettings.AppThemes.THEME_BLACK.getValue())) {

            rootView.setBackgroundColor(Utils.getColor(context, R.color.document_popup_background));
            if (rlMovableRelativeLayout != null) {
                rlMovableRelativeLayout.setBackgroundColor(Utils.getColor(context, R.color.document_popup_background));
                tvBookmarkTitle.setTextColor(Utils.getColor(context, R.color.white));
            }
        }
    }
    //endregion
}
