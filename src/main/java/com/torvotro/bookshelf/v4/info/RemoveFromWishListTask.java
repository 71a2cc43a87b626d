/*
 * Removes a book from the user's wish list on a background thread while a progress dialog is
 * shown. doInBackground asks the server to remove the SKU. Only when that succeeds does it delete
 * the local wish-list record, so a failed call leaves the local list as it was. onPostExecute
 * closes the dialog and reports the result and SKU to the handler; no EventBus events are posted.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBWishList;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import java.lang.ref.WeakReference;

public class RemoveFromWishListTask extends AsyncTask<Void, Void, Boolean> {
    private String sku;
    private WishListInterface responseHandler;

    /**
     * Weak so a destroyed loader is not kept alive; when it is null the dialog is simply skipped.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    public RemoveFromWishListTask(LoadWithProgressDialogInterface loader, String removeSku, WishListInterface handler) {
        this.sku = removeSku;
        this.responseHandler = handler;
        dialogWeakReference = new WeakReference<>(loader);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        final LoadWithProgressDialogInterface loadWithProgressDialogInterface = dialogWeakReference.get();
        if (loadWithProgressDialogInterface != null) {
            loadWithProgressDialogInterface.showLoadingDataDialog(R.string.please_wait_, -1);
        }
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        Boolean result = Server.getInstance().removeBookToWishList(sku);
        if (result) {
            DBWishList.delete(sku);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        final LoadWithProgressDialogInterface loadWithProgressDialogInterface = dialogWeakReference.get();
        if (loadWithProgressDialogInterface != null) {
            loadWithProgressDialogInterface.dismissLoadingDataDialog();
        }

        responseHandler.onRemoveFromWishListFinished(result, sku);
    }
}
