/*
 * Receives notification button taps, hardware media button events and a deletion signal, and turns
 * them into playback commands on the running AudioPlayService or into EventBus chapter events.
 * onReceive first dispatches on the intent action, then separately checks the DELETED extra. When
 * the service has no player, playOnServiceDestroyed looks up the last listened chapter of the
 * current book and restarts the service on it. The static currentMediaId is filled by onEvent and
 * shared by all instances; hardware skip buttons use it, and restarting playback tries it before
 * the app-wide media id.
 */
package com.torvotro.bookshelf.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.events.audioevents.EvtPlayPreviousChapter;
import com.torvotro.bookshelf.events.v4.EvtPlayNextChapter;
import com.torvotro.bookshelf.events.v4.EvtShowAudioPlayerNotification;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

public class AudioBroadcastReceiver extends BroadcastReceiver {

    /**
     * Media id of the book last shown in the audio notification; -1 means no notification event
     * has been received yet. It is static, so it survives between broadcasts, each of which may
     * get a new receiver instance.
     */
    private static int currentMediaId = -1;
    /**
     * Notification id that AudioNotification uses to post and to promote the player notification
     * to the foreground.
     */
    public static final int AUDIO_NOTIFICATION_ID = 3;
    public static final String ACTION_PLAY_PAUSE = "com.torvotro.bookshelf.notifications.PLAY_PAUSE";
    public static final String ACTION_PREVIOUS = "com.torvotro.bookshelf.notifications.PREVIOUS";
    public static final String ACTION_NEXT = "com.torvotro.bookshelf.notifications.NEXT";
    public static final String ACTION_OPEN_APP = "com.torvotro.bookshelf.notifications.OPEN_APP";
    /**
     * Used as both the extra key and its expected value in the deletion check at the end of
     * onReceive.
     */
    public static final String DELETED = "com.torvotro.bookshelf.notifications.DELETED";
    /**
     * Extra key under which AudioNotification stores the media id in the intent that opens
     * LoginActivity.
     */
    public static final String EXTRA_MEDIA_ID = "media_id_to_open";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; then only the deletion check below runs.
        String action = intent.getAction();
        // Read once per broadcast; null when the service is not running, in which case hardware
        // buttons are ignored.
        AudioPlayService audioService = AudioPlayService.Companion.getGService();

        if (action != null) {
            // Actions are compared ignoring case, so differently cased action strings still match.
            if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE)) {
                onPlayPauseClicked(context);
            } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
                onPreviousPressed();
            } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                onNextPressed();
            } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
                // Handle hardware media button events
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down events act, so one press, which delivers both a down and an up
                // event, triggers one command.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (audioService != null) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // The headset hook button is treated as play/pause.
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                onPlayPauseClicked(context);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // With no player the service cannot resume, so playback restarts
                                // from the stored last chapter instead.
                                if (audioService.getAudioPlayer() != null) {
                                    audioService.getAudioPlayer().resumePlayer(true);
                                } else {
                                    playOnServiceDestroyed(context);
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                                // Uses the cached currentMediaId, not the service's media id as
                                // the notification buttons do; before any notification event this
                                // posts -1.
                                EventBus.getDefault().post(new EvtPlayNextChapter(currentMediaId));
                                break;
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                                EventBus.getDefault().post(new EvtPlayPreviousChapter(currentMediaId));
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            // Stop is handled like pause, and only while something is actually
                            // playing.
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                if (audioService.getAudioPlayer() != null) {
                                    if (audioService.isPlaying()) {
                                        audioService.getAudioPlayer().pausePlayer(true, true);
                                    }
                                }
                                break;
                        }
                    }
                }
            } else if (action.equalsIgnoreCase(ACTION_OPEN_APP)) {
               openApp(context);
            }
        }
        // Checked independently of the action, so a broadcast may carry both a command and the
        // deletion marker. The extra must be present and equal DELETED ignoring case.
        boolean isDeleted = intent.getStringExtra(DELETED) != null
                && DELETED.equalsIgnoreCase(intent.getStringExtra(DELETED));

        if (isDeleted) {
            if (audioService != null && audioService.getAudioPlayer() != null) {
                // Releases the player's audio focus listener when the notification is dismissed.
                audioService.getAudioPlayer().abandonFocusListener();
            }
        }
    }

    /**
     * Restarts playback when the service or its player is gone; if no chapter can be resolved, the
     * notification is cleared instead, which does nothing when the service is also gone.
     */
    private void playOnServiceDestroyed(Context context) {
        int manifestItemId = getManifestItemIdToPlay();
        if (manifestItemId >= 0) {
            playAudioInService(context, manifestItemId);
        } else {
            clearAudioNotification();
        }
    }

    private int getManifestItemIdToPlay() {
        // Example: currentMediaId is -1 and BookshelfApp.currentPlayedMediaId is 42, so book 42 is
        // looked up. Its last position is then used as the chapter name when searching for the
        // manifest item.
        int mediaIdToPlay = currentMediaId == -1 ? BookshelfApp.currentPlayedMediaId : currentMediaId;

        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaIdToPlay);
        if (audioBook != null) {
            DBAudioManifestItem lastChapter = DBAudioManifestItem.findManifestItemByNameAndMediaId(
                    mediaIdToPlay, audioBook.getLastPosition());
            if (lastChapter != null) {
                return lastChapter.getId();
            }
        }

        // -1 means no book or no matching chapter was found; callers test for a negative value.
        return -1;
    }

    private void playAudioInService(Context context, int manifestItemId) {
        Intent startService = new Intent(context, AudioPlayService.class);
        // The chosen item is passed to the service under the "manifestItemId" extra; startService
        // starts the service if needed or delivers the intent to the running one.
        startService.putExtra("manifestItemId", manifestItemId);

        context.startService(startService);
    }
    private void clearAudioNotification() {
        if (AudioPlayService.Companion.getGService() != null) {
            AudioPlayService.Companion.getGService().clearNotification();
        }
    }

    /**
     * EventBus handler that records which book the player notification shows, for later hardware
     * button and restart handling.
     */
    public void onEvent(EvtShowAudioPlayerNotification noti) {
        currentMediaId = noti.getManifestItem().getMediaId();
    }

    /**
     * Three cases when a player exists: pause if playing, resume if streaming is on, otherwise let
     * the service run its own start logic. Without a service or player, playback is restarted from
     * the last chapter.
     */
    private void onPlayPauseClicked(Context context) {
        if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null) {
            if (AudioPlayService.Companion.getGService().isPlaying()) {
                AudioPlayService.Companion.getGService().getAudioPlayer().pausePlayer(true, true);
            } else if (AppSettings.getInstance().isStreamingOn()) {
                AudioPlayService.Companion.getGService().getAudioPlayer().resumePlayer(true);
            } else {
                AudioPlayService.Companion.getGService().startPlayingLogicFromNotification();
            }
        } else {
            playOnServiceDestroyed(context);
        }
    }

    /**
     * Posts the previous-chapter event with the service's current media id; does nothing when the
     * service is not running.
     */
    private void onPreviousPressed() {
        if (AudioPlayService.Companion.getGService() != null) {
            EventBus.getDefault().post(new EvtPlayPreviousChapter(AudioPlayService.Companion.getGService().getMediaId()));
        }
    }

    /**
     * Same as onPreviousPressed, but posts the next-chapter event.
     */
    private void onNextPressed() {
        if (AudioPlayService.Companion.getGService() != null) {
            EventBus.getDefault().post(new EvtPlayNextChapter(AudioPlayService.Companion.getGService().getMediaId()));
        }
    }

    public void removeNotification() {
        clearAudioNotification();
    }

    /**
     * Saves the elapsed seconds as listened progress, but only while playing. Before Android 12 it
     * also closes the notification shade; from Android 12 that broadcast is restricted for apps,
     * so it is skipped there.
     */
    private void openApp(Context context) {
        if (AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().getAudioPlayer() != null && AudioPlayService.Companion.getGService().isPlaying()) {
            AudioPlayService.Companion.getGService().updateManifestListenedTo(AudioPlayService.Companion.getGService().getAudioPlayer().getElapsedSeconds());
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(it);
        }

    }
}
