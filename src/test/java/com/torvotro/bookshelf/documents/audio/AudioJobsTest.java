/*
 * Drives the audiobook screen of the signed-in app against the stub server's audiobook 1104, which
 * has three chapters. openAudioBook resets the tracked services, signs in, builds MainActivity4
 * and syncs the library. It then posts the open event twice, first fetching the manifest and then
 * opening the AudioBooksFragment, which it reads from DocumentRegistry. Services the app starts
 * are created and started by runStartedServices. The static services map, running list, activity
 * and startedIndex carry state between the helpers during a test. Waits go through Wait.waitUntil,
 * which turns the main looper. After each test the player is stopped and manifest downloads for
 * the audiobook are cancelled.
 */
package com.torvotro.bookshelf.documents.audio;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.google.android.exoplayer2.Player;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioBookmark;
import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.studytools.bookmarks.v4.BookmarksDialogFragment;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.datamodel.GenericSyncStatusCode;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.services.DBBookDownloadService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.v4.studytools.myAccount.StubServerState;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The audiobook jobs from the app's start (MainActivity4, signed in) against the stub server's audiobook 1104. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class AudioJobsTest {
    /**
     * The stub server's audiobook. Every test and helper here finds its rows in the database by
     * this media id.
     */
    static final int MEDIA_ID = 1104;

    @Test
    public void openArchivedAudiobookFetchesManifestAndShowsChapters() {
        AudioBooksFragment fragment = openAudioBook();
        // The stub manifest is stored as three chapters. The first has one file at a known stub
        // URL.
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        assertEquals(3, chapters.size());
        List<DBAudioFiles> files = DBAudioFiles.getAllFilesForManifest(chapters.get(0).getId());
        assertEquals(1, files.size());
        assertEquals("https://api.bookshop.example/api/audio/3104/ch1.wav", files.get(0).getFileURL());
        RecyclerView toc = fragment.getView().findViewById(R.id.tocListView);
        // The chapter list fills in later, so the first chapter's name is waited for rather than
        // asserted at once.
        waitUntil("chapter list", () -> Screen.visibleTexts(toc).contains(chapters.get(0).getName()));
    }

    @Test
    public void offlineWithoutManifestShowsTheCantDownloadDialog() {
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        // Built by hand rather than through openAudioBook, so the manifest is never fetched before
        // the network goes away.
        activity = Robolectric.buildActivity(MainActivity4.class).setup();
        LibraryMediator.syncLibrary(null);
        waitUntil("audiobook in library", () -> DBAudioBook.findBookByMediaID(MEDIA_ID) != null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself offline.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // Opening with no stored manifest and no network must show the can't-download dialog and
        // store no chapters.
        EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(MEDIA_ID, null, false));
        ShadowLooper.idleMainLooper();
        assertNotNull(dialogWithMessage(activity.get().getString(R.string.library_cant_download_audio_toc_text)));
        assertEquals(0, DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID).size());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void tapOnChapterDownloadsItThenDownloadAllFetchesTheRest() {
        AudioBooksFragment fragment = openAudioBook();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        RecyclerView toc = fragment.getView().findViewById(R.id.tocListView);
        // A tap on the movable part of the first chapter row starts its download. tap sends a raw
        // down and up, so the row's own touch handling runs.
        tap(toc.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlMoveable));
        // The download runs in a started service, so each poll first runs the pending service
        // starts and then checks the files.
        waitUntil("chapter 1 downloaded", () -> {
            runStartedServices();
            return DBAudioFiles.areAllFilesDownloadedForManifestItem(chapters.get(0).getId());
        });
        Screen.tapWord(fragment.getActivity().getWindow().getDecorView(), "Download all");
        ShadowLooper.idleMainLooper();
        // The positive button of the download-all question starts the remaining chapters. The loop
        // below waits for chapters two and three.
        dialogWithMessage(fragment.getString(R.string.audio_book_ask_download_all_chapters)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("all chapters downloaded", () -> {
            runStartedServices();
            return DBAudioFiles.areAllFilesDownloadedForManifestItem(chapters.get(1).getId())
                    && DBAudioFiles.areAllFilesDownloadedForManifestItem(chapters.get(2).getId());
        });
        for (DBAudioManifestItem chapter : chapters) {
            assertTrue(chapter.getName(), DBAudioFiles.areAllFilesDownloadedForManifestItem(chapter.getId()));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void noInternetAlertCancelledWithBackShowsAgainOnTheNextDownload() {
        AudioBooksFragment fragment = openAudioBook();
        RecyclerView toc = fragment.getView().findViewById(R.id.tocListView);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network in use now is kept, so it can be put back before each tap.
        NetworkInfo online = cm.getActiveNetworkInfo();
        String noInternet = fragment.getString(R.string.audio_book_no_internet_for_download);
        // Two rounds: the second shows that cancelling the first alert with Back does not stop it
        // from showing on the next download.
        for (int chapter = 0; chapter < 2; chapter++) {
            Shadows.shadowOf(cm).setActiveNetworkInfo(online);
            tap(toc.findViewHolderForAdapterPosition(chapter).itemView.findViewById(R.id.rlMoveable));
            Shadows.shadowOf(cm).setActiveNetworkInfo(null);    // the network drops before the download starts
            runStartedServices();
            // The alert comes from the service once it sees no network, so the test waits for a
            // showing AlertDialog with the no-internet message.
            waitUntil("no-internet alert for chapter " + (chapter + 1), () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && d instanceof AlertDialog && noInternet.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))));
            dialogWithMessage(noInternet).cancel();    // Back
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void streamingPlayPauseSeekNextAndPrevious() {
        AudioBooksFragment fragment = openAudioBook();
        View view = fragment.getView();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        streamChapterOne(fragment, chapters);
        assertTrue(AppSettings.getInstance().isStreamingOn());
        AudioPlayService service = AudioPlayService.Companion.getGService();
        View window = fragment.getActivity().getWindow().getDecorView();

        tapPlayerWord(view, "Pause");
        waitUntil("paused", () -> !service.isPlaying());
        recordPlayStarts(service, chapters);
        tapPlayerWord(view, "Play");
        waitUntil("playing again", () -> startedPlaying(-1));

        SeekBar seekBar = view.findViewById(R.id.audioSeekBar);
        // setProgress does not end a drag, so onStopTrackingTouch is called by hand, as when a
        // finger lifts off the bar.
        seekBar.setProgress(1);
        // Starts are recorded again from here, so only a start after the seek satisfies the wait.
        recordPlayStarts(service, chapters);
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // the stub's chapters last 2 s: a seek to within 1 s of the end starts the chapter over
        assertEquals(0, DBAudioManifestItem.findManifestItemByID(service.getManifestItem().getId()).getListenedToSeconds());
        waitUntil("playing after the seek", () -> startedPlaying(-1));

        // Next and Previous ask the service for their chapter, which it takes when runStartedServices hands it over;
        // a 2 s chapter that ends by itself only asks for the next one too. So while paused, each tap's chapter
        // stays in the title until the service takes it, whatever the chapters then do.
        tapPlayerWord(view, "Pause");
        waitUntil("paused before Next", () -> !service.isPlaying());
        letInAChapterEndBeforeThePause();
        TextView title = view.findViewById(R.id.tvTrackTitle);
        // The chapter selected now. If it is the last, Previous steps back first so that Next has
        // a chapter to go to.
        int index = indexOf(chapters, ManifestListItem.getSelectedChapter(fragment.manifestItems).getManifestItem());
        if (index == 2) {
            Screen.tapWord(window, "Previous");
            assertEquals(chapters.get(--index).getName(), title.getText().toString());
        }
        Screen.tapWord(window, "Next");
        assertEquals(chapters.get(index + 1).getName(), title.getText().toString());
        Screen.tapWord(window, "Previous");
        assertEquals(chapters.get(index).getName(), title.getText().toString());
        // The service gets the taps' intents only now, and it must end on the chapter that the
        // last tap left in the title.
        runStartedServices();
        assertEquals(chapters.get(index).getId(), service.getManifestItem().getId());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void whilePausedTapsOnTheSkipButtonsAndTheTitleReachNothingBeneath() {
        AudioBooksFragment fragment = openAudioBook();
        View view = fragment.getView();
        String title = ((TextView) view.findViewById(R.id.tvTrackTitle)).getText().toString();
        // The two skip buttons and the chapter title are tapped in turn while the player is
        // paused.
        for (String word : new String[]{"-30s", "+30s", title}) {
            tapPlayerWord(view, word);
            // the Discover page lies under the player: a tap that reaches it opens a title's info popup
            assertNull(word + " reached the page beneath", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        }
        // The audiobook must still be the current document with its view shown, so no tap led away
        // from it.
        assertTrue(fragment == DocumentRegistry.getInstance().getCurrentDocument() && view.isShown());
    }

    /**
     * Matches chapters by id, not by object, and returns -1 when the chapter is not in the list.
     */
    static int indexOf(List<DBAudioManifestItem> chapters, DBAudioManifestItem chapter) {
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getId() == chapter.getId()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    @Config(qualifiers = "w320dp-h1400dp-port") // the presets share a 320dp phone's width
    public void speedPopupChangesThePlayerSpeed() {
        AudioBooksFragment fragment = openAudioBook();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        streamChapterOne(fragment, chapters);
        // The speed button opens a popup of presets. The tap on 1.5x lands in the latest popup's
        // content.
        fragment.getView().findViewById(R.id.speed_button).performClick();
        ShadowLooper.idleMainLooper();
        Screen.tapWord(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "1.5x");
        // The stored setting, the ExoPlayer's playback parameters and the button label must all
        // show the chosen speed.
        assertEquals(1.5f, AppSettings.getInstance().getmAudioBookSettings().getAudioSpeedAsFloat(), 0.001f);
        assertEquals(1.5f, AudioPlayService.Companion.getGService().getAudioPlayer().getExoPlayer().getPlaybackParameters().speed, 0.001f);
        assertEquals("1.5x", ((TextView) fragment.getView().findViewById(R.id.speed_button)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void audioBookmarkAddGoToAndDelete() {
        AudioBooksFragment fragment = openAudioBook();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        streamChapterOne(fragment, chapters);
        Screen.tapWord(fragment.getActivity().getWindow().getDecorView(), "Bookmarks");
        ShadowLooper.idleMainLooper();
        BookmarksDialogFragment dialog = (BookmarksDialogFragment) fragment.getActivity().getSupportFragmentManager()
                .findFragmentByTag("AudioBookmarksDialog");
        assertNotNull(dialog);
        // The new-bookmark button adds a marker to the fragment's bookmark holder, tagged with its
        // DBAudioBookmark.
        dialog.getView().findViewById(R.id.new_bookmark_button).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup markers = fragment.getView().findViewById(R.id.rlBookmarksHolder);
        assertEquals(1, markers.getChildCount());
        DBAudioBookmark bookmark = (DBAudioBookmark) markers.getChildAt(0).getTag();
        assertNotNull(DBAudioBookmark.findBookmarkByLocationAndChapter(bookmark.getBookmarkLocation(), bookmark.getTocindex(), bookmark.getAudioBook()));
        assertEquals(GenericSyncStatusCode.ADD, bookmark.getMetadataUpdated()); // goes up with the next syncit
        // a syncit that fails (sent here to the staging server, which can't be reached) keeps it for the next one
        syncLibrary(() -> AppSettings.getInstance().setProductionServerSelected(false));
        // Production is selected again, and the next sync succeeds: the stub server records the
        // bookmark and its status drops to NONE.
        AppSettings.getInstance().setProductionServerSelected(true);
        assertEquals(GenericSyncStatusCode.ADD, DBAudioBookmark.findBookmarkById(bookmark.getAudioBookmarkId()).getMetadataUpdated());
        syncLibrary(() -> { });
        assertEquals(GenericSyncStatusCode.NONE, DBAudioBookmark.findBookmarkById(bookmark.getAudioBookmarkId()).getMetadataUpdated());
        // The stub server's syncit record of the reader's audioBookmarks must hold this bookmark's
        // id.
        assertTrue(StubServerState.syncit(TestAccounts.READER, "audioBookmarks").has(bookmark.getAudioBookmarkId()));

        // Tapping the marker opens a popup whose Go to entry plays from the bookmark. A second tap
        // below uses its Delete entry.
        markers.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        recordPlayStarts(AudioPlayService.Companion.getGService(), chapters);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvGoToBookmark).performClick();
        waitUntil("playing from the bookmark", () -> startedPlaying(-1));

        markers.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvDeleteBookmark).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, markers.getChildCount());
        assertNull(DBAudioBookmark.findBookmarkByLocationAndChapter(bookmark.getBookmarkLocation(), bookmark.getTocindex(), bookmark.getAudioBook()));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    public void sleepTimerSetsAlarmAndFadesOutWhenItFires() {
        AudioBooksFragment fragment = openAudioBook();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        // Off is the sleep-timer label while no timer is set. Tapping it opens the timer popup.
        Screen.tapWord(fragment.getActivity().getWindow().getDecorView(), "Off");
        // Taken before the choice, so the trigger time minus this is about 15 minutes. Integer
        // division gives whole minutes: 899,000 ms counts as 14, 900,500 ms as 15.
        long before = System.currentTimeMillis();
        Screen.tapWord(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "15 minutes");
        ShadowLooper.idleMainLooper();
        assertEquals(SleepTimerValues.FIFTEEN_MINUTES, AppSettings.getInstance().getSleepTimerValue());
        // the timer starts with playback
        streamChapterOne(fragment, chapters);
        waitUntil("sleep timer set", () -> AppSettings.getInstance().isSleepTimerSet());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Picks the first alarm whose saved intent targets AudioStopBroadcastReceiver, or null.
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> com.torvotro.bookshelf.services.AudioStopBroadcastReceiver.class.getName()
                        .equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
        assertNotNull(alarm);
        long inMinutes = (alarm.getTriggerAtMs() - before) / 60000;
        assertTrue("alarm in " + inMinutes + " min", inMinutes >= 14 && inMinutes <= 15);

        // the alarm fires: the receiver fades the volume out, pauses and clears the timer
        RuntimeEnvironment.getApplication().sendBroadcast(Shadows.shadowOf(alarm.operation).getSavedIntent());
        // The lowest volume seen while polling. It starts at full volume, 1, and is kept in an
        // array so the lambda can update it.
        float[] lowest = {1f};
        waitUntil("faded out and paused", () -> {
            lowest[0] = Math.min(lowest[0], AudioPlayService.Companion.getGService().getAudioPlayer().getExoPlayer().getVolume());
            return !AudioPlayService.Companion.getGService().isPlaying()
                    && AppSettings.getInstance().getSleepTimerValue() == SleepTimerValues.NONE;
        });
        // five steps of a fifth of the volume, each a second apart, down to silence
        assertEquals(0f, lowest[0], 0.01f);
        assertTrue(!AppSettings.getInstance().isSleepTimerSet());
        // Once the fade has paused playback, the player's volume is back at 1 for the next play.
        assertEquals(1f, AudioPlayService.Companion.getGService().getAudioPlayer().getExoPlayer().getVolume(), 0.01f);
    }

    @Test
    public void notificationAndHeadsetControls() {
        AudioBooksFragment fragment = openAudioBook();
        List<DBAudioManifestItem> chapters = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID);
        streamChapterOne(fragment, chapters);
        AudioPlayService service = AudioPlayService.Companion.getGService();
        // The foreground notification carries three actions, used by index: previous, play/pause
        // and next.
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(3, notification.actions.length);

        sendAction(notification.actions[1]); // play/pause
        waitUntil("paused from the notification", () -> !service.isPlaying());
        letInAChapterEndBeforeThePause(); // Next goes on from the selected chapter
        recordPlayStarts(service, chapters);
        // a pause that came only once the player was on the last chapter leaves Next nothing to play:
        // Previous plays the chapter before it, which is paused again
        waitUntil("paused before the last chapter", () -> {
            if (indexOf(chapters, ManifestListItem.getSelectedChapter(fragment.manifestItems).getManifestItem()) < chapters.size() - 1) {
                return true;
            }
            // startedIndex is reset so the wait below sees only the start that Previous causes.
            startedIndex = -1;
            sendAction(notification.actions[0]); // previous
            waitUntil("previous chapter playing", () -> startedPlaying(-1));
            sendAction(notification.actions[1]);
            waitUntil("paused again", () -> !service.isPlaying());
            letInAChapterEndBeforeThePause();
            return false;
        });
        // The chapter the pause left selected. A recorded start past this index shows that Next
        // moved on.
        int current = indexOf(chapters, ManifestListItem.getSelectedChapter(fragment.manifestItems).getManifestItem());
        startedIndex = -1;
        sendAction(notification.actions[2]); // next
        waitUntil("next chapter playing from the notification", () -> startedPlaying(current));

        // headphones unplugged
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitUntil("paused when noisy", () -> !service.isPlaying());

        // streaming turned off and on again ends the service; the notification's play then starts a new one
        Screen.tapWord(fragment.getView().getRootView(), "Settings");
        ToggleButton streaming = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tbtn_stream_audio);
        streaming.setChecked(false);
        streaming.setChecked(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        sendAction(notification.actions[1]);
        // A new service is told apart from the old one by reference, and it must have taken a
        // chapter to play.
        waitUntil("a new service taking the chapter", () -> {
            runStartedServices();
            return AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService() != service
                    && AudioPlayService.Companion.getGService().getManifestItem() != null;
        });
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The end of a chapter that the player reached just before a pause is still on its way from the player's thread
     * to the list's selection: it is let in, so that the selection read next stays.
     */
    static void letInAChapterEndBeforeThePause() {
        // Polling rather than sleeping keeps the main looper turning for those 500 ms, since
        // waitUntil idles it on each pass.
        long settled = System.currentTimeMillis() + 500;
        waitUntil("a chapter's end before the pause let in", () -> System.currentTimeMillis() > settled);
    }

    /** A library sync run to its end, with its syncit; beforeSyncit runs once the library has come in. */
    public static void syncLibrary(Runnable beforeSyncit) {
        // Waits for any sync already running, so that sync's end is not taken for the end of this
        // one.
        waitUntil("no sync running", () -> !Server.getInstance().isInEBookSync());
        boolean[] libraryIn = {false};
        LibraryMediator.syncLibrary(new ServerResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                // beforeSyncit runs on success and before the flag is set, so its effect is in
                // place for the syncit that follows the library.
                beforeSyncit.run();
                libraryIn[0] = true;
            }

            @Override
            public void onFailed(Exception exception) {
            }
        });
        // Done only once the library reply has come and the sync flag is down again, which is
        // after the syncit.
        waitUntil("library and syncit done", () -> libraryIn[0] && !Server.getInstance().isInEBookSync());
    }

    /**
     * Broadcasts the saved intent of a notification action, then idles the looper so the receiver
     * runs before the caller goes on.
     */
    static void sendAction(Notification.Action action) {
        RuntimeEnvironment.getApplication().sendBroadcast(Shadows.shadowOf(action.actionIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Turns streaming on in the audio settings popup and plays the first chapter. */
    static void streamChapterOne(AudioBooksFragment fragment, List<DBAudioManifestItem> chapters) {
        View view = fragment.getView();
        // The audio settings popup holds the streaming toggle. It is dismissed before Play so that
        // taps reach the player.
        Screen.tapWord(view.getRootView(), "Settings");
        ((ToggleButton) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tbtn_stream_audio)).setChecked(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        tapPlayerWord(view, "Play"); // selects the first chapter
        tapPlayerWord(view, "Play");
        waitUntil("a chapter playing", () -> {
            runStartedServices();
            return AudioPlayService.Companion.getGService() != null && AudioPlayService.Companion.getGService().isPlaying();
        });
    }

    /**
     * Screen.tapWord on the player's own word: the chapter rows above it show Play and Pause too,
     * so the word is looked for within the player.
     */
    static void tapPlayerWord(View fragmentView, String word) {
        View player = fragmentView.findViewById(R.id.audio_center_container);
        // the word follows the player's state; then it is found and tapped with no time between
        waitUntil(word + " shown in the player", () -> Screen.findText(player, word) != null && !player.isLayoutRequested());
        Screen.tapWord(fragmentView.getRootView(), player, word);
    }

    /** The index of the chapter that the player last started to play since recordPlayStarts; -1 before. */
    static int startedIndex;

    /**
     * Notes each chapter that the player starts from now on. A 2 s stub chapter plays through in about
     * 0.1 s here, which a look at isPlaying between two turns of the looper can miss; the player's
     * report of the start can't be missed.
     */
    static void recordPlayStarts(AudioPlayService service, List<DBAudioManifestItem> chapters) {
        // Each call adds one more listener to the same player, and all of them write this one
        // static field.
        startedIndex = -1;
        service.getAudioPlayer().getExoPlayer().addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Starts while the service has no manifest item are ignored.
                if (isPlaying && service.getManifestItem() != null) {
                    startedIndex = indexOf(chapters, service.getManifestItem());
                }
            }
        });
    }

    /** Whether, with the started services run, the player has started a chapter past the given index. */
    static boolean startedPlaying(int afterIndex) {
        // Pending service starts are run first, since the chapter the player starts may only be
        // handed over by them.
        runStartedServices();
        return startedIndex > afterIndex;
    }

    /**
     * Controllers by service class, plus the running-services list given to the shadow
     * ActivityManager. Both are static and are cleared by openAudioBook.
     */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    static final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

    /** Does what the system does with the services the app started: creates each once, then delivers the intents. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        // Takes every service start the app has asked for so far, in order, until none is left.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (cls == DBBookDownloadService.class) {
                    controller = null; // an IntentService per intent; the last one may still be working
                } else if (controller != null && Shadows.shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    controller = null;
                }
                if (controller == null) {
                    // Created once, with the intent. Its component is added to the running list so
                    // ActivityManager reports the service as running.
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = intent.getComponent();
                    running.add(info);
                    ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
                    Shadows.shadowOf(am).setServices(running);
                }
                // Each intent is delivered through onStartCommand with flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A start intent that names a class which cannot be loaded ends the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the first showing AlertDialog whose message equals the text, and fails naming the
     * text when there is none.
     */
    static AlertDialog dialogWithMessage(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog showing \"" + message + "\"");
    }

    static void tap(View view) {
        // The down and up events share a down time, with the up 50 ms later, at (10, 10) in the
        // view. Idling then runs the click the view posts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Each test has a new Application; the player and the event subscribers of the last one must go. */
    @After
    public void stopPlayerAndUnsubscribe() {
        // Stops the audio player through StartedServices using the shared activity, then drops
        // that activity for the next test.
        StartedServices.stopAudioPlayer(activity);
        activity = null;
        DownloadAudioBookChapterExecutorService.getInstance().cancelAudioBookManifestsDownloading(MEDIA_ID);
    }

    /**
     * Static, so that openAudioBook, the offline test and the After method all use the same
     * controller.
     */
    static ActivityController<MainActivity4> activity;

    static AudioBooksFragment openAudioBook() {
        // Cleared so that services from the last test's Application are built again for this one.
        services.clear();
        running.clear();
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        activity = Robolectric.buildActivity(MainActivity4.class).setup();
        LibraryMediator.syncLibrary(null);
        waitUntil("audiobook in library", () -> DBAudioBook.findBookByMediaID(MEDIA_ID) != null);
        // first tap on the archived audiobook fetches its manifest, the next one opens it
        EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(MEDIA_ID, null, false));
        // The first open event fetches the manifest, and the wait holds until its three chapters
        // are stored.
        waitUntil("manifest stored", () -> DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID).size() == 3);
        EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(MEDIA_ID, null, false));
        // Waits until the audiobook fragment is the current document and its view has been
        // created, so callers can look up its widgets.
        waitUntil("audiobook screen", () -> DocumentRegistry.getInstance().getCurrentDocument() instanceof AudioBooksFragment
                && ((AudioBooksFragment) DocumentRegistry.getInstance().getCurrentDocument()).getView() != null);
        return (AudioBooksFragment) DocumentRegistry.getInstance().getCurrentDocument();
    }
}
