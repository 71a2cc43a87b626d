/*
 * Archives one audio book off the UI thread. onPreExecute can show a progress dialog through an
 * owner that is held only weakly. doInBackground archives the media record and logs an analytics
 * event. onPostExecute then posts an archived event and a download-cancel event on the default
 * EventBus and dismisses the dialog.
 */
package com.torvotro.bookshelf.documents.audio;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived;
import com.torvotro.bookshelf.events.audioevents.EvtCancelAudiobookDownload;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioBookArchiveAsyncTask extends AsyncTask<Void, Void, Integer>{

    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<>();
    /**
     * With an unbounded queue, the pool only grows past its single core thread when the queue is
     * full, which never happens. Tasks run here therefore execute one at a time, in the order they
     * were submitted.
     */
    public static final Executor MY_EXECUTOR = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, EXECUTOR_QUEUE);
    /**
     * The weak reference lets the dialog owner be collected while the task is still running, so
     * every use first checks for null.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
    private int mediaId;
    private boolean shouldShowProgressPopup;

    public AudioBookArchiveAsyncTask(int mediaId, LoadWithProgressDialogInterface lwpdi, boolean shouldShowProgressPopup) {
        super();
        this.mediaId = mediaId;
        dialogWeakReference = new WeakReference<>(lwpdi);
        this.shouldShowProgressPopup = shouldShowProgressPopup;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(shouldShowProgressPopup) {
            LoadWithProgressDialogInterface lwpdi = dialogWeakReference.get();
            if (lwpdi != null) {
                lwpdi.showLoadingDataDialog(R.string.please_wait_, R.string.archiving_audio_book);
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The media is fetched before the archive call, so the title and book id logged below come
        // from the record as it was read first.
        DBMedia media = DBMedia.findMediaById(mediaId);
        DBAudioBook.archiveAudioBook(mediaId);
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_ARCHIVEITEM(false, media.getTitle(), media.getBookId(), mediaId);
        return mediaId;
    }

    @Override
    protected void onPostExecute(Integer mediaId) {
        super.onPostExecute(mediaId);
        EventBus.getDefault().post(new EvtAudioBookArchived(this.mediaId));
        EventBus.getDefault().post(new EvtCancelAudiobookDownload(this.mediaId));
        // The dialog is dismissed whenever the owner is still reachable, even if
        // shouldShowProgressPopup was false.
        LoadWithProgressDialogInterface lwpdi = dialogWeakReference.get();
        if(lwpdi != null) {
            lwpdi.dismissLoadingDataDialog();
        }
    }
}
