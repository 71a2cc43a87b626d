/*
 * Runs the app's alarm jobs end to end on Robolectric, signed in against the stub server. An alarm
 * is found in the shadow AlarmManager by the receiver class that its saved PendingIntent targets.
 * The study-plan test builds a plan due two minutes ahead, asks StudyPlanAlarmManager for its next
 * fire, hands the saved intent to onReceive, and inspects the notification. The message-sync test
 * checks the repeating alarm set by the main screen and replays its broadcast. Before each test,
 * the static MainActivity4 controller is unregistered and cleared by reflection.
 */
package com.torvotro.bookshelf.alarms;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.start;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBMessage;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAlarmManagerSetTimeForNextFire;
import com.torvotro.bookshelf.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The study-plan reminder and the 24 h message sync alarm, signed in against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class AlarmJobsTest {

    /** The main screen's controller is static; a new app process starts without the last test's one. */
    @Before
    public void newAppProcess() throws Exception {
        // mController is a private static field, so it is reached by reflection.
        // unregisterForEvents runs before the field is nulled, so the old controller stops taking
        // events posted in this test.
        java.lang.reflect.Field controller = MainActivity4.class.getDeclaredField("mController");
        controller.setAccessible(true);
        if (controller.get(null) != null) {
            ((com.belvinix.bookshelf.v4.MainActivity4Controller) controller.get(null)).unregisterForEvents();
            controller.set(null, null);
        }
    }

    @Test
    public void studyPlanReminderIsScheduledAndOpensTheBook() throws Exception {
        MainActivity4 activity = start();
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> DBBook.findBookByBookID(3101) != null);

        // Two minutes ahead keeps the minute-of-day notification time later today. For example, at
        // 14:58 the alarm time is 15:00, stored as 15 × 60 + 0 = 900.
        Calendar in = Calendar.getInstance();
        in.add(Calendar.MINUTE, 2);
        DBStudyPlan plan = new DBStudyPlan();
        plan.setPlanId(UUID.randomUUID().toString());
        plan.setStudyPlanName("Garden");
        plan.setPlanType(DBStudyPlan.STUDY_PLAN_TYPE_WEEKLY);
        plan.setStartDate(new Date());
        // Thirty days is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, more than an int holds. The 30L
        // literal makes the whole product long.
        plan.setEndDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        plan.setWeekdays(127);                                   // every day of the week
        plan.setEnableNotification(true);
        plan.setNotificationTime(in.get(Calendar.HOUR_OF_DAY) * 60 + in.get(Calendar.MINUTE));
        // The plan is saved, then linked to book 3101, which the sync above brought in. The
        // reminder therefore has a title and a book id to show.
        plan.update();
        DBLinkStudyPlanToEBook.insertLink(new DBLinkStudyPlanToEBook(plan.getPlanId(), 3101));

        StudyPlanAlarmManager alarms = new StudyPlanAlarmManager();
        alarms.onEvent(new EvtStudyPlanAlarmManagerSetTimeForNextFire());
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm next = alarmOf(am, StudyPlanAlarmManager.class);
        assertNotNull(next);
        // The plan keeps minutes only, so seconds and millis are cleared, and both sides are
        // compared in whole seconds.
        in.set(Calendar.SECOND, 0);
        in.set(Calendar.MILLISECOND, 0);
        assertEquals(in.getTimeInMillis() / 1000, next.getTriggerAtMs() / 1000);

        // The alarm's saved intent goes straight to onReceive, in place of the system delivering
        // it when the alarm fires.
        Intent fired = shadowOf(next.operation).getSavedIntent();
        alarms.onReceive(activity, fired);
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shadowOf(shown.get(0)).getContentText().toString().startsWith("\"The Quiet Garden\"\n read on "));
        // Tapping the notification must reach LoginActivity with action studyPlanLogEntry and the
        // book id as extra. Here -1 is only the default for a missing extra.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("studyPlanLogEntry", open.getAction());
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3101, open.getIntExtra("bookId", -1));
    }

    @Test
    public void theMainScreenSetsTheDailyMessageSyncAndItsAlarmFetchesTheMessages() throws Exception {
        // A new account is made for this test, and the main screen is started signed in as it.
        String[] account = com.belvinix.bookshelf.testsupport.TestAccounts.newAccount();
        MainActivity4 activity = start(account[0], account[1]);
        ShadowAlarmManager.ScheduledAlarm sync = alarmOf(activity.getSystemService(AlarmManager.class), MessageSyncAlarmManager.class);
        assertNotNull("message sync alarm set", sync);
        // Twenty-four hours is 24 × 3600 × 1000 = 86,400,000 ms between repeats.
        assertEquals(24L * 3600 * 1000, sync.getIntervalMs());
        assertTrue(sync.getTriggerAtMs() <= System.currentTimeMillis());   // the first one at once

        // the messages the start fetched are dropped here; the alarm's broadcast fetches them again
        waitUntil("messages fetched at start", () -> welcomeMessage() != null);
        // Every stored message is deleted, so the welcome message can only come back through the
        // alarm's broadcast.
        for (DBMessage m : DBMessage.getAllMessages()) {
            m.delete();
        }
        assertNull(welcomeMessage());
        // The activity broadcasts the alarm's saved intent, as the system would when the repeating
        // alarm fires.
        activity.sendBroadcast(shadowOf(sync.operation).getSavedIntent());
        waitUntil("messages fetched by the alarm", () -> welcomeMessage() != null);
    }

    /** The alarm set for this receiver, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(AlarmManager am, Class<?> receiver) {
        // Alarms are matched by the explicit component of their saved intent. Those with no
        // component are skipped, and the first match is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static DBMessage welcomeMessage() {
        List<DBMessage> all = DBMessage.getAllMessages();
        // getAllMessages may return null, which is read here as an empty list.
        for (DBMessage m : all == null ? java.util.Collections.<DBMessage>emptyList() : all) {
            if ("Welcome to Bookshelf".equals(m.getTitle())) return m;
        }
        return null;
    }
}
