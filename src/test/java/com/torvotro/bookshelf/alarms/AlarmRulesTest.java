/*
 * Checks when the quote and study-plan reminders fall due. quoteAlarmAt turns on quote
 * notifications at 00:00 with the given interval, sends the settings-changed event to a new
 * QuoteAlarmManager, and reads back the trigger time of the alarm aimed at that receiver. The
 * tests compare that time in whole seconds with a Calendar built for the expected day. The
 * study-plan test works on an unsaved DBStudyPlan: its weekday bit mask and its notification time
 * in minutes of the day.
 */
package com.torvotro.bookshelf.alarms;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.QuoteFrSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** Alarm times of the daily quote and study-plan reminders, and the study plan's weekday rules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    /**
     * Only the hour and minute are set to 00:00. The Calendar keeps the current seconds, and
     * callers divide by 1000 before comparing.
     */
    private static long quoteAlarmAt(MainActivity4 activity, int interval) {
        QuoteFrSettings settings = AppSettings.getInstance().getQuoteFrSettings();
        settings.setShowNotif(true);
        settings.setShowNotifInterval(interval);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        settings.setShowTime(midnight);
        // The event is handed straight to a new QuoteAlarmManager, which is expected to set the
        // alarm that quoteAlarm then finds.
        new QuoteAlarmManager().onEvent(new EvtQuoteAlarmSettingsCahnged());
        ScheduledAlarm alarm = quoteAlarm(activity);
        // A missing alarm fails with its own message rather than a NullPointerException on the
        // next line.
        if (alarm == null) throw new AssertionError("no quote alarm");
        return alarm.getTriggerAtMs();
    }

    /** The alarm set for the quote receiver, or null. */
    private static ScheduledAlarm quoteAlarm(MainActivity4 activity) {
        for (ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            android.content.Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(QuoteAlarmManager.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void dailyQuoteTimeAlreadyPassedFiresTomorrow() {
        MainActivity4 activity = start();
        // Expected is tomorrow at 00:00:00, because 00:00 today is already past when the test
        // runs. Milliseconds are not cleared; the division by 1000 absorbs them.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        assertEquals(expected.getTimeInMillis() / 1000, quoteAlarmAt(activity, QuoteFrSettings.DAILY) / 1000);
    }

    @Test
    public void dailyQuoteAlarmThatFiredSetsTheNextOne() {
        MainActivity4 activity = start();
        quoteAlarmAt(activity, QuoteFrSettings.DAILY);
        // fireAlarm delivers the alarm's broadcast. The looper is then idled so the receiver's
        // rescheduling runs before the alarm is read again.
        shadowOf(activity.getSystemService(AlarmManager.class)).fireAlarm(quoteAlarm(activity));
        ShadowLooper.idleMainLooper();
        ScheduledAlarm next = quoteAlarm(activity);
        assertNotNull("next quote alarm set", next);
        // The new alarm must lie in the future, so it cannot be the one that just fired.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void weeklyQuoteOnTodaysWeekdayAlreadyPassedFiresNextWeek() {
        MainActivity4 activity = start();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);        // Sunday = 1
        // (today + 5) % 7 picks the enum constant for today: Sunday (1) gives index 6, Monday (2)
        // gives 0, Saturday (7) gives 5. The next line confirms the mapping through
        // getDayCalendarInt.
        AppSettings.getInstance().getQuoteFrSettings().setDay(QuoteFrSettings.DaysOfWeek.values()[(today + 5) % 7]);
        assertEquals(today, AppSettings.getInstance().getQuoteFrSettings().getDayCalendarInt());
        Calendar expected = Calendar.getInstance();
        // Today's weekday matches, but its 00:00 has passed, so the next occurrence is seven days
        // on.
        expected.add(Calendar.DAY_OF_YEAR, 7);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        assertEquals(expected.getTimeInMillis() / 1000, quoteAlarmAt(activity, QuoteFrSettings.WEEKLY) / 1000);
    }

    @Test
    public void studyPlanRemindsOnlyOnItsWeekdaysAndLaterToday() {
        start();
        DBStudyPlan plan = new DBStudyPlan();
        // The weekday bit is DAY_OF_WEEK − 1: Sunday is bit 0 (value 1) and Saturday is bit 6
        // (value 64). All seven together make 127.
        int todayFlag = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        plan.setWeekdays(todayFlag);
        assertTrue(plan.isCurrentDayOfWeekInStudyPlanWeekdays());
        // All days but today is 127 with today's bit cleared, for example 126 on a Sunday.
        plan.setWeekdays(127 & ~todayFlag);
        assertFalse(plan.isCurrentDayOfWeekInStudyPlanWeekdays());

        plan.setNotificationTime(450);                                       // minutes: 07:30
        Calendar at = Calendar.getInstance();
        at.setTime(plan.notificationTimeToDate());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        Calendar now = Calendar.getInstance();
        // Minute of the day now, for example 14:05 gives 845. A time one minute back must not
        // trigger; one two minutes ahead must.
        int minuteNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        plan.setNotificationTime(minuteNow - 1);                             // a minute ago
        assertFalse(plan.shouldTriggerNextNotification());
        plan.setNotificationTime(minuteNow + 2);                             // two minutes ahead
        assertTrue(plan.shouldTriggerNextNotification());
    }
}
