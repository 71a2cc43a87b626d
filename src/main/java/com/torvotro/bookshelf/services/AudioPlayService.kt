/*
 * Runs audiobook playback as a media browser service that serves Android Auto and other browser
 * clients and reacts to app-wide EventBus events. Browse requests go through onGetRoot and
 * onLoadChildren to AudioBooksLibrary. Play, seek and stop events set the current book (mediaId)
 * and chapter (manifestItem), point an AudioFilesHandler at that chapter's files, and hand the
 * chosen local file or stream URL to AudioPlayer. Listening progress is written back to the
 * chapter and book records when a file ends, when the task is removed, and when playback is set up
 * or moved to a chosen second. A static gService reference and the EventBus registration track the
 * live instance, and teardown handlers release the player, unregister, clear gService and the
 * notification, then stop the service. A sleep timer combines an exact alarm with a one-second
 * volume fade before pausing.
 */
package com.torvotro.bookshelf.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.widget.Toast
import androidx.media.MediaBrowserServiceCompat
import com.torvotro.bookshelf.audioengine.AudioBooksLibrary
import com.torvotro.bookshelf.audioengine.AudioFilesHandler
import com.torvotro.bookshelf.audioengine.AudioPlayer
import com.torvotro.bookshelf.datamodel.DBAudioBook
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem
import com.torvotro.bookshelf.datamodel.DBMedia
import com.torvotro.bookshelf.datamodel.MetadataUpdate
import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory
import com.torvotro.bookshelf.documents.DocumentRegistry
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment
import com.torvotro.bookshelf.documents.audio.SleepTimerValues
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookArchived
import com.torvotro.bookshelf.events.audioevents.EvtAudioChapterStateChanged
import com.torvotro.bookshelf.events.audioevents.EvtBackwardSeconds
import com.torvotro.bookshelf.events.audioevents.EvtChapterDeleted
import com.torvotro.bookshelf.events.audioevents.EvtCloseAudioBookFragment
import com.torvotro.bookshelf.events.audioevents.EvtForwardSeconds
import com.torvotro.bookshelf.events.audioevents.EvtMakeAudioChapterCurrentSentFromAndroidAuto
import com.torvotro.bookshelf.events.audioevents.EvtNewAudioBookFragmentBecomeCurrent
import com.torvotro.bookshelf.events.audioevents.EvtPlayFileFromSecond
import com.torvotro.bookshelf.events.audioevents.EvtPlayNextChapterOnPlaybackEnd
import com.torvotro.bookshelf.events.audioevents.EvtPlayPauseCurrentAudioFile
import com.torvotro.bookshelf.events.audioevents.EvtPlaybackFinished
import com.torvotro.bookshelf.events.audioevents.EvtSendChapterStatusUpdate
import com.torvotro.bookshelf.events.audioevents.EvtStopAudioPlayer
import com.torvotro.bookshelf.events.v4.EvtAudioBookContentChanged
import com.torvotro.bookshelf.events.v4.EvtAudioSpeedChanged
import com.torvotro.bookshelf.events.v4.EvtManifestListenedToSecondsChanged
import com.torvotro.bookshelf.events.v4.EvtMediaSessionCoverChanged
import com.torvotro.bookshelf.events.v4.EvtSelectPlayChapterAfterUpdate
import com.torvotro.bookshelf.events.v4.EvtShowAudioPlayerNotification
import com.torvotro.bookshelf.events.v4.EvtSleepTimerFinished
import com.torvotro.bookshelf.events.v4.EvtSleepTimerSet
import com.torvotro.bookshelf.events.v4.EvtStreamingOptionChanged
import com.torvotro.bookshelf.notifications.AudioNotification
import com.torvotro.bookshelf.server.Server
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.useractivitytracker.Tracker
import com.belvinix.bookshelf.R
import com.google.android.exoplayer2.SimpleExoPlayer
import de.greenrobot.event.EventBus
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Also receives player start and stop callbacks through IPlayerStateListener, which it uses to arm
 * the sleep timer and refresh the notification.
 */
class AudioPlayService : MediaBrowserServiceCompat(), IPlayerStateListener {
    /**
     * Created on demand in playAudioSetup, so it stays null until the first playback request.
     * Until then, the seek, finish and play/pause handlers that require it do nothing.
     */
    private var audioFilesManager: AudioFilesHandler? = null

    var audioPlayer: AudioPlayer? = null

    var audioNotification: AudioNotification? = null

    /**
     * The chapter currently selected for playback. Only this class assigns it, from start intents,
     * play events, sync events or a content change (where it is reset to null).
     */
    var manifestItem: DBAudioManifestItem? = null
        private set

    /**
     * A value of -1 means no book has been chosen yet. Handlers compare incoming event media ids
     * against this value to decide whether an event concerns the current book.
     */
    var mediaId = -1

    /**
     * Set to the last parentId passed to onLoadChildren.
     */
    var currentRoot = "mainroot"

    override fun onCreate() {
        super.onCreate()
        // Unregistering the earlier instance stops two services from reacting to the same EventBus
        // event once this one registers.
        val previousServiceInstance = gService
        if (previousServiceInstance != null) {
            previousServiceInstance.unregisterForEvents()
        }
        gService = this
        // These static strings are set before AudioPlayer is constructed on the next line.
        AudioPlayer.RESUME_LISTENING_ITEM_TITLE = getString(R.string.resume_listening_to)
        AudioPlayer.RESUME_LISTENING_ITEM_ARTIST = getString(R.string.resume_listening_item_artist)
        audioPlayer = AudioPlayer(this, this)
        audioNotification = AudioNotification(this)
        // Publishing the player's MediaSession token lets connected browser clients control and
        // follow this session.
        sessionToken = audioPlayer!!.mediaSession.sessionToken
        registerForEventsIfNotRegistered()
        Server.getInstance()
        // If an audio book document is already open in the app, its chapters are prebuilt into the
        // shared playable list so Auto can show them at once.
        if (DocumentRegistry.getInstance().getCurrentDocument() != null) {
            if (DocumentRegistry.getInstance().getCurrentDocument() is AudioBooksFragment) {
                displayInAutoAudioPlayerAudioBookOpenInBookshelf(true, true)
            }
        }

        // The mode is stored so onConfigurationChanged can detect the switch away from car mode.
        val previousModeType = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType
        this.previousModeType = previousModeType
        // With no server hash, a background login is started on the IO dispatcher. Its result
        // callback is empty, so the outcome only affects later Server calls.
        if (Server.getInstance().hash == null) {
            serviceScope.launch(Dispatchers.IO) {
                val email = AppSettings.getInstance().email
                val pwd = AppSettings.getInstance().password
                Server.getInstance().login(email, pwd, {}, true, false)
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        val mode = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // In car mode the service is kept alive because Auto still uses it. Otherwise progress is
        // saved before the player is released, because elapsedSeconds is unavailable once
        // audioPlayer is set to null.
        if (mode.currentModeType != Configuration.UI_MODE_TYPE_CAR) {
            unregisterForEvents()
            if (audioPlayer != null) {
                updateManifestListenedTo(audioPlayer!!.elapsedSeconds)
                audioPlayer!!.releasePLayer()
            }
            audioPlayer = null
            gService = null
            clearNotification()
            stopForegroundService()
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Cancelling the job first stops pending launches on serviceScope from touching the player
        // after it is released.
        serviceJob.cancel()
        unregisterForEvents()
        audioPlayer?.releasePLayer()
        audioPlayer = null
        // The static reference is cleared only if it still points here, so a newer instance
        // created in the meantime keeps its registration.
        if (gService == this) gService = null
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Missing hints count as false, so a plain connection gets mainroot.
        val isSuggestion = rootHints?.getBoolean(BrowserRoot.EXTRA_SUGGESTED) ?: false

        val isRecent = rootHints?.getBoolean(BrowserRoot.EXTRA_RECENT) ?: false

        // The extras tell Android Auto that the service opts into tabs, supports content-style
        // hints (grid for browsable items, list for playable ones) and supports voice search.
        val extras = Bundle()
        extras.putBoolean(TABS_OPT_IN_HINT, true)
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true)
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE)
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE)
        extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true)

        return if (isSuggestion) {
            // Root for suggested audiobooks
            BrowserRoot("suggestRoot", extras)
        } else if (isRecent) {
            // Root for the most recently played audiobook
            BrowserRoot("recentRoot", extras)
        } else {
            // Default main root
            BrowserRoot("mainroot", extras)
        }
    }

    override fun onLoadChildren(parentId: String,
                                result: Result<List<MediaItem>>) {
        // Detaching lets the login branch below send the result later from a coroutine. Every
        // branch must still call sendResult exactly once.
        result.detach()
        // The root is recorded before branching. The mainroot and all_audio_books branches then
        // set it again to the same value.
        currentRoot = parentId
        if ("mainroot" == parentId) {
            currentRoot = "mainroot"
            result.sendResult(AudioBooksLibrary.buildBrowseableMediaItemsForMainRoot(applicationContext))
        } else if ("suggestRoot" == parentId) {
            // This flag tells AudioPlayer whether to add a resume listening entry to a book's
            // chapter list. Suggestion and recently played views enable it, and the full library
            // view disables it.
            AudioPlayer.SHOULD_ADD_RESUME_LISTENING_ITEM_IN_TABLE_OF_CONTENT_FOR_BOOK = true
            result.sendResult(AudioBooksLibrary.buildBrowseableMediaItemsForSuggestAudioBooksRoot(applicationContext))

        } else if ("all_audio_books" == parentId) {
            currentRoot = "all_audio_books"
            AudioPlayer.SHOULD_ADD_RESUME_LISTENING_ITEM_IN_TABLE_OF_CONTENT_FOR_BOOK = false
            result.sendResult(AudioBooksLibrary.buildBrowseableMediaItemsForAllAudioBooksRoot(applicationContext))
        } else if ("currently_open_audio_books" == parentId) {
            result.sendResult(AudioBooksLibrary.buildBrowseableMediaItemsForCurrentlyOpenAudioBooks(applicationContext))
        } else if ("recentlyplayed" == parentId) {
            AudioPlayer.SHOULD_ADD_RESUME_LISTENING_ITEM_IN_TABLE_OF_CONTENT_FOR_BOOK = true
            result.sendResult(AudioBooksLibrary.buildBrowseableMediaItemsForRecentlyPlayedAudioBooks(applicationContext))
        } else if ("recentRoot" == parentId) {
            result.sendResult(AudioBooksLibrary.buildPlayableMediaItemRecent(applicationContext))
        } else if(parentId.isNotEmpty() && DBMedia.findMediaById(parentId.toInt()) != null) {
            // Without a server hash the chapter list is built only after a login attempt. This is
            // because building playable items for a book may depend on an authenticated server.
            if(Server.getInstance().hash == null){
                serviceScope.launch(Dispatchers.IO) {
                    try{
                        Server.getInstance().login(AppSettings.getInstance().email, AppSettings.getInstance().password,
                            {}, true, false)
                    }catch (e: java.lang.Exception){
                        e.printStackTrace()
                    }
                    //Load the chapters also when the login fails or another login got in first
                    serviceScope.launch(Dispatchers.Main){
                        loadChildrenForParent(parentId, result)
                    }
                }
            } else {
                // Remembering the book here makes later play/pause and chapter-end events match
                // this book.
                this.mediaId = parentId.toInt()
                AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(result,parentId)
            }
        } else {
            // Unknown ids get an empty list so the detached result is always completed.
            result.sendResult(emptyList())
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // An intent without extras does nothing. If the id key is missing, getInt returns 0, the
        // lookup most likely finds no chapter, and playAudioSetup then does not start playback.
        val extras = intent.extras
        val manifestItemId: Int
        if (extras != null) {
            manifestItemId = extras.getInt(AUDIO_MANIFEST_ITEM_PARAM_ID)
            val item = DBAudioManifestItem.findManifestItemByID(manifestItemId)
            manifestItem = item
            if (item != null) {
                mediaId = item.mediaId
                // The playable list is rebuilt with a null result, which only refreshes
                // AudioBooksLibrary's shared items for this book.
                AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(null, mediaId.toString())
            }
            playAudioSetup()
        }
        // The system does not recreate the service after it is killed
        return START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val mode = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // Playback pauses only on the transition from car mode to another mode. Example: CAR, then
        // NORMAL pauses, while NORMAL, then NORMAL does nothing.
        if (previousModeType == Configuration.UI_MODE_TYPE_CAR && mode.currentModeType != Configuration.UI_MODE_TYPE_CAR) {
            //Android Auto disconnected
            if (audioPlayer != null) {
                audioPlayer!!.pausePlayer(true, true)
            }
        }
        previousModeType = mode.currentModeType
    }

    override fun onSearch(
        query: String,
        extras: Bundle?,
        result: Result<List<MediaItem>>
    ) {
        super.onSearch(query, extras, result)
        // The query is matched against book titles and playback starts at the first chapter of the
        // first match.
        playFromOnSearch(query)
        val player: SimpleExoPlayer?
        player = audioPlayer?.getExoPlayer()
        // The volume is set to full scale, 1f in ExoPlayer terms, because a sleep timer fade may
        // have lowered it.
        player?.volume = 1f
    }

    private fun stopForegroundService() {
        // From API 26, STOP_FOREGROUND_DETACH ends foreground state but leaves the notification
        // posted. Older versions remove the notification with stopForeground(true).
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(STOP_FOREGROUND_DETACH)
        }   else {
            stopForeground(true)
        }
    }

    private fun playFromOnSearch(query: String) {
        val bookList = DBMedia.findBookListByTitle(query)
        if (bookList.isNullOrEmpty()) {
            Timber.tag("dbbookshelf - %s").d("onSearch called...will play:... NOT FOUND")
        } else {
            //if found set to play
            Timber.tag("dbbookshelf - %s").d("onSearch called...will play:...%s", bookList[0].title)

            //get chapters for that book
            val manifestItems = DBAudioManifestItem.getAllChaptersForAudioBook(bookList[0].mediaId)
            if (!manifestItems.isNullOrEmpty()) {
                val book = DBAudioBook.findBookByMediaID(bookList[0].mediaId)
                val listMediaDescPlayable = AudioBooksLibrary.listMediaDescPlayable
                if (!listMediaDescPlayable.isNullOrEmpty()) {
                    // The shared playable list is emptied before rebuilding, so items from a
                    // previously browsed book cannot be picked up by findMediaItemByMediaId.
                    listMediaDescPlayable.clear()
                }
                if (book != null) {
                    AudioBooksLibrary.buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(book, manifestItems)
                }
                // Playable items are keyed by the manifest item id as a string, so the first
                // chapter is looked up by manifestItems[0].id.
                val firstItem = AudioBooksLibrary.findMediaItemByMediaId(manifestItems[0].id.toString())
                if (firstItem != null) {
                    // onPlay is called before the session metadata is switched to the found
                    // chapter.
                    audioPlayer?.mediaSessionCallback?.onPlay()
                    audioPlayer?.mediaSessionCallback?.updateSessionMetadata(firstItem, false)
                }
            }
        }
    }

    private fun registerForEventsIfNotRegistered() {
        // The isRegistered check makes repeated calls harmless, because EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun unregisterForEvents() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The onEventMainThread handlers run on the main thread regardless of where the event was
     * posted. Plain onEvent handlers run on the posting thread.
     */
    fun onEventMainThread(evt: EvtNewAudioBookFragmentBecomeCurrent) {
        if (DocumentRegistry.getInstance().currentDocument != null) {
            // This only runs while something is playing, so opening a book screen while idle
            // leaves the Auto list untouched.
            if (DocumentRegistry.getInstance().currentDocument is AudioBooksFragment && this.isPlaying) {
                displayInAutoAudioPlayerAudioBookOpenInBookshelf(false, true)
            }
        }
    }

    fun onEventMainThread(evt: EvtMakeAudioChapterCurrentSentFromAndroidAuto) {
        // The sentinel book id is a query. The service answers by posting the same event type with
        // the real mediaId and chapter id, which this handler then ignores because they are not
        // the sentinel.
        if (evt.bookMediaId == EvtMakeAudioChapterCurrentSentFromAndroidAuto.ASK_PLAYER_SERVICE_AUTO2_WHAT_IS_CURRENTLY_PLAYING) {
            val progressRestoreHandler = Handler(Looper.getMainLooper())
            // The 500 ms delay is posted on the main looper. Nothing is answered if no book
            // (mediaId ≤ 0) or no chapter is set when it fires.
            progressRestoreHandler.postDelayed({
                if (mediaId > 0 && manifestItem != null) {
                    EventBus.getDefault().post(EvtMakeAudioChapterCurrentSentFromAndroidAuto(mediaId, manifestItem!!.id))
                }
            }, 500) // 500ms delay (0.5 seconds)
        }
    }

    fun onEvent(evt: EvtPlayNextChapterOnPlaybackEnd) {
        // The next chapter is skipped to only when the current chapter is not the book's last one.
        checkThatLastChapterFinished{
        audioPlayer?.mediaSessionCallback?.onSkipToNextOnChapterEnd(evt)
        }
    }

    /**
     * Runs the callback unless manifestItem is the last chapter of the current book. Example: with
     * chapter ids [11, 12, 13], a current id of 12 runs it and 13 does not. A null manifestItem
     * also runs it. Nothing runs when mediaId ≤ 0 or the book has no chapters.
     */
    private fun checkThatLastChapterFinished(executeWhenNotLastChapterFinished: () -> Unit) {
        if (mediaId > 0) {
            val manifestItems = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId)
            if (!manifestItems.isNullOrEmpty()) {
                val lastItem = manifestItems[manifestItems.size - 1]
                if(!(manifestItem != null && lastItem.id == manifestItem!!.id))
                executeWhenNotLastChapterFinished()
            }
        }
    }

    /**
     * A chapter may span several files. This handler fires at the end of one file and either
     * continues with the chapter's next file or closes the chapter.
     */
    fun onEvent(evt: EvtPlaybackFinished) {
        if (audioPlayer != null && audioFilesManager != null) {
            Tracker.getInstance().trackActivity(mediaId, Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED, "")
            updateManifestListenedTo(audioPlayer!!.elapsedSeconds)
            // The handler is pointed at the current chapter again before asking for the following
            // file.
            audioFilesManager!!.setFilesToPlay(manifestItem)
            var filePath = audioFilesManager!!.nextFile
            // A local file is preferred. A stream URL is used only when streaming is enabled.
            if (filePath == null && AppSettings.getInstance().isStreamingOn) {
                filePath = audioFilesManager!!.nextFileUrl
            }
            if (filePath != null) {
                val finalFilePath = filePath
                serviceScope.launch {
                    audioPlayer!!.playAudioMp3(finalFilePath, audioFilesManager!!.totalTimeOfPreviousFiles, mediaId)
                }
            } else {
                if (audioFilesManager!!.manifestItem != null) {
                    // With no next file the chapter is done, so its full totalSeconds is stored as
                    // the listened position.
                    updateManifestListenedTo(audioFilesManager!!.manifestItem!!.totalSeconds)
                }

                //if no next chapter, stop the player or run
                if (AppSettings.getInstance().sleepTimerValue == SleepTimerValues.END_OF_CHAPTER) {
                    //stop playing sleep timer finished
                    stopAudioFromSleepTimer()
                } else {
                    //notify that we have reached the end of the chapter
                    EventBus.getDefault().post(EvtPlayNextChapterOnPlaybackEnd(mediaId, manifestItem))
                }
            }
        }
    }

    fun onEvent(evt: EvtPlayPauseCurrentAudioFile) {
        // The toggle applies only when the event is for the current book and a files handler
        // exists. Otherwise the else branch switches books.
        if (evt.mediaId == mediaId && audioFilesManager != null) {
            if (audioPlayer != null && audioFilesManager != null) {
                if (audioPlayer!!.isPlaying()) {
                    audioPlayer!!.pausePlayer(true, true)
                } else {
                    if (audioFilesManager!!.manifestItem == null) {
                        audioFilesManager!!.setFilesToPlay(DBAudioManifestItem.findManifestItemByID(evt.manifestId))
                    }
                    // Despite the name, this is true when resumeFrom is more than 2 s from the
                    // chapter end, meaning playback resumes at that second. Example: with total
                    // 600, resumeFrom 300 resumes at 300, and 599 (within 2 s) restarts at 0.
                    val shouldPlayFromBeginning =
                        Math.abs(audioFilesManager!!.manifestItem!!.totalSeconds - evt.resumeFrom) > 2
                    // Resuming in place requires the requested second to equal the player's
                    // current position, be nonzero and not be near the end, and the player must
                    // not have failed.
                    if (evt.resumeFrom == audioPlayer!!.elapsedSeconds && evt.resumeFrom != 0 && shouldPlayFromBeginning) {
                        if (!audioPlayer!!.hadError) {
                            //resume player from current location
                            audioPlayer!!.resumePlayer(true)
                            return
                        }
                    }
                    // The error flag is cleared because this path restarts the file from scratch.
                    audioPlayer!!.hadError = false
                    var playFromSecond = 0
                    if (shouldPlayFromBeginning) {
                        playFromSecond = evt.resumeFrom
                    }
                    audioPlayer!!.stopPlayer(true)
                    var filePath = audioFilesManager!!.getFileAtDuration(playFromSecond)
                    if (filePath == null && AppSettings.getInstance().isStreamingOn) {
                        filePath = audioFilesManager!!.getFileUrlAtDuration(playFromSecond)
                    }
                    // If no file or URL covers the second, the chapter is reloaded from the
                    // database and set up again from its stored position.
                    if (filePath == null) {
                        val item = DBAudioManifestItem.findManifestItemByID(
                            evt.manifestId
                        )
                        manifestItem = item
                        mediaId = item!!.mediaId
                        AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(null, mediaId.toString())
                        playAudioSetup()
                    } else {
                        val finalFile = filePath
                        serviceScope.launch {
                            audioPlayer!!.playAudioMp3(finalFile, audioFilesManager!!.totalTimeOfPreviousFiles, evt.mediaId)
                        }
                    }
                }
            }
        } else {
            //we are playing a different book, or none of this one yet
            //pause that book if we are still playing
            if (audioPlayer != null) {
                // pausePlayer is called with false arguments here, unlike the toggle above, before
                // the new book is loaded.
                if (audioPlayer!!.isPlaying()) {
                    audioPlayer!!.pausePlayer(false, false)
                }
            }
            //set the new Manifest before playing
            mediaId = evt.mediaId
            manifestItem = DBAudioManifestItem.findManifestItemByID(evt.manifestId)
            AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(null, mediaId.toString())
            playAudioSetup()
        }
    }

    fun onEvent(evt: EvtForwardSeconds) {
        if (audioPlayer != null && audioFilesManager != null) {
            // Example: with elapsed 590, 30 seconds forward and a 600-second chapter, 620 exceeds
            // the total, so the next-chapter event is posted instead of seeking.
            var newElapsedSeconds = audioPlayer!!.elapsedSeconds
            newElapsedSeconds += evt.seconds
            if (newElapsedSeconds > manifestItem!!.totalSeconds) {
                EventBus.getDefault().post(EvtPlayNextChapterOnPlaybackEnd(mediaId, manifestItem))
            } else {
                startPlayingLogic(newElapsedSeconds)
            }
        }
    }

    fun onEvent(evt: EvtBackwardSeconds) {
        if (audioPlayer != null && audioFilesManager != null) {
            var newElapsedSeconds = audioPlayer!!.elapsedSeconds
            newElapsedSeconds -= evt.seconds
            // Example: with elapsed 10 and 30 seconds back, the result of −20 is clamped to 0, the
            // chapter start.
            if (newElapsedSeconds < 0) {
                newElapsedSeconds = 0
            }
            startPlayingLogic(newElapsedSeconds)
        }
    }

    fun onEvent(evt: EvtPlayFileFromSecond) {
        if (audioPlayer != null && audioFilesManager != null) {
            try {
                val item = manifestItem
                // The chosen second is persisted and broadcast before the handler is re-pointed. A
                // failure is only printed, and the seek below is still attempted.
                item!!.listenedToSeconds = evt.fromSeconds
                item.update()
                EventBus.getDefault().post(EvtManifestListenedToSecondsChanged(manifestItem, evt.fromSeconds))
                audioFilesManager!!.setFilesToPlay(manifestItem)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            startPlayingLogic(evt.fromSeconds)
        }
    }

    fun onEvent(evt: EvtStopAudioPlayer) {
        // Progress is not saved here. The handler is cleared and the player position reset, so the
        // next play starts from the stored manifest position.
        stopPlayer()
        resetServiceProperties()
    }

    //this is triggered when a chapter is deleted
    fun onEvent(evt: EvtChapterDeleted) {
        if (audioFilesManager?.manifestItem != null) {
            // Deleting any other chapter leaves playback untouched.
            if (evt.manifestId == audioFilesManager!!.manifestItem!!.id) { //only if the deleted chapter is the current one
                stopPlayer()
                resetServiceProperties()
            }
        }
    }

    fun onEvent(evt: EvtSendChapterStatusUpdate) {
        EventBus.getDefault().post(EvtAudioChapterStateChanged(mediaId, manifestItem))
    }

    fun onEvent(evt: EvtCloseAudioBookFragment) {
        if (mediaId == evt.mediaId) {
            // Unlike archiving, this keeps the service and its event registration alive. It only
            // stops playback, clears the notification and leaves foreground state.
            stopPlayer()
            if (audioPlayer != null) {
                resetServiceProperties()
            }
            clearNotification()
            stopForegroundService()
        }
    }

    fun onEvent(evt: EvtAudioBookArchived) {
        if (evt.mediaId == mediaId) {
            // This is a full teardown without saving progress, and it happens only when the
            // archived book is the one loaded.
            stopPlayer()

            if (audioPlayer != null) {
                resetServiceProperties()
                audioPlayer!!.releasePLayer()
            }
            unregisterForEvents()
            this.audioPlayer = null
            gService = null
            clearNotification()
            stopForegroundService()
            stopSelf()
        }
    }

    //triggered when the option for global streaming is changed
    fun onEvent(evt: EvtStreamingOptionChanged) {
        // Any change to the streaming option tears the service down, whichever book is loaded, so
        // the next start picks files or URLs under the new setting.
        stopPlayer()

        if (audioPlayer != null) {
            resetServiceProperties()
            audioPlayer!!.releasePLayer()
        }
        clearNotification()
        unregisterForEvents()
        this.audioPlayer = null
        gService = null
        stopForegroundService()
        stopSelf()
    }

    /**
     * The files handler is aimed at manifestItem and playback starts at that chapter's stored
     * listenedToSeconds. The first branch covers the first use of a handler, and the second resets
     * a handler still holding an earlier chapter.
     */
    private fun playAudioSetup() {
        if (audioFilesManager == null) {
            audioFilesManager = AudioFilesHandler()
        }
        if (audioFilesManager!!.manifestItem == null) {
            audioFilesManager!!.setFilesToPlay(manifestItem)
            // A null chapter, for example from an unknown id in a start intent, leaves the player
            // idle.
            if (manifestItem != null) {
                startPlayingLogic(manifestItem!!.listenedToSeconds)
            }
        } else {
            audioFilesManager!!.resetHandlerProperties()
            audioFilesManager!!.setFilesToPlay(manifestItem)
            // The stored position is written back through updateManifestListenedTo, which also
            // updates the book's last position and the restore data for this chapter.
            updateManifestListenedTo(manifestItem!!.listenedToSeconds)
            startPlayingLogic(manifestItem!!.listenedToSeconds)
        }
    }

    private fun startPlayingLogic(startAtSeconds: Int) {
        // This is true when the start point is more than 1 s before the end and not past it.
        // Example: with total 600, 598 plays from 598, while 599 or 700 restarts at 0 and stores 0
        // as the listened position.
        val isNotStartingOrPlayingOrStartingFromEnd = (Math.abs(manifestItem!!.totalSeconds - startAtSeconds) > 1
                && startAtSeconds <= manifestItem!!.totalSeconds)
        var adjustedStartingSeconds = startAtSeconds
        if (!isNotStartingOrPlayingOrStartingFromEnd) {
            val item = manifestItem
            item!!.listenedToSeconds = 0
            try {
                item.update()
                EventBus.getDefault().post(EvtManifestListenedToSecondsChanged(manifestItem, 0))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            adjustedStartingSeconds = 0
        }
        // The handler maps the chapter-relative second to the file that contains it.
        // totalTimeOfPreviousFiles then gives the offset of that file within the chapter.
        var initialPlayFile = audioFilesManager!!.getFileAtDuration(adjustedStartingSeconds)
        if (initialPlayFile == null && AppSettings.getInstance().isStreamingOn) {
            initialPlayFile = audioFilesManager!!.getFileUrlAtDuration(adjustedStartingSeconds)
        }

        if (initialPlayFile != null) {
            val finalInitialPlayFile = initialPlayFile
            // The play call runs in a coroutine on the main dispatcher, so it may begin after this
            // method has returned.
            serviceScope.launch {
                audioPlayer!!.playAudioMp3(finalInitialPlayFile, audioFilesManager!!.totalTimeOfPreviousFiles, mediaId)
            }
        } else {
            // This is to stop any previous playing sound if any
            if (audioPlayer!!.isPlaying()) {
                audioPlayer!!.stopPlayer(true)
            }
        }
        // The notification is refreshed whether or not a file was found.
        audioNotificationStartNotify(false)
    }

    private fun audioNotificationStartNotify(shouldStopForeground: Boolean) {
        // The notification and player are recreated if a teardown set them to null. A new player
        // also replaces the published session token.
        if(audioNotification == null) audioNotification = AudioNotification(this)
        if(audioPlayer == null){
            audioPlayer = AudioPlayer(this, this)
            sessionToken = audioPlayer!!.mediaSession.sessionToken
        }
        audioNotification!!.startNotify(shouldStopForeground)
    }

    fun startPlayingLogicFromNotification() {
        startPlayingLogic(manifestItem!!.listenedToSeconds)
    }

    /**
     * Two separate try blocks mean a failed chapter update still lets the book record be updated.
     * Nothing happens when the handler has no chapter.
     */
    fun updateManifestListenedTo(seconds: Int) {
        var item = audioFilesManager?.manifestItem
        if (item != null) {
            try {
                item.listenedToSeconds = seconds
                item.update()
                EventBus.getDefault().post(EvtManifestListenedToSecondsChanged(item, seconds))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val book = DBAudioBook.findBookByMediaID(item.mediaId)
                book.listenToSeconds = seconds
                // The book remembers the chapter by its name. The update is flagged ADD for
                // metadata syncing.
                book.lastPosition = item.name
                book.setMetadataUpdated(MetadataUpdate.ADD)
                book.update()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            AbstractOpenedDocumentFactory.updateAudioDocumentForRestore(item.mediaId)
        }
    }

    /**
     * This is looked up from the database on every access rather than cached.
     */
    val audioBook: DBAudioBook?
        get() = DBAudioBook.findBookByMediaID(
            mediaId
        )

    private fun resetServiceProperties() {
        audioFilesManager?.setFilesToPlay(null)
        audioPlayer!!.resetAudioPlayerPosition()
    }

    fun stopPlayer() {
        if (audioPlayer != null) {
            // stopPlayer is called only while playing, so calling this when idle is a no-op.
            if(audioPlayer!!.isPlaying()) {
                audioPlayer!!.stopPlayer(true)
            }
        }
    }

    fun clearNotification() {
        if (audioNotification != null) {
            audioNotification!!.clearNotification()
        }
    }

    /*
        Tells whether the player is currently playing.
    */
    val isPlaying: Boolean
        get() = audioPlayer != null && audioPlayer!!.isPlaying()

    fun onEvent(evt: EvtShowAudioPlayerNotification) {
        if (audioPlayer != null) {
            audioPlayer!!.updateMetaData(evt)
        }
    }

    fun onEvent(evt: EvtAudioSpeedChanged) {
        audioPlayer!!.updateAudioSpeed()
    }

    fun onEvent(evt: EvtSelectPlayChapterAfterUpdate) {
    //We need to set the manifestItem to the current ones that are being played
        manifestItem = evt.syncedChapter
        if (manifestItem != null) {
            mediaId = manifestItem!!.mediaId
            AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(null, mediaId.toString())
        }
    }

    fun onEventMainThread(evt: EvtSleepTimerSet) {
        // NONE cancels any alarm. Other values are applied only while playing or while an earlier
        // end time is still in the future.
        if (AppSettings.getInstance().sleepTimerValue == SleepTimerValues.NONE) {
            clearSleepTimer()
        } else if (audioPlayer != null) {
            val timerEndTime = AppSettings.getInstance().sleepTimerSetTime
            val now = Date().time
            if (audioPlayer!!.isPlaying() || timerEndTime > now) {
                applySleepTimer()
            }
        }
    }

    private fun applySleepTimer() {
        // Clearing first keeps at most one stop alarm pending.
        clearSleepTimer()
        when (AppSettings.getInstance().sleepTimerValue) {
            SleepTimerValues.ONE_HOUR -> {
                startSleepTimer(ONE_HOUR)
                // The stored end time is in epoch milliseconds. Example: 60 minutes gives now + 60
                // × 60 × 1000 = now + 3,600,000 ms.
                AppSettings.getInstance().sleepTimerSetTime = Date().time + ONE_HOUR * 60 * 1000L
                AppSettings.getInstance().isSleepTimerSet = true
            }

            SleepTimerValues.THIRTY_MINUTES -> {
                startSleepTimer(MINUTES_30)
                AppSettings.getInstance().sleepTimerSetTime = Date().time + MINUTES_30 * 60 * 1000L
                AppSettings.getInstance().isSleepTimerSet = true
            }

            SleepTimerValues.FIFTEEN_MINUTES -> {
                startSleepTimer(MINUTES_15)
                AppSettings.getInstance().sleepTimerSetTime = Date().time + MINUTES_15 * 60 * 1000L
                AppSettings.getInstance().isSleepTimerSet = true
            }

            else -> {}
        }
    }

    private fun clearSleepTimer() {
        val alarmManager =
            applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        // Cancelling matches by an equivalent PendingIntent (same component, action and request
        // code 0), so a freshly built one cancels the alarm set earlier.
        alarmManager.cancel(stopAudioPendingIntent)
        AppSettings.getInstance().isSleepTimerSet = false
    }

    private fun startSleepTimer(minutes: Int) {
        val alarmManager =
            applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        // An exact RTC_WAKEUP alarm still fires while the device is idle. Example: 15 minutes sets
        // the alarm to now + 900,000 ms.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            Date().time + minutes * 60 * 1000L,
            stopAudioPendingIntent
        )
    }

    /**
     * A new PendingIntent is built on each access. With FLAG_UPDATE_CURRENT and the same request
     * code it refers to the same broadcast. FLAG_IMMUTABLE is required for PendingIntents from API
     * 31.
     */
    private val stopAudioPendingIntent: PendingIntent
        private get() {
            val intent = Intent(this, AudioStopBroadcastReceiver::class.java)
            intent.action = ACTION_STOP_AUDIO
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            return PendingIntent.getBroadcast(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

    fun stopAudioFromSleepTimer() {
        // The volume is held in a mutable reference so every timer tick reads and lowers the same
        // value.
        val volumeClass = Ref.FloatRef()
        volumeClass.element = audioPlayer!!.getExoPlayer()!!.volume
        var currentVolume = volumeClass.element
        // Each tick removes a fifth of the starting volume. Example: from 1.0 the steps are 1.0,
        // 0.8, 0.6, 0.4, 0.2, and once the tracked value reaches 0 or below the player pauses.
        val fadeBy = volumeClass.element / 5

        val timer = Timer()
        // The timer thread fires immediately and then every 1000 ms, and each tick hops to the
        // main dispatcher before touching the player.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                serviceScope.launch {
                    if (volumeClass.element > 0f) {
                        stopAudioFromSleepTimerFadeOut(volumeClass, fadeBy) { audioPlayer?.getExoPlayer()?.volume = volumeClass.element }
                    } else {
                        timer.cancel()
                        stopAudioFromSleepTimerPausePlayerFromSleepTimer(this@AudioPlayService)
                        // restore the volume for the next playback
                        audioPlayer?.getExoPlayer()?.volume = currentVolume
                    }
                }
            }
        }, 0, 1000)
    }

    fun onEvent(evt: EvtMediaSessionCoverChanged) {
        // A cover change only rebuilds the notification. The event decides whether foreground
        // state is dropped.
        audioNotificationStartNotify(evt.shouldStopForeground())
    }

    fun onEventMainThread(evt: EvtAudioBookContentChanged) {
        if (mediaId == evt.mediaId) {
            Toast.makeText(this, R.string.msg_audio_book_content_updated, Toast.LENGTH_LONG).show()

            // The chapter and handler state are cleared before stopping, so nothing can resume
            // files from the old content before the service stops.
            manifestItem = null
            audioFilesManager?.setFilesToPlay(null)

            stopPlayer()

            if (audioPlayer != null) {
                resetServiceProperties()
                audioPlayer!!.releasePLayer()
            }
            unregisterForEvents()
            this.audioPlayer = null
            gService = null
            clearNotification()
            stopForegroundService()
            stopSelf()
        }
    }

    override fun onPlayerStateChanged(isPlaying: Boolean, mediaId: Int, shouldStopForeground: Boolean) {
        if (isPlaying) {
            // Starting playback arms the timer from the saved setting unless an alarm is already
            // set. Notification refresh happens on every state change.
            if (!AppSettings.getInstance().isSleepTimerSet) {
                applySleepTimer()
            }
        }
        audioNotificationStartNotify(shouldStopForeground);
    }

    private fun displayInAutoAudioPlayerAudioBookOpenInBookshelf(
        shouldSendNotificationToBookshelf: Boolean,
        shouldGetInfoFromAudioBookFragment: Boolean = false
    ) {
        // The id stays -1 unless the caller asks for the open AudioBooksFragment's book. The
        // shared list is then cleared and rebuilt only if both the chapters and the book are found
        // for that id.
        var mediaIdPlaying: Int = -1
        val currentDocument = DocumentRegistry.getInstance().currentDocument
        if (shouldGetInfoFromAudioBookFragment && currentDocument is AudioBooksFragment) mediaIdPlaying = currentDocument.mediaId
        val currentlyOpenAudioBook = DBAudioBook.findBookByMediaID(mediaIdPlaying)
        val manifestItems = DBAudioManifestItem.getAllChaptersForAudioBook(mediaIdPlaying)
        val listMediaDescPlayable = AudioBooksLibrary.listMediaDescPlayable
        if (!listMediaDescPlayable.isNullOrEmpty()) {
            listMediaDescPlayable.clear()
        }
        if (!manifestItems.isNullOrEmpty() && currentlyOpenAudioBook != null) {
            AudioBooksLibrary.buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(
                currentlyOpenAudioBook, manifestItems
            )
        }
    }

    fun loadChildrenForParent(parentId: String,
                              result: Result<List<MediaItem>>) {

        // parentId must be a decimal integer; otherwise toInt throws NumberFormatException before the
        // result is filled.
        mediaId = (parentId).toInt()

        AudioBooksLibrary.buildPlayableMediaItemsFromAudiobookManifestItems(result, parentId)
    }

    fun refreshUserInfoOnCreate() {
        // Exceptions are printed and swallowed rather than passed to the caller.
        try {
            // This runs on the caller's thread.
            Server.getInstance().refreshUserInfo(AppSettings.getInstance().email, AppSettings.getInstance().password)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Points at the live instance. Teardown handlers and onDestroy set it back to null.
         */
        var gService: AudioPlayService? = null
        /**
         * This must match the action AudioStopBroadcastReceiver receives from the sleep timer
         * alarm.
         */
        const val ACTION_STOP_AUDIO: String = "com.torvotro.bookshelf.services.STOP_AUDIO_PLAY"
        const val ACTION_DUMMY_AUDIO_FOR_VERSION_S_AND_UP: String =
            "com.torvotro.bookshelf.services.DUMMY_AUDIO_PLAY"

        /**
         * These are the Android Auto browse extras keys used in onGetRoot. The hint values select
         * list style (1) or grid style (2).
         */
        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        private const val EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"

        private const val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
        private const val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2
        private const val TABS_OPT_IN_HINT = "android.media.browse.AUTO_TABS_OPT_IN_HINT"

        /**
         * The intent extras key read by onStartCommand to choose the chapter to play.
         */
        private const val AUDIO_MANIFEST_ITEM_PARAM_ID = "manifestItemId"
        private const val MINUTES_1 = 1
        /**
         * Sleep timer lengths in minutes, converted to milliseconds where used.
         */
        private const val MINUTES_15 = 15
        private const val MINUTES_30 = 30
        private const val ONE_HOUR: Int = 60

        // Runs the given action, then lowers the tracked volume by one step
        fun stopAudioFromSleepTimerFadeOut(volumeClass: Ref.FloatRef, fadeBy: Float, setVolume: () -> Unit): Float {
            setVolume()
            // Example: with element 1.0 and fadeBy 0.2, the player is set to 1.0 and the returned
            // value is 0.8.
            volumeClass.element -= fadeBy
            Timber.d("VOLUME:..." + volumeClass.element)
            return volumeClass.element
        }

        fun stopAudioFromSleepTimerPausePlayerFromSleepTimer(service: AudioPlayService) {
            if (service.audioPlayer != null) {
                // Setting the choice back to NONE keeps onPlayerStateChanged from arming a new
                // timer on the next play.
                service.audioPlayer!!.pausePlayer(true, true)
            }
            AppSettings.getInstance().sleepTimerValue = SleepTimerValues.NONE
            AppSettings.getInstance().isSleepTimerSet = false
            EventBus.getDefault().post(EvtSleepTimerFinished())
        }
    }

    /**
     * Overwritten in onCreate with the current UI mode type and again on every configuration
     * change.
     */
    private var previousModeType = 1
    /**
     * A SupervisorJob keeps one failing coroutine from cancelling the others. onDestroy cancels it
     * to end all pending work.
     */
    private val serviceJob: CompletableJob = SupervisorJob()
    /**
     * Coroutines launched here run on the main thread unless another dispatcher is given, as the
     * login calls do with IO.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
}
