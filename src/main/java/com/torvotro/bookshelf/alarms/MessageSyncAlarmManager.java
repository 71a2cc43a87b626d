/*
 * Broadcast receiver that, when its alarm fires, asks the app to sync messages with the server
 * and, unless a quote sync is already running, also requests quotes. setAlarm schedules it to fire
 * at once and then repeat, setOnetimeTimer schedules a single firing now, and cancelAlarm removes
 * either one. All three build an equal PendingIntent (this class, request code 0), so the system
 * treats them as the same alarm.
 */
package com.torvotro.bookshelf.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torvotro.bookshelf.server.Server;
import com.belvinix.bookshelf.BookshelfApp;

import java.util.concurrent.TimeUnit;

public class MessageSyncAlarmManager extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent)
    {
        BookshelfApp.syncMessagesServerRequest();
        // The quote request is skipped while a quote sync is active, so a second overlapping
        // request is not started.
        if (!Server.getInstance().getQuoteSyncActive())
        {
            Server.getInstance().getQuotesRequest(false);
        }
    }

    public void setAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MessageSyncAlarmManager.class);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }
        // we want to execute this every 24 hours
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ALARM_MANAGER_PERIOD, pi);
    }

    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, MessageSyncAlarmManager.class);
        PendingIntent sender;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches on the intent's component and request code, so it clears an alarm set by
        // either setAlarm or setOnetimeTimer.
        alarmManager.cancel(sender);
    }

    public void setOnetimeTimer(Context context){
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MessageSyncAlarmManager.class);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }
        // Scheduling with an equal PendingIntent replaces any alarm already set for it, including
        // the repeating one.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
    }

    /**
     * 24 hours is 86,400,000 ms.
     */
    private static final long ALARM_MANAGER_PERIOD = TimeUnit.HOURS.toMillis(24);
}
