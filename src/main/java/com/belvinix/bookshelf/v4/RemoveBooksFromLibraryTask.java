/*
 * Removes ebooks and audiobooks from the library in three phases. Before the background work, open
 * fragments for those books are closed on the UI thread. In the background, ebooks are archived
 * with their index or staging data cleared, audiobooks are reset and their manifests removed, and
 * then all records are deleted. Afterwards EvtBooksRemovedFromLibraryFinished is posted when any
 * book was given. Both lists from the event must be non-null, because size() is called on them
 * directly.
 */
package com.belvinix.bookshelf.v4;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDownloadingBookStages;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.documents.ebooks.EBookFragment;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived;
import com.torvotro.bookshelf.events.audioevents.EvtCancelAudiobookDownload;
import com.torvotro.bookshelf.events.v4.EvtBooksRemovedFromLibraryFinished;
import com.torvotro.bookshelf.server.EvtRemoveBooksFromLibrary;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.services.indexing.IndexerDbAsyncTask;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

class RemoveBooksFromLibraryTask extends AsyncTask<Void, Void, Void> {
  /**
   * A weak reference lets the activity be collected while the task runs; a finishing or collected
   * activity simply skips fragment removal.
   */
  private WeakReference<MainActivity4> weakReferenceMainActivity4;
  private final List<DBBook> eBooksToRemove;
  private final List<DBAudioBook> audioBooksToRemove;

  RemoveBooksFromLibraryTask(EvtRemoveBooksFromLibrary evt, MainActivity4 activity) {
    weakReferenceMainActivity4 = new WeakReference<>(activity);
    this.eBooksToRemove = evt.getEBooksToRemove();
    this.audioBooksToRemove = evt.getAudioBooksToRemove();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    //If we don't have any books in the lists from event we ignore
    if (eBooksToRemove.size() == 0 && audioBooksToRemove.size() == 0) return;

    //Get this activity
    MainActivity4 activity = weakReferenceMainActivity4.get();
    if(activity != null && !activity.isFinishing()) {
      //Close opened fragments, on the UI thread: this task is started from the server's thread
      activity.runOnUiThread(() -> removeFragments(activity));
    }
  }

  @Override
  protected Void doInBackground(Void... voids) {
    //If we don't have any books in the lists from event we ignore
    if (eBooksToRemove.size() == 0 && audioBooksToRemove.size() == 0) return null;

    //Remove the ebooks from the db...
    if (eBooksToRemove.size() > 0) removeEBook();
    //Remove the audiobooks from the db...
    if (audioBooksToRemove.size() > 0) removeAudioBooks();

    //Now the db
    for (final DBBook los: eBooksToRemove) {
      try {
        los.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    for (final DBAudioBook los: audioBooksToRemove) {
      los.delete();
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    // Empty input posts no event, matching the early returns above.
    if(eBooksToRemove.size() > 0 || audioBooksToRemove.size() > 0) {
      EventBus.getDefault().post(new EvtBooksRemovedFromLibraryFinished());
    }
  }

  private void removeAudioBooks() {
    for (final DBAudioBook los: audioBooksToRemove) {
      los.setListenToSeconds(0);
      los.setLastPosition(null);
      try {
        // If this update throws, the manifest cleanup in the same try is skipped, but both events
        // below are still posted.
        los.update();
        //Now we can remove all the manifest items for this audiobook
        for(DBAudioManifestItem dbAudioManifestItem: DBAudioManifestItem.
                getAllChaptersForAudioBook(los.getMediaId())) {
          // Stored chapter data is removed before each manifest row is deleted.
          dbAudioManifestItem.removeManifestData(false, true);
          dbAudioManifestItem.delete();
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      EventBus.getDefault().post(new EvtAudioBookArchived(los.getMediaId()));
      //Lets cancel the download
      EventBus.getDefault().post(new EvtCancelAudiobookDownload(los.getMediaId()));
    }
  }

  private  void removeEBook() {
    for (final DBBook dbBook : eBooksToRemove) {
      boolean inProgress = false;
      for (IndexManager manager : IndexManager.INDEXING_IN_PROGRESS_REGISTRY) {
        // While a book is still being indexed, its staging data is deleted instead of its index
        // files.
        if (manager.getCdBook().getBookID() == dbBook.getBookID()) {
          DBDownloadingBookStages.deleteBookStagingData(dbBook);
          inProgress = true;
        }
      }
      if (!inProgress) IndexerDbAsyncTask.removeIndexFilesForBook(dbBook);

      try { DBBook.makeBookArchived(dbBook); } catch (Exception e) { e.printStackTrace(); }
    }
  }

  private void removeFragments(MainActivity4 activity) {
    final FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
    //Show the navigation bar and make it the current document
    fragmentTransaction.show(activity.navigationBarFragment);
    DocumentRegistry.getInstance().setCurrentDocument(activity.navigationBarFragment);
    //Begin from the back of the fragments
    for(int position = DocumentRegistry.getInstance().getDocumentCount()-1; position >= 0;position--) {
      Fragment fragment = DocumentRegistry.getInstance().getDocuments().get(position);
      if (fragment instanceof AudioBooksFragment) {
        for (final DBAudioBook audioBookToDelete : audioBooksToRemove) {
          if (((AudioBooksFragment) fragment).getMediaId() == audioBookToDelete.getMediaId()) {
            fragmentTransaction.remove(fragment);
            DocumentRegistry.getInstance().getDocuments().remove(fragment);
          }
        }
      } else if (fragment instanceof EBookFragment) {
        for (final DBBook ebookToDelete: eBooksToRemove) {
          // A fragment matches through either its current book or its resumed book.
          if ((((EBookFragment) fragment).mBook != null && ((EBookFragment) fragment).mBook.getBookID() == ebookToDelete.getBookID()) ||
                  (((EBookFragment) fragment).mBookResumed != null && ((EBookFragment) fragment).mBookResumed.getBookID() == ebookToDelete.getBookID())) {
            fragmentTransaction.remove(fragment);
            DocumentRegistry.getInstance().getDocuments().remove(fragment);
          }
        }
      }
    }
    // Allows the commit after the activity has saved its state instead of throwing.
    fragmentTransaction.commitAllowingStateLoss();
    // Reports the document count after the removals, so open-document counters update.
    EventBus.getDefault().post(new EvtEBookUpdateOpenDocumentsCounter
            (DocumentRegistry.getInstance().getDocumentCount()));
  }
}
