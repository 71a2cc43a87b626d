/*
 * Connects one audiobook fragment (the host) to the app-wide EventBus and turns the events it
 * receives into changes to the host's chapter list, player controls, downloads, bookmarks and
 * dialogs. Nearly every handler first compares the event's media id with the host's, so several
 * open audiobooks can share the bus without touching each other's lists. All state lives on the
 * host: the manifestItems list with its one selected row and per-row dirty flags, the
 * currentlyPlayingItem and isPlaying; the controller adds only the download-all flag, a pending
 * synced chapter and a cached dialog. Chapter moves go through startNextChapter or
 * startPreviousChapter into playSelectedChapter, which may prefetch the following chapter through
 * startAutoDownloadingNextChapter and downloadSingleAudioChapter, gated by
 * checkShouldDownloadFile. registerForEvents must be called before any of this runs, and
 * unregisterForEvents stops it.
 */
package com.torvotro.bookshelf.documents.audio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterInterface;
import com.torvotro.bookshelf.events.EvtAudioBookChapterDownloadFinished;
import com.torvotro.bookshelf.events.EvtAudioBookmarkDeleted;
import com.torvotro.bookshelf.events.EvtCreateAudioBookmark;
import com.torvotro.bookshelf.events.EvtDownloadAudioEbookChapterProgress;
import com.torvotro.bookshelf.events.EvtEBookUpdateOpenDocumentsCounter;
import com.torvotro.bookshelf.events.EvtGoToAudioBookmark;
import com.torvotro.bookshelf.events.EvtLoadAudioBookmarksForChapter;
import com.torvotro.bookshelf.events.EvtShowBookmarks;
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookFavorite;
import com.torvotro.bookshelf.events.audioevents.EvtAudioChapterStateChanged;
import com.torvotro.bookshelf.events.audioevents.EvtAudioPlayerStateChange;
import com.torvotro.bookshelf.events.audioevents.EvtCancelAudiobookDownload;
import com.torvotro.bookshelf.events.audioevents.EvtChangeAudioFragmentSettings;
import com.torvotro.bookshelf.events.audioevents.EvtChapterDeleted;
import com.torvotro.bookshelf.events.audioevents.EvtDownloadAllAudioChapters;
import com.torvotro.bookshelf.events.audioevents.EvtDownloadSingleAudioChapter;
import com.torvotro.bookshelf.events.audioevents.EvtMakeAudioChapterCurrentSentFromAndroidAuto;
import com.torvotro.bookshelf.events.audioevents.EvtMarkAudioBookIsNotInDownloadAll;
import com.torvotro.bookshelf.events.audioevents.EvtPlayNextChapterOnPlaybackEnd;
import com.torvotro.bookshelf.events.audioevents.EvtPlayPreviousChapter;
import com.torvotro.bookshelf.events.audioevents.EvtPlaySelectedChapter;
import com.torvotro.bookshelf.events.audioevents.EvtSetSelectedItemFromToc;
import com.torvotro.bookshelf.events.audioevents.EvtStartAudioBookFromInfoPage;
import com.torvotro.bookshelf.events.audioevents.EvtStopAudioPlayer;
import com.torvotro.bookshelf.events.audioevents.EvtUpdateAudioControlsOnDownloadStart;
import com.torvotro.bookshelf.events.audioevents.EvtUpdateAudioPlayerProgress;
import com.torvotro.bookshelf.events.v4.EvtAudioBookContentChanged;
import com.torvotro.bookshelf.events.v4.EvtAudioBookSyncFinished;
import com.torvotro.bookshelf.events.v4.EvtAudioSpeedChanged;
import com.torvotro.bookshelf.events.v4.EvtManifestListenedToSecondsChanged;
import com.torvotro.bookshelf.events.v4.EvtMediaPlayerStateChanged;
import com.torvotro.bookshelf.events.v4.EvtPlayNextChapter;
import com.torvotro.bookshelf.events.v4.EvtShowAudioBookmarksFragment;
import com.torvotro.bookshelf.events.v4.EvtShowAudioPlayerNotification;
import com.torvotro.bookshelf.events.v4.EvtSleepTimerFinished;
import com.torvotro.bookshelf.events.v4.EvtSleepTimerSet;
import com.torvotro.bookshelf.events.v4.EvtStreamingOptionChanged;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.AudioSettingsPopup;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarkItem;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class AudioFragmentController {

    /**
     * Set to true at the end of a download-all request and set back to false by
     * EvtMarkAudioBookIsNotInDownloadAll. While it is true, a start request from the info page
     * does not start playback.
     */
    boolean isInDownloadAll = false;
    /**
     * Chapter from the last finished sync for this book. A non-null value means a newer listened
     * position is waiting for the user's yes or no, and both dialog buttons set it back to null.
     */
    private DBAudioManifestItem syncedChapter;
    /**
     * Built on first use by showNewAudioPositionDialog and kept afterwards, so the same dialog
     * instance is shown again for later syncs.
     */
    private AlertDialog updateAudioPositionDialog;

    /**
     * Fragment whose list, adapter, views and playback flags every handler reads and changes. The
     * controller keeps no copy of the chapter list.
     */
    private AudioBooksFragment host;

    AudioFragmentController(AudioBooksFragment host) {
        this.host = host;
    }

    /**
     * The isRegistered check makes repeated calls harmless; greenrobot EventBus throws if the same
     * subscriber is registered twice.
     */
    public void registerForEvents() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Guarded the same way, so it can be called when registration never happened.
     */
    void unregisterForEvents() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Not filtered by media id, so every registered audio fragment reapplies its settings.
     */
    public void onEvent(EvtChangeAudioFragmentSettings evt) {
        host.applySettings();
    }

    /**
     * Plain onEvent handlers run on the thread that posted the event, so the counter update is
     * moved onto the UI thread.
     */
    public void onEvent(final EvtEBookUpdateOpenDocumentsCounter evt) {
        host.getActivity().runOnUiThread(() -> host.setOpenDocumentsCounter(evt.getNewCounter()));
    }

    /**
     * Only progress for this fragment's book moves its time controls; secondsElapsed is applied as
     * the new position.
     */
    public void onEvent(final EvtUpdateAudioPlayerProgress evt) {
        if (evt.mediaId == host.getMediaId()) {
            host.getActivity().runOnUiThread(() -> {
                host.updateAudioTimeControls(evt.secondsElapsed);
            });

        }
    }

    /**
     * For this book the play button follows the event; for any other book this fragment shows the
     * paused state. Both branches mark the selected chapter row dirty and refresh the list so the
     * row redraws, which needs a chapter to be selected.
     */
    public void onEvent(final EvtAudioPlayerStateChange evt) {
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (evt.mediaId == host.getMediaId()) {
                    host.updateAudioPlayControls(evt.isPlayerPlaying);
                    ManifestListItem.getSelectedChapter(host.manifestItems).setDirty(true);
                    host.notifyManifestListAdapter();
                } else {
                    host.updateAudioPlayControls(false);
                    ManifestListItem.getSelectedChapter(host.manifestItems).setDirty(true);
                    host.notifyManifestListAdapter();
                }

            }
        });
    }

    /**
     * Starts playback only when the request is for this book, the fragment is visible, and no
     * download-all is running. The last-listened mark is set before the play/pause toggle.
     */
    public void onEventMainThread(EvtStartAudioBookFromInfoPage evt) {
        if (evt.getMediaId() == host.getMediaId() && host.isVisible()) {
            if (!isInDownloadAll) {
                host.setLastListened();
                host.onPlayPauseClicked();
            }
        }
    }

    public void onEvent(EvtMarkAudioBookIsNotInDownloadAll evt) {
        isInDownloadAll = false;
    }


    /**
     * The percentage is read from the download executor rather than from the event. Below 100 on a
     * row not yet DOWNLOADED it shows IN_PROGRESS with that value, for example 40 gives
     * IN_PROGRESS at 40. Otherwise, such as at 100 or on a row already DOWNLOADED, the row is set
     * to DOWNLOADED. Only the first row with the matching id is updated.
     */
    public void onEventMainThread(EvtDownloadAudioEbookChapterProgress evt) {
        for (ManifestListItem element :
                host.manifestItems) {
            if (element.getManifestItem().getId() == evt.getManifestId()) {
                int downloadProgress = DownloadAudioBookChapterExecutorService.getInstance().getAudioBookChapterDownloadProgress(element.getManifestItem());

                if (downloadProgress < 100 && element.getDownloadStatus() != ManifestListItem.DownloadStatus.DOWNLOADED) {
                    element.setDownloadStatus(ManifestListItem.DownloadStatus.IN_PROGRESS);
                    element.setDownloadProgress(downloadProgress);
                } else {
                    element.setDownloadStatus(ManifestListItem.DownloadStatus.DOWNLOADED);
                }

                element.setDirty(true);
                host.notifyManifestListAdapter();
                break;

            }

        }
    }

    /**
     * When the finished chapter belongs to this book, is the selected chapter, and the host is
     * playing, the next chapter is fetched. Downloads therefore stay one chapter ahead of
     * playback.
     */
    public void onEventMainThread(EvtAudioBookChapterDownloadFinished evt) {
        if (evt.getManifestItem().getMediaId() == host.getMediaId() &&
                ManifestListItem.getSelectedManifestId(host.manifestItems) == evt.getManifestItem().getId() && host.isPlaying) {

            startAutoDownloadingNextChapter();

        }

    }

    /**
     * The dialog opens one second later on the main looper. The media id comes from settings,
     * where -1 means nothing to show. The showing-popup flag is checked both before and after the
     * database lookups and is set once the dialog is shown, which keeps showAudioSettingsPopup
     * from opening on top of it. The event's activity supplies the fragment manager.
     */
    public void onEvent(EvtShowAudioBookmarksFragment evt) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Timber.d("DIALOG AUDIO BOOKMARKS SHOWN II");
            int mediaToShow = AppSettings.getInstance().readAudioBookmarksFragmentMediaId();
            if (!AppSettings.getInstance().isShowingPopup() && mediaToShow != -1) {
                DBMedia media = DBMedia.findMediaById(mediaToShow);
                DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaToShow);
                if (media != null && audioBook != null && !AppSettings.getInstance().isShowingPopup()) {
                    if (host.isAdded()) {
                        BookmarksDialogFragment.newInstance(evt.activity,
                                new BookmarkItem(media, audioBook)).show(evt.activity.getSupportFragmentManager(), "AudioBookmarksDialog");
                        AppSettings.getInstance().setShowingPopup(true);
                    }
                }
            }
        }, 1000);
    }
    /**
     * Marks the matching chapter row dirty, sets its listened seconds to 1 and saves it. A failed
     * save is only printed. The adapter refresh is posted to the UI thread whether or not a row
     * matched.
     */
    public void onEvent(EvtAudioChapterStateChanged evt) {
        if (host.getMediaId() == evt.mediaId) {

            for (int i = 0; i < host.manifestItems.size(); i++) {

                if (host.manifestItems.get(i).getManifestItem().getId() == evt.manifestItem.getId()) {
                    host.manifestItems.get(i).setDirty(true);

                    DBAudioManifestItem item = host.manifestItems.get(i).getManifestItem();
                    item.setListenedToSeconds(1);
                    try {
                        item.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                }

            }
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    host.notifyManifestListAdapter();
                }
            });

        }

    }

    /**
     * The bookmark position is the seek bar's current progress. When saving returns null, nothing
     * is drawn and nothing is logged.
     */
    public void onEventMainThread(EvtCreateAudioBookmark evt) {
        if (evt.mediaId == host.getMediaId()) {
            int currentPosition = host.getSbAudioPlayer().getProgress();
            DBAudioBookmark bookmark = host.saveBookmarkToDB(currentPosition);
            if (bookmark != null) {
                host.drawBookmark(bookmark);

                // log created bookmark
                AnalyticsAgentDbWrapper.logANALYTICS_EVENT_CREATEBOOKMARK(host.getAudioBook());
            }
        }
    }

    /**
     * Ignores requests whose sender is not this controller instance. With no network and streaming
     * off it shows the alert and changes nothing. Otherwise each chapter without all of its files
     * gets a download request and is marked IN_PROGRESS. downloadSingleAudioChapter itself skips
     * chapters that are already downloading.
     */
    public void onEvent(EvtDownloadAllAudioChapters evt) {
        if (evt.getSender() != this) return;
        if (!BookshelfApp.isNetworkAvailable() && !AppSettings.getInstance().isStreamingOn()) {
            alertNoInternetConnection();
            return;
        }
        if (!host.manifestItems.isEmpty()) {
            for (ManifestListItem fileItem : host.manifestItems) {
                if (!DBAudioFiles.areAllFilesDownloadedForManifestItem(fileItem.getManifestItem().getId())) {
                    downloadSingleAudioChapter(fileItem.getManifestItem(), false);
                    fileItem.setDownloadStatus(ManifestListItem.DownloadStatus.IN_PROGRESS);
                    fileItem.setDirty(true);
                }
            }
        }
        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.notifyManifestListAdapter();
            }
        });
        this.isInDownloadAll = true;
    }

    /**
     * Cancels the executor's download for every chapter of this book. Rows are only marked dirty,
     * so their download status is not changed here.
     */
    public void onEventMainThread(final EvtCancelAudiobookDownload evt) {
        if (evt.getMediaId() == host.getMediaId()) {
            if (host.manifestItems.size() > 0) {
                for (ManifestListItem manifestItemList :
                        host.manifestItems) {
                    DownloadAudioBookChapterExecutorService.getInstance().cancelAudioBookManifestDownloading(manifestItemList.getManifestItem());
                    manifestItemList.setDirty(true);

                }

                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        host.notifyManifestListAdapter();
                    }
                });

            }

        }
    }

    /**
     * Matches by manifest id only, with no media id check. The deleted chapter's row is shown as
     * ARCHIVED.
     */
    public void onEvent(EvtChapterDeleted evt) {
        for (ManifestListItem manifestChapter :
                host.manifestItems) {
            // update the lists
            if (manifestChapter.getManifestItem().getId() == evt.manifestId) {
                manifestChapter.setDownloadStatus(ManifestListItem.DownloadStatus.ARCHIVED);
                manifestChapter.setDirty(true);
                break;

            }

        }

        host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.notifyManifestListAdapter();
            }
        });
    }

    public void onEventMainThread(EvtPlayNextChapterOnPlaybackEnd evt) {
        playNextOnChapterEnd(evt.mediaId, evt.currentItem);
    }

    /**
     * Pauses the service if it is playing. It then copies the finished chapter's listened seconds
     * into the list's own item so the row shows them, and moves on through the non-autoplay path
     * of startNextChapter, which can also start a download. A null chapter ends the handling.
     */
    private void playNextOnChapterEnd(int mediaId, DBAudioManifestItem currentItem) {
        if (mediaId == host.getMediaId()) {
            if (currentItem == null) return;

            // Pause the player if it is playing
            if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null) {
                if (AudioPlayService.Companion.getGService().isPlaying()) {
                    AudioPlayService.Companion.getGService().getAudioPlayer().pausePlayer(true, false);
                }
            }

            // Update the listened seconds of the finished chapter in the chapter list
            for (ManifestListItem manifestListItem : host.manifestItems) {
                if (manifestListItem.getManifestItem().getId() == currentItem.getId()) {

                    manifestListItem.getManifestItem().setListenedToSeconds(currentItem.getListenedToSeconds());
                    manifestListItem.setDirty(true);
                }
            }
            host.notifyManifestListAdapter();

            startNextChapter(false, currentItem);
        }
    }


    /**
     * Scrolls the list to the chapter and downloads it with isClickForCurrentlyPlaying set to
     * true. When it is the current item, playback then starts on success even if the host was not
     * playing.
     */
    public void onEvent(EvtDownloadSingleAudioChapter evt) {
        if (evt.manifestItem.getMediaId() == host.getMediaId()) {
            host.smoothScrollListVIew(evt.manifestItem);
            downloadSingleAudioChapter(evt.manifestItem, true);
        }
    }

    /**
     * The selection has to be set before playSelectedChapter is called, because that method only
     * plays the chapter that is selected in the list.
     */
    public void onEventMainThread(EvtPlaySelectedChapter evt) {
        if (evt.manifestItem != null && evt.manifestItem.getMediaId() == host.getMediaId()) {
            ManifestListItem.setSelectedById(host.manifestItems, evt.manifestItem.getId());
            host.manifestItemsAdapter.notifyDataSetChanged();
            host.smoothScrollListVIew(evt.manifestItem);
            playSelectedChapter(evt.manifestItem);

        }

    }

    /**
     * Moves the list selection without starting playback.
     */
    public void onEventMainThread(EvtSetSelectedItemFromToc evt) {
        if (evt.manifestItem.getMediaId() == host.getMediaId()) {
            ManifestListItem.setSelectedById(host.manifestItems, evt.manifestItem.getId());
            host.manifestItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the chapter in the controls and makes it currentlyPlayingItem before its download
     * finishes. The download-success callback compares against this value to decide whether to
     * start playing.
     */
    public void onEventMainThread(EvtUpdateAudioControlsOnDownloadStart evt) {
        if (evt.manifestItem.getMediaId() == host.getMediaId()) {
            host.tvTrackTitle.setText(evt.manifestItem.getName());
            host.setSeekBarMaxValue(evt.manifestItem.getTotalSeconds());
            host.updateAudioTimeControls(evt.manifestItem.getListenedToSeconds());

            host.currentlyPlayingItem = evt.manifestItem;

        }

    }

    /**
     * Reloads the bookmarks of the selected chapter. The bookmarks list is shown again unless the
     * deletion came from the study tools.
     */
    public void onEventMainThread(EvtAudioBookmarkDeleted evt) {
        if (host.getMediaId() == evt.getMediaId()) {
            host.loadBookmarksForChapter(ManifestListItem.getSelectedChapter(host.manifestItems).getManifestItem());
            if (!evt.isDeletedFromStudyTools()) {
                EventBus.getDefault().post(new EvtShowBookmarks());
            }
        }
    }

    /**
     * The bookmark's TOC index is used directly as a position in manifestItems, so the list order
     * has to match the TOC order. The chapter's listened seconds are set to the bookmark location
     * and saved so playback resumes there. With no downloaded file and streaming off, playback
     * stops and the adapter's selectChapterToPlay takes over; otherwise the chapter is selected
     * and played.
     */
    public void onEventMainThread(EvtGoToAudioBookmark evt) {
        if (host.getMediaId() == evt.mediaId) {
            BookshelfApp.currentPlayedMediaId = evt.mediaId;
            DBAudioBookmark bookmark = evt.bookmark;

            DBAudioManifestItem manifestItem = host.manifestItems.get(bookmark.getTocindex()).getManifestItem();
            manifestItem.setListenedToSeconds(bookmark.getBookmarkLocation());
            try {
                manifestItem.update();
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (DBAudioFiles.getDownloadedFilesForManifestCount(manifestItem.getId()) <= 0 && !AppSettings.getInstance().isStreamingOn()) {
                if (host.isPlaying) {
                    EventBus.getDefault().post(new EvtStopAudioPlayer());
                }


                host.manifestItemsAdapter.selectChapterToPlay(host.getActivity(), manifestItem);
            } else {
                ManifestListItem.setSelectedById(host.manifestItems, manifestItem.getId());
                host.manifestItemsAdapter.notifyDataSetChanged();

                playSelectedChapter(manifestItem);

            }
        }
    }

    public void onEventMainThread(EvtLoadAudioBookmarksForChapter evt) {
        if (host.getMediaId() == evt.chapter.getMediaId()) {
            host.loadBookmarksForChapter(evt.chapter);
        }

    }

    /**
     * The two sentinel ids are status queries rather than book ids, so this fragment ignores them.
     * For this book, the row is selected and scrolled to only when the list and recycler view
     * exist. The controls are updated without starting playback, and the play button then follows
     * the service's state.
     */
    public void onEventMainThread(EvtMakeAudioChapterCurrentSentFromAndroidAuto evt) {

        if (evt.getBookMediaId() == EvtMakeAudioChapterCurrentSentFromAndroidAuto.ASK_PLAYER_SERVICE_AUTO2_WHAT_IS_CURRENTLY_PLAYING) {
            return;
        } else if (evt.getBookMediaId() == EvtMakeAudioChapterCurrentSentFromAndroidAuto.ASK_BOOKSHELF_WHAT_IS_CURRENTLY_PLAYING) {
            Timber.d("dbbookshelf - %s", "in EvtMakeAudioChapterCurrentSentFromAndroidAuto...\n " +
                    "ASK_BOOKSHELF_WHAT_IS_CURRENTLY_PLAYING...");
            return;
        }


        if (host.getMediaId() == evt.getBookMediaId()) {
            Timber.d("dbbookshelf - %s", "in EvtMakeAudioChapterCurrentSentFromAndroidAuto...");

            int audioManifestId = evt.getAudioManifestItemId();
            DBAudioManifestItem audioManifestItem = DBAudioManifestItem.findManifestItemByID(audioManifestId);

            if (audioManifestItem != null && host != null) {
                if (host.manifestItems != null && host.tocRecyclerView != null) {
                    ManifestListItem.setSelectedById(host.manifestItems, audioManifestId);
                    host.manifestItemsAdapter.notifyDataSetChanged();
                    host.smoothScrollListVIew(audioManifestItem);
                }
                updatePlaybackControlsFromAndroidAuto(audioManifestItem);
                if (AudioPlayService.Companion.getGService() != null)
                    host.updateAudioPlayControls(AudioPlayService.Companion.getGService().isPlaying());
            }

        }
    }

    /**
     * With no network and streaming off, the selected chapter (which may not be the requested one)
     * is set to ARCHIVED and the alert is shown. A chapter that is already downloading is skipped,
     * so repeated requests do not start duplicate downloads. isClickForCurrentlyPlaying decides
     * whether success may start playback while the host is paused.
     */
    void downloadSingleAudioChapter(final DBAudioManifestItem currentManifestItem, final boolean isClickForCurrentlyPlaying) {
        if (!BookshelfApp.isNetworkAvailable() && !AppSettings.getInstance().isStreamingOn()) {
            ManifestListItem selectedChapter = ManifestListItem.getSelectedChapter(host.manifestItems);
            if (selectedChapter != null) {
                selectedChapter.setDownloadStatus(ManifestListItem.DownloadStatus.ARCHIVED);
            }
            alertNoInternetConnection();
            return;
        }
        if (DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(currentManifestItem)) {
            return;
        }
        DBBookDownloadService.startActionDownloadAudioChapter(host.getActivity(), currentManifestItem, null, new DownloadAudioBookChapterInterface() {
            @Override
            public void onAudioFileDownloadSuccess(DBAudioManifestItem downloadedItem, DBAudioFiles downloadedFile, Object metadata) {

                // The book is found through its media id, then its audio book id.
                DBAudioBook book = DBAudioBook.findBookByBookId(DBAudioBook.findAudioBookIdByMediaId(downloadedItem.getMediaId()));
                if (book != null) {
                    // move the chapter to External Storage selected by the user
                    if (book.isStoreOnExternalSDCard()) {
                        String archivedFileLocation = BookshelfApp.getAudioFilesBasePath(downloadedItem.getMediaId()) +
                                BookshelfApp.removeNonAlphaNum(DBMedia.findMediaById(downloadedItem.getMediaId()).getTitle());
                        String archivedFileName = archivedFileLocation + File.separator + downloadedFile.getFileName();
                        try {
                            File fHandle = new File(archivedFileLocation);
                            if (!fHandle.exists()) {
                                fHandle.mkdir();
                            }
                            if (fHandle.exists()) {
                                File file1 = new File(downloadedFile.getLocalFileName());
                                File file2 = new File(archivedFileName);

                                BookshelfApp.moveFile(file1, file2);
                                downloadedFile.setLocalFileName(archivedFileName);
                                downloadedFile.update();
                                if (book != null && !book.getLocalFilePath().equalsIgnoreCase(archivedFileLocation)) {
                                    book.setLocalFilePath(archivedFileLocation + File.separator);
                                    book.update();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Playback restarts only for the current item, and only while playing or after a
                // click. totalSeconds adds file lengths in order and stops at the first file
                // without a local name, so only the downloaded leading files count. For example,
                // files of 300, 200 and 400 seconds where the third is missing give 500, and a
                // listened position of 450 is below that, so play resumes.
                if (host.currentlyPlayingItem.getId() == currentManifestItem.getId() &&
                        (host.isPlaying || isClickForCurrentlyPlaying)) {
                    int totalSeconds = 0;
                    List<DBAudioFiles> listAudioFiles = DBAudioFiles.getAllFilesForManifest(currentManifestItem.getId());
                    for (DBAudioFiles audioFile :
                            listAudioFiles) {
                        if (audioFile.getLocalFileName() == null) break;
                        totalSeconds += audioFile.getTotalLength();
                    }

                    if (currentManifestItem.getListenedToSeconds() < totalSeconds) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Posted to the main looper so playSelectedChapter starts from the UI
                        // thread.
                        handler.post(() -> {
                            playSelectedChapter(currentManifestItem);
                        });
                    }
                }
            }

            // Sets the failed chapter's row to ARCHIVED and refreshes the list on the main thread.
            // Only the first matching row changes.
            @Override
            public void onAudioFileDownloadFailure(Exception e, DBAudioManifestItem currentManifestItem, DBAudioFiles downloadedFile, Object metadata) {
                for (ManifestListItem manifest :
                        host.manifestItems) {
                    if (manifest.getManifestItem().getId() == currentManifestItem.getId()) {
                        manifest.setDownloadStatus(ManifestListItem.DownloadStatus.ARCHIVED);
                        manifest.setDirty(true);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                host.notifyManifestListAdapter();
                            }
                        });
                        break;
                    }

                }
            }
        });
    }

    /**
     * The shared showing-popup flag is set before the popup opens, so a second call or the
     * bookmarks dialog will not stack on top of it.
     */
    void showAudioSettingsPopup() {
        if (!AppSettings.getInstance().isShowingPopup()) {
            AppSettings.getInstance().setShowingPopup(true);
            new AudioSettingsPopup(host.requireActivity()).doCustomShow(host.getView());
        }
    }

    /**
     * A playing service is paused when it holds another book, no chapter, or another chapter; the
     * same chapter keeps playing. Playback then starts only when this chapter is the selected one,
     * the activity is at least RESUMED, and a view exists or the host is playing. The notification
     * event is posted in every case.
     */
    void playSelectedChapter(DBAudioManifestItem manifestItem) {
        AudioPlayService service = AudioPlayService.Companion.getGService();
        if (service != null && service.getAudioPlayer() != null) {
            if (service.isPlaying()) {
                if (service.getMediaId() != manifestItem.getMediaId() || service.getManifestItem() == null || service.getManifestItem().getId() != manifestItem.getId())
                    service.getAudioPlayer().pausePlayer(true, false);
            }
        }

        // Only the selected chapter is played.
        if (manifestItem.getId() == ManifestListItem.getSelectedManifestId(host.manifestItems)) {
            // Run UI updates inside the activity.
            if (host.getActivity() != null && host.requireActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                if (host.getView() != null || host.isPlaying) {
                    // UI updates are posted to the UI thread, but playAudioInService and the
                    // prefetch check run immediately on the calling thread.
                    host.getActivity().runOnUiThread(() -> {
                        host.tvTrackTitle.setText(manifestItem.getName());

                        host.currentlyPlayingItem = manifestItem;
                        host.setSeekBarMaxValue(manifestItem.getTotalSeconds());
                        host.loadBookmarksForChapter(manifestItem);
                    });

                    host.playAudioInService(manifestItem);
                    // A fully downloaded chapter, with streaming off, triggers the download of the
                    // next chapter.
                    if (DBAudioFiles.areAllFilesDownloadedForManifestItem(manifestItem.getId()) && !AppSettings.getInstance().isStreamingOn()) {
                        startAutoDownloadingNextChapter();
                    }
                }
            }
        }
        // add the event showing playback notification for selected chapter
        EventBus.getDefault().post(new EvtShowAudioPlayerNotification(host.getActivity(), manifestItem, false));
    }

    /*
    *   Updates the playback controls for a chapter selected from Android Auto.
    */
    void updatePlaybackControlsFromAndroidAuto(DBAudioManifestItem manifestItem) {
        // Does the same UI steps as playSelectedChapter for a chapter chosen in Android Auto. It
        // does not check the lifecycle state and neither pauses nor starts the service.
        if (manifestItem.getId() == ManifestListItem.getSelectedManifestId(host.manifestItems)) {
            // Run UI updates inside the activity.
            if (host.getView() != null || host.isPlaying) {
                host.getActivity().runOnUiThread(() -> {
                    host.tvTrackTitle.setText(manifestItem.getName());

                    host.currentlyPlayingItem = manifestItem;

                    host.setSeekBarMaxValue(manifestItem.getTotalSeconds());
                    host.loadBookmarksForChapter(manifestItem);
                });
                if (DBAudioFiles.areAllFilesDownloadedForManifestItem(manifestItem.getId()) && !AppSettings.getInstance().isStreamingOn()) {
                    startAutoDownloadingNextChapter();
                }
            }
        }
    }

    /**
     * Only runs with streaming off and when a next chapter exists. With five chapters and index 3
     * selected, the last index 4 is at least 4, so index 4 is checked; with index 4 selected
     * nothing happens.
     */
    void startAutoDownloadingNextChapter() {
        if (!AppSettings.getInstance().isStreamingOn()) {
            // Start automatic downloading of next chapter, if the user is connected to WIFI or has automatic downloading enabled
            int selectedPostion = ManifestListItem.getSelectedPosition(host.manifestItems);
            int lastItemPosition = host.manifestItems.size() - 1;
            if (lastItemPosition >= selectedPostion + 1) {
                // When the network rules allow it, the next chapter is downloaded if some of its
                // files are missing. Otherwise the cellular notice is shown, but only while its
                // setting is on and some network is up. The setting is cleared first, so the
                // notice appears once.
                if (checkShouldDownloadFile()) {
                    if (!DBAudioFiles.areAllFilesDownloadedForManifestItem(host.manifestItems.get(selectedPostion + 1).getManifestItem().getId())) {

                        downloadSingleAudioChapter(host.manifestItems.get(selectedPostion + 1).getManifestItem(), false);
                    }

                } else {
                    if (!DBAudioFiles.areAllFilesDownloadedForManifestItem(host.manifestItems.get(selectedPostion + 1).getManifestItem().getId())) {

                        if (AppSettings.getInstance().showCellularAlertDialog()) {
                            if (BookshelfApp.isNetworkAvailable()) {
                                AppSettings.getInstance().setShowCellularAlertDialog(false);
                                host.notifyUserCellularDownloadUnavailable();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If currentItem is null or not in the list, the index stays 0 and the next chapter is index
     * 1. On the autoplay path the list is scanned forward for the first chapter that is fully
     * downloaded, or for the next one when streaming is on. That chapter is selected, scrolled to
     * and played; if none qualifies, nothing happens.
     */
    void startNextChapter(boolean isAutoPlayChapter, DBAudioManifestItem currentItem) {
        int currentItemIndex = 0;
        if (currentItem != null) {
            for (int i = 0; i < host.manifestItems.size(); i++) {
                if (host.manifestItems.get(i).getManifestItem().getId() == currentItem.getId()) {
                    currentItemIndex = i;
                    break;
                }

            }
        }

        // for auto play the next chapter
        if (isAutoPlayChapter) {
            for (int i = currentItemIndex + 1; i < host.manifestItems.size(); i++) {
                DBAudioManifestItem listNextItem = host.manifestItems.get(i).getManifestItem();
                if (DBAudioFiles.areAllFilesDownloadedForManifestItem(listNextItem.getId()) || AppSettings.getInstance().isStreamingOn()) {
                    ManifestListItem.setSelectedById(host.manifestItems, listNextItem.getId());
                    host.manifestItemsAdapter.notifyDataSetChanged();
                    host.tocRecyclerView.smoothScrollToPosition(i);
                    host.tvTrackTitle.setText(listNextItem.getName());
                    host.currentlyPlayingItem = listNextItem;
                    playSelectedChapter(listNextItem);
                    // add the event showing playback notification for selected chapter
                    EventBus.getDefault().post(new EvtShowAudioPlayerNotification(host.getActivity(), listNextItem, false));
                    break;
                }

            }
            return;
        }
        // The non-autoplay path looks only at the chapter right after the current one. It is
        // played if at least one of its files is downloaded or streaming is on. It is downloaded
        // when files are missing and the network rules allow. When they do not and the device is
        // offline, a not-playing state is posted and the method returns.
        if (currentItemIndex < host.manifestItems.size() - 1) {
            DBAudioManifestItem nextManifestItem = host.manifestItems.get(currentItemIndex + 1).getManifestItem();
            if (DBAudioFiles.getDownloadedFilesForManifestCount(nextManifestItem.getId()) > 0 || AppSettings.getInstance().isStreamingOn()) {
                ManifestListItem.setSelectedById(host.manifestItems, nextManifestItem.getId());
                host.manifestItemsAdapter.notifyDataSetChanged();
                playSelectedChapter(nextManifestItem);
                // add the event showing playback notification for selected chapter
                EventBus.getDefault().post(new EvtShowAudioPlayerNotification(host.getActivity(), nextManifestItem, false));
            }
            if (!DBAudioFiles.areAllFilesDownloadedForManifestItem(nextManifestItem.getId()) && !AppSettings.getInstance().isStreamingOn()) {
                if (checkShouldDownloadFile()) {
                    downloadSingleAudioChapter(nextManifestItem, false);
                } else {
                    if (!BookshelfApp.isNetworkAvailable()) {
                        EventBus.getDefault().post(new EvtAudioPlayerStateChange(false, host.getMediaId(), true));
                        return;
                    }
                }
            }
            // With streaming on or any network available, the controls and list move to the next
            // chapter even if it was not played yet, so a running download can start it through
            // its success callback.
            if (AppSettings.getInstance().isStreamingOn() || BookshelfApp.isNetworkAvailable()) {
                ManifestListItem.setSelectedById(host.manifestItems, nextManifestItem.getId());
                host.manifestItemsAdapter.notifyDataSetChanged();
                host.tocRecyclerView.smoothScrollToPosition(currentItemIndex + 1);
                host.tvTrackTitle.setText(nextManifestItem.getName());

                host.currentlyPlayingItem = nextManifestItem;
                host.setSeekBarMaxValue(nextManifestItem.getTotalSeconds());

                host.loadBookmarksForChapter(nextManifestItem);
                host.updateAudioTimeControls(nextManifestItem.getListenedToSeconds());
            }
        } else {
            // At the last chapter there is nothing to advance to, so a not-playing state change
            // for this book is posted.
            EventBus.getDefault().post(new EvtAudioPlayerStateChange(false, host.getMediaId(), true));
        }
    }

    /**
     * Does nothing without a live activity. The dialog is built on the main looper, so download
     * callbacks and other threads can call this method.
     */
    void alertNoInternetConnection() {
        if (host == null || host.getActivity() == null || host.getActivity().isFinishing()) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                builder.setTitle(R.string.library_book_download_popup_title);
                builder.setMessage(R.string.message_cant_download_audio_capter);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * The index stays -1 when nothing matches, and at index 0 there is no earlier chapter, so
     * nothing happens in either case. The loop walks backward to the nearest chapter that is fully
     * downloaded, or to the one just before when streaming is on. For example, from index 4 with
     * chapter 3 incomplete and chapter 2 downloaded, chapter 2 plays.
     */
    void startPreviousChapter() {
        DBAudioManifestItem currentManifestItem = ManifestListItem.getSelectedChapter(host.manifestItems).getManifestItem();
        int currentItemIndex = -1;
        if (currentManifestItem != null) {
            for (int i = 0; i < host.manifestItems.size(); i++) {
                if (host.manifestItems.get(i).getManifestItem().getId() == currentManifestItem.getId()) {
                    currentItemIndex = i;
                    break;
                }

            }
        }

        if (currentItemIndex > 0) {
            for (int i = currentItemIndex - 1; i >= 0; i--) {
                DBAudioManifestItem prevManifestItem = host.manifestItems.get(i).getManifestItem();
                if (DBAudioFiles.areAllFilesDownloadedForManifestItem(prevManifestItem.getId()) || AppSettings.getInstance().isStreamingOn()) {
                    ManifestListItem.setSelectedById(host.manifestItems, prevManifestItem.getId());
                    host.manifestItemsAdapter.notifyDataSetChanged();
                    host.tocRecyclerView.smoothScrollToPosition(i);
                    host.tvTrackTitle.setText(prevManifestItem.getName());
                    host.currentlyPlayingItem = prevManifestItem;
                    playSelectedChapter(prevManifestItem);
                    // add the event showing playback notification for selected chapter
                    EventBus.getDefault().post(new EvtShowAudioPlayerNotification(host.getActivity(), prevManifestItem, false));

                    break;
                }

            }

        }

    }

    /**
     * Wi-Fi always allows the download. A mobile connection allows it only when automatic audio
     * download is on, and any other connection state does not.
     */
    private boolean checkShouldDownloadFile() {
        boolean shouldAutoDownloadFile = false;
        boolean isAutoDownloadAllowed = AppSettings.getInstance().getmAudioBookSettings().isAutomaticAudioFileDownloadOn();
        boolean isConnectedMobile = BookshelfApp.isConnectedMobile();
        boolean isConnectedWifi = BookshelfApp.isConnectedWifi();
        if (isConnectedWifi || (isConnectedMobile && isAutoDownloadAllowed)) {
            shouldAutoDownloadFile = true;
        }
        return shouldAutoDownloadFile;

    }

    /**
     * Returns early when the host's adapter or list is not set up yet.
     */
    public void onEventMainThread(EvtPlayPreviousChapter evt) {
        if (host == null || host.manifestItemsAdapter == null || host.manifestItems == null) return;
        if (evt.getMediaId() == host.getMediaId() && !host.manifestItems.isEmpty()) {
            startPreviousChapter();
        }
    }

    /**
     * Uses the autoplay path of startNextChapter, which skips forward past chapters that cannot be
     * played.
     */
    public void onEventMainThread(EvtPlayNextChapter evt) {
        if (host == null || host.manifestItemsAdapter == null || host.manifestItems == null) return;
        if (evt.getMediaId() == host.getMediaId() && !host.manifestItems.isEmpty()) {
            ManifestListItem tempChapter = ManifestListItem.getSelectedChapter(host.manifestItems);
            if (tempChapter != null) {
                startNextChapter(true, tempChapter.getManifestItem());
            }
        }
    }

    public void onEventMainThread(EvtAudioBookFavorite evt) {
        if (evt.getMediaId() == host.getMediaId()) {
            host.setBookFavorite(evt.isFavorite());
        }
    }

    /**
     * Not filtered by media id, so every registered fragment refreshes its speed label.
     */
    public void onEventMainThread(EvtAudioSpeedChanged evt) {
        host.updateAudioSpeedText();
    }


    /**
     * Changes only the in-memory listened seconds of the matching row. The value is not saved and
     * the list is not refreshed.
     */
    public void onEventMainThread(EvtManifestListenedToSecondsChanged evt) {
        for (ManifestListItem element :
                host.manifestItems) {
            if (element.getManifestItem().getId() == evt.getManifestItemForUpdate().getId()) {
                element.getManifestItem().setListenedToSeconds(evt.getSeconds());
                break;
            }

        }
    }

    /**
     * The synced chapter is kept in any case. The dialog opens only when the host is not hidden,
     * is the registry's current document, and is not playing; otherwise
     * isNewAudioPositionAvailable still reports the pending position.
     */
    public void onEventMainThread(EvtAudioBookSyncFinished evt) {
        if (host.getMediaId() == evt.getMediaId()) {
            syncedChapter = evt.getDbAudioManifestItem();
            if (!host.isHidden() && host.equals(DocumentRegistry.getInstance().getCurrentDocument()) && !host.isPlaying)
                showNewAudioPositionDialog();
        }
    }

    /**
     * Both sleep-timer events only refresh the timer value shown by the host.
     */
    public void onEventMainThread(EvtSleepTimerSet evt) {
        host.updateSleepTimerValue();
    }

    public void onEventMainThread(EvtSleepTimerFinished evt) {
        host.updateSleepTimerValue();
    }

    /**
     * The dialog is created inside the posted task on first use and then reused, so it stays tied
     * to the activity it was first built with. It is not shown while the activity is finishing or
     * while it is already showing.
     */
    void showNewAudioPositionDialog() {
        if (host.getActivity() == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (updateAudioPositionDialog == null) {
                updateAudioPositionDialog = getUpdateAudioPositionDialog();
            }

            if (!host.getActivity().isFinishing() && !updateAudioPositionDialog.isShowing()) {
                updateAudioPositionDialog.show();
            }
        });
    }

    /**
     * True while a synced position is waiting for the user's answer.
     */
    boolean isNewAudioPositionAvailable() {
        return syncedChapter != null;
    }

    /**
     * Yes applies the synced position and then clears it; No only clears it. The dialog cannot be
     * cancelled, so every time it is shown it ends with syncedChapter cleared. The title string
     * comes from the material dialog library's resources.
     */
    private AlertDialog getUpdateAudioPositionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.getActivity());
        dialogBuilder.setTitle(me.drakeet.materialdialog.R.string.app_name);
        dialogBuilder.setMessage(R.string.new_listened_position_text);
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.updateAudioPosition(syncedChapter);
                syncedChapter = null;
            }
        });

        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                syncedChapter = null;
            }
        });

        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    public void onEventMainThread(EvtMediaPlayerStateChanged evt) {
        host.updateOnMediaStateChanged(evt.getPreparedState());
    }

    public void onEventMainThread(EvtStreamingOptionChanged evt) {
        host.onStreamingOptionChanded();
    }

    /**
     * Reloads the book information only when the changed content belongs to this book.
     */
    public void onEventMainThread(EvtAudioBookContentChanged evt) {
        if (host.getMediaId() == evt.getMediaId())
            host.reloadBookInfo();
    }


}
