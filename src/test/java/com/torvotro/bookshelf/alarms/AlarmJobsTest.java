package com.torvotro.bookshelf.alarms;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.start;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    @Test
    public void studyPlanReminderIsScheduledAndOpensTheBook() throws Exception {
        MainActivity4 activity = start();
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> DBBook.findBookByBookID(3101) != null);

        Calendar in = Calendar.getInstance();
        in.add(Calendar.MINUTE, 2);
        DBStudyPlan plan = new DBStudyPlan();
        plan.setPlanId(UUID.randomUUID().toString());
        plan.setStudyPlanName("Garden");
        plan.setPlanType(0);
        plan.setStartDate(new Date());
        plan.setEndDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        plan.setWeekdays(127);                                   // every day of the week
        plan.setEnableNotification(true);
        plan.setNotificationTime(in.get(Calendar.HOUR_OF_DAY) * 60 + in.get(Calendar.MINUTE));
        plan.update();
        DBLinkStudyPlanToEBook.insertLink(new DBLinkStudyPlanToEBook(plan.getPlanId(), 3101));

        StudyPlanAlarmManager alarms = new StudyPlanAlarmManager();
        alarms.onEvent(new EvtStudyPlanAlarmManagerSetTimeForNextFire());
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(next);
        in.set(Calendar.SECOND, 0);
        in.set(Calendar.MILLISECOND, 0);
        assertEquals(in.getTimeInMillis() / 1000, next.getTriggerAtMs() / 1000);

        Intent fired = shadowOf(next.operation).getSavedIntent();
        alarms.onReceive(activity, fired);
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shadowOf(shown.get(0)).getContentText().toString().startsWith("\"The Quiet Garden\"\n read on "));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("studyPlanLogEntry", open.getAction());
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3101, open.getIntExtra("bookId", -1));
    }

    @Test
    public void messageSyncAlarmFetchesTheMessagesEveryDay() {
        com.belvinix.bookshelf.testsupport.TestAccounts.signInNewAccount();   // signed in, app not opened yet
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(DBMessage.getAllMessages() == null || DBMessage.getAllMessages().isEmpty());
        MessageSyncAlarmManager alarm = new MessageSyncAlarmManager();
        alarm.setAlarm(context);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(24L * 3600 * 1000, next.getIntervalMs());

        alarm.onReceive(context, shadowOf(next.operation).getSavedIntent());
        waitUntil("messages fetched", () -> {
            List<DBMessage> all = DBMessage.getAllMessages();
            if (all == null) return false;
            for (DBMessage m : all) if ("Welcome to Bookshelf".equals(m.getTitle())) return true;
            return false;
        });
    }
}
