/*
 * Shows the user's wish list in a popup over a full-screen dimming popup and keeps that list in
 * step when items are removed. show() opens the dimming window first and then the list, and
 * onDismissCalled() closes the dimming window, so show() must run before any dismissal. A
 * successful removal deletes the matching item from the list given to the constructor, refreshes
 * the adapter and posts an EvtItemRemovedFromWishList event on the default EventBus.
 */
package com.torvotro.bookshelf.v4.studytools;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.events.v4.EvtItemRemovedFromWishList;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.BookshelfPopup;
import com.torvotro.bookshelf.v4.info.WishListInterface;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.WishListAdapter;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.util.List;

public class WishListPopup extends BookshelfPopup implements WishListInterface {
    private final Activity context;
    private final List<DiscoveryItem> wishList;
    private final WishListAdapter adapter;
    private PopupWindow dimTheScreenPopup;


    WishListPopup(final MainActivity4 context, final List<DiscoveryItem> wishList) {
        super(context);
        this.context = context;
        this.wishList = wishList;
        // The adapter gets this popup as its callback target, so its remove requests come back to
        // onRemoveFromWishListFinished.
        adapter = new WishListAdapter(context, this, wishList, R.layout.v4_wishlist_list_popup_item, this);
        createView();
        // A background drawable is set along with outside-touchable and focusable, so that touches
        // outside the popup can close it.
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    @Override
    public void onAddToWishListFinished(final boolean success, final String sku, final DBWishList dbItem) {
    }

    /**
     * Called when remove from wish list finishes to refresh the adapter data and post a removal event.
     */
    @Override
    public void onRemoveFromWishListFinished(final boolean success, final String sku) {
        if (success) {
            // Scans from the end and removes only the last item whose SKU matches, ignoring case;
            // with two items both "ab12", only the later one goes. The sku must be non-null.
            for (int i = wishList.size() - 1; i >= 0; --i) {
                if (sku.equalsIgnoreCase(wishList.get(i).getSku())) {
                    wishList.remove(i);
                    break;
                }
            }

            // The refresh comes after the removal, so the adapter redraws from the shortened list.
            adapter.notifyDataSetChanged();
            EventBus.getDefault().post(new EvtItemRemovedFromWishList(sku));
        } else {
            // On failure the list and adapter are left as they were.
            Toast.makeText(context, R.string.failed_removing_from_wishlist, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDismissCalled() {
        // dimTheScreenPopup is only assigned in show(), so this expects show() to have been called
        // first.
        dimTheScreenPopup.dismiss();
    }

    /**
     * Inflates the popup and sets up the view.
     */
    private void createView() {
        final View popupView = LayoutInflater.from(context).inflate(R.layout.v4_wish_list_popup_layout, null);
        setContentView(popupView);

        final View titleBar = popupView.findViewById(R.id.title_bar);
        final RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.wish_list_recycler_view);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Check if we are on a tablet.
        if (AppSettings.getInstance().isTablet()) {
            setWidth(context.getResources().getDimensionPixelSize(R.dimen.wish_list_popup_width));
            titleBar.setBackgroundResource(R.drawable.odp_title_library_shape);
            recyclerView.setBackgroundResource(R.drawable.open_documents_dialog_library_shape);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    public void show(final View v) {
        setAnimationStyle(R.style.ZoomableDialogAnim);

        final LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.fade_popup,
                (ViewGroup) this.getContentView().findViewById(R.id.fadePopup));

        dimTheScreenPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        // The dimming window is shown first so the list popup, shown next, stacks above it; it is
        // not focusable, so focus stays with the list popup.
        dimTheScreenPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 50);
        showAtLocation(v, Gravity.TOP | Gravity.START, 0, (int) context.getResources().getDimension(R.dimen.odp_top_offset));
        update(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
