/*
 * Presents the wish list as a my-account details page. It owns the mutable list shared with its
 * WishListAdapter and acts as that adapter's callback for removals. Because
 * shouldRegisterForEvents returns true, items added or removed elsewhere are mirrored here as
 * well. After each change the new item count is posted in EvtWishListItemsLoaded and the adapter
 * is refreshed.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.events.v4.EvtItemAddedFromWishList;
import com.torvotro.bookshelf.events.v4.EvtItemRemovedFromWishList;
import com.torvotro.bookshelf.events.v4.EvtWishListItemsLoaded;
import com.torvotro.bookshelf.v4.info.WishListInterface;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

public class WishListDetails extends BaseMyAccountDetails implements WishListInterface {

    private final WishListAdapter adapter;
    private final List<DiscoveryItem> wishListItems;

    WishListDetails(final ProvideContextInterface pci, List<DiscoveryItem> wishListItems) {
        super(pci);
        this.wishListItems = wishListItems;
        // This object is passed as the adapter's handler, so removal results come back here; no
        // popup is passed.
        this.adapter = new WishListAdapter(getMainActivity(), this, wishListItems, R.layout.v4_wishlist_list_item, null);
    }

    @Override
    public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    @Override
    public MyAccountDetailsView getViewType() {
        return MyAccountDetailsView.RECYCLER_VIEW;
    }

    @Override
    public void onRemoveFromWishListFinished(boolean success, String sku) {
        if (success) {
            removeItemFromList(sku);
        } else {
            // On failure the list is left unchanged and only a short toast is shown.
            Toast.makeText(getMainActivity(), R.string.failed_removing_from_wishlist, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAddToWishListFinished(boolean success, String sku, DBWishList wishList) {
    }

    /**
     * Removals reported by event go through the same helper as this page's own deletes.
     */
    public void onEventMainThread(EvtItemRemovedFromWishList event) {
        removeItemFromList(event.getSku());
    }

    public void onEventMainThread(EvtItemAddedFromWishList event) {
        // The new item is appended to the end, and the updated count is posted after the refresh.
        wishListItems.add(event.getItem());
        adapter.notifyDataSetChanged();
        EventBus.getDefault().post(new EvtWishListItemsLoaded(wishListItems.size()));
    }

    private void removeItemFromList(String sku) {
        // Searches from the end and removes only the last match, compared ignoring case; with SKUs
        // [A, b, B] and "b", index 2 is removed. When nothing matches, the count is still posted
        // and the list refreshed.
        for (int i = wishListItems.size() - 1; i >= 0; i--) {
            if (sku.equalsIgnoreCase(wishListItems.get(i).getSku())) {
                wishListItems.remove(i);
                break;
            }
        }

        EventBus.getDefault().post(new EvtWishListItemsLoaded(wishListItems.size()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getTitleResId() {
        return R.string.v4_wish_list_setting_text;
    }

    @Override
    public String getWebViewContent() {
        return null;
    }

    @Override
    public boolean shouldRegisterForEvents() {
        return true;
    }

    @Override
    public void initControlsForView(final View root, final View actionButton, final ImageView upDownControl) {
    }
}
