package com.torvotro.bookshelf.documents.ebooks.paginator;

import android.app.Activity;
import android.graphics.Rect;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.documents.ebooks.EBookPostLoadHandler;
import com.torvotro.bookshelf.events.EvtPaginationEvent;
import com.torvotro.bookshelf.events.v4.EvtPaginationOperationRemoved;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A process-wide singleton that queues pagination operations on one worker thread. An operation
 * stays in the list from paginateEBook until its finished, failed or cancelled callback removes
 * it.
 */
public class PaginatorService implements PaginatorOperationInterface {

	/**
	 * The singleton instance of this class.
	 */
	public static final PaginatorService gInstance = new PaginatorService();

	/**
	 * Number of simultaneous operations that we can do at once. Values greater than 1 would need serious review.
	 */
	private static final int MAXTHREADS = 1;

	/**
	 * The specialized executor to use for performing pagination operations.
	 */
	private ExecutorService mExecutor;

	/**
	 * The collection of operations currently being performed.
	 */
	private Vector<PaginatorOperation> operations;

	/**
	 * Gets the singleton intance of this class.
	 *
	 * @return The singleton instance.
	 */
	public static PaginatorService getInstance() {
		return gInstance;
	}

	private boolean mPaused = false;


	/**
	 * Constructs a new instance of the PaginatorService class.
	 */
	private PaginatorService() {

		// One thread, so operations run one after another in submission order.
		mExecutor = Executors.newFixedThreadPool(MAXTHREADS);
		operations = new Vector<PaginatorOperation>();
	}





	/**
	 * Blocks the caller for up to 120 seconds. shutdownNow interrupts the running operation, which
	 * then reports failure. The executor is never recreated, so later submissions are rejected.
	 */
	public void shutdownService() {
		mExecutor.shutdown();

		try {
			// Wait a while for existing tasks to terminate
			if (!mExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
				mExecutor.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!mExecutor.awaitTermination(60, TimeUnit.SECONDS))
					System.err.println("Pool did not terminate");
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			ie.printStackTrace();
			mExecutor.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	public void pause() {
		mPaused = true;

	}

	/**
	 * Submits every operation still in the list that was not already submitted before the pause.
	 */
	public void resume() {
		mPaused = false;

		for (PaginatorOperation op : new Vector<PaginatorOperation>(operations)) {
			if (op.mFuture == null) {
				op.mFuture = mExecutor.submit(op);
			}
		}

	}

	/**
	 * Paginates the specified book using the specified activity.
	 *
	 * @param activity        The Activity to do the pagination within.
	 * @param book            The book to be paginated.
	 * @param userData        Additional data to associate with the operation. Gets passed along to callbacks specifying operation status.
	 * @param pageRect        The rectangle to paginate into.
	 * @param eBookPostLoader The post load handler of the ebook.
	 */
	public void paginateEBook(Activity activity, DBBook book, Object userData, Rect pageRect, EBookPostLoadHandler eBookPostLoader) {

		PaginatorOperation paginatorOperation = new PaginatorOperation(activity, book, userData, pageRect, this);
		EventBus.getDefault().post(new EvtPaginationEvent(paginatorOperation, EvtPaginationEvent.PaginationStatus.QUEUED));
		this.operations.add(paginatorOperation);

		//if this is paused, the operation is submitted later by the resume() method
		if (!mPaused) {
			paginatorOperation.mFuture = mExecutor.submit(paginatorOperation);
		}
	}

	/**
	 * Determines whether or not pagination is being performed on the specified book.
	 *
	 * @param book The book to check pagination status for.
	 * @return true if pagination is occurring, otherwise false.
	 */
	public synchronized boolean isBookPaginating(DBBook book) {
		boolean result = false;

		for (PaginatorOperation operation : new Vector<PaginatorOperation>(operations)) {
			if (operation.getBook().getBookID() == book.getBookID()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Cancels pagination for the specified book if pagination was in progress.
	 *
	 * @param book The book for which pagination should be cancelled.
	 */
	public void cancelBookPaginating(DBBook book) {
		// Only the first operation for the book is flagged. The flag is read between documents, so
		// a running operation stops after its current document's wait.
		for (PaginatorOperation operation : new Vector<PaginatorOperation>(operations)) {
			if (operation.getBook().getBookID() == book.getBookID()) {
				operation.cancelPagination();
				break;
			}
		}
	}

	/**
	 * Cancels pagination of all books that may be in the process of being paginated.
	 */
	public void cancelAllPaginating() {
		for (PaginatorOperation o : new Vector<PaginatorOperation>(operations)) {
			o.cancelPagination();
		}
	}


	/**
	 * Called when a pagination operation has finished.
	 *
	 * @param operation The operation that finished.
	 */
	@Override
	public void OperationFinished(PaginatorOperation operation) {
		operations.remove(operation);
		EventBus.getDefault().post(new EvtPaginationOperationRemoved());

	}

	/**
	 * Called when a pagination operation has failed to complete.
	 *
	 * @param operation The operation that failed.
	 * @param exception The details of the failure.
	 */
	@Override
	public void OperationFailed(PaginatorOperation operation, Exception exception) {
		// Flags the first operation for this book, which may be this one, then removes this
		// operation.
		this.cancelBookPaginating(operation.getBook());
		this.operations.remove(operation);
		EventBus.getDefault().post(new EvtPaginationOperationRemoved());

	}

	/**
	 * Called when a pagination operation has been cancelled. This happens at the request of an outside force.
	 *
	 * @param operation The operation that was cancelled.
	 */
	@Override
	public void OperationCancelled(PaginatorOperation operation) {
		this.cancelBookPaginating(operation.getBook());
		// Unlike the finished and failed callbacks, this posts no EvtPaginationOperationRemoved.
		this.operations.remove(operation);
	}

	/**
	 * Parses a pagination response and appends the resulting pages to the host of the handler.
	 */
	public void processJavascriptResults(EBookPostLoadHandler host, String result) {

		if (result == null || result.length() <= 0) {
			return;
		}

		final String[] pageinfo = result.split("\\\n");

		if (pageinfo != null && pageinfo.length != 0) {

			// Same format as processJavascriptResultsNew: the first line is the number of range
			// lines to read. Here positions keep their fractions, and page indexes restart at 0 on
			// every call while pages are appended to the existing list.
			int counter = Integer.valueOf(pageinfo[0]).intValue();

			int pagecounter = 0;
			for (int ii = 1; ii <= counter; ii++) {
				String tt = pageinfo[ii].toString();
				String[] painfo2 = tt.split(":");

				if(painfo2!=null && painfo2.length==2){
					float startpos = BookshelfApp.convertPixelsToDP(Float.valueOf(painfo2[0]));
					float endpos = BookshelfApp.convertPixelsToDP(Float.valueOf(painfo2[1]));


					EBookPageInfo pageinfoobj = new EBookPageInfo(host.host.mDocument.getIdentifier(), pagecounter, startpos, endpos);

					if (host.host.getmPages() == null){
						host.host.setmPages(new Vector<EBookPageInfo>());
					}

					host.host.getmPages().add(pageinfoobj);
					pagecounter++;
				}

			}
		}


	}

    public int getPaginatingBooksCount() {
        return  (operations==null)?0:operations.size();
    }

	/**
	 * Called when a pagination operation has started.
	 *
	 * @param operation The operation that started.
	 */
	@Override
	public void OperationStarted(PaginatorOperation operation) {
	}
}
