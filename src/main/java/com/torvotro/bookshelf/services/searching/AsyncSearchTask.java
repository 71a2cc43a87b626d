/*
 * Runs one full-text search over a single book's index database off the UI thread and hands the
 * hits to a SearchResultsOwnerIntf. doInBackground opens the index named "B" plus the book ID,
 * picks a phrase or word query by search type, and turns up to MAX_SEARCH_RESULTS_COUNT_ARTIFICIAL
 * cursor rows into DBSearchContent items. For CURRENT_BOOK scope the list is delivered through
 * publishProgress and onProgressUpdate; for ALL_BOOKS scope it is delivered in onPostExecute.
 * onSearchEnded follows in both cases. A cancelled task skips onPostExecute and instead posts
 * EvtNotifySearchTaskFinished on the event bus.
 */
package com.torvotro.bookshelf.services.searching;

import android.database.Cursor;
import android.os.AsyncTask;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtAddSearchTaskToQueue;
import com.torvotro.bookshelf.events.EvtNotifySearchTaskFinished;
import com.torvotro.bookshelf.services.indexing.AsyncSearchParams;
import com.torvotro.bookshelf.services.indexing.IndexerDbHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncSearchTask extends AsyncTask<AsyncSearchParams, List<DBSearchContent>, List<DBSearchContent> > {

    /**
     * Hard cap on hits per run: the loop stops before adding the 51st row, so a run returns at
     * most 50 items.
     */
    public static final int MAX_SEARCH_RESULTS_COUNT_ARTIFICIAL = 50;
    public static final LinkedBlockingQueue<EvtAddSearchTaskToQueue> SEARCH_QUEUE = new LinkedBlockingQueue<EvtAddSearchTaskToQueue>();
    /**
     * These four fields are copied from the params in doInBackground and read later by the
     * UI-thread callbacks, so those callbacks only see them once doInBackground has started.
     */
    AsyncSearchParams.SEARCH_SCOPE searchScope;
    DBBook searchInBook;
    SearchResultsOwnerIntf resultsOwner;
    int searchUIAcceptResultsTicket;

    @Override
    protected List<DBSearchContent> doInBackground(AsyncSearchParams... searchParamsArray) {
        searchScope = searchParamsArray[0].getSearchScope();
        searchInBook = searchParamsArray[0].getSearchInBook();
        resultsOwner = searchParamsArray[0].getResultsOwner();
        searchUIAcceptResultsTicket = searchParamsArray[0].getSearchUIAcceptResultsTicket();

        IndexerDbHelper idbh = new IndexerDbHelper(searchParamsArray[0].getCtx(),
                "B"+searchParamsArray[0].getSearchInBook().getBookID(),
                null,
                1,
                "B"+searchParamsArray[0].getSearchInBook().getBookID());
        Cursor cur = null;
        // A copy-on-write list, because the same instance is both handed to the owner through
        // publishProgress and returned as the task result.
        List<DBSearchContent> results = new CopyOnWriteArrayList<DBSearchContent>();

        if(isCancelled()) return results;

        // A search type other than PHRASE, ALLWORDS or ANYWORD leaves cur null, so the loop is
        // skipped and an empty list comes back.
        if (searchParamsArray[0].getSearchType() == AsyncSearchParams.SEARCH_TYPE.PHRASE) {
            cur = idbh.findPhraseCursor(searchParamsArray[0].getPhrase());
        } else if (searchParamsArray[0].getSearchType() == AsyncSearchParams.SEARCH_TYPE.ALLWORDS
                || searchParamsArray[0].getSearchType() == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
            cur = idbh.findWordsCursor(searchParamsArray[0].getPhrase(), searchParamsArray[0].getSearchType());
        }

        // This cancel check and the one inside the loop close the cursor and the index database
        // before returning the partial list.
        if(isCancelled()){
            if (cur != null) cur.close();
            idbh.closeDB();
            return results;
        }

        int i = 0;
        if (cur != null) {
            while (cur.moveToNext()) {

                if(isCancelled()){
                    cur.close();
                    idbh.closeDB();
                    return results;
                }

                // i counts rows already added, so this check fires at the top of the 51st row.
                if (i == MAX_SEARCH_RESULTS_COUNT_ARTIFICIAL)
                    break;
                String chainOfTitles = "";
                // Only scripture books get a table-of-contents prefix; for other books the
                // reference is column 5 alone.
                if(searchInBook.isScriptures()) { // check if this is a book or a scripture
                    chainOfTitles = getChainOfTitles(cur);
                }
                DBSearchContent sc = new DBSearchContent();
                // Cursor columns as read here: 0 row ID, 1 blr, 2 content, 3 document ID, 4
                // document offset, 5 reference text, 6 weight.
                sc.setBlr(cur.getString(1));
                sc.setContent(cur.getString(2));
                sc.setDocumentID(cur.getString(3));
                sc.setDocumentOffset(cur.getInt(4));
                sc.setId(cur.getLong(0));
                // The prefix is joined to column 5 directly, with no separator between them.
                sc.setReference(chainOfTitles + cur.getString(5));
                sc.setWeight(cur.getInt(6));
                sc.setBook(searchInBook);
                sc.setSearchUIAcceptResultsTicket(searchUIAcceptResultsTicket);

                results.add(sc);
                // Pauses 100 ms right after the 1st, 21st and 41st hits are added (i is 0, 20 and
                // 40). If the thread is interrupted, the cursor and database are closed and the
                // list gathered so far is returned.
                if(i % 20 == 0) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        if (results.size() == 0)
                            results = createEmptyResult(results);

                        cur.close();
                        idbh.closeDB();
                        return results;
                    }
                }
                i++;
            }
            cur.close();
        }

        // Only CURRENT_BOOK scope publishes, so its list reaches onProgressUpdate on the UI thread
        // before onPostExecute runs.
        if (searchScope == AsyncSearchParams.SEARCH_SCOPE.CURRENT_BOOK) {
            publishProgress(results);
        }
        idbh.closeDB();

        return results;
    }

    /**
     * Builds the reference prefix shown on a scripture search result list item from the chain of
     * table of contents labels leading to the document of the result.
     * The first label is skipped, and when the chain has more than three labels the third one is skipped too.
     * @param cur A database cursor positioned on the search result.
     * @return A string with the chain of titles joined by " - ", or an empty string when there is no book.
     */
    private String getChainOfTitles(Cursor cur) {
        StringBuilder chainOfTitles = new StringBuilder();

        if (searchInBook != null) {
            DBDocument document = DBDocument.findDocumentByIdentifierInBook(searchInBook.getBookID(),
                    cur.getString(3));
            DBTOCItem item = DBTOCItem.findTOCItemByContentInBook(searchInBook.getBookID(),
                    document.getHref());
            List<String> labels = new ArrayList<String>();
            // Walks from the TOC item of the hit's document up through parent IDs, inserting each
            // label at index 0 so the list runs from root to leaf. With no matching item the list
            // stays empty and the prefix is "".
            do {
                if(item != null) {
                    labels.add(0, item.getLabel());
                    item = DBTOCItem.findById(item.getParentID());
                }
            } while (item != null);

            // Example: labels [A, B, C, D] give "B - D"; [A, B, C] give "B - C"; [A] gives "".
            for(int i = 0; i<labels.size(); i++) {
                // skip the first label, and the third one in chains longer than three
                boolean shouldAdd = labels.size() > 3 ? i != 0 && i != 2 : i != 0;
                if (shouldAdd) {
                    if(chainOfTitles.toString().length() > 0) {
                        chainOfTitles.append(" - ");
                    }
                    chainOfTitles.append(labels.get(i));
                }
            }
        }

        return chainOfTitles.toString();
    }

    @Override
    protected void onPostExecute(List<DBSearchContent> dbSearchContents) {
        super.onPostExecute(dbSearchContents);
        // ALL_BOOKS results reach onSearchResults only here, while CURRENT_BOOK results were
        // already sent from onProgressUpdate, so neither scope receives its results twice.
        if (resultsOwner != null) {
            if(searchScope == AsyncSearchParams.SEARCH_SCOPE.ALL_BOOKS) {
                resultsOwner.onSearchResults(dbSearchContents, searchInBook);
            }
            resultsOwner.onSearchEnded(dbSearchContents);
        }
    }

    @Override
    protected void onProgressUpdate(List<DBSearchContent>... values) {
        super.onProgressUpdate(values);
        if (resultsOwner != null) {
            if(searchScope == AsyncSearchParams.SEARCH_SCOPE.CURRENT_BOOK) {
                resultsOwner.onSearchResults(values[0], searchInBook);
            }
        }
    }

    /**
     * Invoked on the UI thread after doInBackground(Params...) once the task has been cancelled.
     * Posts an EvtNotifySearchTaskFinished event.
     * @param dbSearchContents the result of doInBackground, may be null
     */
    @Override
    protected void onCancelled(List<DBSearchContent> dbSearchContents) {
        super.onCancelled(dbSearchContents);
        EventBus.getDefault().post(new EvtNotifySearchTaskFinished());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        EventBus.getDefault().post(new EvtNotifySearchTaskFinished());
    }

    /**
     * Builds a placeholder hit with blr "~", empty text and weight -1, stamped with this run's
     * ticket. It is appended to the given list only when the list is non-null, and that same list
     * is returned.
     */
    protected List<DBSearchContent> createEmptyResult(List<DBSearchContent> results) {
        DBSearchContent sc = new DBSearchContent();
        sc.setBlr("~");
        sc.setContent("");
        sc.setDocumentID("");
        sc.setDocumentOffset(0);
        sc.setId(0L);
        sc.setReference("");
        sc.setWeight(-1);
        sc.setSearchUIAcceptResultsTicket(searchUIAcceptResultsTicket);
        if(results != null)
            results.add(sc);

        return results;
    }
}
