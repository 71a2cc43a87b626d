/*
 * Splits a book's documents between two background indexing tasks, which turn each p element into
 * a DBSearchContent row holding its cleaned text, reference, weight and element path, then hands
 * both lists to IndexerDbAsyncTask for storage. Creating an IndexManager loads the book's
 * documents, sets its download stage and puts the instance on INDEXING_STARTING_QUEUE. createIndex
 * then starts a MonitorAsyncTask on MY_EXECUTOR and two IndexerAsyncTasks that share one document
 * list but fill separate paragraph lists. When its polling loop ends, the monitor deletes staging
 * data and the cached epub and launches the database write. The static queues and registry are
 * shared by all instances and answer whether a book is being indexed.
 */
package com.torvotro.bookshelf.services.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBDownloadingBookStages;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.services.indexing.model.Book;
import com.torvotro.bookshelf.utils.v4.encryptionUtils.EncryptionProvider;
import com.belvinix.bookshelf.BookshelfApp;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class IndexManager {

    //queue of books waiting to be indexed
    public static final LinkedBlockingQueue<IndexManager> INDEXING_STARTING_QUEUE = new LinkedBlockingQueue<>();
    //books whose indexing is currently in progress
    public static final Vector<IndexManager> INDEXING_IN_PROGRESS_REGISTRY = new Vector<>();
    //finished queue is filled when indexing is finished
    public static final LinkedBlockingQueue<DBBook> INDEXING_FINISHED_QUEUE = new LinkedBlockingQueue<>();
    // a queue for the executor
    private static final LinkedBlockingQueue<Runnable> EXECUTOR_QUEUE = new LinkedBlockingQueue<>();
    //executor core size 4 - max size 8 - keep alive 1 minute
    public static final Executor MY_EXECUTOR = new ThreadPoolExecutor(
            4, 8, 1, TimeUnit.MINUTES, EXECUTOR_QUEUE);
    public static boolean USE_IOS_WAY_FOR_BLR_CREATION = true;    // if false, use old way.

    /**
     * Weight stored on each paragraph; only verse paragraphs of scripture books are raised to the
     * higher value.
     */
    private static final int SCRIPTURE_BOOK_WEIGHT = 100;
    private static final int NON_SCRIPTURE_BOOK_WEIGHT = 50;

    /**
     * Used to fetch chapter data when a document is not encrypted.
     */
    private Book book;
    /**
     * "B" followed by the book ID; it is passed on as both the index database file path and the
     * book id carrier, and the same name is deleted by IndexerDbAsyncTask.removeIndexFilesForBook.
     */
    private String bookIndexFileName = null;
    private Context ctx;
    private DBBook cdBook;
    private List<DBDocument> documents;
    private boolean isScriptures = false;

    /**
     * Loads the book's documents at construction, so createIndex works on the document list as it
     * was at that moment; the new instance queues itself as its last step.
     */
    public IndexManager(String filePath, Context ctx, DBBook cdBook) {
        this.ctx = ctx;
        this.book = new Book(filePath);
        this.cdBook = cdBook;
        this.isScriptures = cdBook.isScriptures();
        this.bookIndexFileName = "B" + cdBook.getBookID();
        this.documents = DBDocument.findDocumentsForBook(this.cdBook.getBookID());
        DBDownloadingBookStages.setCurrentDownloadBookStage(this.cdBook, 4);
        addIndexTask(this); // queued for indexing
    }

    /**
     * The queue is an unbounded LinkedBlockingQueue, so put does not wait for space; if the thread
     * is interrupted, the task is only logged and not queued.
     */
    public static void addIndexTask(IndexManager task) {
        try {
            INDEXING_STARTING_QUEUE.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the documents into two index ranges; with 5 documents, task 1 gets indices 0 to 2
     * (count 3) and task 2 gets 3 to 4 (count 2). With 1 document, count2 is -1, so task 2's loop
     * end (1 + -1 = 0) is below its start and it indexes nothing.
     */
    public void createIndex() {
        int startidx1 = 0;
        int startidx2 = (documents.size() / 2) + 1;
        int count1 = (documents.size() / 2) + 1;  // document count for task 1
        int count2 = documents.size() - documents.size() / 2 - 1;  // document count for task 2
        // With no documents, nothing is started and no database write or finished event follows.
        if (documents.size() == 0) return;

        // A copy is shared by both tasks, so later changes to documents do not shift the ranges
        // they read.
        final ArrayList<DBDocument> docList = new ArrayList<DBDocument>(documents);

        final IndexerAsyncTaskParams asyncTaskParam1 = new IndexerAsyncTaskParams
                (docList,
                        startidx1,
                        count1);

        final IndexerAsyncTaskParams asyncTaskParam2 = new IndexerAsyncTaskParams
                (docList,
                        startidx2,
                        count2);

        final IndexerAsyncTask task1 = new IndexerAsyncTask(book, cdBook, isScriptures);
        final IndexerAsyncTask task2 = new IndexerAsyncTask(book, cdBook, isScriptures);

        MonitorAsyncTaskParams monitorAsyncTaskParams = new MonitorAsyncTaskParams(task1,
                task2,
                asyncTaskParam1,
                asyncTaskParam2);
        // The monitor is started before the indexers, so it is already polling their status when
        // they run.
        new MonitorAsyncTask(this)
                .executeOnExecutor(MY_EXECUTOR, monitorAsyncTaskParams);
        task1.execute(asyncTaskParam1);
        task2.execute(asyncTaskParam2);
    }

    /**
     * Pairs each indexer with its params so the monitor can poll the task's status and later read
     * the paragraphsList that task filled.
     */
    private class MonitorAsyncTaskParams {
        IndexerAsyncTaskParams param1;
        IndexerAsyncTaskParams param2;
        private IndexerAsyncTask task1;
        private IndexerAsyncTask task2;

        MonitorAsyncTaskParams(final IndexerAsyncTask task1,
                               final IndexerAsyncTask task2,
                               IndexerAsyncTaskParams asyncTaskParam1,
                               IndexerAsyncTaskParams asyncTaskParam2) {

            this.task1 = task1;
            this.task2 = task2;
            this.param1 = asyncTaskParam1;
            this.param2 = asyncTaskParam2;
        }

        IndexerAsyncTask getTask1() {
            return task1;
        }

        IndexerAsyncTask getTask2() {
            return task2;
        }

    }

    /**
     * startChapterNumber and numOfChapters are indices into docList; paragraphsList is filled by
     * the indexer and read afterwards by the monitor.
     */
    private class IndexerAsyncTaskParams {
        private ArrayList<DBDocument> docList;
        private int startChapterNumber;
        private int numOfChapters;
        ArrayList<DBSearchContent> paragraphsList = new ArrayList<>();

        IndexerAsyncTaskParams(ArrayList<DBDocument> docList, int startChapterNumber, int numberOfChapters) {
            this.docList = docList;
            this.startChapterNumber = startChapterNumber;
            this.numOfChapters = numberOfChapters;
        }
    }

    public DBBook getCdBook() {
        return cdBook;
    }

    /**
     * Matches by book ID in both the waiting queue and the in-progress registry, so a book counts
     * as indexing from the moment its IndexManager is constructed.
     */
    public static boolean isBookIndexing(int bookId) {
        for (IndexManager manager : INDEXING_STARTING_QUEUE) {
            if (manager.getCdBook().getBookID() == bookId) {
                return true;
            }
        }
        for (IndexManager manager : INDEXING_IN_PROGRESS_REGISTRY) {
            if (manager.getCdBook().getBookID() == bookId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isBookIndexing, this looks only at the in-progress registry, so a book that is still
     * queued returns false.
     */
    public static boolean checkIfIndexingIsInProgressForBook(int bookId) {
        if (INDEXING_IN_PROGRESS_REGISTRY != null) {
            for (int i = 0; i < INDEXING_IN_PROGRESS_REGISTRY.size(); i++) {
                if (INDEXING_IN_PROGRESS_REGISTRY.get(i).getCdBook().getBookID() == bookId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while any book is either queued or registered as in progress.
     */
    public static boolean isIndexingInProgress() {
        boolean starting = INDEXING_STARTING_QUEUE != null && INDEXING_STARTING_QUEUE.size() > 0;
        boolean inProgress = INDEXING_IN_PROGRESS_REGISTRY != null && INDEXING_IN_PROGRESS_REGISTRY.size() > 0;
        return starting || inProgress;
    }

    /**
     * Holds the IndexManager through a weak reference, so a pending monitor does not keep the
     * manager alive.
     */
    private static class MonitorAsyncTask extends AsyncTask<MonitorAsyncTaskParams, Integer, MonitorAsyncTaskParams> {
        private final WeakReference<IndexManager> indexManagerWeakReference;

        MonitorAsyncTask(IndexManager manager) {
            this.indexManagerWeakReference = new WeakReference<>(manager);
        }

        @Override
        protected MonitorAsyncTaskParams doInBackground(MonitorAsyncTaskParams... params) {
            // Keeps polling every 200 ms while neither task's status is FINISHED; an interrupt is
            // only logged, and polling continues.
            while (!(params[0].getTask1().getStatus() == AsyncTask.Status.FINISHED) && !(params[0].getTask2().getStatus() == AsyncTask.Status.FINISHED)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            // The same params object is passed to onPostExecute, which reads both paragraph lists
            // from it on the main thread.
            return params[0];
        }

        @Override
        protected void onPostExecute(MonitorAsyncTaskParams params) {

            super.onPostExecute(params);
            IndexManager manager = indexManagerWeakReference.get();
            // If the manager has been collected, the staging data, the epub and the index are all
            // left untouched.
            if (manager == null) {
                return;
            }
            // indexing is done, staging data is deleted
            DBDownloadingBookStages.deleteBookStagingData(manager.cdBook);

            // bookIndexFileName fills both the file path and the book id argument;
            // IndexerDbAsyncTask strips its first character to recover the numeric ID.
            final IndexerDbParams indexerDbParams1 = new IndexerDbParams(
                    manager.ctx,
                    manager.bookIndexFileName,
                    params.param1.paragraphsList,
                    manager.bookIndexFileName);

            final IndexerDbParams indexerDbParams2 = new IndexerDbParams(
                    manager.ctx,
                    manager.bookIndexFileName,
                    params.param2.paragraphsList,
                    manager.bookIndexFileName);

            // After indexing, the zip file is deleted from disk
            File zipFile = new File(BookshelfApp.getAppContext().getCacheDir(),manager.cdBook.getTitle() + ".epub");
            // The cached file is named from the book title plus ".epub"; a failed delete is only
            // logged, and indexing continues.
            if (!zipFile.delete()) {
                Log.i("Bookshelf", "Failed to delete zip file " + zipFile.getAbsolutePath());
            }

            // Both lists go to one task, so they are written in one locked pass with document
            // offsets that continue from the first list into the second.
            new IndexerDbAsyncTask().execute(indexerDbParams1, indexerDbParams2);

        }
    }

    /**
     * Parses a range of documents into DBSearchContent rows; each instance fills the
     * paragraphsList of the params it is executed with.
     */
    private static class IndexerAsyncTask extends AsyncTask<IndexerAsyncTaskParams, Integer, ArrayList<DBSearchContent>> {

        private final Book book;
        private final DBBook cdBook;
        private boolean isScriptures = false;

        IndexerAsyncTask(Book b, DBBook cdBook, boolean isScriptures) {
            this.book = b;
            this.cdBook = cdBook;
            this.isScriptures = isScriptures;
        }


        /**
         * Example: for a p that is the third p inside the second div directly under body, the
         * appended text is "div[1]|p[2]"; the indices count earlier siblings with the same name,
         * case-insensitively, starting at 0.
         */
        StringBuilder constructBlrIOSWay(Element el, StringBuilder blr) {
            // builds the blr the same way as the ios code:
            // every ancestor below body becomes name[index], the index counting
            // preceding siblings with the same name, joined by "|".
            Node parent = el.parentNode();
            StringBuilder blrInIosWay = new StringBuilder();
            while (parent != null && !parent.nodeName().equalsIgnoreCase("html") && !parent.nodeName().equalsIgnoreCase("body")) {
                Node grand = parent.parent();
                int idx = 0;
                for (Node n : grand.childNodes()) {
                    if (n == parent) {
                        break;
                    } else if (n.nodeName().equalsIgnoreCase(parent.nodeName())) {
                        idx++;
                    }
                }
                // Inserted at the front because the walk goes upward, which leaves the outermost
                // ancestor first in the path.
                blrInIosWay.insert(0, String.format(Locale.US, "%s%s%d%s", parent.nodeName(), "[", idx, "]|"));
                parent = grand;
            }

            blr.append(blrInIosWay.toString());

            // Now add the p element.
            int idx = 0;
            // Applies the same same-name sibling count to the element itself, which has no
            // trailing "|".
            for (Node n : el.parentNode().childNodes()) {
                if (n == el) {
                    break;
                } else if (n.nodeName().equalsIgnoreCase(el.nodeName())) {
                    idx++;
                }
            }
            blr.append(String.format(Locale.US, "%s%s%d%s", el.nodeName(), "[", idx, "]"));
            return blr;
        }

        /**
         * Reads one document, decrypting it when needed, and selects every p element at any depth
         * in document order. It adds a DBSearchContent to paragraphsList for each p whose cleaned
         * text is not empty, and returns all the selected elements, including the skipped ones.
         */
        Elements splitChapterToParagraphs(DBBook dbBook,
                                          Uri path, String docHref, String tocRef,
                                          ArrayList<DBSearchContent> paragraphsList, boolean encrypted) {

            // Fallback used if reading or parsing throws; its body holds no p element, so a failed
            // document adds no paragraphs.
            String h = "<html><head /><body>Failed to convert XHTML</body></html>";
            try {
                // Encrypted content is read from the document's file on disk by href; the path Uri
                // is used only for unencrypted content.
                if (encrypted) {
                    String content = EncryptionProvider.getInstance().generateSecretKey(null)
                            .decryptHtmlFileContent(DBDocument.getDocumentFullFileName(dbBook, docHref));
                    h = Jsoup.parse(content, "UTF-8").html();
                } else {
                    h = Jsoup.parse(this.book.fetch(path).getData(), "UTF-8", "").html();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Document annotatedHtmlDoc = Jsoup.parseBodyFragment(h);
            Elements paragraphElements = annotatedHtmlDoc.select("p");
            StringBuilder blr = new StringBuilder();
            // blr becomes the reference prefix for every paragraph of this document, starting with
            // the TOC reference when there is one.
            if (tocRef != null)
                blr.append(tocRef);
            for (int i = 0; i < paragraphElements.size(); i++) {
                String text = paragraphElements.get(i).text();
                text = text.replaceAll("[^\\w\\s]", ""); //todo this will break other languages using non (English alphabet + digits + white space) for words
                text = text.replaceAll("\uC2A0", "");

                // a single character without a numeric value is dropped
                if (text.length() == 1 && Character.getNumericValue(text.charAt(0)) == -1) {
                    text = "";
                }
                // Runs for the first p even when its text ends up empty, so the title and TOC
                // label are added to blr once and every later paragraph of the document shares
                // them.
                if (i == 0) {
                    //first paragraph: the reference starts with the book title and the chapter label
                    blr.append(cdBook.getTitle());
                    DBTOCItem tocItem = DBTOCItem.findTOCItemByContentInBook(cdBook.getBookID(), docHref);
                    if (tocItem != null) {
                        blr.append(" - ").append(tocItem.getLabel());
                    }
                }
                if (!text.equals("")) {
                    //add only paragraphs with some text left
                    DBSearchContent paragraph = new DBSearchContent();
                    paragraph.setDocumentID(docHref);
                    // i counts every p, including skipped ones, so offsets can have gaps;
                    // IndexerDbAsyncTask later overwrites them with a running counter.
                    paragraph.setDocumentOffset(i); //the offset inside this document
                    paragraph.setContent(text);
                    paragraph.setReference(tocRef);
                    paragraph.setWeight(NON_SCRIPTURE_BOOK_WEIGHT);
                    //blr in this form: bookid|document id|HTML|BODY|element path
                    StringBuilder tempBLR = new StringBuilder();
                    // Example result: "12|ch1.xhtml|HTML|BODY|div[0]|p[3]" with the iOS-style
                    // path, or "12|ch1.xhtml|HTML|BODY|P[3]" the old way.
                    tempBLR.append(cdBook.getBookID());
                    tempBLR.append("|").append(docHref);
                    tempBLR.append("|").append("HTML");
                    tempBLR.append("|").append("BODY");
                    tempBLR.append("|");
                    if (USE_IOS_WAY_FOR_BLR_CREATION) {
                        tempBLR = constructBlrIOSWay(paragraphElements.get(i), tempBLR);
                    } else {
                        // old way of creating blr
                        tempBLR.append("P[").append(i).append("]");
                    }
                    paragraph.setBlr(tempBLR.toString());
                    // A fresh copy per paragraph keeps a verse suffix from carrying over to the
                    // next paragraph.
                    StringBuilder paragraphReferenceBuilder = new StringBuilder(blr.toString());
                    // Only in scripture books, from the third p on, and only when the class
                    // attribute equals "verse" ignoring case; for i = 5 the reference gets ":4". A
                    // missing class attribute reads as an empty string in jsoup, so it does not
                    // match.
                    if (isScriptures && i > 1 && paragraphElements.get(i).attributes().get("class").equalsIgnoreCase("verse")) {
                        paragraphReferenceBuilder.append(":").append((i - 1));
                        paragraph.setWeight(SCRIPTURE_BOOK_WEIGHT);
                    }
                    paragraph.setReference(paragraphReferenceBuilder.toString());
                    paragraphsList.add(paragraph);
                }
            }
            return paragraphElements;
        }

        @Override
        protected ArrayList<DBSearchContent> doInBackground(IndexerAsyncTaskParams... params) {
            {

                final ArrayList<DBDocument> docList = params[0].docList;
                int startChapterNumber = params[0].startChapterNumber;
                final int endChapter = startChapterNumber + params[0].numOfChapters;
                // bookPath is the second-to-last path segment, for example "b" for "a/b/c.opf".
                String path = this.cdBook.getMetadataPath();
                String[] tokens = path.split("/");
                String bookPath = tokens[tokens.length - 2];
                for (int i = startChapterNumber; i < endChapter; i++) {
                    //if encrypt content is true we need to decrypt content
                    boolean encryptContent = false;
                    DBBook dbBook;
                    // Encryption is decided per document by looking up that document's own book.
                    if (docList != null && docList.get(i) != null) {
                        dbBook = DBBook.findBookByBookID(docList.get(i).getBookID());
                        if (dbBook != null && dbBook.isEncryptContent()) {
                            encryptContent = true;
                        }

                    }

                    // Builds the Uri from the book folder and the document href; it is used only
                    // for unencrypted documents.
                    Uri uri = Uri.parse("http://localhost:1025/" + bookPath + "/" + docList.get(i).getHref());

                    // Index document
                    splitChapterToParagraphs(this.cdBook,
                            uri,
                            docList.get(i).getHref(),
                            docList.get(i).getReference(),
                            params[0].paragraphsList,
                            encryptContent);
                    // Progress is published at indices 0, 10, 20 and so on; onProgressUpdate only
                    // calls super.
                    if (i % 10 == 0)
                        this.publishProgress(i);

                }
                // Returns the list held by the params, which is the same list the monitor later
                // passes to the database writer.
                return params[0].paragraphsList;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The result is not used here; the monitor reads it through the params instead.
         */
        @Override
        protected void onPostExecute(ArrayList<DBSearchContent> strings) {

            super.onPostExecute(strings);
        }
    }


}
