/*
 * Runs a purchase request for one SKU on a background thread while the launching activity shows a
 * progress dialog. The server call returns an error string. A null or empty result counts as
 * success: the library is synced first and then the handler's success callback runs. Any other
 * text is passed to the failure callback.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;

import java.lang.ref.WeakReference;

public class BuyBookTask extends AsyncTask<Void,Void,String> {

    /**
     * Held weakly so a pending purchase does not keep the activity reachable; each dialog step is
     * skipped once the activity has been collected.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    private String sku;
    private BuyBookInterface handler;
    private String defaultErrorMessage;

    BuyBookTask(MainActivity4 activity, String sku, BuyBookInterface handler){
        this.sku = sku;
        this.handler = handler;
        dialogWeakReference = new WeakReference<>(activity);
        // Read in the constructor, while the activity is certainly available, and passed to
        // buyBook together with the SKU.
        defaultErrorMessage = activity.getString(R.string.purchase_failed);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.showLoadingDataDialog(R.string.please_wait_, -1);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return Server.getInstance().buyBook(sku, defaultErrorMessage);
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        super.onPostExecute(errorMessage);
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
        if (errorMessage == null || errorMessage.length() == 0) {
            LibraryMediator.syncLibrary(null);
            handler.onBuySuccess();
        } else {
            handler.onBuyFailed(errorMessage);
        }
    }
}
