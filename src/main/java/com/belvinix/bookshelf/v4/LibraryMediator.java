/*
 * Coordinates library-level work through static entry points and a nested EventBus subscriber.
 * syncLibrary refreshes the book list, logging in first when no session hash exists, and reports
 * the outcome as an EvtLibrarySyncFinished event. syncAnnotations chains quote syncing after
 * annotations. Loading the class registers EventHandler, which decides whether an audiobook can be
 * opened, downloads its manifest, or shows a dialog. The static host activity set by loadClass is
 * used for every dialog and fragment, so it must be set before those events arrive.
 */
package com.belvinix.bookshelf.v4;

import android.app.ProgressDialog;
import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBookFragmentFactory;
import com.torvotro.bookshelf.download.DownloadAudioBookManifestExecutorService;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto;
import com.torvotro.bookshelf.events.audioevents.EvtShowAudioBookmarks;
import com.torvotro.bookshelf.events.v4.EvtLibrarySyncFinished;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.v4.studytools.library.LibraryDialogs;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LibraryMediator {
  private final static String TAG = LibraryMediator.class.getSimpleName();
  private static MainActivity4 host;

  static {
    // Class loading creates the single EventHandler and subscribes it to the default bus;
    // registerForEvents checks isRegistered, so repeated calls never register it twice.
    EventHandler.getInstance().registerForEvents();
  }

  /**
   * Call this to sync the library. An unsuccessful sync event is posted if we are offline
   */
  public static void syncLibrary(final ServerResponse completion) {
    // While an ebook sync is already running, this returns without posting any event or calling
    // completion.
    if(Server.getInstance().isInEBookSync()) return;
    if (!Server.getInstance().isOnline()) {
      EventBus.getDefault().post(new EvtLibrarySyncFinished(false));
      return;
    }

    final Runnable syncRunnable = new Runnable() {
      @Override
      public void run() {
        Server.getInstance().getEBooks4(new ServerResponse() {
          @Override
          public void onSuccess(JSONObject result) {
            //Lets post to the event
            EventBus.getDefault().post(new EvtLibrarySyncFinished(true));
            // Callers receive null rather than the server's JSON result.
            if (completion != null) completion.onSuccess(null);
          }

          @Override
          public void onFailed(Exception ex) {
            Log.e(TAG, "library synced failed...");
            EventBus.getDefault().post(new EvtLibrarySyncFinished(false));

            // The server's exception is not passed on; callers always get a new generic "Library
            // sync failed" exception.
            if (completion != null) completion.onFailed(new Exception("Library sync failed"));
          }
        });
      }
    };

    // Without a session hash, login runs on a new RxJava thread and is handed syncRunnable instead
    // of the sync running here; with a hash, the sync starts on the calling thread.
    if (Server.getInstance().getHash() == null) {
      //do a login first
      Observable.just(null).
              subscribeOn(Schedulers.newThread()).
              subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                  try {
                    Server.getInstance().login(AppSettings.getInstance().getEmail(),
                            AppSettings.getInstance().getPassword(), syncRunnable, false, false);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              });
    } else {
      syncRunnable.run();
    }

  }

  /**
   * Syncs highlights/annotations, then quotes
   */
  public static void syncAnnotations() {
    Server.getInstance().syncAnnotations(new ServerResponse() {
      @Override
      public void onSuccess(JSONObject result) {
        //Now sync quotes
        if (!Server.getInstance().getQuoteSyncActive()) {
          // An empty quote table marks the first sync: zero stored quotes gives true, and any
          // stored quote gives false.
          boolean isInitialSync = DBQuote.findQuotesCount() == 0;
          Server.getInstance().getQuotesRequest(isInitialSync);
        }
      }

      @Override
      public void onFailed(Exception ex) {
        ex.printStackTrace();
      }
    });
  }

  /**
   * Does nothing when no audiobook record exists for the media id. A failed save of the opened
   * date is only logged, and the fragment is still shown on host.
   */
  private static void openAudioBook(int mediaId) {
    DBAudioBook dbAudioBook = DBAudioBook.findBookByMediaID(mediaId);
    if (dbAudioBook == null) return;
    dbAudioBook.setOpenedDate(new Date());
    try {
      dbAudioBook.update();
    } catch (Exception e) {
      e.printStackTrace();
    }

    AudioBookFragmentFactory.showAudioBookFragment4(host, mediaId, null);
  }

  public static void loadClass(MainActivity4 activity) {
    // Stored statically and read by every later dialog and fragment call in this class.
    host = activity;
  }


  public static class EventHandler {
    private static final String TAG = EventHandler.class.getSimpleName();
    private static EventHandler instance = null;

    /**
     * Lazily creates the single handler, which is reached only through the static initializer.
     */
    private static EventHandler getInstance() {
      if (instance == null) instance = new EventHandler();
      return instance;
    }

    public void registerForEvents() {
      if (instance != null && !EventBus.getDefault().isRegistered(instance)) {
        EventBus.getDefault().register(instance);
      }
    }

    /**
     * Created lazily, and only when the network is available in onEventMainThread.
     */
    ProgressDialog audioManifestDownloadProgress;

    /**
     * Delivered on the posting thread. It acts only while the main activity is in the foreground,
     * and opens a fragment only when none is already open for the media id. The stored Android
     * Auto request is reset to -1 after that check whether or not a fragment opened; in the
     * background nothing changes and the request stays stored.
     */
    public void onEvent(EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto evt) {
      Timber.d("dbbookshelf - %s", "EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto handled...");
      if (BookshelfApp.isMainActivityOnForeground) {
        Timber.d("dbbookshelf - %s", "EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto handled...app is in FG...");
        if (DocumentRegistry.getInstance().getOpenAudioFragmentsForMediaId(evt.getMediaId()) == null) {
          //Now open the fragment
          AudioBookFragmentFactory.showAudioBookFragment4(host, evt.getMediaId(), null);
        }
        //Lets set the audiobook id to -1 so it can be set again to open the correct audiobook
        AppSettings.getInstance().setAndroidAutoRequestedToCreateAudioFragmentForMediaId(-1, -1);

      }
    }

    /**
     * Delivered on the main thread. There are four cases. With network and stored chapters, the
     * book opens. With network and no chapters, the manifest is downloaded. Without network but
     * with chapters, the book opens through openAudioBook. Without network or chapters, a
     * can't-download dialog appears.
     */
    public void onEventMainThread(final EvtCheckIfAudioBookCanBeOpened evt) {
      //Check if manifest exists
      DBMedia dbMedia = DBMedia.findMediaById(evt.getMediaId());
      List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(evt.getMediaId());
      if (BookshelfApp.isNetworkAvailable()) {
        //Do we need to show a progress dialog
        if (audioManifestDownloadProgress == null) {
          audioManifestDownloadProgress = new ProgressDialog(host);
          audioManifestDownloadProgress.setMessage(host.getString(R.string.audio_manifest_downloading));
          audioManifestDownloadProgress.setCancelable(false);
        }
        DBAudioBook dbAudioBook = DBAudioBook.findBookByMediaID(evt.getMediaId());
        if (chapters != null && chapters.size() > 0) {
          //Database has the manifest already
          if (audioManifestDownloadProgress.isShowing()) {
            host.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Clearing the field makes the next event build a fresh dialog.
                audioManifestDownloadProgress.dismiss();
                audioManifestDownloadProgress = null;
              }
            });
          }
          if (dbAudioBook != null) {
            //Update the opened date
            dbAudioBook.setOpenedDate(new Date());
            try {
              dbAudioBook.update();
            } catch (Exception e) {
              e.printStackTrace();
            }

            AudioBookFragmentFactory.showAudioBookFragment4(host, evt.getMediaId(), null);
            //If there more requests do it now
            if (evt.getNextEvent() != null) {
              // Chained requests are posted after this book's fragment is shown, and the analytics
              // entry is logged only in this branch.
              EventBus.getDefault().post(evt.getNextEvent());

              //Lets now store this to analytics
              AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("LibraryView", "Audio_Book",
                      dbMedia.getTitle(),
                      dbMedia.getBookId());
            }
          }
        } else {
          //Manifest not in database
          if (dbAudioBook != null && DBAudioBook.isArchived(dbAudioBook.getMediaId()) &&
                  !DownloadAudioBookManifestExecutorService.getInstance().isBookDownloading(dbAudioBook)) {
            //Apply the global SD card storage setting unless the media overrides it
            if (evt.getMedia() != null) {
              // The global SD-card preference is copied onto the book unless the media says its
              // own setting takes priority.
              if (!evt.getMedia().isMediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard()) {
                dbAudioBook.setStoreOnExternalSDCard(AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard());
              }
              // The priority flag is cleared after use, so the media override applies to this one
              // open only.
              evt.getMedia().setMediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard(false);
            }

            //Download the manifest
            new DownloadAudioManifestAsyncTask(host, dbAudioBook.getMediaId(),
                    evt.getDownloadFirstChapter()).execute();
          }
        }
      } else {
        //No network so we can't download the manifest
        if (chapters != null && chapters.size() > 0) {
          //Manifest is in database, open the audiobook
          if (audioManifestDownloadProgress != null && audioManifestDownloadProgress.isShowing()) {
            audioManifestDownloadProgress.hide();
          }

          // Offline with a stored manifest, opening goes through openAudioBook, which also saves
          // the opened date.
          LibraryMediator.openAudioBook(evt.getMediaId());

        } else {
          //Manifest not in database and can't be downloaded
          LibraryDialogs.showCantDownloadAudioToc(host);
        }
      }
    }

    /**
     * A finished manifest download leads straight to the audio bookmarks screen.
     */
    public void onEvent(EvtAudioBookManifestDownloaded event) {
      //Now lets show audio bookmarks
      EventBus.getDefault().post(new EvtShowAudioBookmarks());
    }

    public void onEvent(EvtSyncAnnotations evt) {
      // Lets any component trigger annotation and quote sync by posting EvtSyncAnnotations.
      LibraryMediator.syncAnnotations();
    }
  }
}
