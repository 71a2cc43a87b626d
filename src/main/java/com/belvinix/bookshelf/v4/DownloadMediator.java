/*
 * Tracks e-book download progress in a shared static map and turns download state changes into
 * events on the default EventBus. evtEBookDownloadHandler records progress per book id and posts
 * queued, failed and downloaded events. A queued event reaches the nested BookDownloadProvider,
 * which starts the download service with a new DownloadMediator as the callback. Loading the class
 * runs a static block that registers the provider on the bus, and loadClass exists to trigger that
 * load.
 */
package com.belvinix.bookshelf.v4;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.download.DownloadEBookInterface;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.EvtLoadScriptures;
import com.torvotro.bookshelf.events.v4.EvtBookDownloadFailed;
import com.torvotro.bookshelf.events.v4.EvtBookDownloadQueued;
import com.torvotro.bookshelf.events.v4.EvtEBookDownloaded;
import com.torvotro.bookshelf.events.v4.EvtStartBookIndexing;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tracks book download progress and relays download state changes as events.
 */
@SuppressWarnings("unused")
public final class DownloadMediator implements DownloadEBookInterface  {

	private static final String MEDIATOR_TAG = DownloadMediator.class.getSimpleName();

	/**
	 * Drops the book's progress entry and posts EvtBookDownloadFailed; the toast goes through a
	 * main-looper Handler, so this callback may run on any thread.
	 */
	@Override
	public void onEBookDownloadFailure(Exception ex, DBBook book, Object downloadDescription) {
		if (booksDownloadProgressMap != null) {
			booksDownloadProgressMap.remove(book.getBookID());
		}
		EventBus.getDefault().post(new EvtBookDownloadFailed(book.getBookID()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(BookshelfApp.getAppContext(), "download FAILED...", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onEBookDownloadSuccess(DBBook savedBook, Object downloadDescription) {
	}

	/**
	 * Percent complete per book id, from 0 to 100; an entry exists from QUEUED until a finish or
	 * failure removes it.
	 */
	public static final Map<Integer, Integer> booksDownloadProgressMap = new TreeMap<>();

	public static class BookDownloadProvider {
		private static BookDownloadProvider instance;
		public static BookDownloadProvider getInstance() {
			if (instance == null) {
				instance = new BookDownloadProvider();
			}
			return instance;
		}
		/**
		 * Registers only once, because greenrobot EventBus throws when the same subscriber is
		 * registered twice.
		 */
		public void registerForEvents() {
			if (instance != null && !EventBus.getDefault().isRegistered(instance)) {
				EventBus.getDefault().register(instance);
			}
		}
		/**
		 * onEventMainThread runs on the UI thread, so the service starts there whatever thread
		 * posted the queued event.
		 */
		public void onEventMainThread(EvtBookDownloadQueued evtBookDownloadQueued) {
			DBBookDownloadService.startActionDownload(BookshelfApp.getAppContext(), evtBookDownloadQueued.getBook(), "bookId", new DownloadMediator());
		}

		public void onEvent(EvtLoadScriptures event) {
			DBBook book = DBBook.findBookByBookID(DBBook.SCRIPTURES_ID_EN);
			if(book != null) {
				// The bundled archive is copied from assets into the cache directory only when it
				// is not already there; the book is then handed to the download executor.
				String filePath = BookshelfApp.getAppContext().getCacheDir() + "/scriptures.zip";
				File loadedScriptures = new File(filePath);
				if(!loadedScriptures.exists()) {
					BookshelfApp.copyFileFromAssets(BookshelfApp.getAppContext().getResources().getAssets(), "scriptures.zip",
							BookshelfApp.getAppContext().getCacheDir() + "/");
				}
				DownloadEBookExecutorService.getInstance().downloadEBook(book, null, new DownloadMediator(), 1);
			}
		}
	}

	static {
		BookDownloadProvider.getInstance().registerForEvents();
	}

	public static void evtEBookDownloadHandler(final EvtEBookDownload event) {
		switch (event.state) {
		case QUEUED:
			booksDownloadProgressMap.put(event.book.getBookID(), 0);
			EventBus.getDefault().post(new EvtBookDownloadQueued(event.book));
			break;
		case PROGRESS:
			// Progress is a fraction: 0.42 stores 42 only if the book already has an entry and 42
			// is higher than the stored value, so a later 0.30 leaves 42 in place; any value of 1
			// or more stores 100 even when there is no entry.
			if (event.progress < 1) {
				if (booksDownloadProgressMap.get(event.book.getBookID()) != null) {
					if ((int)(event.progress*100) > booksDownloadProgressMap.get(event.book.getBookID())) {
						booksDownloadProgressMap.put(event.book.getBookID(), (int)(event.progress*100));
					}
				}
			} else {
				booksDownloadProgressMap.put(event.book.getBookID(), 100);
			}
			break;
		case FINISHED:
			EventBus.getDefault().post(new EvtStartBookIndexing(event.book));
			if (booksDownloadProgressMap != null) {
				booksDownloadProgressMap.remove(event.book.getBookID());
			}
            // Posted through the main looper, so EvtEBookDownloaded arrives later on the UI
            // thread, after indexing has been requested and the entry removed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {public void run() { EventBus.getDefault().post(new EvtEBookDownloaded(event.book)); }});
            break;
		case FAILED:
			if (booksDownloadProgressMap != null) {
				booksDownloadProgressMap.remove(event.book.getBookID());
			}
			EventBus.getDefault().post(new EvtBookDownloadFailed(event.book.getBookID()));
			break;
		}
	}

	public static void loadClass() {
		Log.i("loaded class...", MEDIATOR_TAG);
	}
}
