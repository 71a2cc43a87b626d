/*
 * Adds a book to the user's server library by SKU on a background thread and shows a wait dialog
 * meanwhile. The dialog is shown in onPreExecute and dismissed in onPostExecute through a weakly
 * held interface, so both steps are skipped once that interface has been collected. A successful
 * add triggers a library sync, and the handler always receives the result.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.LibraryMediator;

import java.lang.ref.WeakReference;

public class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Held weakly so a running task does not keep the dialog owner alive.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
    private String sku;
    private SubscriptionInterface handler;

    AddToLibraryTask(LoadWithProgressDialogInterface lwpdi, String SKU, SubscriptionInterface responseHandler) {
        sku = SKU;
        handler = responseHandler;

        this.dialogWeakReference = new WeakReference<>(lwpdi);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // show loading dialog
        final LoadWithProgressDialogInterface lwpdi = this.dialogWeakReference.get();
        if (lwpdi != null) {
            lwpdi.showLoadingDataDialog(R.string.please_wait_, -1);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Server server = Server.getInstance();

        return server.addBookToLibrary(sku);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        final LoadWithProgressDialogInterface lwpdi = this.dialogWeakReference.get();
        if (lwpdi != null) {
            lwpdi.dismissLoadingDataDialog();
        }

        if(result) {
            LibraryMediator.syncLibrary(null);
        }

        // The handler is held strongly, so it is called even when the dialog owner is gone.
        handler.onAddToLibraryFinished(result);
    }
}
