/*
 * Plays audiobook chapters through one ExoPlayer instance and exposes it to the system and the car
 * launcher through a MediaSessionCompat, whose inner callback turns transport commands into
 * chapter selections. A chapter enters through playAudioMp3. It builds either a streaming source
 * that sends the session hash as a header or a local source, rewinds 15 seconds when the book was
 * last opened more than a day ago, and hands the source to playMediaSource to prepare and start.
 * While a file plays, a Handler ticks once a second to compute elapsedSeconds across the whole
 * book and broadcast it on EventBus; pause, stop and release cancel that tick and save the
 * listened seconds through AudioPlayService. ExoPlayer listener callbacks and audio focus changes
 * feed back into the same pause and resume paths and post PreparedState events. The callback's
 * play method does not load audio itself; it either posts a play/pause toggle event or starts
 * AudioPlayService with a manifest item id.
 */
package com.torvotro.bookshelf.audioengine

import android.app.PendingIntent
import android.app.UiModeManager
import android.content.res.Configuration
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import android.widget.Toast

import com.torvotro.bookshelf.datamodel.DBAudioBook
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem
import com.torvotro.bookshelf.datamodel.DBMedia
import com.torvotro.bookshelf.datamodel.DBMediaAuthors
import com.torvotro.bookshelf.download.DownloadAudioBookManifestExecutorService
import com.torvotro.bookshelf.download.DownloadAudioBookManifestInterface
import com.torvotro.bookshelf.events.audioevents.EvtAudioBookManifestDownloaded
import com.torvotro.bookshelf.events.audioevents.EvtAudioPlayerStateChange
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto
import com.torvotro.bookshelf.events.audioevents.EvtMakeAudioChapterCurrentSentFromAndroidAuto
import com.torvotro.bookshelf.events.audioevents.EvtPlayNextChapterOnPlaybackEnd
import com.torvotro.bookshelf.events.audioevents.EvtPlayPauseCurrentAudioFile
import com.torvotro.bookshelf.events.audioevents.EvtPlaybackFinished
import com.torvotro.bookshelf.events.audioevents.EvtSendChapterStatusUpdate
import com.torvotro.bookshelf.events.audioevents.EvtUpdateAudioPlayerProgress
import com.torvotro.bookshelf.events.v4.EvtMediaPlayerStateChanged
import com.torvotro.bookshelf.events.v4.EvtMediaSessionCoverChanged
import com.torvotro.bookshelf.events.v4.EvtPlayNextChapter
import com.torvotro.bookshelf.events.v4.EvtShowAudioPlayerNotification
import com.torvotro.bookshelf.notifications.AudioBroadcastReceiver
import com.torvotro.bookshelf.server.HttpClient
import com.torvotro.bookshelf.server.Server
import com.torvotro.bookshelf.services.AudioPlayService
import com.torvotro.bookshelf.services.AudioStopBroadcastReceiver
import com.torvotro.bookshelf.services.IPlayerStateListener
import com.torvotro.bookshelf.services.NoisyBroadcastReceiver
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.useractivitytracker.Tracker
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper
import com.torvotro.bookshelf.v4.studytools.library.MediaCoverProvider
import com.belvinix.bookshelf.BookshelfApp
import com.belvinix.bookshelf.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.greenrobot.event.EventBus

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serves as both the audio focus listener and the ExoPlayer listener, so focus changes and player
 * state changes arrive on this object. The init block creates a Handler without a Looper argument,
 * so construction has to happen on a thread that has a Looper.
 */
class AudioPlayer(
    internal val audioPlayService: AudioPlayService,
    private val stateListener: IPlayerStateListener
) : AudioManager.OnAudioFocusChangeListener, Player.Listener {

    /**
     * Posted through EvtMediaPlayerStateChanged: NOT_PREPARED after a setup exception, a player
     * error or a release; PREPARING while the player loads; PREPARED when a source is handed to
     * the player and again on the READY and ENDED states.
     */
    enum class PreparedState {
        NOT_PREPARED,
        PREPARING,
        PREPARED
    }

    /**
     * Set on every focus loss to whether audio was playing at that moment, so a later focus gain
     * resumes playback only if this loss paused it; it is cleared again once playback resumes.
     */
    private var isPlayingWhenLoosingFocus: Boolean = false
    /**
     * True between attachFocusListener and abandonFocusListener. It guards the noisy-receiver
     * unregister call and decides whether a later play only re-requests focus or registers
     * everything again.
     */
    private var isFocusListenerRegistered = false
    
    /**
     * Nullable because releasePLayer sets it to null; pause, resume, stop, playMediaSource and the
     * playback-state helpers dereference it with !!, so they must not run after release.
     */
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Assigned in createMediaSession, which init calls, so it is set as soon as construction
     * finishes and is released only by releasePLayer.
     */
    lateinit var mediaSession: MediaSessionCompat
    lateinit var mediaSessionCallback: MediaSessionCallback
    private val audioManager: AudioManager?

    var elapsedSeconds = 0 // Elapsed second for current audio file
        /**
         * Only the progress tick and the reset paths write it. It includes timeOfPrevFiles: for
         * example, 120 seconds into a file that follows 600 seconds of earlier files, it reads
         * 720.
         */
        private set
    /**
     * Only onPlayerError sets this within this class; it is public and writable, so clearing it is
     * up to callers.
     */
    var hadError = false

    /**
     * Built lazily on the first requestFocus call on API 26+. The same object is then reused for
     * every later request and for abandonAudioFocusRequest.
     */
    private var mFocusRequest: AudioFocusRequest? = null //Valid only for SDK >= 26
    
    /**
     * Start offset in seconds for the next source; playMediaSource multiplies it by 1000 to get
     * the seek position in milliseconds.
     */
    private var playFileFromSecond: Int = 0
    /**
     * Registered with noisyIntentFilter by attachFocusListener and unregistered by
     * abandonFocusListener, so it is active exactly while isFocusListenerRegistered is true.
     */
    private val noisyBroadcastReceiver: NoisyBroadcastReceiver
    private val noisyIntentFilter: IntentFilter
    /**
     * Created in init on the constructing thread's Looper; updateProgressRunnable runs on that
     * thread.
     */
    private val updateProgressHandler: Handler
    private val updateProgressRunnable: Runnable
    /**
     * Added to the player position on every tick. It is set from prevFilesTime each time a new
     * file is loaded.
     */
    private var timeOfPrevFiles: Int = 0 //Total time of played files in media
    /**
     * Stays -1 until the first file is played. It is then passed to the state listener, the
     * Tracker, analytics lookups and every progress and state event.
     */
    private var mediaId: Int = -1
    /**
     * URI of the loaded file. logPlayBookAnalyticEvent extracts the chapter name from it, and
     * resetAudioPlayerPosition clears it to an empty string.
     */
    private var currentFilePath: String = ""

    /**
     * Created only on the first play call and unregistered from EventBus in releasePLayer if it
     * exists.
     */
    private var audioNotificationManager: AudioBroadcastReceiver? = null //Registered in MediaSessionCallback.play

    /**
     * Replaced on every setSessionCover call, so only the target of the most recent cover request
     * stays referenced from here.
     */
    private var targetHolder: TargetHolder? = null

    /**
     * The order of steps matters: the player is built and given this listener before the session
     * exists, and audioManager is assigned before attachFocusListener reads it. Focus is therefore
     * requested and the noisy receiver registered as soon as the object is constructed, before
     * anything plays.
     */
    init {
        noisyBroadcastReceiver = NoisyBroadcastReceiver()
        noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        val renderersFactory = DefaultRenderersFactory(audioPlayService)
        exoPlayer = SimpleExoPlayer.Builder(audioPlayService, renderersFactory).build()
        val audioAttributes = com.google.android.exoplayer2.audio.AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()
        // The second argument is false, so ExoPlayer does not manage audio focus itself; this
        // class requests and abandons focus through AudioManager instead.
        exoPlayer!!.setAudioAttributes(audioAttributes, false)
        // Registers this object so that onIsLoadingChanged, onPlaybackStateChanged,
        // onPlayWhenReadyChanged and onPlayerError are delivered to it.
        exoPlayer!!.addListener(this)

        createMediaSession()
        // Assigned here rather than at the declaration; attachFocusListener on the next step
        // depends on it already being set.
        audioManager = BookshelfApp.getAppContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        attachFocusListener()

        // A Handler created without arguments binds to the Looper of the current thread, and every
        // progress tick runs there.
        updateProgressHandler = Handler()
        updateProgressRunnable = object : Runnable {
            override fun run() { //Update audio book progress. Also fire audio book progress event which will be consumed by interested components
                if (exoPlayer != null) {
                    // Integer division drops the fraction. For example, a position of 65,400 ms
                    // gives 65, and with timeOfPrevFiles at 300 the result is 365.
                    elapsedSeconds = (exoPlayer!!.currentPosition / DateUtils.SECOND_IN_MILLIS).toInt() + timeOfPrevFiles
                    //Send the chapter status update once, when the elapsed time reaches the first second
                    if (elapsedSeconds == 1) {
                        // Because timeOfPrevFiles is added, this value can only be reached in a
                        // file whose timeOfPrevFiles is 0 or 1; from 2 upward the first tick
                        // already reads more than 1.
                        EventBus.getDefault().post(EvtSendChapterStatusUpdate())
                    }
                    EventBus.getDefault().post(EvtUpdateAudioPlayerProgress(elapsedSeconds, mediaId))
                }
                //This is where the delay for progress update is set
                updateProgressHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS)
            }
        }
    }

    companion object {
        /**
         * Number of seconds subtracted from the resume point when a book is reopened after more
         * than ONE_DAY.
         */
        private const val REWIND_TIME = 15
        /**
         * 24 hours in milliseconds (86,400,000), compared against differences of Date.time values;
         * the value fits in an Int.
         */
        private const val ONE_DAY = 1_000 * 60 * 60 * 24

        //Prefix of the content id of the resume listening item
        var RESUME_LISTENING_ITEM_ID = "9999"
        /**
         * play() treats any library item whose title contains this text as a resume item and
         * strips RESUME_LISTENING_ITEM_ID from its id.
         */
        var RESUME_LISTENING_ITEM_TITLE = "Resume Listening to"
        var RESUME_LISTENING_ITEM_ARTIST = ""
        //Whether a 'Resume Listening' item is added to the table of content of a book
        var SHOULD_ADD_RESUME_LISTENING_ITEM_IN_TABLE_OF_CONTENT_FOR_BOOK = false
    }

    /**
     * Only the URL type streams; every other type goes through the local data source. The function
     * suspends because streaming may log in on the IO dispatcher first.
     */
    suspend fun playAudioMp3(audioFileToPlay: AudioFileToPlay, prevFilesTime: Int, mId: Int) {
        if (audioFileToPlay.type == AudioFileToPlay.AudioPlaybackType.URL)
            streamFile(audioFileToPlay, prevFilesTime, mId)
        else
            playFromFile(audioFileToPlay, prevFilesTime, mId)
    }

    /**
     * Shares its setup with playFromFile. It also needs a session hash, and it logs in once if the
     * hash is missing and the network is available.
     */
    private suspend fun streamFile(audioFileToPlay: AudioFileToPlay, prevFilesTime: Int, mId: Int) {
        // The session is set active before anything can fail, so media buttons keep reaching the
        // callback even if the setup below throws.
        mediaSession.isActive = true
        try {
            // Stopping without notifying the UI still saves the listened seconds, cancels the tick
            // and abandons focus before the new file starts.
            if (isPlaying())
                stopPlayer(false)
            var fromSecond = audioFileToPlay.fromSeconds //Start to play audio file from second X
            val audioBook = audioPlayService.audioBook
            if (audioBook != null) {
                // Example: the book was opened 30 hours ago. A fromSeconds of 100 becomes 85,
                // while 10 becomes -5 and is clamped to 0.
                if (Date().time - audioBook.openedDate.time > ONE_DAY) { //If passed o day...
                    fromSecond -= REWIND_TIME //Play it from second N-15s
                    if (fromSecond < 0) fromSecond = 0
                }
                // openedDate is refreshed on every play, so the rewind applies only after a gap of
                // more than a day. A failed update is printed and playback continues.
                audioBook.openedDate = Date()
                try {
                    audioBook.update()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            mediaId = mId //MediaId is needed to be displayed in the UI by the audio file being played
            currentFilePath = audioFileToPlay.filePathToPlay
            // The hash is checked again after the login attempt. Without a hash the method returns
            // without playing or posting any state event, and mediaId and currentFilePath keep
            // their new values.
            if (Server.getInstance().getHash() == null && BookshelfApp.isNetworkAvailable())
                loginBeforePlay()
            if (Server.getInstance().getHash() == null)
                return
            val userAgent = HttpClient.userAgentString()
            val mediaItem = MediaItem.fromUri(currentFilePath)

            // Every HTTP request for this source carries the app user agent and the current
            // session hash as the X-AUTH-TOKEN header.
            val factory  = DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setDefaultRequestProperties(
                    mapOf(
                        "X-AUTH-TOKEN" to Server.getInstance().getHash()
                    )
                )

            val audioSource: MediaSource = ProgressiveMediaSource.Factory(factory)
                .createMediaSource(mediaItem)
            // These fields are set right before playMediaSource because it reads
            // playFileFromSecond, and the tick reads timeOfPrevFiles as soon as it starts.
            elapsedSeconds = 0
            timeOfPrevFiles = prevFilesTime
            playFileFromSecond = fromSecond
            playMediaSource(audioSource)
        } catch (e: Exception) {
            e.printStackTrace()
            EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.NOT_PREPARED));
        }
    }

    /**
     * withContext moves the network call to Dispatchers.IO and suspends the caller until it
     * finishes. Failures are printed and swallowed, and the caller then checks the hash again.
     */
    private suspend fun loginBeforePlay() {
        withContext(Dispatchers.IO) {
            try {
                Server.getInstance().refreshUserInfo(AppSettings.getInstance().getEmail(), AppSettings.getInstance().getPassword())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same flow as streamFile without the login step and without the auth header. The source goes
     * through DefaultDataSourceFactory with the app user agent.
     */
    private fun playFromFile(audioFileToPlay: AudioFileToPlay, prevFilesTime: Int, mId: Int) {
        mediaSession.isActive = true
        try {
            if (isPlaying())
                stopPlayer(false)
            var fromSecond = audioFileToPlay.fromSeconds //Start to play audio file from second X

            val audioBook = audioPlayService.audioBook
            if (audioBook != null) {
                if (Date().time - audioBook.openedDate.time > ONE_DAY) { //If passed o day...
                    fromSecond -= REWIND_TIME //Play it from second N-15s
                    if (fromSecond < 0) fromSecond = 0
                }
                audioBook.openedDate = Date()
                try {
                    audioBook.update()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            mediaId = mId //MediaId is needed to be displayed in the UI by the audio file being played
            currentFilePath = audioFileToPlay.filePathToPlay
            val mediaItem = MediaItem.fromUri(currentFilePath)
            val userAgent = HttpClient.userAgentString()
            val audioSource: MediaSource = ProgressiveMediaSource.Factory(
                DefaultDataSourceFactory(audioPlayService, userAgent)
            )
                .createMediaSource(mediaItem)
            elapsedSeconds = 0
            timeOfPrevFiles = prevFilesTime
            playFileFromSecond = fromSecond
            playMediaSource(audioSource)
        } catch (e: Exception) {
            e.printStackTrace()
            EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.NOT_PREPARED));
        }
    }

    /**
     * Order: pause the player, save the listened seconds, notify the listener and EventBus, track
     * the finish, cancel the tick, optionally drop focus, then publish a paused playback state.
     * shouldStopForeground is passed unchanged to the listener and to the event.
     */
    fun pausePlayer(shouldAbandonFocusListener: Boolean, shouldStopForeground: Boolean) {
        exoPlayer!!.pause()
        // elapsedSeconds comes from the last tick, so the saved value can lag the true position by
        // up to about one second.
        audioPlayService.updateManifestListenedTo(elapsedSeconds) //Save listened to seconds also
        stateListener.onPlayerStateChanged(false, mediaId, shouldStopForeground)
        EventBus.getDefault().post(EvtAudioPlayerStateChange(false, mediaId, shouldStopForeground))
        Tracker.getInstance().trackActivity(mediaId, Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED, "")
        stopControlsUpdateHandler()

        // The focus-loss path passes false, which keeps focus and the noisy receiver registered so
        // that a later focus gain can resume playback.
        if (shouldAbandonFocusListener) abandonFocusListener()
        setupPlayerStateWhenChapterIsPaused()
    }

    /**
     * Counterpart of pausePlayer. It logs analytics, notifies the listener, starts the player and
     * the tick, and publishes a playing state at the current speed setting.
     */
    fun resumePlayer(shouldAttachFocusListener: Boolean) {
        logPlayBookAnalyticEvent()
        stateListener.onPlayerStateChanged(true, mediaId, false)
        // When the network is unavailable the toast only warns; play() is still called.
        if(BookshelfApp.isNetworkAvailable() == false) {
            Toast.makeText(audioPlayService, R.string.library_book_download_popup_text,Toast.LENGTH_SHORT).show()
        }
        exoPlayer!!.play()
        EventBus.getDefault().post(EvtAudioPlayerStateChange(true, mediaId, false))
        Tracker.getInstance().trackActivity(mediaId, Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED, "")
        startControlsUpdateHandler()

        // When asked, focus is re-requested if the receiver is already registered, or both are
        // registered afresh. onAudioFocusChange passes false because the system has just granted
        // focus.
        if (shouldAttachFocusListener)
            if (isFocusListenerRegistered)
                requestFocus()
            else
                attachFocusListener()
        val playbackSpeed = AppSettings.getInstance().getmAudioBookSettings().getAudioSpeedAsFloat()
        setupMediaSessionWhenChapterIsPlaying(playbackSpeed)
    }

    private fun logPlayBookAnalyticEvent() { //Logs the played chapter (last path segment, or the chapter-name value) with the book title
        val media = DBMedia.findMediaById(mediaId)
        // Keeps the text after the last '/'. Example: ".../book/ch3.mp3?chapter-name=Intro"
        // becomes "ch3.mp3?chapter-name=Intro", and the split below turns it into "Intro". An
        // empty path gives an empty string.
        var mediaChapter: String = currentFilePath.split("/".toRegex()).toTypedArray()[currentFilePath.split("/".toRegex()).toTypedArray().size - 1]
        val arr = mediaChapter.split("chapter-name=".toRegex()).toTypedArray()
        if (arr.size > 1) {
            mediaChapter = arr[1]
        }

        // When there is no media row, the book is labelled with its numeric id.
        val mediaTitle: String = if (media != null) {
            media.getTitle()
        } else {
            "Audio book with media id: $mediaId"
        }

        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_PLAYCHAPTER(mediaTitle, mediaChapter)
    }

    /**
     * Unlike pausePlayer, this always abandons focus and unregisters the noisy receiver. With
     * notifyUi it reports shouldStopForeground as true. The player is only paused, so the loaded
     * source stays in place.
     */
    fun stopPlayer(notifyUi: Boolean) {
        if (notifyUi) {
            stateListener.onPlayerStateChanged(false, mediaId, true)
            EventBus.getDefault().post(EvtAudioPlayerStateChange(false, mediaId, true))
        }
        Tracker.getInstance().trackActivity(mediaId, Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED, "")
        stopControlsUpdateHandler()
        audioPlayService.updateManifestListenedTo(elapsedSeconds) //Save listened to seconds also
        exoPlayer!!.pause()
        abandonFocusListener()

        setupPlayerStateWhenChapterIsPaused()
    }

    /**
     * Reports false after release. Otherwise it reflects ExoPlayer's isPlaying, which is true only
     * while the player is ready, playWhenReady is set and playback is not suppressed.
     */
    fun isPlaying(): Boolean {
        return exoPlayer != null && exoPlayer!!.isPlaying
    }

    /**
     * Clears only the counters kept here, not the player's position, and posts a progress of 0 for
     * the current mediaId.
     */
    fun resetAudioPlayerPosition() {
        elapsedSeconds = 0
        currentFilePath = ""
        EventBus.getDefault().post(EvtUpdateAudioPlayerProgress(elapsedSeconds, mediaId))
    }

    /**
     * Terminal for this object: exoPlayer is assigned only in init and the session is created only
     * from init, so after this call the instance cannot play again.
     */
    fun releasePLayer() {
        stopControlsUpdateHandler()
        if (exoPlayer != null) exoPlayer!!.stop()
        if (exoPlayer != null) exoPlayer!!.release()
        exoPlayer = null

        EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.NOT_PREPARED));

        abandonFocusListener()
        mediaSession.isActive = false
        mediaSession.release() //Cleanup the MediaSession so that it stops responding to remote media input.

        // The notification receiver is registered only by play(), so it is unregistered here only
        // if play() created it.
        if (audioNotificationManager != null)
            EventBus.getDefault().unregister(audioNotificationManager)
    }

    /**
     * Returns the live player, or null after release.
     */
    fun getExoPlayer(): SimpleExoPlayer? {
        return exoPlayer
    }

    /**
     * On API 26+ focus is abandoned only if a request object was ever built. The receiver
     * unregister runs only when flagged and any exception from it is printed; the flag is cleared
     * in every case.
     */
    fun abandonFocusListener() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mFocusRequest != null)
                    audioManager.abandonAudioFocusRequest(mFocusRequest!!)
            } else
                audioManager.abandonAudioFocus(this)
        }
        try {
            if (isFocusListenerRegistered) audioPlayService.unregisterReceiver(noisyBroadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isFocusListenerRegistered = false
    }

    /**
     * Does not check isFocusListenerRegistered itself; the callers in resumePlayer and
     * playMediaSource check the flag before choosing this method.
     */
    private fun attachFocusListener() {
        if (audioManager != null)
            requestFocus()

        audioPlayService.registerReceiver(noisyBroadcastReceiver, noisyIntentFilter)
        isFocusListenerRegistered = true
    }

    /**
     * setWillPauseWhenDucked(true) tells the system this app pauses itself, so it receives
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, and onAudioFocusChange pauses on it. The result of the
     * request is not checked, and playback proceeds either way.
     */
    private fun requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mFocusRequest == null) {
                val attributes: android.media.AudioAttributes
                attributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

                mFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this)
                    .setWillPauseWhenDucked(true)
                    .build()
            }
            audioManager?.requestAudioFocus(mFocusRequest!!)
        } else
            audioManager?.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    /**
     * A new broadcast Intent to AudioStopBroadcastReceiver with a fixed action. Request code 0 and
     * FLAG_UPDATE_CURRENT make every read return and update the same PendingIntent, and
     * FLAG_IMMUTABLE is required on API 31 and later.
     */
    private val dummyAudioPendingIntent: PendingIntent
        get() {
            val intent = Intent(audioPlayService, AudioStopBroadcastReceiver::class.java)
            intent.action = "com.torvotro.bookshelf.services.DUMMY_AUDIO_PLAY"

            return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(audioPlayService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getBroadcast(audioPlayService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
        }

    /**
     * On API 31+ the PendingIntent above is passed as the media button receiver; below that, null
     * is passed and only the ComponentName of AudioBroadcastReceiver is given. The flags let the
     * session receive both hardware buttons and transport controls.
     */
    private fun createMediaSession() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            mediaSession = MediaSessionCompat(BookshelfApp.getAppContext(), "AudioPlay", ComponentName(BookshelfApp.getAppContext().packageName, AudioBroadcastReceiver::class.java.name), dummyAudioPendingIntent)
        } else {
            mediaSession = MediaSessionCompat(BookshelfApp.getAppContext(), "AudioPlay", ComponentName(BookshelfApp.getAppContext().packageName, AudioBroadcastReceiver::class.java.name), null)
        }
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSessionCallback = MediaSessionCallback()

        mediaSession.setCallback(mediaSessionCallback)
        mediaSession.isActive = true // Enable callbacks from MediaButtons and TransportControls
    }

    /**
     * Without a manifest item, fixed placeholder text and no icon are shown. Otherwise the cover
     * loads asynchronously through setSessionCover. In both cases a playing state at the current
     * speed is published immediately.
     */
    private fun setMediaSessionData() {
        if (audioPlayService.manifestItem == null) {
            mediaSession.setMetadata(
                    MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Author")
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Book title")
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Chapter name")
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, null)
                            .build())
        } else {
            // Uses the manifest item's media id, which this local shadows over the mediaId field.
            val mediaId = audioPlayService.manifestItem!!.mediaId
            val authors = DBMediaAuthors.getCommaSeparatedAuthors(DBMediaAuthors.findAuthorsByMediaId(mediaId))
            val media = DBMedia.findMediaById(mediaId)
            val mediaTitle: String = if (media != null) media.getTitle() else "Book title"
            val mediaChapter: String = audioPlayService.manifestItem!!.name
            // Uses the grid cover URL here, while updateMetaData uses coverURL; a missing media
            // row gives an empty URL.
            val coverURL = if (media != null) media.coverGridURL else ""

            setSessionCover(authors, coverURL, mediaTitle, mediaChapter, false)
        }
        val playbackSpeed = AppSettings.getInstance().getmAudioBookSettings().getAudioSpeedAsFloat()
        setupMediaSessionWhenChapterIsPlaying(playbackSpeed)
    }

    /**
     * Every Target callback writes the full metadata set. onPrepareLoad shows the placeholder
     * first, then onBitmapLoaded or onBitmapFailed replaces it. Only a successful load posts
     * EvtMediaSessionCoverChanged carrying shouldStopForeground.
     */
    private fun setSessionCover(authors: String, coverUrl: String, mediaTitle: String, mediaChapter: String, shouldStopForeground: Boolean) {
        targetHolder = TargetHolder(object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                mediaSession.setMetadata(
                    MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, authors)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaChapter)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                        .build())

                // notify that the session cover has changed
                EventBus.getDefault().post(EvtMediaSessionCoverChanged(shouldStopForeground))
            }

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable) {
                mediaSession.setMetadata(
                    MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, authors)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaChapter)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, (errorDrawable as BitmapDrawable).getBitmap())
                        .build())
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable) {
                mediaSession.setMetadata(
                    MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, authors)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaChapter)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, (placeHolderDrawable as BitmapDrawable).getBitmap())
                        .build())
            }
        })
        // The cover request is posted to the main Looper, so it runs on the main thread whatever
        // thread called this method.
        Handler(Looper.getMainLooper()).post {
            MediaCoverProvider.getCover(audioPlayService, coverUrl, targetHolder!!.target)
        }
    }

    /**
     * The first tick runs one second after the call; the runnable then keeps re-posting itself.
     */
    private fun startControlsUpdateHandler() {
        updateProgressHandler.postDelayed(updateProgressRunnable, DateUtils.SECOND_IN_MILLIS)
    }

    /**
     * removeCallbacks removes every pending post of the runnable, which stops the loop until the
     * next start.
     */
    private fun stopControlsUpdateHandler() {
        updateProgressHandler.removeCallbacks(updateProgressRunnable)
    }


    //Prepare and play audio file
    private fun playMediaSource(mediaSource: MediaSource) {
        // PREPARED is posted before prepare() is called. The speed comes from settings, the volume
        // is reset to full (onPlayFromSearch may have lowered it), and playWhenReady starts
        // playback as soon as the source is buffered.
        Tracker.getInstance().trackActivity(mediaId, Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_STARTED, "")
        EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.PREPARED));
        exoPlayer!!.setPlaybackSpeed(AppSettings.getInstance().getmAudioBookSettings().getAudioSpeedAsFloat().toFloat())
        exoPlayer!!.volume = 1.0f
        // The start offset is converted from seconds to milliseconds; for example, 85 seconds
        // becomes a seek to 85,000 ms.
        exoPlayer!!.setMediaSource(mediaSource, (1000 * playFileFromSecond).toLong())
        exoPlayer!!.prepare()
        exoPlayer!!.playWhenReady = true
        // The listener and EventBus are told playback started before the player reports READY.
        stateListener.onPlayerStateChanged(true, mediaId, false)
        EventBus.getDefault().post(EvtAudioPlayerStateChange(true, mediaId, false))
        startControlsUpdateHandler()
        // When not registered, any earlier focus request is abandoned first. attachFocusListener
        // then requests focus and registers the noisy receiver; when registered, focus is only requested.
        if (!isFocusListenerRegistered) abandonFocusListener()
        if (isFocusListenerRegistered) requestFocus() else attachFocusListener()
        // Loads the cover and publishes a playing state, so the session reflects the new chapter
        // right away.
        setMediaSessionData()
    }

    /**
     * Every kind of loss, including the duck case, pauses without abandoning focus. A gain resumes
     * only if the loss paused playback: for example, a call arrives during playback,
     * LOSS_TRANSIENT pauses, and the following GAIN resumes.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                isPlayingWhenLoosingFocus = isPlaying()
                if (isPlayingWhenLoosingFocus) pausePlayer(false, false)
            }
            AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> if (isPlayingWhenLoosingFocus) {
                isPlayingWhenLoosingFocus = false
                resumePlayer(false)
            }
        }
    }

    /**
     * Builds metadata from the event's manifest item. With no media row the title and cover URL
     * become empty strings, and shouldStopForeground is forwarded to the cover-changed event.
     */
    fun updateMetaData(evt: EvtShowAudioPlayerNotification) {
        val authorsTxt = DBMediaAuthors.getCommaSeparatedAuthors(DBMediaAuthors.findAuthorsByMediaId(evt.manifestItem.mediaId))
        val media = DBMedia.findMediaById(evt.manifestItem.mediaId)
        val title: String = if (media != null) media.title else ""
        val coverURL: String = if (media != null) media.coverURL else ""
        val nameTxt = evt.manifestItem.name

        setSessionCover(authorsTxt, coverURL, title, nameTxt, evt.shouldStopForeground())
    }

    /**
     * The playing state is read before the speed changes. The session is set to playing at the new
     * speed, and if audio was paused, pausePlayer restores the paused state; that call also drops
     * focus, saves the seconds and posts the pause events.
     */
    fun updateAudioSpeed() {
        val isPlaying = isPlaying()
        if (exoPlayer != null) {
            val speed = AppSettings.getInstance().getmAudioBookSettings().getAudioSpeedAsFloat()

            exoPlayer!!.setPlaybackSpeed(speed.toFloat())
            setupMediaSessionWhenChapterIsPlaying(speed.toFloat())
            if (!isPlaying){
                pausePlayer(true, false)
            }
        }
    }

    /**
     * An inner class, so it reads and changes the outer player's session, player and
     * elapsedSeconds directly. It handles transport controls and selections from the car launcher.
     */
    inner class MediaSessionCallback : MediaSessionCompat.Callback() {

        /**
         * Does not search; it only lowers the service player's volume to 0.4, and playMediaSource
         * sets it back to 1.0 on the next file.
         */
        override fun onPlayFromSearch(query: String, extras: Bundle) {
            super.onPlayFromSearch(query, extras)
            if(audioPlayService.audioPlayer != null) {
                if(audioPlayService.audioPlayer!!.getExoPlayer() != null) {
                    audioPlayService.audioPlayer!!.getExoPlayer()!!.volume = 0.4f
                }
            }
        }

        /**
         * Ids are handled in this order: suggestion prefix, blank, -1000, then manifest item id.
         * Any other id must parse as an Int, or toInt throws NumberFormatException out of this
         * method.
         */
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle) {
            //this code is executed if an album is clicked from the cars launcher
            //in the launcher state (recently used books) the media id of the clicked item is 'DB_SUGGESTION_BOOK_PREFIX_' + book media id
            if (mediaId.contains("DB_SUGGESTION_BOOK_PREFIX_")) {
                // Example: "DB_SUGGESTION_BOOK_PREFIX_42" becomes "42", which is then read as the
                // book's media id.
                handleSuggestionAlbumState(mediaId.replace("DB_SUGGESTION_BOOK_PREFIX_", ""))
                return
            } else if (mediaId.isBlank()) { //An empty id plays the most recently used audio book
                // Takes the first of the last three used books and returns without playing if
                // there is none.
                handleSuggestionAlbumState((DBAudioBook.getLastThreeUsedAudioBooks().firstOrNull() ?: return).mediaId.toString())
                return
            } else if (mediaId.toInt() == -1000) {
                //exit item is clicked
                return
            }

            //this code is executed when the chapters of the currently open audio books are shown
            if ((audioPlayService.currentRoot == "currently_open_audio_books")) {
                // Reads the manifest item's book media id and rebuilds the playable list for that
                // book before playing.
                val manifestItemId = DBAudioManifestItem.findManifestItemByID(mediaId.toInt()).mediaId.toString()

                val audioBook = DBAudioBook.findBookByMediaID(manifestItemId.toInt()) //Getting the audiobook
                val items = DBAudioManifestItem.getAllChaptersForAudioBook(manifestItemId.toInt()) //Getting the chapters of that audiobook

                //Clear the playable list so that the chapters of a previously opened book don't stay in it
                if (!AudioBooksLibrary.listMediaDescPlayable.isEmpty()) {
                    AudioBooksLibrary.listMediaDescPlayable.clear()
                }
                // The list stays empty when the book has no chapters or no DBAudioBook row.
                if ((!items.isEmpty()) && audioBook != null) {
                    AudioBooksLibrary.buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(audioBook, items)
                }
            }

            //the actual logic of clicking on chapter and playing it
            play(mediaId, false)
        }

        private fun handleSuggestionAlbumState(audioBookMediaId: String) {
            //Plays a book picked from the launcher; an archived book gets its manifest downloaded first
            try {
                // A non-numeric id or any exception from the lookup or download is caught and
                // printed here.
                val book = DBAudioBook.findBookByMediaID(audioBookMediaId.toInt())
                if (book != null) {
                    if (DBAudioBook.isArchived(book.mediaId)) {
                        DownloadAudioBookManifestExecutorService.getInstance().downloadAudioBookManifest(
                            book, object : DownloadAudioBookManifestInterface {
                                override fun onAudioBookManifestDownloadSuccess(audioBook: DBAudioBook?, userObject: Any?) {
                                    // Play the book and post an event about the downloaded manifest
                                    if (audioBook != null) {
                                        // Playback and the event are posted to the main Looper, so
                                        // they run on the main thread whichever thread delivers
                                        // the callback.
                                        Handler(Looper.getMainLooper()).post(Runnable {
                                            playSuggestionAlbum(audioBook)
                                            EventBus.getDefault().post(EvtAudioBookManifestDownloaded(audioBook.mediaId))
                                        })
                                    }
                                }

                                override fun onAudioBookManifestDownloadFail(audioBook: DBAudioBook?, userObject: Any?) {
                                    Handler(Looper.getMainLooper()).post(Runnable {
                                        Toast.makeText(audioPlayService, R.string.audio_book_no_internet_for_download, Toast.LENGTH_SHORT).show()
                                    })
                                }

                            }, null
                        )
                    } else {
                        playSuggestionAlbum(book)
                    }
                } else {
                    Toast.makeText(audioPlayService, R.string.audio_book_unavailable, Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Rebuilds the playable list and plays the resume chapter. While audio plays,
         * shouldPauseIfSameChapter is false, so choosing the loaded chapter restarts it through
         * the service; while paused it is true, so the same chapter only gets a toggle event.
         */
        fun playSuggestionAlbum(audioBook: DBAudioBook) {
            val items = DBAudioManifestItem.getAllChaptersForAudioBook(audioBook.mediaId) //Getting the chapters of that audiobook

            //in suggestion state the resume listening item will be removed from the playable list always
            SHOULD_ADD_RESUME_LISTENING_ITEM_IN_TABLE_OF_CONTENT_FOR_BOOK = false

            AudioBooksLibrary.buildPlayableMediaItemsFromDownloadedAudiobookManifestItems(audioBook, items)

            val chapterToStartPlayFrom = getChapterToStartPlayFrom(audioBook, items)

            val chapterMediaId = chapterToStartPlayFrom.id.toString()
            play(chapterMediaId, !isPlaying())
        }

        /**
         * Returns the chapter named by lastPosition, or the first item. With no match and an empty
         * list, items[0] throws IndexOutOfBoundsException. As a side effect, the book's
         * listenToSeconds is copied into the matching chapter and saved.
         */
        private fun getChapterToStartPlayFrom(audioBook: DBAudioBook, items: List<DBAudioManifestItem>): DBAudioManifestItem {
            //STEP 1 - gets the last chapter the user has listened to
            val lastChapter = if (audioBook.lastPosition != null) {
                val chapterNylon = DBAudioManifestItem.findManifestItemByNameAndMediaId(audioBook.mediaId, audioBook.lastPosition)

                if (chapterNylon != null && audioBook.listenToSeconds > 0) {
                    //updating the chapter we stopped on with the last position we have stopped on
                    chapterNylon.listenedToSeconds = audioBook.listenToSeconds
                    try {
                        chapterNylon.update()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                chapterNylon
            } else null

            //STEP 2 - we return the chapter we stopped on in the previous step or return the first item on the list if this chapter is null
            return lastChapter ?: items[0]
        }

        /**
         * Blank ids are ignored. Resume items are translated into the last listened chapter, the
         * session metadata is updated, and then either a play/pause toggle is posted or the
         * service is started with the id.
         */
        fun play(mediaIdWhichActuallyIsManifestItemId: String, shouldPauseIfSameChapter: Boolean) {
            if (mediaIdWhichActuallyIsManifestItemId.isBlank()) {
                return
            }

            var manifestItemId = mediaIdWhichActuallyIsManifestItemId
            var playingItem: MediaBrowserCompat.MediaItem? = AudioBooksLibrary.findFirstMediaItemByMediaId(mediaIdWhichActuallyIsManifestItemId)

            if (playingItem != null) {
                // The !! throws if a matching item has no title.
                if (playingItem.description.title?.contains(RESUME_LISTENING_ITEM_TITLE)!!) {
                    //The id of a resume listening item is RESUME_LISTENING_ITEM_ID followed by the manifest item id,
                    //so the prefix is stripped to get the manifest item id
                    manifestItemId = manifestItemId.substring(RESUME_LISTENING_ITEM_ID.length)
                    val media = DBMedia.findMediaById(DBAudioManifestItem.findManifestItemByID(manifestItemId.toInt()).mediaId)

                    // -1 means no audiobook row exists for the media, and the resume translation
                    // is skipped.
                    if (DBAudioBook.findAudioBookIdByMediaId(media.mediaId) != -1) {
                        val lastListendManifestItem = AudioBooksLibrary.buildLastListenedManifestItem(media)
                        if (lastListendManifestItem != null) {
                            playingItem = AudioBooksLibrary.findMediaItemByMediaId(lastListendManifestItem.id.toString())

                            val currentLoadedManifestItemId = audioPlayService.manifestItem?.id.toString()
                            val incomingMediaIdToStartFrom = playingItem?.description?.mediaId
                            // Compared as text, ignoring case. Returning here skips the metadata
                            // update, the service start and the notification.
                            if (currentLoadedManifestItemId.equals(incomingMediaIdToStartFrom, true)) {
                                //the last listened chapter is already the loaded one
                                return
                            }
                        }
                    }
                }
                if (playingItem != null) updateSessionMetadata(playingItem, true)
            }

            // Checked on every play, so any play request made in car mode turns streaming on and
            // stores the setting.
            if ((audioPlayService.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_CAR) {
                //In Android Auto streaming is forced to be on
                if (AppSettings.getInstance().isStreamingOn() == false) {
                    AppSettings.getInstance().setStreamingOn(true)
                    Toast.makeText(audioPlayService, "Audio streaming was ENABLED.", Toast.LENGTH_LONG).show()
                }
            }

            // Created and registered lazily; the isRegistered check keeps repeated plays from
            // registering it twice.
            if (audioNotificationManager == null) audioNotificationManager = AudioBroadcastReceiver()
            if (!EventBus.getDefault().isRegistered(audioNotificationManager))
                EventBus.getDefault().register(audioNotificationManager)

            // Uses the id after any resume prefix was stripped. If no item is found, nothing else
            // happens.
            val item = DBAudioManifestItem.findManifestItemByID(manifestItemId.toInt())
            if ((item != null)) {
                try {
                    // The toggle is sent only for the already loaded chapter when a toggle was
                    // requested; any other case starts the service, passing the id as the
                    // "manifestItemId" extra.
                    if ((audioPlayService.manifestItem != null) && ((audioPlayService.manifestItem!!.id == item.id)) && shouldPauseIfSameChapter) {
                        EventBus.getDefault().post(EvtPlayPauseCurrentAudioFile(item.mediaId, item.id, elapsedSeconds))
                    } else {
                        val serviceIntent = Intent(audioPlayService, AudioPlayService::class.java)
                        serviceIntent.putExtra("manifestItemId", manifestItemId.toInt())
                        audioPlayService.startService(serviceIntent)
                    }
                    // The notification event is posted in both branches.
                    EventBus.getDefault().post(EvtShowAudioPlayerNotification(audioPlayService, item, false))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Uses the loaded chapter, or the resume chapter of the first non-archived book among the
         * last three used. If none qualifies, id stays empty and play() returns immediately.
         */
        override fun onPlay() {
            var id = ""
            if (audioPlayService.manifestItem == null) {
                for (book in DBAudioBook.getLastThreeUsedAudioBooks()) {
                    if (DBAudioBook.isArchived(book.mediaId)) {
                        continue
                    }
                    val items = DBAudioManifestItem.getAllChaptersForAudioBook(book.mediaId)
                    val item = getChapterToStartPlayFrom(book, items)
                    id = item.id.toString()
                    break
                }
            } else {
                id = audioPlayService.manifestItem!!.id.toString()
            }

            // Passes the current playWhenReady: when the player is set to play, the loaded chapter
            // gets a toggle event; when paused, the service is restarted with the id.
            play(id, exoPlayer?.playWhenReady?: false)
        }

        /**
         * Takes the end-of-chapter event but ignores its fields and behaves like onSkipToNext.
         */
        fun onSkipToNextOnChapterEnd(evt: EvtPlayNextChapterOnPlaybackEnd) {
            playNextOrPrev(1)
        }

        override fun onSkipToNext() {
            playNextOrPrev(1)
        }

        override fun onSkipToPrevious() {
            playNextOrPrev(-1)
        }

        /**
         * Sends the toggle event only when the service has a positive mediaId and a loaded
         * manifest item. The actual pause happens in whoever handles that event.
         */
        override fun onPause() {
            if ((audioPlayService.mediaId > 0) &&(audioPlayService.manifestItem != null)) {
                EventBus.getDefault().post(EvtPlayPauseCurrentAudioFile(audioPlayService.mediaId, audioPlayService.manifestItem!!.id, elapsedSeconds))
            }
        }

        /**
         * Posts the same toggle event as onPause.
         */
        override fun onStop() {
            super.onStop()

            if ((audioPlayService.mediaId > 0) &&(audioPlayService.manifestItem != null)) {
                EventBus.getDefault().post(EvtPlayPauseCurrentAudioFile(audioPlayService.mediaId, audioPlayService.manifestItem!!.id, elapsedSeconds))
            }
        }

        /**
         * Looks up the neighbouring item from the service's current ids; without a loaded item the
         * manifest id is empty. The current chapter is paused with focus abandoned before the
         * neighbour is played with a toggle allowed. A different id is not the loaded one, so
         * play() starts the service with it.
         */
        private fun playNextOrPrev(direction: Int) {
            val mediaId = audioPlayService.mediaId.toString()
            var manifestItemId: String = ""
            if (audioPlayService.manifestItem != null) manifestItemId = audioPlayService.manifestItem!!.id.toString()

            val playingItem: MediaBrowserCompat.MediaItem?
            if (direction > 0) {
                playingItem = AudioBooksLibrary.findNextMediaItemForGivenMediaId(manifestItemId, mediaId)
            } else {
                playingItem = AudioBooksLibrary.findPrevMediaItemForGivenMediaId(manifestItemId, mediaId)
            }

            if (playingItem != null) {
                pausePlayer(true, false)
                play(playingItem.mediaId.toString(), true)
                // playingItem.mediaId must be numeric here, or toInt throws.
                EventBus.getDefault().post(EvtPlayNextChapter(playingItem.mediaId!!.toInt()))
                updateSessionMetadata(playingItem, true)
            }
        }

        /**
         * Maps subtitle to artist, title to title, description to album and iconUri to art URI. A
         * null field's toString() yields the text "null".
         */
        fun updateSessionMetadata(playingItem: MediaBrowserCompat.MediaItem, shouldSendNotificationToBookshelf: Boolean) {
            mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, playingItem.description.subtitle.toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playingItem.description.title.toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, playingItem.description.description.toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, playingItem.description.iconUri.toString())
                    .build())

            if (shouldSendNotificationToBookshelf) notifyBookshelfAppToOpenAudioFragment(playingItem)
        }

        private fun notifyBookshelfAppToOpenAudioFragment(playingItem: MediaBrowserCompat.MediaItem) {
            // Despite the variable name, this holds the book's media id read from the manifest
            // item with the given id.
            val manifestItemId = DBAudioManifestItem.findManifestItemByID(playingItem.mediaId!!.toInt()).mediaId.toString()
            EventBus.getDefault().post(EvtCheckIfAudioBookCanBeOpenedSentFromAndroidAuto(manifestItemId.toInt(), playingItem.mediaId!!.toInt(), null, true))
            // when book fragment screen in bookshelf app already opened then we need to trigger chapter selection with expand animation of current audio book fragment
            Handler(Looper.getMainLooper()).postDelayed({
                // fire current chapter in table of content
                EventBus.getDefault().post(EvtMakeAudioChapterCurrentSentFromAndroidAuto(manifestItemId.toInt(), playingItem.mediaId!!.toInt()))
            }, 3000)

            // When the main activity is not in the foreground, the request is stored in settings
            // so the chapter can be opened later.
            if (!BookshelfApp.isMainActivityOnForeground) {
                AppSettings.getInstance().setAndroidAutoRequestedToCreateAudioFragmentForMediaId(manifestItemId.toInt(), playingItem.mediaId!!.toInt())
                // set proper chapter to fire event for chapter menu expansion/selection trigger
            }
        }
    }

    /**
     * Only the start of loading posts PREPARING; isLoading turning false posts nothing here.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        // event for progress while player content is being prepared
        if(isLoading) {
            EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.PREPARING))
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Falls back to false when the player has already been released.
        handlePlayerStateChange(exoPlayer?.playWhenReady ?: false,state)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Reads the current state so both callbacks share one handler.
        handlePlayerStateChange(playWhenReady, exoPlayer!!.playbackState)
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        // Pauses with focus abandoned and shouldStopForeground set, then posts NOT_PREPARED. The
        // toast is shown only when streaming is on.
        hadError = true
        pausePlayer(true, true)
        EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.NOT_PREPARED));
        if (AppSettings.getInstance().isStreamingOn()) {
            Toast.makeText(audioPlayService, R.string.toast_connection_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The listener hears only the playing case from here. READY and ENDED both post PREPARED,
     * while IDLE and BUFFERING post nothing. ENDED with playWhenReady stops the tick and posts
     * EvtPlaybackFinished.
     */
    private fun handlePlayerStateChange(playWhenReady: Boolean, playbackState: Int) {
        if(playWhenReady) {
            stateListener.onPlayerStateChanged(playWhenReady, mediaId, false)
        }
        when (playbackState) {
            Player.STATE_READY -> {
                EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.PREPARED));
            }
            Player.STATE_ENDED -> {
                EventBus.getDefault().post(EvtMediaPlayerStateChanged(PreparedState.PREPARED));
                if(playWhenReady) {
                    stopControlsUpdateHandler()
                    EventBus.getDefault().post(EvtPlaybackFinished())
                }
            }
        }
    }

    /**
     * Publishes the position in milliseconds and the given speed. The action set is the same for
     * the playing and paused states.
     */
    private fun setupMediaSessionWhenChapterIsPlaying(audioSpeedAsFloat: Float){
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_PLAYING, exoPlayer!!.currentPosition, audioSpeedAsFloat)
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE
                or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
            .build())
    }

    /**
     * Same actions as the playing state, with speed 0 and the current position.
     */
    private fun setupPlayerStateWhenChapterIsPaused(){
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_PAUSED, exoPlayer!!.currentPosition, 0.0f)
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE
                or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
            .build())
    }

    /**
     * Holds a strong reference to the Picasso target so that it is not garbage collected while the cover loads.
     */
    private inner class TargetHolder(val target: Target)
}
