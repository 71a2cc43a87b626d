/*
 * Binds wish-list DiscoveryItems into rows whose movable layer can be swiped left and closed
 * again. Two fields are shared by all rows: swipedPosition, which is -1 when no row is open, and
 * rlSwipedView, the last view that was animated. When a row is open, a touch-down on any row first
 * closes it and consumes the touch. Otherwise a touch that ends within 10 px of where it began,
 * with no swipe, opens the book info screen. Delete starts a background removal task and reports
 * to the handler; the adapter never removes items from its own list.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.documents.ebooks.OnSwipeTouchListener;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreen;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.info.RemoveFromWishListTask;
import com.torvotro.bookshelf.v4.info.WishListInterface;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Adapter for displaying the items in a wish list
 */
public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.WishListDetailsViewHolder> {

    /**
     * Horizontal tolerance in pixels for a tap: with a touch-down at x = 100, a lift strictly
     * between 90 and 110 counts as a tap, so 105 does and 110 does not.
     */
    private final int X_OFFSET_TOUCH = 10;

    private final MainActivity4 context;
    private final WishListInterface handler;
    private final List<DiscoveryItem> items;
    private final BookshelfPopup popupToClose;
    private final LayoutInflater layoutInflater;
    private final int itemResId;
    /**
     * The distance a swiped row moves left, read from a dimension resource.
     */
    private final int swipeWidth;
    /**
     * -1 means no row is open; otherwise it is the adapter position of the open row.
     */
    private int swipedPosition = -1;
    /**
     * Updated by every slideView call, including calls that slide a view back to 0.
     */
    private RelativeLayout rlSwipedView;

    public WishListAdapter(final MainActivity4 context, final WishListInterface handler,
                           List<DiscoveryItem> items, int itemResId, BookshelfPopup popupToClose) {
        this.context = context;
        this.handler = handler;
        this.items = items;
        this.itemResId = itemResId;
        this.popupToClose = popupToClose;
        layoutInflater = (LayoutInflater) context.getSystemService(MainActivity4.LAYOUT_INFLATER_SERVICE);
        swipeWidth = (int)context.getResources().getDimension(R.dimen.v4_archived_item_swipe_width);
    }

    @Override
    public WishListDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(itemResId, parent, false);
        return new WishListDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WishListDetailsViewHolder holder, final int currentPosition) {
        final DiscoveryItem item = items.get(currentPosition);
        final RelativeLayout movableView = holder.rlMovable;
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the open row, which is either this row's view or the one recorded last,
                // then clears the open state before deleting.
                if (swipedPosition == currentPosition) {
                    slideView(movableView, 0);
                } else {
                    slideView(rlSwipedView, 0);
                }
                swipedPosition = -1;
                onDeletePressed(item);
            }
        });

        // Returning true marks the long press as handled on the movable layer.
        holder.rlMovable.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        holder.rlMovable.setOnTouchListener(new OnSwipeTouchListener(context) {

            float x;
            boolean swipeOccurred = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The base listener receives every event before this method's own handling.
                super.onTouch(v, event);
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While any row is open, a touch-down only closes that row; returning true
                    // consumes it, so the matching lift cannot count as a tap.
                    if (swipedPosition != -1) {
                        if (swipedPosition == currentPosition) {
                            slideView(movableView, 0);
                        } else {
                            slideView(rlSwipedView, 0);
                        }
                        swipeOccurred = false;
                        swipedPosition = -1;
                        return true;
                    }
                    x = event.getX();
                    swipeOccurred = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && !swipeOccurred) {
                    // Requires that no row is open and that the lift lands within X_OFFSET_TOUCH
                    // of the recorded down position.
                    if (swipedPosition == -1 && event.getX() < (x + X_OFFSET_TOUCH) && event.getX() > (x - X_OFFSET_TOUCH)) {
                        onItemClick(item);
                    }
                }
                // Stays false for taps and ordinary events, so this method does not consume them.
                return handled;
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                swipeOccurred = true;
                // Moves the movable layer left by swipeWidth and records it as the open row, so
                // the next touch-down anywhere in the list closes it.
                slideView(movableView, -swipeWidth);
                swipedPosition = currentPosition;
            }
        });

        MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, item.getMedia().getCoverGridURL());
        holder.bookTitle.setText(item.getMedia().getTitle());
        holder.authorView.setText(item.getCommaSeparatedAuthors());

        // Visibility is set both ways because holders are recycled, and a value left over from an
        // earlier item would otherwise stay visible.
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

        if (Utils.shouldShowPlus(item.isPurchased(), item.isSubscription(), item.getSubscriptionPlanIds())) {
            holder.plusView.setVisibility(View.VISIBLE);
        } else {
            holder.plusView.setVisibility(View.GONE);
        }
        // The description is the book's own content description followed by the localized
        // tap-to-open-info hint.
        StringBuilder sb = new StringBuilder();
        Utils.getContentDescriptionForBook(context, item, sb, true);
        sb.append(context.getString(R.string.content_description_tap_to_open_info));
        holder.rlMovable.setContentDescription(sb);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void slideView(RelativeLayout view, int xTranslation) {
        // translationX is an absolute offset, so passing 0 puts the layer back at its resting
        // place wherever it was.
        view.animate().translationX(xTranslation);
        view.animate().setDuration(300);
        view.animate().start();
        rlSwipedView = view;
    }

    private void onDeletePressed(DiscoveryItem item) {
        // The removal runs on the thread pool, and its result reaches
        // handler.onRemoveFromWishListFinished; the item stays in items until that handler removes
        // it.
        new RemoveFromWishListTask(context, item.getSku(), handler).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_WISHLISTITEMDELETED(item.getMedia().getTitle(),
                item.getItemType() == LibraryItem.ItemType.E_BOOK);
    }

    private void onItemClick(DiscoveryItem item) {
        // popupToClose is optional; WishListDetails passes null, so nothing is dismissed there.
        if(popupToClose != null) {
            popupToClose.dismiss();
        }
        EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreen(item));
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("WishlistView", item.getMedia(), item.getItemType() == LibraryItem.ItemType.E_BOOK);
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_WISHLISTITEMSELECTED(item.getMedia().getTitle(), item.getItemType() == LibraryItem.ItemType.E_BOOK);
    }

    static class WishListDetailsViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlMovable;
        ImageView bookCover;
        TextView bookTitle;
        ImageView favoriteView;
        ImageView plusView;
        ImageView audioView;
        TextView authorView;
        View deleteButton;

        WishListDetailsViewHolder(View itemView) {
            super(itemView);
            rlMovable = (RelativeLayout) itemView.findViewById(R.id.rlMovable);
            bookCover = (ImageView) itemView.findViewById(R.id.book_cover);
            bookTitle = (TextView) itemView.findViewById(R.id.book_title);
            favoriteView = (ImageView) itemView.findViewById(R.id.book_favorite_tag);
            plusView = (ImageView) itemView.findViewById(R.id.book_plus_tag);
            audioView = (ImageView) itemView.findViewById(R.id.book_audio_tag);
            authorView = (TextView) itemView.findViewById(R.id.book_author);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }
}
