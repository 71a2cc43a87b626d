/*
 * Callbacks reporting wish-list add or remove outcomes along with the affected SKU.
 */
package com.torvotro.bookshelf.v4.info;

import com.torvotro.bookshelf.datamodel.DBWishList;

public interface WishListInterface {
    void onAddToWishListFinished(boolean isSuccess, String sku, DBWishList wishItem);
    void onRemoveFromWishListFinished(boolean isSuccess, String sku);
}
