/*
 * Runs ebook downloads through a singleton whose thread pool is sized from the device's CPU cores.
 * Each request becomes an EBookDownloadRunnable, tracked in the shared operations vector. A web
 * request checks that the stored book is archived, downloads the epub into memory while posting
 * progress, and writes it to the cache directory. An assets request unpacks the bundled English
 * scriptures instead. Both then go through handleDownloadedBook, which extracts the zip, documents
 * and table of contents while recording download stages. postHandleDownloadedBook finishes by
 * updating the record, calling back, posting a FINISHED event and removing the runnable; any
 * exception instead gives the failure callback, a FAILED event and removal.
 */
package com.torvotro.bookshelf.download;

import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDownloadingBookStages;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.services.FileUnzipper;
import com.torvotro.bookshelf.services.book.metadata.DocExtractor;
import com.torvotro.bookshelf.services.book.metadata.TocExtractor;
import com.torvotro.bookshelf.services.book.metadata.ZipExtractor;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.v4.MainActivity4;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadEBookExecutorService {
	private final static DownloadEBookExecutorService gInstance = new DownloadEBookExecutorService();
	/**
	 * Reassigned in the constructor from the CPU-core scaling call, and reset to 1 if that call
	 * throws.
	 */
	private static int MAX_SIMULTANEOUS_DOWNLOAD_THREADS = 1;
	private final ExecutorService mExecutor;
	private final Vector<EBookDownloadRunnable> operations;
	private boolean mPaused;
	/**
	 * Size in bytes of the buffer handed to ZipExtractor for each extraction.
	 */
	private final int unzipBufferLen = 1024000;
	private final int downloadBufferLen = 1024000;
	/**
	 * These two values select the branch taken in run.
	 */
	public static final int DOWNLOAD_LOCATION_PRIMARY_WEB_SITE = 0;
	public static final int DOWNLOAD_LOCATION_APK_ASSETS = 1;
	public static DownloadEBookExecutorService getInstance() {
		return gInstance;
	}
	private DownloadEBookExecutorService() {
		try{
			MAX_SIMULTANEOUS_DOWNLOAD_THREADS = BookshelfApp.calculateScaleFactorBasedOnCpuCores(2, 0);
		}catch(Exception ex)
		{
			MAX_SIMULTANEOUS_DOWNLOAD_THREADS = 1;
			ex.printStackTrace();
		}
		mExecutor = Executors.newFixedThreadPool(MAX_SIMULTANEOUS_DOWNLOAD_THREADS);
		operations = new Vector<EBookDownloadRunnable>();
		mPaused = false;
	}
	public int downloadCount() {
		return operations.size();
	}
	/**
	 * Download the book asynchronously 
	 * @param book
	 * @param completion
	 * @param userData This will be passed back to the completion listener when the download has completed (success or failure)
	 */
	public void downloadEBook( DBBook book,Object userData, DownloadEBookInterface completion, int downloadLocation ) {
		// While mPaused is set, the runnable is tracked but not submitted, so it counts in
		// downloadCount and isBookDownloading without running.
		EBookDownloadRunnable bookRunnable = new EBookDownloadRunnable(book,userData,completion,downloadLocation);
		synchronized (operations) {
			operations.add(bookRunnable);
		}
		if( !mPaused )
			bookRunnable.future = mExecutor.submit(bookRunnable);
	}
	public boolean isBookDownloading(DBBook book)
	{
		// Holding the vector's monitor keeps add and remove out during iteration, since Vector's
		// methods lock the same object.
		synchronized (operations) {
			for (Iterator<EBookDownloadRunnable> iter = operations.iterator(); iter.hasNext();) {
				EBookDownloadRunnable runnable = iter.next();
				if( runnable.book != null && book != null) 
					if( runnable.book.getBookID() == book.getBookID() )
						return true;
			}
		}
		return false;
	}	
	public class EBookDownloadRunnable implements Runnable {
		final DBBook book;
		final Object userData;
		final DownloadEBookInterface completion;
		final int downloadLocation;
		/** the future for the worker thread*/
		public Future future;
		
		public EBookDownloadRunnable( DBBook book,Object userData,DownloadEBookInterface completion, int downloadLocation) {
			this.book = book;
			this.userData = userData;
			this.completion = completion;
			future = null;
			this.downloadLocation = downloadLocation;
		}
		public void run() {
			try {
				// A web download runs only when the stored record exists and is still archived;
				// otherwise it is reported as failed.
				if (downloadLocation == DOWNLOAD_LOCATION_PRIMARY_WEB_SITE) {
					// The stored record is reloaded by id, so the archived check uses the database
					// state rather than the passed-in object.
					DBBook dbBook = DBBook.findBookByBookID(book.getBookID());
					if (dbBook != null) {
						if (dbBook.isArchived()) {
							downloadBook();
							handleDownloadedBook();
						} else {
							throw new Exception("Book is no longer archived: " + book.getBookID());
						}
					} else {
						throw new Exception("Book record not found: " + book.getBookID());
					}
				} else if (downloadLocation == DOWNLOAD_LOCATION_APK_ASSETS) {
					// Only the archived English scriptures book is handled from assets. For
					// anything else, run returns without calling completion or posting an event.
					if (book.getBookID() == DBBook.SCRIPTURES_ID_EN) {
						if (book.isArchived()) {
							prepareEnglishScripturesFiles(book);
							handleDownloadedBook();
						}
					}
				}
			} catch(final Exception ex) {
				ex.printStackTrace();

				// The order on failure is listener callback, then FAILED event with progress 0.0,
				// then removal from operations.
				completion.onEBookDownloadFailure(ex, book, userData);
				EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.FAILED, 0.0));
				operations.remove(this);
			}
		}
		
		private void downloadBook()
				throws Exception {
			// Unlike the manifest service, this login does not check the logged-out setting. Its
			// exceptions propagate to run's catch.
			if(Server.getInstance().getHash() == null) {
			Server.getInstance().login(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword(), null,false,false);
			}
			URL checkUrl = new URL(book.getUrl()); 
			HttpURLConnection connection = (HttpURLConnection)checkUrl.openConnection();
			InputStream inputStream = null;
			BufferedOutputStream writer = null;
			try {
			// The session hash travels in the X-AUTH-TOKEN request header.
			connection.setRequestProperty("X-AUTH-TOKEN", Server.getInstance().getHash());
			inputStream = connection.getInputStream();
			// getContentLength returns -1 when the length is unknown; the buffer then starts
			// at its default size and no progress is posted.
			int contentLength = connection.getContentLength();
			ByteArrayOutputStream outputStream = contentLength > 0 ? new ByteArrayOutputStream( contentLength ) : new ByteArrayOutputStream();
			int totalBytesRead=0;
			int bytesReadThisRead = 0;
			int defaultBufferInt = 1024000;
			// Each read fills at most 1024000 bytes; the whole book accumulates in memory before
			// anything is written.
			byte[] buffer = new byte[defaultBufferInt]; 
			
			for(bytesReadThisRead = inputStream.read(buffer); bytesReadThisRead != -1; bytesReadThisRead = inputStream.read(buffer))
			{
				outputStream.write(buffer,0,bytesReadThisRead);
				totalBytesRead += bytesReadThisRead;
				// Download progress fills only the first quarter of the bar. For example, 500000
				// of 2000000 bytes posts 0.25 × 0.25 = 0.0625.
				if (contentLength > 0)
					EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, (double) totalBytesRead / contentLength * 0.25));
			}
			File cacheDir = BookshelfApp.getAppContext().getCacheDir();
			// The epub file name is the book title plus ".epub", placed in the app cache
			// directory.
			File outputFile = new File(cacheDir, book.getTitle() + ".epub");
			// A title such as "../x" resolves outside the cache directory and is rejected before
			// any file is opened.
			if (!isInsideDirectory(cacheDir, outputFile)) {
				inputStream.close();
				throw new Exception("Invalid book file name: " + book.getTitle());
			}
			writer = new BufferedOutputStream(new FileOutputStream(outputFile));
			Thread.yield();
			writer.write(outputStream.toByteArray());
			writer.flush();
			writer.close();
			inputStream.close();
			} finally {
				closeQuietly(writer);
				closeQuietly(inputStream);
				connection.disconnect();
			}
		}

		private void closeQuietly(java.io.Closeable closeable) {
			if (closeable == null)
				return;
			try {
				closeable.close();
			} catch (java.io.IOException ignored) {
			}
		}

		private boolean isInsideDirectory(File directory, File file) throws java.io.IOException {
			String basePath = directory.getCanonicalPath();
			// The trailing separator stops sibling prefixes from matching. For example,
			// "/data/cache" becomes "/data/cache/", so "/data/cacheX/a.epub" is rejected.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}

		private void handleDownloadedBook()
				throws Exception {
			// Books other than the English scriptures take the global SD-card setting unless their
			// own setting has priority. The priority flag is then cleared, so it applies to this
			// download only.
			if(book.getBookID() != DBBook.SCRIPTURES_ID_EN)
			{
				if(book.isBookSettingForSDCardHasPriorityOverGlobalSettingForSDCard() == false)
					book.setStoreOnExternalSDCard(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
				
				book.setBookSettingForSDCardHasPriorityOverGlobalSettingForSDCard(false);
			}
			// The local path must be set before extraction, since ZipExtractor is built from this
			// book.
			String localFileName = BookshelfApp.getPathForBook(book);
			book.setLocalFileName(localFileName);
			
			Thread.sleep(200);
			if(book.getBookID() != DBBook.SCRIPTURES_ID_EN)
			{
				if(book.isArchived())
					DBDownloadingBookStages.setCurrentDownloadBookStage(book,2);
			}
			byte[] file_data = new byte[unzipBufferLen];
			ZipExtractor zipExtractor = new ZipExtractor(book,file_data);
			
			zipExtractor.prepareDeviceFileSystemForEpubUnzipping().extractZip();
			Thread.sleep(200);
			// The archived scriptures book records stages 1 to 4 back to back and then deletes its
			// staging data. It also marks preloaded books finished and removes the scriptures epub
			// from the cache.
			if(book.getBookID() == DBBook.SCRIPTURES_ID_EN && book.isArchived())
			{
				
				DocExtractor docExtractor = new DocExtractor(book);
				docExtractor.extractMetadataPath();
				DBDownloadingBookStages.setCurrentDownloadBookStage(book,1);
				DBDownloadingBookStages.setCurrentDownloadBookStage(book,2);
				DBDownloadingBookStages.setCurrentDownloadBookStage(book,3);
				DBDownloadingBookStages.setCurrentDownloadBookStage(book,4);
				DBDownloadingBookStages.deleteBookStagingData(book);
				
				AppSettings.getInstance().setPreLoadedBooksFinished(true);
				String assetEpubFileLocation = BookshelfApp.getAppContext().getCacheDir() + "/" + "The Standard Works.epub";
				BookshelfApp.deleteFileA(assetEpubFileLocation);
				postHandleDownloadedBook();
			}
			else
			{
				// Encryption follows price: 0.99 gives true, while 0.0 gives false.
				book.setEncryptContent(book.getPrice() > 0.0F ? true : false);
				book.update();
				TocExtractor tocExtractor = new TocExtractor(book);
				// The TOC file name is found first because extractDocs takes it as input;
				// extractToc runs only after stage 3 is recorded.
				String tocFileName = tocExtractor.extractEpubVer3TocFileName();
				DocExtractor docExtractor = new DocExtractor(book);
				docExtractor.extractDocs(tocFileName);
				DBDownloadingBookStages.setCurrentDownloadBookStage(book, 3);
				tocExtractor.extractToc();
				
					
					// This else branch is reached by every book except the archived scriptures
					// one. The scriptures book arrives here only when not archived and is then
					// stored unencrypted.
					if(book.getBookID() != DBBook.SCRIPTURES_ID_EN)
					{
						postHandleDownloadedBook();
					}
					else
					{
						book.setEncryptContent(false);
						book.update();
						postHandleDownloadedBook();
					}
			}

		}

		private void postHandleDownloadedBook()
				throws Exception {
			// Completion happens only when the stored record exists: favorite copied, stage 4,
			// update, success callback, FINISHED event, notification, removal. Otherwise the
			// download is reported as failed.
			book.setArchived(false);
			DBBook dbBook = DBBook.findBookByBookID(book.getBookID());
			if (dbBook != null) {
				book.setFavorite(dbBook.isFavorite());
				// Stage 4 is recorded against the reloaded record, while the favorite flag is
				// copied from it onto the book being saved.
				DBDownloadingBookStages.setCurrentDownloadBookStage(dbBook, 4);
				book.update();
				completion.onEBookDownloadSuccess(book, userData);
				Thread.sleep(100);
				EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.FINISHED, 1.0));
				MainActivity4.getmController().createDownloadNotification(book);
				operations.remove(this);
			} else {
				throw new Exception("Book record not found: " + book.getBookID());
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////preload english scripture assets/////////////////////////
	///////////////////////Starts/////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	private static void prepareEnglishScripturesFiles(DBBook book) {
		// Unpacking runs only when the target books folder is missing. It unzips scriptures.zip
		// inside the cache, deletes the zip, copies the folder to the user books path and deletes
		// the cache copy, posting progress 0.30, 0.60 and 1.0 along the way.
		if (!new File(BookshelfApp.getUserPath() + "books/" + "B2934").exists()) {
			Log.i("Unzipping", "in prepareEnglishScripturesFiles");
			EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.30));
			FileUnzipper fileUnzipper = new FileUnzipper();
			fileUnzipper.unzip(BookshelfApp.getAppContext().getCacheDir() + "/" + "scriptures.zip", BookshelfApp.getAppContext().getCacheDir() + "/");
			Log.i("Unzipping", "in prepareEnglishScripturesFiles - B2934 unzipped");
			BookshelfApp.deleteFileA(BookshelfApp.getAppContext().getCacheDir() + "/scriptures.zip");
			EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.60));
			BookshelfApp.copyFile(BookshelfApp.getAppContext().getCacheDir() + "/B2934", BookshelfApp.getUserPath() + "books/" + "B2934");
			BookshelfApp.deleteFileA(BookshelfApp.getAppContext().getCacheDir() + "/B2934");
			EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 1.0));
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////preload english scripture assets/////////////////////////
	///////////////////////ends///////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
}
