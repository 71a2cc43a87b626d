/*
 * Binds library items to rows of a RecyclerView list, where each row's movable foreground layout
 * can be swiped left to reveal favorite and archive buttons behind it. onBindViewHolder hands
 * every row to handleGridItem, which sets the row's visuals and attaches its long-click, button,
 * touch/swipe and checkbox listeners. Those listeners share adapter-wide state: swipedPosition and
 * rlSwipedView track the one open row, isTouchConsumedByLongClick stops a long press from also
 * counting as a tap, and isAlreadyClicked blocks repeat opens for one second. Taps, long presses
 * and button presses go to the GridItemClickListener, and checkbox changes post an EventBus event.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.v4.EvtSelectedLibraryItemsCountChanged;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

class ExpandableSectionedListAdapter extends BaseLibraryAdapter<ExpandableSectionedListAdapter.ViewHolder> {
    /**
     * The same layout resource is inflated for every row; only one kind of row exists.
     */
    private static final int VIEW_TYPE_ITEM = R.layout.v4_library_list_item;

    private final LayoutInflater layoutInflater;
    private CopyOnWriteArrayList<LibraryItem> dataList;

    /**
     * Adapter position of the row whose foreground is slid open, or -1 when none is open; only one
     * row is treated as open at a time.
     */
    private int swipedPosition = -1;
    private final GridItemClickListener itemClickListener;
    /**
     * Pixel sizes from dimension resources, cut to int; they set how far a swiped row slides,
     * depending on whether the item is archived.
     */
    private final int archivedSwipeWidth;
    private final int downloadedSwipeWidth;
    /**
     * Last view passed to slideView, used to close an open row from a touch on a different row.
     */
    private RelativeLayout rlSwipedView;
    private Context context;
    /**
     * Horizontal tolerance, in touch coordinates, within which a press and release count as a tap
     * rather than a drag.
     */
    private final int X_OFFSET_TOUCH = 10;
    /**
     * Set by a long click so the ACTION_UP that ends the same gesture is not also handled as a
     * tap; cleared on every ACTION_UP.
     */
    private boolean isTouchConsumedByLongClick = false;
    /**
     * True for one second after a tap opens an item, so quick repeat taps do not open it again.
     */
    private boolean isAlreadyClicked = false;

    /**
     * The list is kept as passed, so later changes to it show up through getItemCount and binding.
     */
    ExpandableSectionedListAdapter(Context context,
                                   CopyOnWriteArrayList<LibraryItem> dataList,
                                   GridItemClickListener itemClickListener) {
        this.context = context;
        this.dataList = dataList;
        this.itemClickListener = itemClickListener;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        archivedSwipeWidth = (int) context.getResources().getDimension(R.dimen.v4_archived_item_swipe_width);
        downloadedSwipeWidth = (int) context.getResources().getDimension(R.dimen.v4_downloaded_item_swipe_width);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = layoutInflater.inflate(VIEW_TYPE_ITEM, parent, false);

        final ViewHolder vh = new ViewHolder(view, viewType);

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        handleGridItem(holder, position);
    }

    private void handleGridItem(final ViewHolder holder, final int position) {

        // Rows past the end of the list are hidden instead of bound, so a position beyond the data
        // never reaches dataList.get.
        if (position >= dataList.size()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        final LibraryItem item = dataList.get(position);

        final RelativeLayout movableView = holder.rlMovable;
        // Recycled views may still carry another row's slide offset, so every row except the open
        // one is snapped back to zero with any running animation cancelled.
        if (swipedPosition != position) {
            movableView.animate().cancel();
            movableView.setTranslationX(0);
        }

        // In edit mode a long press toggles selection and redraws the row; otherwise it is
        // forwarded to the listener. Either way the flag marks the gesture as used.
        holder.rlMovable.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (item.isInEditMode()) {
                    item.setSelected(!item.isSelected());
                    notifyItemChanged(holder.getAdapterPosition());
                    isTouchConsumedByLongClick = true;
                } else {
                    itemClickListener.onLongClickListener(item);
                    isTouchConsumedByLongClick = true;
                }

                return true;
            }
        });

        // Archived items get no archive button and its old listener is cleared, since the holder
        // may be reused from a non-archived row.
        if (item.isArchived()) {
            holder.archiveButton.setVisibility(View.GONE);
            holder.archiveButton.setOnClickListener(null);
        } else {
            holder.archiveButton.setVisibility(View.VISIBLE);
            // Closes the open row before the listener runs: this row's view if it is the open one,
            // else the last slid view.
            holder.archiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Slide the view if this view is the swiped view
                    if (swipedPosition == position) {
                        slideView(movableView, 0);
                    } else {
                        slideView(rlSwipedView, 0);
                    }

                    //Trigger the listener
                    itemClickListener.onArchivePressed(item);
                }
            });
        }

        // Label reflects the current state: favorites show the unfavorite text.
        setFavoriteButtonText(holder.favoriteButton, item.isFavorite());

        // The label is flipped from the item's current flag because the listener only requests the
        // change; the item's own flag is not changed here.
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Slide the view if this view is the swiped view
                if (swipedPosition == position) {
                    slideView(movableView, 0);
                } else {
                    slideView(rlSwipedView, 0);
                }

                //Trigger the listener
                itemClickListener.onFavoriteClickListener(item);

                //Update Favorite text
                setFavoriteButtonText((Button) v, !item.isFavorite());
            }
        });


        // Touch handling decides between closing an open row, a tap, and a left swipe; the fields
        // here live per row binding.
        holder.rlMovable.setOnTouchListener(new OnSwipeTouchListener(context) {

            boolean swipeOccurred = false;
            float x;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Passing the event to the superclass feeds its swipe detection, which calls
                // onSwipeLeft.
                super.onTouch(v, event);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //Slide the view if this view is the swiped view
                    if (swipedPosition != -1) {

                        if (swipedPosition == position) {
                            slideView(movableView, 0);
                        } else {
                            slideView(rlSwipedView, 0);
                        }
                        swipeOccurred = false;
                        swipedPosition = -1;
                        return true;
                    }

                    // Starting x is kept to measure how far the finger moved before release.
                    x = event.getX();
                    swipeOccurred = false;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    //On touch if no swipe occurred. it means this is a click action
                    if (!isTouchConsumedByLongClick) {
                        // Tap test: press at x=100 and release at 105 lies inside (90, 110), so it
                        // counts; release at 112 or 88 does not. It also needs no swipe and no
                        // open row.
                        if (!swipeOccurred && swipedPosition == -1 && event.getX() < x + X_OFFSET_TOUCH) {
                            if (event.getX() > x - X_OFFSET_TOUCH) {
                                swipeOccurred = false;

                                // In edit mode a tap toggles selection instead of opening the
                                // item.
                                if (item.isInEditMode()) {
                                    item.setSelected(!item.isSelected());
                                    notifyItemChanged(holder.getAdapterPosition());
                                } else {
                                    if (!isAlreadyClicked) {
                                        isAlreadyClicked = true;
                                        itemClickListener.onGridItemClickListener(item);

                                        // The Handler posts to the current thread's looper; after
                                        // 1000 ms taps are accepted again.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                isAlreadyClicked = false;
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                        }
                    }
                    // Cleared on every release so the next gesture starts fresh, whether or not a
                    // long press happened.
                    isTouchConsumedByLongClick = false;
                }

                // Returning false lets the view run its own touch handling, which the long-click
                // listener relies on.
                return false;
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();

                // Archived rows slide by archivedSwipeWidth, others by downloadedSwipeWidth; the
                // negative offset below moves the foreground left.
                int displayWidth = item.isArchived() ? archivedSwipeWidth : downloadedSwipeWidth;
                swipeOccurred = true;

                slideView(movableView, -displayWidth);

                // Recording the position makes the next press close this row.
                swipedPosition = position;
            }
        });

        MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, item.getMedia().getCoverGridURL());
        holder.bookTitle.setText(item.getMedia().getTitle());
        holder.authorView.setText(item.getCommaSeparatedAuthors());

        if (item.isArchived()) {

            // A negative download progress means an archived item is not downloading: the cover is
            // dimmed and the download tag shown. Otherwise the pie shows the progress at full
            // opacity.
            if (item.getDownloadProgress() < 0) {
                holder.progressPieView.setVisibility(View.GONE);
                setAlphaToItem(holder, 0.66f);
                holder.downloadView.setVisibility(View.VISIBLE);
            } else {
                setAlphaToItem(holder, 1);
                holder.progressPieView.setVisibility(View.VISIBLE);
                holder.progressPieView.setProgress(item.getDownloadProgress());
                holder.downloadView.setVisibility(View.GONE);
            }
        } else {
            setAlphaToItem(holder, 1);
            holder.progressPieView.setVisibility(View.GONE);
            holder.downloadView.setVisibility(View.GONE);
        }

        if (item.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            holder.audioView.setVisibility(View.VISIBLE);
        } else {
            holder.audioView.setVisibility(View.GONE);
        }

        if (item.isFavorite()) {
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }

        if (item.isSample()) {
            holder.sampleTag.setVisibility(View.VISIBLE);
        } else {
            holder.sampleTag.setVisibility(View.GONE);
        }

        // The plus tag depends on purchase, subscription and plan ids as judged by
        // Utils.shouldShowPlus.
        if (Utils.shouldShowPlus(item.isPurchased(),
                item.isSubscription(),
                item.getSubscriptionPlanIds())) {
            holder.plusView.setVisibility(View.VISIBLE);
        } else {
            holder.plusView.setVisibility(View.GONE);
        }

        // Hide separator for last item
        if (position + 1 >= dataList.size()) {
            // The row at position size-1 is last; e.g. with 5 items, position 4 gets no separator.
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Accessibility text is the book description plus a state suffix chosen with the same
        // archived/progress split used for the visuals.
        StringBuilder sb = new StringBuilder();
        // This local context, taken from a row view, hides the field of the same name.
        Context context = holder.favoriteView.getContext();
        Utils.getContentDescriptionForBook(context, item, sb, false);
        if (item.isArchived()) {
            if (item.getDownloadProgress() < 0) {
                sb.append(context.getString(R.string.content_description_library_archived));
            } else {
                sb.append(context.getString(R.string.content_description_library_downloading));
            }
        } else {
            sb.append(context.getString(R.string.content_description_library_downloaded));
        }
        holder.rlMovable.setContentDescription(sb);

        if (item.isInEditMode()) {
            holder.selectCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectCheckBox.setVisibility(View.GONE);
        }

        // The listener is attached before setChecked below, so a state change during binding also
        // reaches it and writes the flag back to the item at the holder's adapter position.
        holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the holder is not bound to a current position, so the whole
                // list is refreshed instead of touching an item.
                if (pos != RecyclerView.NO_POSITION) {
                    LibraryItem libItem = dataList.get(pos);
                    libItem.setSelected(isChecked);
                    // Posting after each change lets subscribers recount the selected items.
                    EventBus.getDefault().post(new EvtSelectedLibraryItemsCountChanged());
                } else {
                    notifyDataSetChanged();
                }
            }
        });
        // Runs after the listener is attached; any resulting callback posts the count event.
        holder.selectCheckBox.setChecked(item.isSelected());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Only the cover image changes opacity; text and tags stay as they are.
     */
    private void setAlphaToItem(ViewHolder holder, float alphaValue) {
        holder.bookCover.setAlpha(alphaValue);
    }

    private void setFavoriteButtonText(Button button, boolean isFavorite) {
        if (isFavorite) {
            button.setText(R.string.btn_unfavorite);
        } else {
            button.setText(R.string.btn_favorite);
        }
    }

    /**
     * animate() returns the view's single ViewPropertyAnimator, so the three calls set up one 300
     * ms move to xTranslate. The parameter hides the field of the same name, and this.rlSwipedView
     * is then set to the view just slid.
     */
    private void slideView(RelativeLayout rlSwipedView, int xTranslate) {
        rlSwipedView.animate()
                .translationX(xTranslate);
        rlSwipedView.animate().setDuration(300);
        rlSwipedView.animate().start();
        this.rlSwipedView = rlSwipedView;

    }

    /**
     * Looks up every child view once per inflated row so binding does no view searches.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        RelativeLayout rlMovable;
        ImageView bookCover;
        TextView bookTitle;
        ProgressPieView progressPieView;
        ImageView favoriteView;
        ImageView plusView;
        ImageView audioView;
        ImageView downloadView;
        TextView authorView;
        View separator;
        Button favoriteButton;
        View archiveButton;
        ImageView sampleTag;
        CheckBox selectCheckBox;

        public ViewHolder(View v, int newViewType) {

            super(v);
            this.viewType = newViewType;
            rlMovable = (RelativeLayout) v.findViewById(R.id.rlMovable);
            bookCover = (ImageView) v.findViewById(R.id.book_cover);
            bookTitle = (TextView) v.findViewById(R.id.book_title);
            progressPieView = (ProgressPieView) v.findViewById(R.id.progressPieViewXml);
            favoriteView = (ImageView) v.findViewById(R.id.book_favorite_tag);
            plusView = (ImageView) v.findViewById(R.id.book_plus_tag);
            audioView = (ImageView) v.findViewById(R.id.book_audio_tag);
            downloadView = (ImageView) v.findViewById(R.id.book_download_tag);
            authorView = (TextView) v.findViewById(R.id.book_author);
            separator = v.findViewById(R.id.library_list_separator);
            favoriteButton = (Button) v.findViewById(R.id.favorite_button);
            archiveButton = v.findViewById(R.id.archive_button);
            sampleTag = (ImageView) v.findViewById(R.id.book_sample_tag);
            selectCheckBox = (CheckBox) v.findViewById(R.id.book_selected);
        }
    }

    /**
     * Only the list reference is swapped; nothing here notifies the RecyclerView, so a refresh is
     * left to the caller.
     */
    @Override
    public void setNewData(CopyOnWriteArrayList<LibraryItem> items) {
        dataList = items;
    }

}
