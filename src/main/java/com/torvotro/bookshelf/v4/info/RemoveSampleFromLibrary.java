/*
 * Deletes a sample from the user's library on a background thread while a progress dialog is
 * shown. The outcome is announced only through two EventBus events, not through a callback. The
 * removal mode decides whether a library sync follows: only DEFAULT triggers it. The mode also
 * travels in the sample-removed event so subscribers can tell the cases apart.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.events.v4.EvtRemoveBookFromCollections;
import com.torvotro.bookshelf.events.v4.EvtSampleRemovedFromLibrary;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class RemoveSampleFromLibrary extends AsyncTask<Void, Void, Boolean> {
    private int mediaId;
    private String sku;
    private RemoveMode removeMode;
    private LibraryItem.ItemType itemType;

    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    /**
     * Passed unchanged to EvtSampleRemovedFromLibrary; within this class its only effect is to
     * decide whether a successful deletion is followed by a library sync.
     */
    public enum RemoveMode {
        DEFAULT,
        PLUS,
        BUY
    }

    RemoveSampleFromLibrary(LoadWithProgressDialogInterface loader, int mediaId, String sku, RemoveMode removeMode,
            LibraryItem.ItemType itemType) {
        this.mediaId = mediaId;
        this.sku = sku;
        this.removeMode = removeMode;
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
        Boolean result = Server.getInstance().deleteSample(mediaId, sku);
        // PLUS and BUY skip the sync even on success; for example, DEFAULT with a true result
        // syncs, while BUY with a true result returns at once.
        if (result && removeMode == RemoveMode.DEFAULT) {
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

        // Posted whether or not the deletion succeeded, after the dialog has been closed.
        EventBus.getDefault().post(new EvtSampleRemovedFromLibrary(result, sku, removeMode));
        EventBus.getDefault().post(new EvtRemoveBookFromCollections(result, mediaId, itemType));
    }
}
