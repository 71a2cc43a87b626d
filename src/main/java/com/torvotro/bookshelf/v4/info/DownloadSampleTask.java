/*
 * Downloads the sample of one book on a background thread behind a progress dialog. On success it
 * re-reads the book from the database by ID and announces the download through two EventBus
 * events. On failure nothing is posted and only the dialog is closed.
 */
package com.torvotro.bookshelf.v4.info;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.events.v4.EvtDownloadAndOpenSample;
import com.torvotro.bookshelf.events.v4.EvtSampleBookDownloaded;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class DownloadSampleTask extends AsyncTask<Void,Void,Boolean>{

    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;

    private DBBook book;

    DownloadSampleTask(MainActivity4 activity, DBBook book){
        this.book = book;
        dialogWeakReference = new WeakReference<>(activity);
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
    protected Boolean doInBackground(Void... params) {
        return Server.getInstance().getSampleForEbook(book.getSku());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success) {
            // Reloaded so that the media ID sent below comes from the stored record after the
            // download, not from the object passed in.
            book = DBBook.findBookByBookID(book.getBookID());
            // The open-sample event is posted before the downloaded event, so subscribers receive
            // them in that order.
            EventBus.getDefault().post(new EvtDownloadAndOpenSample());
            EventBus.getDefault().post(new EvtSampleBookDownloaded(book.getMediaId()));
        }

        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
    }
}
