/*
 * Posts study-plan reminders by chaining exact one-shot alarms. When the alarm fires with its
 * action, onReceive loads the plans flagged for the next notification and posts one notification
 * per plan, naming its first linked book, then calls onEvent. onEvent cancels the pending alarm
 * and clears the flag on the plans just handled. setTimeForNextFire then flags each enabled plan
 * that should trigger and includes today's weekday, collects these in the shared static list, and
 * schedules the alarm at the first one's notification time. If no plan qualifies, it schedules the
 * alarm just after midnight tomorrow. The static list carries the flagged plans from scheduling to
 * the next firing.
 */
package com.torvotro.bookshelf.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.events.v4.EvtStudyPlanAlarmManagerSetTimeForNextFire;
import com.torvotro.bookshelf.notifications.StudyPlanNotification;
import com.torvotro.bookshelf.v4.util.NotificationUtils;
import com.belvinix.bookshelf.BookshelfApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StudyPlanAlarmManager extends BroadcastReceiver {
    public static final String ACTION_SHOW_STUDY_PLAN_NOTIFICATION = "ShowStudyPlanNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts carrying the custom action do work. setAlarm and cancelAlarm set that
        // same action, so their PendingIntents match.
        String action = intent.getAction();
        if (action != null && action.equalsIgnoreCase(ACTION_SHOW_STUDY_PLAN_NOTIFICATION)) {
            // The static list is replaced with the plans flagged in the database. This way the
            // notifications come from stored flags even if the in-memory list was reset to empty
            // by a process restart.
            nextAlarmList = DBStudyPlan.findStudyPlanForNextNotification();
            if (nextAlarmList == null)
                nextAlarmList = new ArrayList<DBStudyPlan>();
            if (nextAlarmList != null) {
                try {
                    if (nextAlarmList.size() > 0)
                    {
                        for (DBStudyPlan studyPlan : nextAlarmList)
                        {
                            // Only the first linked book is used. A plan with no linked book gets
                            // no notification, but its flag is still cleared in onEvent.
                            List<DBBook> bookList = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(studyPlan.getPlanId());
                            DBBook book = null;
                            if (bookList != null && !bookList.isEmpty())
                                book = bookList.get(0);
                            if (NotificationUtils.isNotificationEnabled(context) && book != null)
                            {
                                // For a book titled Dune, the first line is Dune in double quotes,
                                // followed by "read on" and the plan's formatted notification
                                // time.
                                String notificationText = "\"" + book.getTitle() + "\"\n read on " + studyPlan.notificationTimeToDate() + "\n";
                                StudyPlanNotification spN = new StudyPlanNotification();
                                spN.createNotification(context, notificationText, studyPlan);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Then set APP to fire next alarm.
            onEvent(new EvtStudyPlanAlarmManagerSetTimeForNextFire());
        }
    }


    /**
     * The receiver is enabled first, then an exact one-shot alarm is registered. It uses request
     * code 1010 and FLAG_CANCEL_CURRENT, so it replaces any earlier alarm of the same identity.
     */
    public void setAlarm(Context context, long timeInMilliseconds, long interval) {
        startReceiver(context);
        AlarmManager aManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, StudyPlanAlarmManager.class);
        intent.setAction(ACTION_SHOW_STUDY_PLAN_NOTIFICATION);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, STUDY_PLAN_LOG_ENTRY_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, STUDY_PLAN_LOG_ENTRY_REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        }
        aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pi);
    }

    /**
     * Cancel only matches when the action and request code are the same as in setAlarm.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, StudyPlanAlarmManager.class);
        intent.setAction(ACTION_SHOW_STUDY_PLAN_NOTIFICATION);
        PendingIntent sender;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sender = PendingIntent.getBroadcast(context, STUDY_PLAN_LOG_ENTRY_REQUEST_CODE, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(context, STUDY_PLAN_LOG_ENTRY_REQUEST_CODE, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        stopReceiver(context);
    }

    /**
     * Clearing must come before recomputing. Otherwise the old entries would stay in the list
     * ahead of the new ones, and the alarm time would be taken from a plan already shown.
     */
    public void onEvent(EvtStudyPlanAlarmManagerSetTimeForNextFire e) {
        Context context = BookshelfApp.getAppContext();
        this.cancelAlarm(context);
        clearNextAlarmEntry();
        setTimeForNextFire();
    }


    /**
     * Each plan is reloaded by id before its flag is cleared and saved; update failures are
     * printed and skipped. The list is emptied only when it had entries.
     */
    private void clearNextAlarmEntry() {
        if (nextAlarmList == null)
            return;
        if (nextAlarmList.size() > 0) {
            for (DBStudyPlan studyPlan : nextAlarmList) {
                if (studyPlan != null) {
                    DBStudyPlan theStudyPlan = DBStudyPlan.findStudyPlanByStudyPlanId(studyPlan.getPlanId());
                    if (theStudyPlan != null) {
                        theStudyPlan.setNextNotification(false);
                        try {
                            theStudyPlan.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            nextAlarmList.clear();
        }
    }

    private void setTimeForNextFire() {
        // Set the alarm here.
        List<DBStudyPlan> studyPlans = DBStudyPlan.findStudyPlansWithEnabledNotification();
        if (studyPlans != null && !studyPlans.isEmpty()) {
            for (int i = 0; i < studyPlans.size(); i++) {
                DBStudyPlan studyPlan = studyPlans.get(i);
                // A plan is flagged only if it should trigger and today's weekday is one of its
                // weekdays. The flag is saved to the database so onReceive can find it on the next
                // firing.
                if (studyPlan != null && studyPlan.shouldTriggerNextNotification()) {
                    // Need to know the day of this week.
                    if (studyPlan.isCurrentDayOfWeekInStudyPlanWeekdays()) {
                        studyPlan.setNextNotification(true);
                        try {
                            studyPlan.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Add alarm to the list.
                        if (nextAlarmList != null)
                            nextAlarmList.add(studyPlan);
                    }
                }
            }
        }

        Calendar tc = Calendar.getInstance();
        tc.setTimeInMillis(System.currentTimeMillis());
        if (nextAlarmList != null)
            if (nextAlarmList.size() > 0)
            {
                // The notification time is stored in minutes: 570 gives 570 / 60 = 9 hours and 570
                // % 60 = 30 minutes, that is 09:30. Only the first flagged plan's time sets the
                // alarm, and all flagged plans are shown when it fires.
                int hours = nextAlarmList.get(0).getNotificationTime() / 60;
                int min = nextAlarmList.get(0).getNotificationTime() % 60;

                tc.set(Calendar.HOUR_OF_DAY, hours);
                tc.set(Calendar.MINUTE, min);
                tc.set(Calendar.SECOND, 0);
                long interval = DAY;
                this.setAlarm(BookshelfApp.getAppContext(), tc.getTimeInMillis(), interval);
            } else {
                BookshelfApp.logInDebugFlavorOnly("studyplan alarm:... ", "STUDY PLAN IS NULL...", null);
                // Set it for 10 seconds past midnight tomorrow
                Calendar tomorrow = Calendar.getInstance();
                // For example, if this runs at 22:00, the alarm is set for 00:00:10 the next day,
                // when plans are checked again for the new weekday.
                tomorrow.add(Calendar.DATE, +1);
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, 0);
                tomorrow.set(Calendar.SECOND, 10);
                this.setAlarm(BookshelfApp.getAppContext(), tomorrow.getTimeInMillis(), DAY);
            }

    }

    private void stopReceiver(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void startReceiver(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * DONT_KILL_APP changes the component state without stopping the running process.
     */
    private void setReceiverEnabled(Context context, int state) {
        ComponentName receiver = new ComponentName(context, StudyPlanAlarmManager.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }

    // Upon notification received, the app needs this to check whether there is another notification
    private static List <DBStudyPlan> nextAlarmList = new ArrayList<DBStudyPlan>();

    /**
     * 86,400,000 ms, the repeat interval passed to setAlarm.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int    STUDY_PLAN_LOG_ENTRY_REQUEST_CODE   = 1010;
}
