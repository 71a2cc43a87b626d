/*
 * Archives a list of library items off the UI thread while the calling screen shows a progress
 * dialog. Before the background work starts, a download cancel is posted for each audiobook in the
 * list. The background pass then archives each item that is not already archived, with different
 * steps for e-books and audiobooks, and announces each successful archive on the default EventBus.
 * The dialog is shown in onPreExecute and dismissed in onPostExecute, both on the UI thread, and
 * only while the screen can still be reached.
 */
package com.belvinix.bookshelf.v4;

import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDownloadingBookStages;
import com.torvotro.bookshelf.events.EvtArchivedSuccess;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived;
import com.torvotro.bookshelf.events.audioevents.EvtCancelAudiobookDownload;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.services.indexing.IndexerDbAsyncTask;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.bookshelf.v4.studytools.myAccount.LoadWithProgressDialogInterface;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

class ArchiveBookListTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a pending task does not keep the screen alive; every use checks for null
     * because the screen may already be gone.
     */
    private final WeakReference<LoadWithProgressDialogInterface> dialogWeakReference;
    /**
     * The same list is read in onPreExecute and again in doInBackground, and it is stored here as
     * given rather than copied.
     */
    private List<LibraryItem> itemsToArchive;

    ArchiveBookListTask(MainActivity4 activity, List<LibraryItem> itemsToArchive) {
        this.itemsToArchive = itemsToArchive;
        dialogWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.showLoadingDataDialog(R.string.please_wait_, R.string.archiving_books);
        }
        // Cancel any downloads if necessary.
        for(LibraryItem li : itemsToArchive) {
            // Runs for every audiobook in the list, including ones already archived, which
            // doInBackground later skips.
            if(li.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                EventBus.getDefault().post(new EvtCancelAudiobookDownload(li.getMedia().getMediaId()));
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // mark each book as archived.
        for(LibraryItem item : itemsToArchive) {
            // Already archived items are skipped; any type other than E_BOOK goes down the
            // audiobook path.
            if(!item.isArchived()) {
                if (item.getItemType() == LibraryItem.ItemType.E_BOOK) {
                    archiveEBook(item);
                } else {
                    archiveAudioBook(item);
                }
            }
        }
        return null;
    }

    private void archiveAudioBook(LibraryItem item) {
        int mediaId = item.getMedia().getMediaId();
        // Mark audio book as archived.
        DBAudioBook.archiveAudioBook(mediaId);
        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_ARCHIVEITEM(false,
                item.getMedia().getTitle(), item.getMedia().getBookId(),
                mediaId);
        // Listeners hear of the archive first; the cancel below is then posted again, a second
        // time for each audiobook after the one in onPreExecute.
        EventBus.getDefault().post(new EvtAudioBookArchived(mediaId));
        // Cancel any downloads
        EventBus.getDefault().post(new EvtCancelAudiobookDownload(mediaId));
    }

    private void archiveEBook(LibraryItem item) {
        DBBook book = (DBBook) item.getMediaHolder();
        // Check for an EBook processing indexer - if an indexer is currently installing the book, it is necessary to abort the book installation by cleaning up staging data. if installation was completed before archive request, remove the indexes.
        boolean eBookInstallationInProgress = false;
        for (IndexManager im: IndexManager.INDEXING_IN_PROGRESS_REGISTRY) {
        	if(im.getCdBook().getBookID() == book.getBookID()){
        		DBDownloadingBookStages.deleteBookStagingData(book);
        		eBookInstallationInProgress = true;
        	}
        }
        if (!eBookInstallationInProgress) {
        		IndexerDbAsyncTask.removeIndexFilesForBook(book);
        }
        // Mark book as archived.
        try {
			// A failure here is only printed, and EvtArchivedSuccess is not posted.
			DBBook.makeBookArchived(book);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
        EventBus.getDefault().post(new EvtArchivedSuccess(book));
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        LoadWithProgressDialogInterface dialog = dialogWeakReference.get();
        if(dialog != null) {
            dialog.dismissLoadingDataDialog();
        }
    }
}
