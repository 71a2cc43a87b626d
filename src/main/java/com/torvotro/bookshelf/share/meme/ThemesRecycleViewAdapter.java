/*
 * Binds a list of BookshelfTheme entries into RecyclerView cells, each showing the theme's image
 * file as a square thumbnail over one shared background color. One position is marked selected,
 * starting at the first. Tapping an image reports the theme to the listener, moves the selection
 * there and redraws every cell, so the border and spoken description follow the selection.
 * notifyThemeListAdapter swaps the shared background color and redraws everything as well. The
 * item count never drops below the size passed in, and binding reads positions up to that count
 * from the list.
 */
package com.torvotro.bookshelf.share.meme;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ThemesRecycleViewAdapter extends RecyclerView.Adapter<ThemesRecycleViewAdapter.ThemeHolder> {

    private Activity activity;
    private List<BookshelfTheme> itemsToDisplay;
    private IThemeClickListener itemClickListener;
    /**
     * Item count floor given by the caller; getItemCount raises it to the list size when the list
     * grows and never lowers it.
     */
    private int size;
    private int themeBackgroundColorCode;
    /**
     * Adapter position of the selected theme, set to 0 in the constructor and updated on each
     * image tap.
     */
    private int selectedIndex;
    /**
     * Thumbnail edge in pixels: the integer resource meme_thumbnail_size, treated as dp and
     * converted, used as both width and height.
     */
    private final int memeThemeSize;

    public ThemesRecycleViewAdapter(Activity activity, List<BookshelfTheme> bookshelfThemes, IThemeClickListener itemClickListener, int size, int color) {
        this.activity = activity;
        this.itemsToDisplay = bookshelfThemes;
        this.itemClickListener = itemClickListener;
        this.size = size;
        this.themeBackgroundColorCode = color;
        selectedIndex = 0;
        memeThemeSize= BookshelfApp.pixelsFromDip(Utils.getIntegerResource(activity, R.integer.meme_thumbnail_size));
    }

    @Override
    public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View layoutView = layoutInflater.inflate(R.layout.theme_image_item, parent, false);
        return new ThemeHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(final ThemeHolder holder, final int position) {
        File themeImageFile = new File(itemsToDisplay.get(position).getImageFilePath());

        // set theme background
        holder.themeHolder.setBackgroundColor(themeBackgroundColorCode);

        // An image is loaded only when a file exists at the theme's image path. Otherwise a
        // recycled holder keeps the image it showed before.
        if (themeImageFile.exists()) {
            // Resizing to the square edge and then center-cropping makes a non-square image fill
            // the cell by cropping instead of stretching.
            Picasso.get().
                    load(themeImageFile)
                    .resize(memeThemeSize , memeThemeSize )
                    .centerCrop()
                    .into(holder.image);
        }
        boolean isSelected=selectedIndex == position;
        if (isSelected) {
            holder.imageHolder.setBackgroundResource(R.drawable.meme_slider_border_selected);
        } else {
            holder.imageHolder.setBackgroundResource(R.drawable.meme_slider_border);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read when the click happens, not the position captured at
                // bind time, so the theme reported matches where the item sits now.
                itemClickListener.onThemeClickListener(itemsToDisplay.get(holder.getAdapterPosition()));
                selectedIndex = holder.getAdapterPosition();
                // A full refresh is needed because both the old and the new selected cells must
                // rebind their border and description.
                notifyDataSetChanged();
            }
        });

        // Spoken text is the selected label, only for the selected cell, followed by the theme
        // title.
        StringBuilder contentDescriptionBuilder=new StringBuilder();
        if(isSelected) {
            contentDescriptionBuilder.append(activity.getString(R.string.content_description_selected));
        }
        contentDescriptionBuilder.append(itemsToDisplay.get(position).getTitle());
        holder.image.setContentDescription(contentDescriptionBuilder);
    }

    @Override
    public int getItemCount() {
        // the count only grows: a larger list raises the stored size
        if (size < itemsToDisplay.size()) {
            size = itemsToDisplay.size();
        }
        return size;
    }

    // notify adapter when user selected the background color
    public void notifyThemeListAdapter(int color) {
        // set theme background color
        themeBackgroundColorCode = color;
        notifyDataSetChanged();
    }

    static class ThemeHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private RelativeLayout themeHolder;
        private LinearLayout imageHolder;
        View itemView;

        public ThemeHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            themeHolder = itemView.findViewById(R.id.themeHolder);
            image = itemView.findViewById(R.id.ivTheme);
            imageHolder = itemView.findViewById(R.id.imageHolder); // this is the linear which has stroke background
        }
    }
}
