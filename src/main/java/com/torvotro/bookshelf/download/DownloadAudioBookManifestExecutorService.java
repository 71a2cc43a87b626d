/*
 * Runs audiobook manifest downloads one at a time through a singleton that owns a single-thread
 * pool. downloadAudioBookManifest wraps each request in a runnable and adds it to the shared
 * operations vector before submitting it. The runnable stays there until its run ends, and
 * isBookDownloading and downloadCount read that vector. On the worker thread, run logs in if
 * needed and fetches the manifest JSON. It stores each chapter as a DBAudioManifestItem and each
 * of the chapter's files as a DBAudioFiles row, then reports success or failure to the listener.
 */
package com.torvotro.bookshelf.download;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadAudioBookManifestExecutorService {
	public static final DownloadAudioBookManifestExecutorService gInstance = new DownloadAudioBookManifestExecutorService();
	/**
	 * With one thread, queued manifests are fetched one after another in submission order, because
	 * a fixed pool takes tasks from its queue first in, first out.
	 */
	public static final int MAX_SIMULTANEOUS_DOWNLOAD_THREADS = 1;
	public static DownloadAudioBookManifestExecutorService getInstance() {
		return gInstance;
	}
	private ExecutorService mExecutor;
	private Vector<DownloadAudioBookManifestRunnable> operations;
	private DownloadAudioBookManifestExecutorService() {
		mExecutor = Executors.newFixedThreadPool(MAX_SIMULTANEOUS_DOWNLOAD_THREADS);
			operations = new Vector<DownloadAudioBookManifestRunnable>();
	}
	/**
	 * Test to see if the given audioBook is currently downloading the manifest.
	 */
	public boolean isBookDownloading(DBAudioBook audioBook)
	{
		// Vector's own add and remove lock this same monitor, so holding it keeps other threads
		// from changing the list while it is iterated.
		synchronized (operations) {
			for (Iterator<DownloadAudioBookManifestRunnable> iter = operations.iterator(); iter.hasNext();) {
				DownloadAudioBookManifestRunnable runnable = iter.next();
				// A null book on either side never matches, so a null argument always yields
				// false.
				if( runnable.audioBook != null && audioBook != null )
					if( runnable.audioBook.getMediaId() == audioBook.getMediaId() )
						return true;
			}
		}
		return false;
	}
	/**
	 * Download the audio book manifest asynchronously
	 * @param audioBook
	 * @param completion
	 * @param userData This will be passed back to the completion listener when the download has completed (success or failure)
	 */
	public void downloadAudioBookManifest( DBAudioBook audioBook, DownloadAudioBookManifestInterface completion, Object userData ) {
		// The runnable is added to operations before it is submitted, so isBookDownloading reports
		// true from this call on, including while the task is still queued.
		DownloadAudioBookManifestRunnable bookRunnable = new DownloadAudioBookManifestRunnable(audioBook,completion,userData);
		synchronized (operations) {
			operations.add(bookRunnable);
		}
		// The future is assigned only after submit returns, so the worker may already be running
		// before this field is set.
		bookRunnable.future = mExecutor.submit(bookRunnable);
	}
	public int downloadCount() {
		return operations.size();
	}
	private class DownloadAudioBookManifestRunnable implements Runnable {
		DBAudioBook audioBook;
		/** the listener for this request*/
		private DownloadAudioBookManifestInterface completion;
		/** A copy of the param passed to downloadAudioBookManifest. It's used by the caller to keep track of individual requests*/
		private Object userData;
		/** the future for the worker thread*/
		public Future future;
		public DownloadAudioBookManifestRunnable( DBAudioBook audioBook, DownloadAudioBookManifestInterface completion, Object userData ) {
			this.audioBook = audioBook;
			this.completion = completion;
			this.userData = userData;
			future = null;
		}
		public void run() {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			// Login is attempted only when there is no session hash and the user has not logged
			// out. A failed login is only printed; the hash check below then decides whether to
			// fetch or report failure.
			if(Server.getInstance().getHash() == null && !AppSettings.getInstance().isUserLogOut()) {
				try {
					Server.getInstance().login(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword(), null,false,false);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
				if (Server.getInstance().getHash() != null) {

					// For media id 12 and sku "A" the path is the server URI followed by
					// "media/12/A/manifest".
					String serverPath = HttpClient.getServerURI() + "media/" + audioBook.getMediaId() + "/" + audioBook.getSku() + "/manifest";
					try {
					String json = Server.SendHttpGET(serverPath, Server.getInstance().getHash());
					JSONObject obj = new JSONObject(json);
					// getBoolean throws if "success" is absent, which lands in the catch and
					// reports failure.
					boolean success = obj.getBoolean("success");
					if (success) {
						JSONObject manifest = obj.optJSONObject("manifest");
						int mediaId = manifest.optInt("media_id");
						// optJSONObject and optJSONArray return null when a key is missing. The
						// following dereference then throws, and the catch turns that into a
						// failure callback.
						JSONArray chapterArray = manifest.optJSONArray("chapters");
						for (int i = 0; i < chapterArray.length(); i++) {
							DBAudioManifestItem manifestItem = new DBAudioManifestItem();
							manifestItem.setMediaId(mediaId);
							JSONObject chapterObj = chapterArray.optJSONObject(i);
							manifestItem.setName(chapterObj.optString("name"));
							manifestItem.setTotalSeconds(chapterObj.optInt("length"));
							manifestItem.update();
							// The id set by update() becomes the foreign key of the file rows, so
							// a chapter left with id 0 gets no files stored.
							if (manifestItem.getId() != 0) {
								JSONArray filesArray = chapterObj.optJSONArray("files");
								for (int j = 0; j < filesArray.length(); j++) {
									DBAudioFiles audioFileItem = new DBAudioFiles();
									JSONObject fileObj = filesArray.optJSONObject(j);
									audioFileItem.setManifestItemId(manifestItem.getId());
									audioFileItem.setFileName(fileObj.optString("file_name"));
									audioFileItem.setFileURL(fileObj.optString("file_url"));
									audioFileItem.setTotalSize(fileObj.optInt("size"));
									audioFileItem.setTotalLength(fileObj.optInt("length"));
									audioFileItem.setCodec(fileObj.optString("codec"));
									// File order is the file's index within its chapter's files
									// array, starting at 0.
									audioFileItem.setFileOrder(j);
									audioFileItem.update();
								}
							}
						}
						completion.onAudioBookManifestDownloadSuccess(audioBook, userData);
					} else {
						JSONObject err = obj.getJSONObject("error");
						// The server's error message becomes the exception message, so it is
						// printed before the failure callback runs.
						throw new Exception(err.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					completion.onAudioBookManifestDownloadFail(audioBook, userData);
				}
			} else
				completion.onAudioBookManifestDownloadFail(audioBook, userData);
			// Removal happens after whichever callback ran, so isBookDownloading still reports
			// true while the listener is being called.
			operations.remove(this);
		}
	}
}
