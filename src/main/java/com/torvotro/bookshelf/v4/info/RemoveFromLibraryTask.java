/*
 * Removes a book from the user's library on a background thread while a progress dialog is shown.
 * onPreExecute opens the dialog. doInBackground asks the server to remove the SKU and, only on
 * success, syncs the library on the same worker thread. onPostExecute closes the dialog, posts two
 * EventBus events carrying the result and then notifies the handler.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.events.v4.EvtBookRemovedFromLibrary;
import com.torvotro.bookshelf.events.v4.EvtRemoveBookFromCollections;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

class RemoveFromLibraryTask extends AsyncTask<Void, Void, Boolean> {
    private String sku;
    private SubscriptionInterface handler;
    private int mediaId;
    private LibraryItem.ItemType itemType;

    /**
     * Held weakly so the task does not keep the loader alive; if it has been collected, both
     * dialog steps are skipped.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    RemoveFromLibraryTask(LoadWithProgressDialogInterface loader, String removeSku, SubscriptionInterface handler, int mediaId,
            LibraryItem.ItemType itemType) {
        this.sku = removeSku;
        this.handler = handler;
        this.mediaId = mediaId;
        this.itemType = itemType;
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
        Boolean result = Server.getInstance().removeBookToLibrary(sku);
        // The sync runs here, before onPostExecute, so it has finished by the time the events
        // below are posted.
        if (result) {
            Server.getInstance().syncLibraryInCurrentThread();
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

        // Both events are posted even when removal failed, so receivers must check the result
        // flag; the handler is called after them and must not be null.
        EventBus.getDefault().post(new EvtBookRemovedFromLibrary(result, sku));
        EventBus.getDefault().post(new EvtRemoveBookFromCollections(result, mediaId, itemType));
        handler.onRemoveFromLibraryFinished(result);
    }
}
