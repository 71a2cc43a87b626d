/*
 * Plays a car media client against AudioPlayService in one long test. It syncs a library holding
 * an audiobook, binds a MediaBrowserCompat to the service, browses books and chapters, reads a
 * cover through a content URI and runs a voice search. It then plays the book, pauses it by
 * leaving car mode and destroys the service. The steps share the service controller and the book
 * found by MEDIA_ID, and their order matters because later steps use the chapter and the playing
 * state set up by earlier ones. tearDown stops the audio player through the activity controller.
 */
package com.torvotro.bookshelf.services;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.events.audioevents.EvtPlayPauseCurrentAudioFile;
import com.torvotro.bookshelf.events.audioevents.EvtStopAudioPlayer;
import com.torvotro.bookshelf.settings.AppSettings;
import com.google.android.exoplayer2.Player;

import de.greenrobot.event.EventBus;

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
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** A car / media client browsing, searching and fetching covers from AudioPlayService (job 49). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class AudioBrowserJobsTest {
    /**
     * Media id of the audiobook the synced library must hold; as text, it is also the browse id of
     * that book's chapter list.
     */
    static final int MEDIA_ID = 1104;
    /**
     * Fields rather than locals, so that tearDown can reach the activity controller after the
     * test.
     */
    ActivityController<MainActivity4> activity;
    ServiceController<AudioPlayService> service;

    @Test
    public void browseAudiobooksChaptersCoverAndVoiceSearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestAccounts.signIn(TestAccounts.READER, TestAccounts.PASSWORD);
        // setup() brings MainActivity4 to the resumed state; tearDown later passes this controller
        // to stop the player.
        activity = Robolectric.buildActivity(MainActivity4.class).setup();
        // Starts a library sync; the wait that follows is needed because the book is in the
        // database only once the sync finishes.
        LibraryMediator.syncLibrary(null);
        waitUntil("audiobook in library", () -> DBAudioBook.findBookByMediaID(MEDIA_ID) != null);

        // the system binds the media client to the service
        ComponentName component = new ComponentName(app, AudioPlayService.class);
        // Only create() is called, with no start command, because the service is reached by
        // binding, as a media client does.
        service = Robolectric.buildService(AudioPlayService.class).create();
        // Robolectric binds nothing by itself, so the binder returned by onBind is registered for
        // this component; the intent carries the media browser service action.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
        // Maps the current uid to this package, so that looking up the calling package by uid
        // finds this app when the browser connects.
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());

        // A one-element array so that the callback, an inner class, can set a flag the test polls.
        boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        // connect() returns at once and onConnected fires later, hence the wait.
        browser.connect();
        waitUntil("connected", () -> connected[0]);
        assertEquals("mainroot", browser.getRoot());

        // The book list holds only the one synced audiobook, and it is browsable so the car can
        // open its chapters.
        List<MediaBrowserCompat.MediaItem> books = children(browser, "all_audio_books");
        assertEquals(1, books.size());
        assertEquals("Voices of the Sea", String.valueOf(books.get(0).getDescription().getTitle()));
        assertTrue(books.get(0).isBrowsable());

        // Browsing by the book's media id gives its chapters; three are expected both through the
        // browser and in the database.
        List<MediaBrowserCompat.MediaItem> chapters = children(browser, String.valueOf(MEDIA_ID));
        assertEquals(3, chapters.size());
        assertTrue(chapters.get(0).isPlayable());
        assertEquals(3, DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID).size());
        // a book the car still lists but the library no longer holds
        assertEquals(0, children(browser, "999999").size());

        // the cover the car shows, through BookCoverContentProvider
        Uri cover = books.get(0).getDescription().getIconUri();
        // The icon is a content URI, so it is read through the content resolver and not as a file
        // path.
        assertEquals("content", cover.getScheme());
        // The read runs on a separate thread while waitUntil polls from the test thread; the
        // bitmap is asserted only after the future is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Bitmap> bitmap = executor.submit((Callable<Bitmap>) () -> {
            // not closed: Robolectric's close of a ParcelFileDescriptor needs --add-opens java.base/java.io
            InputStream in = app.getContentResolver().openInputStream(cover);
            return BitmapFactory.decodeStream(in);
        });
        waitUntil("cover", bitmap::isDone);
        assertNotNull(bitmap.get());
        // The cover must come back square.
        assertEquals(bitmap.get().getWidth(), bitmap.get().getHeight());
        executor.shutdown();

        // voice search plays the book found by its title
        browser.search("Voices of the Sea", null, new MediaBrowserCompat.SearchCallback() {
        });
        // The search callback is empty, so its effect is checked by polling the service's static
        // instance until it reports MEDIA_ID.
        waitUntil("playing the found book", () -> AudioPlayService.Companion.getGService() != null
                && AudioPlayService.Companion.getGService().getMediaId() == MEDIA_ID);

        // before any playback in the service: the app deletes a chapter and stops the player
        ShadowLog.clear();
        // The first chapter is kept; the Play event below refers to it by its id.
        DBAudioManifestItem chapter = DBAudioManifestItem.getAllChaptersForAudioBook(MEDIA_ID).get(0);
        chapter.removeManifestData(true, true);
        EventBus.getDefault().post(new EvtStopAudioPlayer());
        // ShadowLog was cleared just above, so any log line naming AudioPlayService here came from
        // the delete or the stop.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(AudioPlayService.class.getName())));

        // then its Play (streaming) for the book the car browsed, open in the app, starts that book
        AppSettings.getInstance().setStreamingOn(true);
        DBAudioBook book = DBAudioBook.findBookByMediaID(MEDIA_ID);
        book.setOpenedDate(new Date()); // as the app's chapter list does
        // Persists the changed date; without update() the new value stays only in this object.
        book.update();
        // The listener ORs each change into the flag, so a start of playback stays recorded even
        // if playback stops again before the next poll.
        boolean[] started = {false};
        service.get().getAudioPlayer().getExoPlayer().addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                started[0] |= isPlaying;
            }
        });
        // Posts the Play event for MEDIA_ID and the first chapter's id, after streaming was turned
        // on and that chapter's local data was removed.
        EventBus.getDefault().post(new EvtPlayPauseCurrentAudioFile(MEDIA_ID, chapter.getId(), 0));
        waitUntil("the browsed book playing", () -> started[0]);

        // the car connects while it plays, then disconnects: playback pauses
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // The test calls onConfigurationChanged by hand after each mode switch to tell the service
        // about the change.
        uiMode.enableCarMode(0);
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        uiMode.disableCarMode(0);
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        // Leaving car mode must clear play-when-ready, which pauses the player.
        assertFalse(service.get().getAudioPlayer().getExoPlayer().getPlayWhenReady());
        browser.disconnect();

        // the system destroys the service once the car has gone
        service.destroy();
        // After destroy the service must be unregistered from EventBus, must have released its
        // player and must have cleared its static instance.
        assertFalse(EventBus.getDefault().isRegistered(service.get()));
        assertNull(service.get().getAudioPlayer());
        assertNull(AudioPlayService.Companion.getGService());
    }

    @After
    public void tearDown() {
        // Runs after the test whether it passed or failed.
        StartedServices.stopAudioPlayer(activity);
    }

    /**
     * Subscribes to parentId, waits for the first onChildrenLoaded and unsubscribes, so a later
     * call for the same id starts afresh. The children are returned from the list the callback
     * fills. The test shows that an id the library no longer holds still yields an empty list.
     */
    static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                // clear() comes first, so a second delivery replaces the earlier children instead
                // of adding to them.
                result.clear();
                result.addAll(children);
                loaded[0] = true;
            }
        });
        waitUntil("children of " + parentId, () -> loaded[0]);
        browser.unsubscribe(parentId);
        return result;
    }
}
