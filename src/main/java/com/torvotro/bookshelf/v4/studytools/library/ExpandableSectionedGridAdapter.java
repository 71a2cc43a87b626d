/*
 * Binds library items into grid cells that show the cover, title, progress pie, status tags and an
 * edit-mode checkbox, all inflated from one layout. Taps and long taps either toggle the item's
 * selection in edit mode or go to the click listener, and normal taps are limited to one per
 * second across the whole grid. Checkbox changes write the selection back into the current list
 * and post an event on the default EventBus. setNewData only swaps the list, so the caller must
 * notify afterwards.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.events.v4.EvtSelectedLibraryItemsCountChanged;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles displaying library items.
 */

class ExpandableSectionedGridAdapter
        extends BaseLibraryAdapter<ExpandableSectionedGridAdapter.ViewHolder>  {

    // Grid
    private static final int VIEW_TYPE_ITEM = R.layout.v5_library_grid_item;

    /**
     * Replaced whole by setNewData; click listeners capture the bound LibraryItem object, not its
     * index, while the checkbox listener looks items up here by position.
     */
    private CopyOnWriteArrayList<LibraryItem> dataList;
    private GridItemClickListener itemClickListener;
    private final LayoutInflater layoutInflater;

    /**
     * A single flag for the whole adapter: a tap on any cell blocks taps on every cell until it is
     * reset.
     */
    private boolean isAlreadyClicked = false;

    ExpandableSectionedGridAdapter(Context context, CopyOnWriteArrayList<LibraryItem> dataList,
                                   GridItemClickListener listener,
                                   GridLayoutManager layoutManager) {
        this.dataList = dataList;
        this.itemClickListener = listener;

        layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same grid layout is inflated whatever viewType is passed.
        View view = layoutInflater.inflate(VIEW_TYPE_ITEM, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        handleGridItem(holder, position);
    }

    /**
     * Load an item into a grid cell.
     * @param holder Grid holder for the UI items.
     * @param position Position in grid.
     */
    private void handleGridItem(final ViewHolder holder, int position) {
        // Last row can be cut off, so we need to know when we are past the
        // number that need to be shown.
        if (position >= dataList.size()) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        // The item didn't go out of range, so display
        holder.itemView.setVisibility(View.VISIBLE);

        // The item is captured so the listeners below act on the item this cell was bound to.
        final LibraryItem item = dataList.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (item.getMediaHolder() != null) {

                    // In edit mode a tap toggles selection instead of opening the item, and
                    // rebinding the cell updates its checkbox.
                    if (item.isInEditMode()) {
                        item.setSelected(!item.isSelected());
                        notifyItemChanged(holder.getAdapterPosition());
                    } else {

                        // The first tap goes through and later taps are ignored until the handler,
                        // created on the tapping thread's looper, clears the flag 1000 ms later.
                        if (!isAlreadyClicked) {
                            isAlreadyClicked = true;
                            itemClickListener.onGridItemClickListener(item);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isAlreadyClicked = false;
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (item.getMediaHolder() != null) {

                    if (item.isInEditMode()) {
                        item.setSelected(!item.isSelected());
                        notifyItemChanged(holder.getAdapterPosition());
                    } else {
                        itemClickListener.onLongClickListener(item);
                    }
                }

                // Returning true consumes the long press, so it is not also handled as a normal
                // tap.
                return true;
            }
        });

        // There's no actual data if the creator intended this to be a
        // spacer (usually the last cell), so we set it up and exit early.
        if (item.getMediaHolder() == null) {
            // Spacer cells still get the listeners above, but those return early because the media
            // holder is null.
            holder.bookCoverHolderLayout.setVisibility(View.GONE);
            holder.progressPieView.setVisibility(View.GONE);
            return;
        } else {
            holder.bookCoverHolderLayout.setVisibility(View.VISIBLE);
        }

        // Set the title
        holder.bookTitle.setVisibility(View.VISIBLE);
        // abbreviate counts the ellipsis within the 77-character limit, so a 100-character title
        // becomes its first 74 characters plus "...".
        holder.bookTitle.setText(
                StringUtils.abbreviate(item.getMedia().getTitle(), 77)
        );

        // Set the cover image
        MediaCoverProvider.loadCoverIntoImageViewForDiscovery(
                holder.bookCover,
                null,
                item.getMedia().getCoverGridURL(),
                holder.bookTitle,
                null);

        // Set progress indicator
        if (item.isArchived() && item.getDownloadProgress() >= 0) {
            // The pie appears only for archived items whose progress is 0 or more; a negative
            // value means archived and not downloading.
            holder.progressPieView.setVisibility(View.VISIBLE);
            holder.progressPieView.setProgress(item.getDownloadProgress());
        } else {
            holder.progressPieView.setVisibility(View.GONE);
        }

        // Set "down-arrow" tag and opacity
        if (item.isArchived()) {
            // Archived items have their cover drawn at 66% opacity; other items are fully opaque.
            setAlphaToItem(holder, 0.66f);
            holder.downloadView.setVisibility(View.VISIBLE);
        } else {
            setAlphaToItem(holder, 1.0f);
            holder.downloadView.setVisibility(View.GONE);
        }

        // Set "audio" tag
        if (item.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
            holder.audioView.setVisibility(View.VISIBLE);
        } else {
            holder.audioView.setVisibility(View.GONE);
        }

        // Set "favorite" tag
        if (item.isFavorite()) {
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }

        // Set "sample" tag
        if (item.isSample()) {
            holder.sampleTag.setVisibility(View.VISIBLE);
        } else {
            holder.sampleTag.setVisibility(View.GONE);
        }

        // Set "plus" tag
        if (Utils.shouldShowPlus(item.isPurchased(),
                item.isSubscription(),
                item.getSubscriptionPlanIds()
        )) {
            holder.plusView.setVisibility(View.VISIBLE);
        } else {
            holder.plusView.setVisibility(View.GONE);
        }

        // Always build the content description string
        StringBuilder stringBuilder = new StringBuilder();
        // Any view in the holder supplies a context for the string resources.
        Context context = holder.favoriteView.getContext();

        // The shared description for the book goes into the builder first, and the download state
        // is appended after it.
        Utils.getContentDescriptionForBook(context, item, stringBuilder, false);

        if (item.isArchived()) {
            // Any negative value reads as archived; any other value reads as downloading.
            if (item.getDownloadProgress() < 0)
                stringBuilder.append(
                        context.getString(R.string.content_description_library_archived)
                );
            else
                stringBuilder.append(
                        context.getString(R.string.content_description_library_downloading)
                );
        } else {
            stringBuilder.append(
                    context.getString(R.string.content_description_library_downloaded)
            );
        }

        holder.bookCover.setContentDescription(stringBuilder);

        // The checkbox is shown only in edit mode, but its checked state is synced below in every
        // mode.
        if (item.isInEditMode()) {
            holder.selectCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectCheckBox.setVisibility(View.GONE);
        }

        // The listener from this holder's earlier binding is detached first, so it cannot fire
        // here.
        holder.selectCheckBox.setOnCheckedChangeListener(null);
        // With no listener attached, setting the state here neither writes back to the item nor
        // posts an event.
        holder.selectCheckBox.setChecked(item.isSelected());

        holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the check changes because the holder may have moved
                // since it was bound; the item comes from the current dataList.
                int pos = holder.getAdapterPosition();
                if (pos !=  RecyclerView.NO_POSITION) {
                    dataList.get(pos).setSelected(isChecked);
                    // The event carries no count, so subscribers must recount the selected items
                    // themselves.
                    EventBus.getDefault().post(new EvtSelectedLibraryItemsCountChanged());
                } else {
                    // When the holder has no adapter position, every cell is rebound so the
                    // checkboxes match the items again.
                    notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        // Spacer items with no media holder count as cells too.
        return dataList.size();
    }

    private void setAlphaToItem(ViewHolder holder, float alpha) {
        holder.bookCover.setAlpha(alpha);
    }

    @Override
    public void setNewData(CopyOnWriteArrayList<LibraryItem> dataList) {
        // No notification happens here; ExpandableSectionedAdapterHelper calls
        // notifyDataSetChanged right after this.
        this.dataList = dataList;
    }

    /**
     * Looks each child view up once when the holder is created, so binding does no view searches.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        /**
         * Hides RecyclerView.ViewHolder.itemView but is given the same view.
         */
        View itemView;
        ImageView bookCover;
        TextView bookTitle;
        ProgressPieView progressPieView;
        ImageView favoriteView;
        ImageView audioView;
        ImageView downloadView;
        ImageView plusView;
        ImageView sampleTag;
        CheckBox selectCheckBox;
        View bookCoverHolderLayout;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            this.itemView = itemView;
            bookCover = (ImageView) itemView.findViewById(R.id.book_cover);
            bookTitle = (TextView) itemView.findViewById(R.id.book_title);
            progressPieView = (ProgressPieView) itemView.findViewById(R.id.progressPieViewXml);
            favoriteView = (ImageView) itemView.findViewById(R.id.book_favorite_tag);
            plusView = (ImageView) itemView.findViewById(R.id.book_plus_tag);
            audioView = (ImageView) itemView.findViewById(R.id.book_audio_tag);
            downloadView = (ImageView) itemView.findViewById(R.id.book_download_tag);
            sampleTag = (ImageView) itemView.findViewById(R.id.book_sample_tag);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.book_selected);
            bookCoverHolderLayout = itemView.findViewById(R.id.book_cover_holder_layout);
        }
    }
}
