/*
 * Archives one book in the background while an optional progress dialog is shown. onPreExecute
 * shows the dialog only when asked to. doInBackground clears either the book's download staging
 * data or its index files, then marks the book archived. onPostExecute posts a success event on
 * the default EventBus only when archiving completed, and then dismisses the dialog. The dialog
 * holder is kept through a weak reference, so the task does not hold it in memory.
 */
package com.torvotro.bookshelf.documents.ebooks;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDownloadingBookStages;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.services.indexing.IndexerDbAsyncTask;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class ArchiveEBookAsyncTask extends AsyncTask<Void,Void,Void> {

    private DBBook book;
    private final boolean shouldShowProgressPopup;
    /**
     * Each use calls get() and checks for null, because the dialog holder may already have been
     * collected by the time a callback runs.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
    /**
     * Written only in doInBackground, after makeBookArchived returns without throwing.
     * onPostExecute reads it afterwards.
     */
    private boolean archived;


    public ArchiveEBookAsyncTask(LoadWithProgressDialogInterface lwpdi,
                                 DBBook b,
                                 boolean shouldShowProgressPopup) {
        book = b;
        dialogWeakReference = new WeakReference<>(lwpdi);
        this.shouldShowProgressPopup = shouldShowProgressPopup;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (shouldShowProgressPopup) {
            LoadWithProgressDialogInterface lwpdi = dialogWeakReference.get();
            if (lwpdi != null) {
                lwpdi.showLoadingDataDialog(R.string.please_wait_, R.string.archiving_book);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean wasDownloading = false;
        // The loop matches on book ID and does not stop at the first match, so staging data is
        // deleted once for each matching registry entry.
        for(IndexManager downloading : IndexManager.INDEXING_IN_PROGRESS_REGISTRY) {
            if(downloading.getCdBook().getBookID() == book.getBookID()) {
                DBDownloadingBookStages.deleteBookStagingData(book);
                wasDownloading = true;
            }
        }
        // Index files are removed only when the book is not found among the indexing tasks in
        // progress.
        if(!wasDownloading) {
            IndexerDbAsyncTask.removeIndexFilesForBook(book);
        }
        // An archive failure is only logged, and onPostExecute then posts no success event.
        try {
            DBBook.makeBookArchived(book);
            archived = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (archived) {
            EventBus.getDefault().post(new EvtArchivedSuccess(book));
        }
        // Dismissal is requested even when shouldShowProgressPopup was false and no dialog was
        // shown.
        LoadWithProgressDialogInterface lwpdi = dialogWeakReference.get();
        if (lwpdi != null) {
            lwpdi.dismissLoadingDataDialog();
        }
    }
}
