package com.torvotro.bookshelf.useractivitytracker;

import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBTrackInfo;
import com.torvotro.bookshelf.events.EvtAppBecameInBackground;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.server.ServerResponse;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Usage tracking: reading a book keeps one record per title and day (opens, time); records of
 * earlier days go to the server (POST usage) with the next library sync and are then dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static void syncLibrary() {
        // A sync still running (the previous one, or the app's sync timer) makes syncLibrary return
        // without an answer.
        waitUntil("no library sync running", () -> !Server.getInstance().isInEBookSync());
        AtomicBoolean done = new AtomicBoolean();
        LibraryMediator.syncLibrary(new ServerResponse() {
            @Override
            public void onSuccess(JSONObject data) {
                done.set(true);
            }

            @Override
            public void onFailed(Exception exception) {
                done.set(true);
            }
        });
        waitUntil("library synced", done::get);
    }

    @Test
    public void readingIsTrackedPerDayAndEarlierDaysAreSentToTheServer() throws Exception {
        TestAccounts.signInNewAccount();
        syncLibrary();
        assertNotNull(DBBook.findBookByBookID(3101));

        Tracker.getInstance().trackActivity(3101, Tracker.USER_ACTIVITY_READ_EBOOK_STARTED, "");
        Tracker.getInstance().trackActivity(3101, Tracker.USER_ACTIVITY_READ_EBOOK_FINISHED, "");
        Tracker.getInstance().trackActivity(3101, Tracker.USER_ACTIVITY_READ_EBOOK_STARTED, "");
        DBTrackInfo today = DBTrackInfo.findTrackInfoByMediaId(3101, new Date());
        assertEquals(2, today.getOpenCount());
        assertEquals(Tracker.USER_ACTIVITY_READ_EBOOK_STARTED, today.getType());
        assertEquals("EB3101", today.getSku());

        // Yesterday's record is sent with the next sync; the server's success removes it here.
        Date yesterday = new Date(System.currentTimeMillis() - 26L * 3600 * 1000);
        today.setCreated(yesterday);
        today.update();
        assertEquals(1, DBTrackInfo.getAllTrackRecordsBeforeDate(new Date()).size());
        syncLibrary();
        // (the query answers null when no row is left)
        waitUntil("sent records dropped", () -> DBTrackInfo.getAllTrackRecordsBeforeDate(new Date()) == null);
        assertNull(DBTrackInfo.findTrackInfoByMediaId(3101, yesterday));
    }

    @Test
    public void goingToTheBackgroundKeepsTheRecordsBookCode() {
        TestAccounts.signInNewAccount();
        syncLibrary();

        Tracker.getInstance().trackActivity(3101, Tracker.USER_ACTIVITY_READ_EBOOK_STARTED, "");
        EventBus.getDefault().post(new EvtAppBecameInBackground());
        DBTrackInfo today = DBTrackInfo.findTrackInfoByMediaId(3101, new Date());
        assertEquals(Tracker.USER_ACTIVITY_READ_EBOOK_FINISHED, today.getType());
        assertEquals("EB3101", today.getSku());
    }
}
