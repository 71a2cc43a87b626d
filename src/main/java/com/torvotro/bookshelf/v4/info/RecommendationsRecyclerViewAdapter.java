/*
 * Binds recommended books to grid cells of a RecyclerView, sizing each cell and its badges from
 * one width given to the constructor. Each bind sets the cover and title, and refreshes the
 * archived flag of in-library items from the database. That flag, together with the item's type
 * and its favorite, Plus and sample state, decides which badges show and whether the cover is
 * dimmed. A tap on a cell passes the bound item to the click listener.
 */
package com.torvotro.bookshelf.v4.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Recycle view adapter for Recommendations.
 */
class RecommendationsRecyclerViewAdapter extends RecyclerView.Adapter<RecommendationsRecyclerViewAdapter.PlaceHolder> {

    private List<DiscoveryItem> itemsToDisplay;
    private RecommendedClickListenerInterface itemClickListener;
    /**
     * Cell width in pixels; PlaceHolder derives the cell height, the margins and every badge size
     * from it.
     */
    private int width;

    /**
     * Caches the cell's child views and applies the width-based sizes once, when the holder is
     * created. Binding therefore only sets content and visibility.
     */
    static class PlaceHolder extends RecyclerView.ViewHolder {

        View itemView;

        private final ImageView bookCover;
        private final TextView bookTitle;
        private final ProgressPieView progressPieView;
        private final ImageView sampleView;
        private final ImageView favoriteView;
        private final ImageView plusView;
        private final ImageView downloadView;
        private final ImageView audioView;

        PlaceHolder(View v, int width){
            super(v);
            itemView = v;

            // Height is 1.6 times the width and each side margin is 5 percent of it. With width
            // 100 the cell is 100 by 160, with 5-pixel side margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int)(width*1.6));
            int margin = (int)(width*0.05);
            params.setMargins(margin,0,margin,0);
            itemView.setLayoutParams(params);

            bookCover = (ImageView) v.findViewById(R.id.book_cover);
            bookTitle = (TextView) v.findViewById(R.id.book_title);
            progressPieView = (ProgressPieView)v.findViewById(R.id.progressPieViewXml);

            sampleView = (ImageView) v.findViewById(R.id.book_sample_tag);
            ViewGroup.LayoutParams sampleParams = sampleView.getLayoutParams();
            sampleParams.width = width;
            // Integer division: with width 100 the sample tag is 100 wide and 100/2/3 = 16 high.
            sampleParams.height = width/2/3;
            sampleView.setLayoutParams(sampleParams);

            favoriteView = (ImageView) v.findViewById(R.id.book_favorite_tag);
            ViewGroup.LayoutParams favoriteLayoutParams = favoriteView.getLayoutParams();
            // With width 100, favDim is 40, so the favorite and audio badges are 40 by 40. The
            // Plus and download badges below are 50 by 50.
            int favDim = (int)((double)width/2.5);
            favoriteLayoutParams.width = favDim;
            favoriteLayoutParams.height = favDim;
            favoriteView.setLayoutParams(favoriteLayoutParams);

            plusView = (ImageView) v.findViewById(R.id.book_plus_tag);
            ViewGroup.LayoutParams plusParams = plusView.getLayoutParams();
            plusParams.width = width/2;
            plusParams.height = width/2;
            plusView.setLayoutParams(plusParams);

            downloadView = (ImageView) v.findViewById(R.id.book_download_tag);
            ViewGroup.LayoutParams downloadParams = downloadView.getLayoutParams();
            downloadParams.width = width/2;
            downloadParams.height = width/2;
            downloadView.setLayoutParams(downloadParams);

            audioView = (ImageView) v.findViewById(R.id.book_audio_tag);
            // Cast to FrameLayout params, so the audio badge's parent in the layout must be a
            // FrameLayout.
            FrameLayout.LayoutParams audioParams = (FrameLayout.LayoutParams) audioView.getLayoutParams();
            audioParams.width = favDim;
            audioParams.height = favDim;
            audioView.setLayoutParams(audioParams);
        }
    }

    RecommendationsRecyclerViewAdapter(List<DiscoveryItem> itemsToDisplay,
                                              RecommendedClickListenerInterface itemClickListener, int width){
        this.itemsToDisplay = itemsToDisplay;
        this.itemClickListener = itemClickListener;
        this.width = width;
    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.v4_library_grid_item_discovery, viewGroup, false);
        return new PlaceHolder(v, width);
    }

    @Override
    public void onBindViewHolder(PlaceHolder viewHolder, int i) {
        // getItemCount returns the list size, so positions run from 0 to size minus one and the
        // modulo leaves them unchanged. An empty list gets no binds.
        final DiscoveryItem currentItem = itemsToDisplay.get(i % itemsToDisplay.size());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onRecommendedItemClick(currentItem);
            }
        });

        // A recycled cell is reset to the default cover and a visible title before the cover
        // loader runs; the loader also receives the title view.
        viewHolder.bookCover.setImageResource(R.drawable.cover);
        viewHolder.bookTitle.setVisibility(View.VISIBLE);
        // Titles longer than 77 characters are shortened to 77, ending in an ellipsis.
        viewHolder.bookTitle.setText(StringUtils.abbreviate(currentItem.getMedia().getTitle(), 77));
        MediaCoverProvider.loadCoverIntoImageViewForDiscovery(viewHolder.bookCover, null,
                currentItem.getMedia().getCoverGridURL(),
                viewHolder.bookTitle, null);

        // The progress pie shows only for archived items whose progress is zero or more, so a
        // negative progress hides it.
        if(currentItem.isArchived() && currentItem.getDownloadProgress() >= 0){
            viewHolder.progressPieView.setVisibility(View.VISIBLE);
            viewHolder.progressPieView.setProgress(currentItem.getDownloadProgress());
        }else{
            viewHolder.progressPieView.setVisibility(View.GONE);
        }

        //Update archived flag from datamodel
        //Take a Book object and set whether it is archived or not.
        if(currentItem.isInLibrary()){
            if(currentItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK){
                currentItem.setArchived(DBAudioBook.isArchived(currentItem.getMedia().getMediaId()));
            } else {
                // Items that are not audiobooks are cast to DBBook. The fresh database copy is
                // found by book ID, and if none is found the item's archived flag is left as it
                // was.
                DBBook curBook = DBBook.findBookByBookID(((DBBook) currentItem.getMediaHolder()).getBookID());
                if (curBook != null) {
                    currentItem.setArchived(curBook.isArchived());
                }
            }
        }

        //Set cover alpha.
        setAlphaToItem(viewHolder,
                currentItem.isInLibrary() && currentItem.isArchived() ? 0.66F : 1.0F);

        //Cloud image/icon for archived.
        viewHolder.downloadView.setVisibility(currentItem.isInLibrary() && currentItem.isArchived() ? View.VISIBLE : View.GONE);
        //Audio icon
        if(currentItem.getItemType() == LibraryItem.ItemType.AUDIOBOOK){
            viewHolder.audioView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.audioView.setVisibility(View.GONE);
        }
        //Favorite icon
        viewHolder.favoriteView.setVisibility(currentItem.isFavorite() ? View.VISIBLE : View.GONE);
        //Plus icon
        viewHolder.plusView.setVisibility(Utils.shouldShowPlus(currentItem.isPurchased(), currentItem.isSubscription(), currentItem.getSubscriptionPlanIds()) ?
                View.VISIBLE : View.GONE);
        //Sample icon
        viewHolder.sampleView.setVisibility(currentItem.isSample() ? View.VISIBLE : View.GONE);

        // Utils builds the accessibility text from the item, the tap-to-open-info hint is
        // appended, and the whole text is set on the cover image.
        StringBuilder contentDescription = new StringBuilder();
        // Any view in the cell gives the same context; the audio badge's is used here.
        Context context = viewHolder.audioView.getContext();
        Utils.getContentDescriptionForBook(context, currentItem, contentDescription, false);
        contentDescription.append(context.getString(R.string.content_description_tap_to_open_info));
        viewHolder.bookCover.setContentDescription(contentDescription);

    }


    /**
     * Only the cover image is faded and the badges keep full opacity. Archived items in the
     * library get 0.66; everything else gets 1.0.
     */
    private void setAlphaToItem(PlaceHolder holder, float alpha){
        holder.bookCover.setAlpha(alpha);
    }

    @Override
    public int getItemCount() {
        return itemsToDisplay.size();
    }
}
