/*
 * Binds meme packs to grid cells and routes taps on them. getView reuses row views through a
 * holder and shows each pack's cover or a fallback image. It also shows a label based on the
 * pack's integer state and sets a click listener that opens the pack in the image share dialog or
 * starts a purchase. Purchases look up SkuDetails at the same position as the pack, so
 * setSkuDetails must supply a list aligned with memesList. Position 0 always opens the default
 * theme.
 */
package com.torvotro.bookshelf.share.meme;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.torvotro.bookshelf.datamodel.DBMemePack;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.share.ImageShareDialog;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.inAppPurchase.PurchaseHandler;
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.List;

public class MemesGridAdapter extends ArrayAdapter {

    private final Activity activity;
    private final List<DBMemePack> memesList;
    private final ImageShareDialog imageShareDialog;
    /**
     * Null until setSkuDetails receives a non-null list; until then, taps on paid packs that are
     * not owned do nothing.
     */
    private List<SkuDetails> skuDetails;
    /**
     * Only whether it is null matters. When it is non-null, the meme_default drawable is shown
     * rather than this drawable.
     */
    private final Drawable defaultBookCover;

    public MemesGridAdapter(Activity activity, int layoutResourceId,
                            List<DBMemePack> memesList,
                            ImageShareDialog imageShareDialog,
                            Drawable defaultBookCover) {
        super(activity, layoutResourceId, memesList);
        this.activity = activity;
        this.memesList = memesList;
        this.imageShareDialog = imageShareDialog;
        this.defaultBookCover = defaultBookCover;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MemeHolder holder = null;

        // Views are inflated and looked up once per new row; recycled rows reuse the holder stored
        // in their tag.
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.meme_image_item, parent, false);
            holder = new MemeHolder();
            holder.memeLayout = (LinearLayout) row.findViewById(R.id.memeImageLayout);
            holder.image = (ImageView) row.findViewById(R.id.meme);
            holder.name = (TextView) row.findViewById(R.id.memeName);
            holder.state = (TextView) row.findViewById(R.id.memeState);
            row.setTag(holder);
        } else {
            holder = (MemeHolder) row.getTag();
        }

        final DBMemePack memePack = memesList.get(position);
        //if does not have a cover set it to a default one
        if (memePack.getCoverUrl() != null &&
                !memePack.getCoverUrl().equalsIgnoreCase("")) {
            MediaCoverProvider.loadCoverIntoImageView(holder.image,
                    "default", memePack.getCoverUrl());
        } else {
            if (defaultBookCover != null) {
                holder.image.setImageDrawable(Utils.getDrawable(activity, R.drawable.meme_default));
            } else {
                holder.image.setImageResource(R.drawable.cover);
            }
        }

        holder.name.setText(memePack.getTitle());
        // Pack state 1 is labelled paid, 0 owned and any other value free. memePackClick treats 0
        // as owned and opens state 2 only when online.
        if (memePack.getPackState() == 1) {
            holder.state.setText(R.string.paid);
        } else if (memePack.getPackState() == 0) {
            holder.state.setText(R.string.owned);
        } else {
            holder.state.setText(R.string.free);
        }

        // Long click starts a purchase directly for these test accounts
        if (AppSettings.getInstance().getEmail().contains("developer.example") ||
                AppSettings.getInstance().getEmail().equalsIgnoreCase("tester1@mail.example") ||
                AppSettings.getInstance().getEmail().equalsIgnoreCase("tester2@mail.example") ||
                AppSettings.getInstance().getEmail().equalsIgnoreCase("tester3@mail.example") ||
                AppSettings.getInstance().getEmail().equalsIgnoreCase("tester4@mail.example")) {
            holder.memeLayout.setOnLongClickListener(v -> {
                // Position 0 and packs with a price of 0 are skipped. skuDetails.get(position)
                // relies on the SKU list lining up with the pack list.
                if (position != 0 && memePack.getPrice() != 0) {
                    if (BookshelfApp.isNetworkAvailable()) {
                        if (skuDetails != null) {
                            PurchaseHandler.Companion.getInstance().startPurchase(activity, skuDetails.get(position));
                        }
                    } else {
                        ImageShareDialog.Companion.showCantDownloadMemePacksDialog(activity);
                    }
                }
                // Returns true in every case, so the long press is consumed.
                return true;
            });
        }

        final MemeHolder finalHolder = holder;
        // The listener removes itself on a tap that is not refused for lack of connection, to
        // block repeat taps. It is set again whenever getView rebinds this row.
        holder.memeLayout.setOnClickListener(v -> {
            // For example, a paid pack tapped while offline keeps its listener and only shows the
            // toast.
            if (position == 0 || memePack.getPackState() == 0 || BookshelfApp.isNetworkAvailable()) {
                finalHolder.memeLayout.setOnClickListener(null);
            }
            memePackClick(memePack, position);
        });

        return row;
    }

    /**
     * Checks run in this order: position 0 shows the default theme, and an owned pack (state 0)
     * opens directly. Otherwise, when online, a state-2 pack opens and any other state starts a
     * purchase. When offline, a no-connection toast is shown.
     */
    private void memePackClick(DBMemePack memePack, int position) {
        if (position == 0) {
            imageShareDialog.showDefaultTheme();
        } else {
            if (memePack.getPackState() == 0) {
                imageShareDialog.onMemePackClickListener(memePack);
            } else {
                if (BookshelfApp.isNetworkAvailable()) {
                    if (memePack.getPackState() == 2) {
                        imageShareDialog.onMemePackClickListener(memePack);
                    } else {
                        if (skuDetails != null) {
                            PurchaseHandler.Companion.getInstance().startPurchase(activity, skuDetails.get(position));
                        }
                    }
                } else if (memePack.getPackState() == 0) {
                    imageShareDialog.onMemePackClickListener(memePack);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_meme_no_internet_connection), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A null list is ignored and the earlier list is kept; a new list rebinds all rows.
     */
    public void setSkuDetails(List<SkuDetails> skuDetails) {
        if (skuDetails == null) {
            return;
        }
        this.skuDetails = skuDetails;
        notifyDataSetChanged();
    }

    /**
     * The view lookups for one row, stored in that row's tag.
     */
    private static class MemeHolder {
        LinearLayout memeLayout;
        ImageView image;
        TextView name;
        TextView state;
    }
}
