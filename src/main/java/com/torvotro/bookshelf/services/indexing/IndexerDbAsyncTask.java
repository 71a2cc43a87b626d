/*
 * Writes the paragraph lists produced by IndexManager into the book's index database, then marks
 * the book as finished. doInBackground holds a lock on IndexerDbHelper.class and opens a helper
 * for each non-null parameter. It stores that parameter's paragraphs in one transaction with a
 * running document offset. It then puts the book on INDEXING_FINISHED_QUEUE, removes it from
 * INDEXING_IN_PROGRESS_REGISTRY, closes the database and posts EvtBookIndexingFinished on the
 * default EventBus. removeIndexFilesForBook deletes the same "B"+ID file and its journal.
 */
package com.torvotro.bookshelf.services.indexing;

import android.os.AsyncTask;
import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.events.v4.EvtBookIndexingFinished;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;

public class IndexerDbAsyncTask  extends AsyncTask<IndexerDbParams, Integer, Void>{
    private static String TAG = "IndexerDbAsyncTask";
    @Override
    protected Void doInBackground(IndexerDbParams... params) {
        // The class-wide lock means no two passes through this block, for any book, store
        // paragraphs at the same time.
        synchronized (IndexerDbHelper.class) {
            IndexerDbHelper idx = null;
            String strBookId = null;
            // offset keeps counting across all params
            int l = 0;

            for ( int i=0; i<params.length; i++ ) {
                if (params[i] != null) {
                    // The leading character is stripped; for example, "B42" becomes "42".
                    strBookId = params[i].bookId.substring(1);
                    // The previous helper is closed before the next is opened; the last one stays
                    // open for the finishing steps below.
                    if (idx != null)
                        idx.closeDB();
                    idx = new IndexerDbHelper(params[i].ctx, params[i].dbFilePath, null, 1, params[i].bookId);
                    idx.openDBForUpdate();
                    idx.beginTransaction(true);
                    for (int j = 0; j < params[i].paragraphs.size(); j++) {
                        DBSearchContent content = params[i].paragraphs.get(j);
                        // The offset continues across lists; if the first list has 3 paragraphs (0
                        // to 2), the second list starts at 3.
                        content.setDocumentOffset(l++);
                        // Progress is published for j = 0, 100, 200 and so on within each list.
                        if (j % 100 == 0)
                            this.publishProgress(j) ;
                        idx.storeIndex(content);
                    }
                    idx.setTransactionSuccessful();
                    idx.endTransaction();
                }
            }

            DBBook dbBook = DBBook.findBookByBookID(Integer.parseInt(strBookId));

            // If the book no longer exists, the database is closed and no finished event is
            // posted.
            if (dbBook == null) {
                idx.closeDB();
                return null;
            }

            int bookID = dbBook.getBookID();
            String name = dbBook.getTitle();

            try {
                IndexManager.INDEXING_FINISHED_QUEUE.put(dbBook);
                IndexManager found = null;
                // remove this book from the in-progress registry
                for (IndexManager book : IndexManager.INDEXING_IN_PROGRESS_REGISTRY) {
                    if (book.getCdBook().getBookID() == dbBook.getBookID()) {
                        found = book;
                        break;
                    }
                }
                if (found != null) {
                    IndexManager.INDEXING_IN_PROGRESS_REGISTRY.remove(found);
                    Log.i("indexing...", "finished for book:..." + found.getCdBook().getTitle());
                }
                // Waits 500 ms after the registry update, before the finally block closes the
                // database.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The finally block ends any open transaction, closes the database and posts the
                // finished event, even if the steps above threw.
                if (idx.isInTransaction()) {
                    idx.setTransactionSuccessful();
                    idx.endTransaction();
                }
                idx.closeDB();
                Log.i("indexing...", "index db closed for book:..." + name);

                EventBus.getDefault().post(new EvtBookIndexingFinished(bookID));
            }
        }

        return null;
    }

    /**
     * Deletes the index file named "B" plus the book ID and its "-journal" companion; a missing or
     * undeletable file is only logged.
     */
    public static void removeIndexFilesForBook(DBBook book) {
        //remove the index db file of the book
        File indexFile = new File(BookshelfApp.getPathForEBookIndexFiles(), "B"+book.getBookID());
        if (!indexFile.delete()) {
            Log.i(TAG, "Failed to delete index file " + indexFile.getAbsolutePath());
        }

        // Also delete the journal file if it's present.
        indexFile = new File(BookshelfApp.getPathForEBookIndexFiles(),"B"+book.getBookID()+"-journal");
        if (!indexFile.delete()) {
            Log.i(TAG, "Failed to delete index journal file " + indexFile.getAbsolutePath());
        }
    }

}
