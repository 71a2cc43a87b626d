/*
 * Queues download requests for e-books, audio book chapters and audio book manifests, and hands
 * each one to its singleton executor on the service's worker thread. The static start methods put
 * the item and user data into Intent extras and record the completion callback before calling
 * startService. onHandleIntent reads the extras for the intent's action and forwards them with a
 * callback. E-book callbacks go through a map keyed by a per-request ID carried in the intent. The
 * two audio actions read one static field each, so the callback used is whichever was set last
 * when the intent is handled.
 */
package com.torvotro.bookshelf.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterInterface;
import com.torvotro.bookshelf.download.DownloadAudioBookManifestExecutorService;
import com.torvotro.bookshelf.download.DownloadAudioBookManifestInterface;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.download.DownloadEBookInterface;
import com.torvotro.bookshelf.events.EvtLoadScriptures;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link IntentService} subclass for handling downloading book requests on a
 * background thread.
 */
public class DBBookDownloadService extends IntentService {
    /**
     * These action strings select the branch in onHandleIntent; an intent with any other action is
     * ignored there.
     */
    private static final String ACTION_DOWNLOAD = "com.torvotro.bookshelf.services.action.DOWNLOAD";
    private static final String ACTION_DOWNLOAD_AUDIO = "com.torvotro.bookshelf.services.action.DOWNLOAD.AUDIO";
    private static final String ACTION_DOWNLOAD_AUDIO_MANIFEST = "com.torvotro.bookshelf.services.action.DOWNLOAD.AUDIO.MANIFEST";



    /**
     * Callbacks are kept in static fields rather than Intent extras. For the audio actions each
     * start call replaces the previous callback, and onHandleIntent uses whichever one is current
     * when the queued intent runs. E-book callbacks are kept per request, keyed by an ID carried in
     * the intent.
     */
    static  DownloadEBookInterface completionIntf;
    /**
     * Source of per-request callback IDs; incrementAndGet makes the first ID 1, and concurrent
     * callers each get a distinct value.
     */
    private static final AtomicInteger nextCallbackId = new AtomicInteger();
    /**
     * Callbacks for e-book requests not yet handled, keyed by the ID stored under
     * CALLBACK_ID_PARAM.
     */
    private static final ConcurrentHashMap<Integer, DownloadEBookInterface> pendingCompletionIntfs =
            new ConcurrentHashMap<Integer, DownloadEBookInterface>();
    static  DownloadAudioBookChapterInterface audioCompletionIntf;
    private static DownloadAudioBookManifestInterface audioManifestCompletionInf;


    private static final String BOOK_PARAM = "com.torvotro.bookshelf.services.extra.DBBook";
    private static final String AUDIO_BOOK = "com.torvotro.bookshelf.services.extra.DBAudioBook";
    private static final String AUDIO_MANIFEST_ITEM_PARAM = "com.torvotro.bookshelf.services.extra.DBAudioManifestItem";
    private static final String USER_DATA_PARAM = "com.torvotro.bookshelf.services.extra.UserData";
    private static final String CALLBACK_ID_PARAM = "com.torvotro.bookshelf.services.extra.CallbackID";


    /**
     * Starts this service to download the given book. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDownload(Context context, DBBook dbBook, Object userData,
                                    DownloadEBookInterface downloadCompletionInterface) {
        // Without a context the request is dropped before any callback is recorded or any ID is
        // issued.
        if (context == null)
            return;
        Intent intent = new Intent(context, DBBookDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(BOOK_PARAM, dbBook);
        // The cast requires userData to be Serializable or null; any other object throws
        // ClassCastException here.
        intent.putExtra(USER_DATA_PARAM, (Serializable)userData);


        completionIntf = downloadCompletionInterface;
        // An ID is issued even when the callback is null; three calls give IDs 1, 2 and 3, and
        // only those with a callback get a map entry.
        final int callbackId = nextCallbackId.incrementAndGet();
        // ConcurrentHashMap rejects null values, so a missing callback is left out and the later
        // lookup returns null.
        if (downloadCompletionInterface != null)
            pendingCompletionIntfs.put(callbackId, downloadCompletionInterface);
        intent.putExtra(CALLBACK_ID_PARAM, callbackId);

        // If the service is busy, this intent waits in the IntentService queue and is handled
        // after the earlier ones.
        context.startService(intent);
    }

    public static void startActionDownloadAudioChapter(Context context, DBAudioManifestItem manifestItem,
                                                       Object userData, DownloadAudioBookChapterInterface downloadCompletionInterface) {
        Intent intent = new Intent(context, DBBookDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_AUDIO);
        intent.putExtra(AUDIO_MANIFEST_ITEM_PARAM, manifestItem);
        intent.putExtra(USER_DATA_PARAM, (Serializable)userData);

        audioCompletionIntf = downloadCompletionInterface;

        context.startService(intent);
    }

    public static void startActionDownloadAudioBookManifest(Context context, DBAudioBook audioBook,
                                                            DownloadAudioBookManifestInterface downloadCompletionInf,
                                                            Serializable userData) {
        Intent intent = new Intent(context, DBBookDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_AUDIO_MANIFEST);
        intent.putExtra(AUDIO_BOOK, audioBook);
        intent.putExtra(USER_DATA_PARAM, userData);

        audioManifestCompletionInf = downloadCompletionInf;

        context.startService(intent);

    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public DBBookDownloadService() {
        super("DBBookDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final DBBook dbBook = (DBBook) intent.getSerializableExtra(BOOK_PARAM);
                final Serializable userData = intent.getSerializableExtra(USER_DATA_PARAM);
                // The entry is removed even when the branches below start no download, so each
                // request's callback leaves the map once. A missing extra falls back to key 0,
                // which the counter does not issue before it wraps around.
                final DownloadEBookInterface requestCompletionIntf =
                        pendingCompletionIntfs.remove(intent.getIntExtra(CALLBACK_ID_PARAM, 0));
                // The English scriptures are never downloaded here. Any other book that the
                // executor already reports as downloading is skipped, so a repeated request does
                // not start a second download.
                if (dbBook.getBookID() == DBBook.SCRIPTURES_ID_EN) {
                    if (dbBook.isArchived()) {
                        // Scriptures are not downloaded here; reload them in the user library instead
                        EventBus.getDefault().post(new EvtLoadScriptures());
                    }
                } else if (!DownloadEBookExecutorService.getInstance().isBookDownloading(dbBook))
                    DownloadEBookExecutorService.getInstance().downloadEBook(dbBook, userData, requestCompletionIntf, 0);
            } else if (ACTION_DOWNLOAD_AUDIO.equals(action)) {
                final DBAudioManifestItem manifestItem = (DBAudioManifestItem) intent.getSerializableExtra(AUDIO_MANIFEST_ITEM_PARAM);
                final Serializable userData = intent.getSerializableExtra(USER_DATA_PARAM);
                // Passes whatever audioCompletionIntf holds now, which may come from a later start
                // call than this intent.
                DownloadAudioBookChapterExecutorService.getInstance().downloadAudioBookChapter(manifestItem, userData, audioCompletionIntf, 0);
            } else if (ACTION_DOWNLOAD_AUDIO_MANIFEST.equals(action)) {
                final DBAudioBook audioBook = (DBAudioBook) intent.getSerializableExtra(AUDIO_BOOK);
                final Serializable userData = intent.getSerializableExtra(USER_DATA_PARAM);
                // As with chapters, the manifest callback is read from the static field at
                // handling time.
                DownloadAudioBookManifestExecutorService.getInstance().downloadAudioBookManifest(audioBook,
                        audioManifestCompletionInf, userData);
            }
        }
    }
}
