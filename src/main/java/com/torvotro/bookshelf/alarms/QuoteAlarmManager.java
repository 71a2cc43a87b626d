/*
 * Shows a daily or weekly quote notification and keeps at most one future alarm scheduled for it.
 * Every broadcast, from boot completion or from the alarm itself, first reschedules through
 * onEvent. onEvent cancels the pending alarm and, if notifications are on in the saved quote
 * settings, computes the next trigger from the stored hour, minute and, for weekly mode, weekday.
 * Only then is today's quote looked up and posted if notifications are allowed. The receiver
 * component is enabled when an alarm is set and disabled when one is cancelled.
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

import com.torvotro.bookshelf.datamodel.DBQuote;
import com.torvotro.bookshelf.events.EvtQuoteAlarmSettingsCahnged;
import com.torvotro.bookshelf.notifications.QuoteNotification;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.QuoteFrSettings;
import com.torvotro.bookshelf.v4.util.NotificationUtils;
import com.belvinix.bookshelf.BookshelfApp;

import java.util.Calendar;
import java.util.Date;

public class QuoteAlarmManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The next alarm has to be set on every firing, because setExactAndAllowWhileIdle fires
        // only once and nothing else repeats it.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            // Set the alarm here.
            onEvent(new EvtQuoteAlarmSettingsCahnged());
        }
        else
        {
            // A one-shot alarm fired, so schedule the next one from saved settings.
            onEvent(new EvtQuoteAlarmSettingsCahnged());
        }
        // A failed lookup is printed and leaves quote null, so no notification appears that day,
        // but the next alarm is already in place.
        DBQuote quote = null;
        try {
            quote = DBQuote.findQuoteByDate(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (NotificationUtils.isNotificationEnabled(context) && quote != null)
        {
            QuoteNotification qn = new QuoteNotification();
            // The quote text is wrapped in double quotes, and its id is passed along with it.
            qn.createNotification(context, "\"" + quote.getQuoteText() + "\"", quote.getQuoteId());
        }
    }

    /**
     * The receiver is enabled before the alarm is registered so the broadcast can reach it.
     * Request code 1000 with FLAG_CANCEL_CURRENT replaces any existing PendingIntent of the same
     * identity.
     */
    public void setAlarm(Context context, long timeInMilliseconds, long interval) {
        startReceiver(context);
        AlarmManager aManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, QuoteAlarmManager.class);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, QUOTE_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, QUOTE_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        }
        // This exact alarm may fire even in idle mode, but only once; onReceive schedules each
        // following one.
        aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pi);
    }

    /**
     * The PendingIntent matches the one from setAlarm (same component, request code 1000; flags
     * play no part in matching), so cancel finds it. Afterwards the receiver is disabled.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, QuoteAlarmManager.class);
        PendingIntent sender;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sender = PendingIntent.getBroadcast(context, QUOTE_REQUEST_CODE, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(context, QUOTE_REQUEST_CODE, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        stopReceiver(context);
    }

    /**
     * Cancelling first means that when notifications are turned off, the alarm is removed and the
     * receiver disabled. The trigger starts as today at the stored hour and minute with the
     * seconds set to zero.
     */
    public void onEvent(EvtQuoteAlarmSettingsCahnged e) {
        Context context = BookshelfApp.getAppContext();
        this.cancelAlarm(context);
        QuoteFrSettings settings = AppSettings.getInstance().getQuoteFrSettings();
        if (settings.getShowNotif()) {
            Calendar tc = Calendar.getInstance();
            tc.setTimeInMillis(System.currentTimeMillis());
            tc.set(Calendar.HOUR_OF_DAY, settings.getShowTime().get(Calendar.HOUR_OF_DAY));
            tc.set(Calendar.MINUTE, settings.getShowTime().get(Calendar.MINUTE));
            tc.set(Calendar.SECOND, 0);
            long interval = 0;
            // An interval of 0 means daily. A time not later than now moves to tomorrow, e.g.
            // 08:00 set at 09:30 fires tomorrow at 08:00.
            if (settings.getShowNotifInterval() == 0) {
                interval = DAY;
                if (tc.getTimeInMillis() <= System.currentTimeMillis())
                    tc.add(Calendar.DAY_OF_YEAR, 1);
            }
            else {
                interval = WEEK;
                // Weekly case: the date moves to the stored weekday within the current week. For
                // example, Monday 08:00 computed on a Wednesday lands on a Monday already past, so
                // seven days are added to reach the next Monday.
                tc.set(Calendar.DAY_OF_WEEK, settings.getDayCalendarInt());
                if (tc.getTimeInMillis() <= System.currentTimeMillis())
                    tc.add(Calendar.DAY_OF_YEAR, 7);
            }
            this.setAlarm(context, tc.getTimeInMillis(), interval);
        }
    }

    private void stopReceiver(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void startReceiver(Context context) {
        setReceiverEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    private void setReceiverEnabled(Context context, int state) {
        ComponentName receiver = new ComponentName(context, QuoteAlarmManager.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }

    private static final int    QUOTE_REQUEST_CODE      = 1000;
    /**
     * DAY is 86,400,000 ms and WEEK is 604,800,000 ms. Both fit in an int.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final int WEEK = DAY * 7;
}
