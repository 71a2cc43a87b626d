/*
 * Posts the daily quote notification: the quote text is shown as content and as expanded big text,
 * with a sound. Tapping it opens LoginActivity with the "openDailyQuote" action and the quote id
 * as an extra. A fixed notification id means each new quote replaces the previous one.
 */
package com.torvotro.bookshelf.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torvotro.bookshelf.login.LoginActivity;
import com.belvinix.bookshelf.R;

public class QuoteNotification {

    /**
     * Fixed id, so only one quote notification is visible at a time.
     */
    private static final int NOTIFICATION_ID = 1;

    public void createNotification(Context context, String message, String dailyQuoteId) {
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, "daily_quote_channel_id");
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setColor(-12461893);
        builder.setContentTitle(context.getString(R.string.new_daily_quote));
        builder.setContentText(message);

        builder.setStyle(new NotificationCompat.BigTextStyle(builder)
                .bigText(message)
                .setBigContentTitle(context.getString(R.string.new_daily_quote))
                .setSummaryText(context.getString(me.drakeet.materialdialog.R.string.app_name)));

        Intent intent = new Intent(context, LoginActivity.class);
        intent.setAction("openDailyQuote");
        // The id travels as a string extra under "dailyQuoteId" so the activity can find the
        // quote.
        intent.putExtra("dailyQuoteId", dailyQuoteId);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous quote's PendingIntent,
            // so only the newest quote id can be delivered.
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // The default notification sound is set on the builder; on Android 8+ the channel's own
        // sound setting applies instead.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
