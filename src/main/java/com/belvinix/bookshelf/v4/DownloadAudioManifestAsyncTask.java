/*
 * Fetches the audiobook manifest for one media id on a background thread while the calling screen
 * shows a progress dialog. The book is looked up by media id, and its id and sku are sent with the
 * first-chapter flag to the server call. A true result posts EvtAudioBookManifestDownloaded on the
 * default EventBus after the dialog is dismissed.
 */
package com.belvinix.bookshelf.v4;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class DownloadAudioManifestAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
    private int mediaId;
    private boolean shouldDownloadFirstChapter;

    DownloadAudioManifestAsyncTask(LoadWithProgressDialogInterface activity, int mediaId,
                                   boolean shouldDownloadFirstChapter) {
        this.dialogWeakReference = new WeakReference<>(activity);
        this.mediaId = mediaId;
        this.shouldDownloadFirstChapter = shouldDownloadFirstChapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            // -1 is passed as the second resource argument, where ArchiveBookListTask passes a
            // message string.
            dialog.showLoadingDataDialog(R.string.audio_manifest_downloading, -1);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DBAudioBook book = DBAudioBook.findBookByMediaID(mediaId);
        return Server.getInstance().doGetMediaIdAudiobookSkuManifest(
                book.getMediaId(), book.getSku(), shouldDownloadFirstChapter);
    }

    @Override
    protected void onPostExecute(Boolean doNotReDownloadManifest) {
        super.onPostExecute(doNotReDownloadManifest);
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
        // A false result posts nothing, so listeners hear only of manifests for which the server
        // call returned true.
        if(doNotReDownloadManifest) {
            EventBus.getDefault().post(new EvtAudioBookManifestDownloaded(mediaId));
        }
    }
}
