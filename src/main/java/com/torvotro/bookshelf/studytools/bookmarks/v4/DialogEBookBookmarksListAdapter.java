/*
 * Builds the rows of the bookmarks dialog from a list of DBAnnotation objects, showing each
 * bookmark's name, its date (or a "today" label) and, when it differs from the name, the label of
 * the table-of-contents entry for its document. Each row gets a touch listener: a left swipe opens
 * the row to show a delete button, and a right swipe or a press on any row while one is open
 * closes it. A press released close to where it went down opens the bookmark through the event bus
 * and dismisses the dialog, and holding before moving hands the row to the ebook fragment's drag
 * handling. openedItems and swipedItemPosition together record which row is open; handlers change
 * them and call notifyDataSetChanged so getView lays each row out again from that state. Deleting
 * removes the annotation from the shared list, shifts that state to the new indices and posts
 * removal events.
 */
package com.torvotro.bookshelf.studytools.bookmarks.v4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.EvtAnnotationRemoved;
import com.torvotro.bookshelf.events.EvtOpenBookFromAnnotation;
import com.torvotro.bookshelf.events.EvtSetVisibilityOfBookmarksCloudImages;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

class DialogEBookBookmarksListAdapter extends BaseAdapter
{
    /**
     * The adapter keeps this reference and removes entries from it, so a deletion also changes the
     * list the caller passed in.
     */
    private List<DBAnnotation> bookmarksLocalList;
    /**
     * Source of resources, strings and colours, and the context passed to each row's swipe
     * listener.
     */
    private Activity host;

    /**
     * When true every row shows the removeBookmark image, which deletes at once without swiping;
     * it is read on each getView, so a change shows after the next redraw.
     */
    private boolean showCloseButton;
    /**
     * Dismissed after a bookmark is opened and handed to the drag setup when a row is held.
     */
    private BookmarksDialogFragment dialog;
    /**
     * Its media supplies the book id and media id used for every document, TOC and archive lookup
     * here.
     */
    private BookmarkItem selectedItem;
    /**
     * Indexed by row position. True marks a row slid open with its delete button shown. It is
     * sized from the list given to the constructor and rebuilt when a row is deleted.
     */
    private boolean[]    openedItems;       // store all the opened Bookmarks and do animation/showing/hidding of delete bookmarks
    /**
     * In pixels, truncated from the dimension resource in the constructor; it is negated wherever
     * a row moves left.
     */
    private int slideLeftValue = 0;         // slide to left width of a Bookmark
    /**
     * The last non-null layout passed to slideView, used on a press to slide back an open row
     * other than the touched one.
     */
    private RelativeLayout rlSwipedView;    // container of a Bookmark that will be swiped
    /**
     * -1 means no row is open; otherwise it indexes both openedItems and the list.
     */
    private int swipedItemPosition = -1;    // will be used to keep track of which of the Bookmark item is opened so i could reset it

    /**
     * Month name, two-digit day and four-digit year, fixed to US English so month names do not
     * follow the device locale.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy",Locale.US);

    /**
     * Cached child views kept as the row's tag so a recycled row skips the findViewById calls.
     */
    private static class ViewHolder
    {
        ImageView imvBookmark;
        ImageView removeBookmark;
        RelativeLayout rlMovableLayout;
        TextView    tvBookmarkTitle;
        TextView    tvBookmarkLocationAndDate;
        TextView    tvDeleteBookmarkBtn;
    }

    /**
     * A null list gives an empty openedItems array; otherwise there is one closed flag per
     * bookmark.
     */
    DialogEBookBookmarksListAdapter(BookmarksDialogFragment dialog, Activity host, List<DBAnnotation> bookmarksLocalList, BookmarkItem selectedItem)
    {
        this.host = host;
        this.dialog = dialog;
        this.bookmarksLocalList = bookmarksLocalList;
        this.selectedItem = selectedItem;

        if(bookmarksLocalList != null)
        {
            this.openedItems = new boolean[bookmarksLocalList.size()];
        }
        else
        {
            this.openedItems = new boolean[0];
        }

        // set slide distance to left from the resource value
        slideLeftValue = (int) host.getResources().getDimension( R.dimen.bookmarks_animation_slide_right );
    }

    @Override
    public int getCount() {
        return bookmarksLocalList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarksLocalList.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Runs for each visible row on every redraw, so the visibility event is posted once per bound
     * row. Listeners are installed again on each call because a recycled view may have shown a
     * different position, and every handler captures the current position.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View finalConvertView;
        final ViewHolder viewHolder;

        // inform gui to update visibility of the bookmarks cloud images for this book
        EventBus.getDefault().post(new EvtSetVisibilityOfBookmarksCloudImages(
                DBBook.findBookByBookID(selectedItem.getMedia().getBookId())
        ));

        DBTOCItem item = null;
        DBDocument document;
        if (convertView == null)
        {
            // The inflater comes from the application context; host only supplies the static
            // service-name constant.
            @SuppressWarnings("static-access")
            LayoutInflater inflater = (LayoutInflater) BookshelfApp.getAppContext().getSystemService(host.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bookmarks_dialog_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.rlMovableLayout = (RelativeLayout) convertView.findViewById(R.id.bookmarkFragmentMoveableRelativeLayout);
            viewHolder.tvBookmarkTitle = (TextView) convertView.findViewById(R.id.bookmarkTitleTextView);
            viewHolder.tvBookmarkLocationAndDate = (TextView) convertView.findViewById(R.id.tvBookmarkDateAndLocation);
            viewHolder.imvBookmark = (ImageView) convertView.findViewById(R.id.bookmarkImageView);
            viewHolder.tvDeleteBookmarkBtn = (TextView) convertView.findViewById(R.id.bookmarkDeleteButton);
            viewHolder.removeBookmark = (ImageView) convertView.findViewById(R.id.removeBookmark);
            convertView.setTag(viewHolder);
        }
        else
        {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            viewHolder = holder;
        }

        // convertView is reassigned above, so the anonymous listener needs this final copy to
        // reach the row view.
        finalConvertView = convertView;
        viewHolder.rlMovableLayout.setOnTouchListener(new OnSwipeTouchListener(host)
        {
            // Horizontal tolerance in pixels for a tap. With a press at x = 100, a release at 105
            // opens the bookmark, while releases at 110 or 112 do not, because both comparisons
            // are strict.
            private final int X_OFFSET_TOUCH = 10;
            // Milliseconds a press must be held before movement starts the drag.
            private static final int MIN_CLICK_DURATION = 550;
            private long startClickTime;
            private boolean longClickActive;
            // NaN marks "no press recorded"; any comparison with NaN is false, so a release cannot
            // count as a tap until a fresh press stores x.
            float x = Float.NaN;

            // Clears this row and any other open row; getView then hides the delete button and
            // moves the row's contents back to zero.
            @Override
            public void onSwipeRight() {
                openedItems[position] = false;
                if (swipedItemPosition != -1) {
                    openedItems[swipedItemPosition] = false;
                    swipedItemPosition = -1;
                }
                notifyDataSetChanged();
            }

            // Rows of an archived book, or of a book that cannot be found, never open. Any open
            // row is closed first, so at most one row is open at a time.
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();

                boolean isArchivedBook = false;
                DBBook book = DBBook.findBookByMediaID(selectedItem.getMedia().getMediaId());
                if (book == null) return;
                isArchivedBook = book.isArchived();

                if (isArchivedBook) return;

                if (swipedItemPosition != -1) {
                    openedItems[swipedItemPosition] = false;
                    swipedItemPosition = -1;

                }

                openedItems[position] = true;
                swipedItemPosition = position;

                // set slide distance with negative value to make slide animation to left
                slideView(viewHolder.rlMovableLayout, -slideLeftValue);
                notifyDataSetChanged();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                super.onTouch(v, event);


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // if user has swipe an item then reverse all the swipe action and bring the item back to it's original position
                        if (swipedItemPosition != -1) {
                            // if the touched item is the same as swipedItem then animate that item to it's original position
                            if (swipedItemPosition == position) {
                                slideView(viewHolder.rlMovableLayout,0);
                            }
                            // other wise reverse the animation of the swiped item previously swiped
                            else {
                                slideView(rlSwipedView, 0);
                            }

                            // the row is closed now, so later presses are handled normally; this
                            // press itself is not taken as a tap
                            openedItems[swipedItemPosition] = false;
                            swipedItemPosition = -1;
                            x = Float.NaN;
                            notifyDataSetChanged();


                            // do not do any processing and return
                            return true;
                        }

                        // Stores where the press began for the tap check and starts the hold timer
                        // only once per press.
                        x = event.getX();
                        if (!longClickActive) {
                            longClickActive = true;
                            startClickTime = Calendar.getInstance().getTimeInMillis();
                        }

                        break;
                    }


                    // After the hold time the row is handed to the drag code once; clearing
                    // longClickActive stops later moves in the same press from handing it off
                    // again.
                    case MotionEvent.ACTION_MOVE:
                        if (longClickActive) {
                            if (Calendar.getInstance().getTimeInMillis() - startClickTime >= MIN_CLICK_DURATION) {
                                // The current document may be any fragment, so its simple class
                                // name is checked before the cast.
                                Fragment f = DocumentRegistry.getInstance().getCurrentDocument();

                                if(f.getClass().getSimpleName().equals("EBookFragment")){
                                    ((EBookFragment)f).bmHandler.setUpBookmarkSideMenuDrag(finalConvertView,bookmarksLocalList.get(position),dialog);
                                }

                                longClickActive = false;
                            }

                        }

                        break;

                    // The position was captured when the row was bound and the list may have
                    // shrunk since, hence the bounds check.
                    case MotionEvent.ACTION_UP:
                        if(position >=0 && position < bookmarksLocalList.size()) {
                            // No document for this bookmark in the selected book means the release
                            // does nothing.
                            DBDocument task = DBDocument.findDocumentByIdentifierInBook(selectedItem.getMedia()
                                    .getBookId(), bookmarksLocalList.get(position)
                                    .getDocumentID());

                            if (task != null) {
                                DBBook currentBook = DBBook.findBookByBookID(task.getBookID());

                                // if book is archived then do not perform any action
                                if (!currentBook.isArchived()
                                        && swipedItemPosition == -1
                                        && event.getX() < (x + X_OFFSET_TOUCH)
                                        && event.getX() > (x - X_OFFSET_TOUCH)) {
                                    EventBus.getDefault().post(new EvtOpenBookFromAnnotation(bookmarksLocalList.get(position),
                                            task, "Goto Bookmark"));
                                    notifyDataSetChanged();
                                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_GOTOBOOKMARK("EBookView",
                                            DBBook.findBookByBookID(bookmarksLocalList.get(position).getBookID()));
                                    // Dismissed only after the open event is posted and the
                                    // analytics call returns.
                                    dialog.dismiss();
                                }
                            }
                        }

                        // Ends any hold, so the next press restarts the timer.
                        longClickActive = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        longClickActive = false;
                        break;
                    default:
                        break;
                }
                // The swipe listener's own handling decides whether the event counts as consumed.
                return super.onTouch(viewHolder.rlMovableLayout,event);
            }
        });

        // Looks up the bookmark's document to find the TOC entry whose label is shown after the
        // date.
        document = DBDocument.findDocumentByIdentifierInBook(selectedItem.getMedia().getBookId(), bookmarksLocalList.get(position).getDocumentID());
        if (document != null)
        {
            item = DBTOCItem.findTOCItemByContentInBook(selectedItem.getMedia().getBookId(), document.getHref());
        }

        Date date = bookmarksLocalList.get(position).getDateChanged();
        StringBuilder bookMarkDateAndLocation = new StringBuilder();
        // If formatting throws, the stack trace is printed and the line goes without the date
        // part.
        try
        {
            String bookMarkToday = sdf.format(new Date());
            String dateStr = sdf.format(date);
            // Comparing the formatted strings treats any time on the same calendar day as today.
            if (bookMarkToday.equals(dateStr))
            {
                bookMarkDateAndLocation.append(host.getString(R.string.today));
            }
            else
            {
                bookMarkDateAndLocation.append(dateStr);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        viewHolder.tvBookmarkTitle.setText(bookmarksLocalList.get(position).getBookmarkName());

        //If bookmark user has added is the same as the current main toc item (most likely the chapter name) then don't show it
        if (item != null &&
                item.getLabel() != null &&
                !bookmarksLocalList.get(position).getBookmarkName().equals(item.getLabel()))
        {
            // unescapeHtml turns the entity into a middle dot, giving text like "Today · Chapter
            // 3".
            bookMarkDateAndLocation.append(StringEscapeUtils.unescapeHtml(" &middot; "));
            bookMarkDateAndLocation.append(item.getLabel());
            viewHolder.tvBookmarkLocationAndDate.setText(bookMarkDateAndLocation);
        }
        else
        {
            viewHolder.tvBookmarkLocationAndDate.setText(bookMarkDateAndLocation);
        }
        // Updates the open-row state before deleting, then deleteEBookBookmark shifts that state
        // to the new indices.
        viewHolder.tvDeleteBookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (swipedItemPosition != -1) {
                    openedItems[swipedItemPosition] = false;
                    swipedItemPosition = -1;

                }else{
                    openedItems[position] = true;
                    swipedItemPosition = position;

                }

                deleteEBookBookmark(position);
            }
        });



        // Guards the array read when the adapter was built from a null list.
        if (openedItems.length > 0) {

            // Both branches are needed because a recycled view may still carry the offset and
            // button visibility of the row it showed before.
            if (openedItems[position] == true) {

                // animate() hands back the same ViewPropertyAnimator for a view each time, so
                // these three calls set up one 100 ms move; start() begins it now instead of on
                // the next frame.
                viewHolder.imvBookmark.animate().translationX(-slideLeftValue);
                viewHolder.imvBookmark.animate().setDuration(100);
                viewHolder.imvBookmark.animate().start();
                viewHolder.tvBookmarkTitle.animate().translationX(-slideLeftValue);
                viewHolder.tvBookmarkTitle.animate().setDuration(100);
                viewHolder.tvBookmarkTitle.animate().start();
                viewHolder.tvBookmarkLocationAndDate.animate().translationX(-slideLeftValue);
                viewHolder.tvBookmarkLocationAndDate.animate().setDuration(100);
                viewHolder.tvBookmarkLocationAndDate.animate().start();

                viewHolder.tvDeleteBookmarkBtn.setVisibility(View.VISIBLE);

            } else {

                viewHolder.imvBookmark.animate().translationX(0);
                viewHolder.imvBookmark.animate().setDuration(100);
                viewHolder.imvBookmark.animate().start();
                viewHolder.tvBookmarkTitle.animate().translationX(0);
                viewHolder.tvBookmarkTitle.animate().setDuration(100);
                viewHolder.tvBookmarkTitle.animate().start();
                viewHolder.tvBookmarkLocationAndDate.animate().translationX(0);
                viewHolder.tvBookmarkLocationAndDate.animate().setDuration(100);
                viewHolder.tvBookmarkLocationAndDate.animate().start();

                viewHolder.tvDeleteBookmarkBtn.setVisibility(View.GONE);
            }
        }



        // Deletes straight away, with no open-row bookkeeping before the call.
        viewHolder.removeBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteEBookBookmark(position);
            }
        });

        // Visibility is set in both branches so a recycled view does not keep the other state.
        if(this.isShowCloseButton()){
            viewHolder.removeBookmark.setVisibility(View.VISIBLE);
        }else{
            viewHolder.removeBookmark.setVisibility(View.GONE);
        }

        // Applied on every bind, after the text is set, so the theme in effect now colours
        // recycled rows too.
        applyUiTheme(convertView, viewHolder.rlMovableLayout, viewHolder.tvBookmarkTitle);

        return convertView;
    }
    /**
     * Analytics and deleteBookmarkInfo share one try block, so if either throws the bookmark is
     * still removed from the list and the removal event is still sent.
     */
    private void deleteEBookBookmark(int position)
    {
        try
        {
            AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DELETEBOOKMARK("MarkupsView", bookmarksLocalList.get(position));

            bookmarksLocalList.get(position).deleteBookmarkInfo();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Posted before the removal, while this index still refers to the deleted annotation.
        EventBus.getDefault().post(new EvtAnnotationRemoved(bookmarksLocalList.get(position)));

        bookmarksLocalList.remove(position);
        // Flags before the deleted index keep their index, later ones move down by one. For
        // {false, true, false, true} with position 1 removed, i = 0 reads 0, i = 1 reads 2 and i =
        // 2 reads 3, giving {false, false, true}.
        boolean[] remainingOpened = new boolean[bookmarksLocalList.size()];
        for (int i = 0; i < remainingOpened.length; i++)
        {
            remainingOpened[i] = openedItems[i < position ? i : i + 1];
        }
        openedItems = remainingOpened;
        // An open row that was deleted leaves no row open, and an open row after it moves down
        // one, so an index of 3 becomes 2.
        if (swipedItemPosition == position)
        {
            swipedItemPosition = -1;
        }
        else if (swipedItemPosition > position)
        {
            swipedItemPosition--;
        }
        notifyDataSetChanged();

        //Since user deleted all items, post the show bookmarks event
        if(bookmarksLocalList.size() == 0)
        {
            EventBus.getDefault().post(new EvtShowBookmarks());
        }
    }

    /**
     * Read by getView on each bind.
     */
    boolean isShowCloseButton() {
        return showCloseButton;
    }

    void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    /**
     * The theme setting is compared without case against three values; any other value leaves the
     * row's colours as they are. The title colour changes only when the movable layout is present.
     */
    private void applyUiTheme(View convertView, RelativeLayout rlMovableLayout, TextView mTextViewTitle)
    {
        if (convertView == null)
        {
            return;
        }

        if (AppSettings.getInstance().getTheme().equalsIgnoreCase( AppSettings.AppThemes.THEME_WHITE.getValue() ))
        {
            convertView.setBackgroundColor( Utils.getColor( host, R.color.gsi_white ) );

            if(rlMovableLayout != null){
                rlMovableLayout.setBackgroundColor( Utils.getColor( host, R.color.gsi_white ) );
                mTextViewTitle.setTextColor(Utils.getColor( host, R.color.black ));
            }
        }
        else if (AppSettings.getInstance().getTheme().equalsIgnoreCase( AppSettings.AppThemes.THEME_SEPIA.getValue() ))
        {
            convertView.setBackgroundColor( Utils.getColor( host, R.color.gsi_sepia ) );
            if(rlMovableLayout != null){
                rlMovableLayout.setBackgroundColor( Utils.getColor( host, R.color.gsi_sepia ) );
                mTextViewTitle.setTextColor(Utils.getColor( host, R.color.black ));
            }
        }
        else if (AppSettings.getInstance().getTheme().equalsIgnoreCase( AppSettings.AppThemes.THEME_BLACK.getValue() ))
        {
            convertView.setBackgroundColor( Utils.getColor( host, R.color.document_popup_background ) );
            if(rlMovableLayout != null){
                rlMovableLayout.setBackgroundColor( Utils.getColor( host, R.color.document_popup_background ) );
                mTextViewTitle.setTextColor(Utils.getColor( host, R.color.white ));
            }
        }
    }

    // method that is used to slide the rlMovableLayout to left
    // so it will show delete button
    private void slideView(RelativeLayout rlMovableLayout, int slideTo) {
        // if rlMoveableLauout is not null then perform animation
        if (rlMovableLayout != null) {
            // perform animation
            rlMovableLayout.animate().translationX(slideTo);
            // Three times longer than the 100 ms moves in getView; it is set on the same animator
            // that translationX configured above.
            rlMovableLayout.animate().setDuration(300);
            rlMovableLayout.animate().start();

            // set this as the current rlSwipedView
            rlSwipedView = rlMovableLayout;
        }
    }

}
