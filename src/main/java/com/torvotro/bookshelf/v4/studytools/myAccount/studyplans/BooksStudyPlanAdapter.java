/*
 * Binds LibraryItem rows for the study-plan book list, showing cover, title, authors and status
 * badges, and passes row taps to a StudyPlanBookItemSelectedInterface. Rows are recycled through a
 * ViewHolder stored in each row's tag. For that reason getView sets every badge's visibility in
 * both branches, clearing state left over from the previous item.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.studyplans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvotro.bookshelf.utils.ProgressPieView;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class BooksStudyPlanAdapter extends ArrayAdapter {
    private Context context;
    /**
     * The same list is handed to the ArrayAdapter base, so getView reads the items that the base
     * class counts.
     */
    private CopyOnWriteArrayList<LibraryItem> items;
    /**
     * Only onLibraryItemSelected is called from this adapter.
     */
    private StudyPlanBookItemSelectedInterface clickHandler;

    static class ViewHolder {
        RelativeLayout rlMovable;
        ImageView bookCover;
        TextView bookTitle;
        ImageView favoriteView;
        ImageView plusView;
        ImageView cloudView;
        ProgressPieView downloadProgressView;
        TextView authorView;
        ImageView sampleView;
        ImageView audioView;
    }

    public BooksStudyPlanAdapter(Context context,
                                 CopyOnWriteArrayList<LibraryItem> items,
                                 StudyPlanBookItemSelectedInterface clickHandler) {
        // -1 is passed as the resource id because getView inflates its own layout.
        super(context, -1, items);
        this.context = context;
        this.items = items;
        this.clickHandler = clickHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are looked up once per inflated row and cached in the tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.study_plans_books_list_item, parent, false);
            holder = new ViewHolder();
            holder.rlMovable = (RelativeLayout) convertView.findViewById(R.id.rlMovable);
            holder.bookCover = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.bookTitle = (TextView) convertView.findViewById(R.id.book_title);
            holder.favoriteView = (ImageView) convertView.findViewById(R.id.book_favorite_tag);
            holder.plusView = (ImageView) convertView.findViewById(R.id.book_plus_tag);
            holder.cloudView = (ImageView) convertView.findViewById(R.id.book_cloud_tag);
            holder.authorView = (TextView) convertView.findViewById(R.id.book_author);
            holder.sampleView = (ImageView) convertView.findViewById(R.id.book_sample_tag);
            holder.audioView = (ImageView) convertView.findViewById(R.id.book_audio_tag);
            holder.downloadProgressView = (ProgressPieView) convertView.findViewById(R.id.progressPieView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LibraryItem item = items.get(position);

        MediaCoverProvider.loadCoverIntoImageView(holder.bookCover, null, item.getMedia().getCoverGridURL());
        holder.bookTitle.setText(item.getMedia().getTitle());

        holder.authorView.setText(item.getCommaSeparatedAuthors());
        // The audio badge is always hidden in this list.
        holder.audioView.setVisibility(View.GONE);
        if (item.isFavorite()) {
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }

        // Archived items get a dimmed cover at alpha 0.66. A negative download progress shows the
        // cloud badge, while zero or more shows the pie at that progress instead. Non-archived
        // items reset alpha to 1, so a recycled row that was dimmed does not stay dimmed.
        if (item.isArchived()) {
            if (item.getDownloadProgress() < 0) {
                holder.downloadProgressView.setVisibility(View.GONE);
                holder.bookCover.setAlpha(0.66f);
                holder.cloudView.setVisibility(View.VISIBLE);
            } else {
                holder.downloadProgressView.setVisibility(View.VISIBLE);
                holder.downloadProgressView.setProgress(item.getDownloadProgress());
                holder.bookCover.setAlpha(0.66f);
                holder.cloudView.setVisibility(View.GONE);
            }
        } else {
            holder.cloudView.setVisibility(View.GONE);
            holder.downloadProgressView.setVisibility(View.GONE);
            holder.bookCover.setAlpha(1f);
        }

        if (item.isSample()) {
            holder.sampleView.setVisibility(View.VISIBLE);
        } else {
            holder.sampleView.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind, so a recycled row reports the item it now shows,
        // captured as the final item.
        holder.rlMovable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onLibraryItemSelected(item);
            }
        });

        // Utils.shouldShowPlus decides the plus badge from the purchase and subscription data.
        if (Utils.shouldShowPlus(item.isPurchased(), item.isSubscription(), item.getSubscriptionPlanIds())) {
            holder.plusView.setVisibility(View.VISIBLE);
        } else {
            holder.plusView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
