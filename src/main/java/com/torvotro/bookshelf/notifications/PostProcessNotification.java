/*
 * Posts the download-finished notification that opens LoginActivity with the
 * "bookDownloadIsFinished" action. NotificationType maps download and search outcomes to integers;
 * DOWNLOAD_FINISHED's value 0 serves as both the request code and the notification id. When a book
 * is given, its title fills the title and the expanded big-text style; otherwise only icon, color
 * and tap action are set.
 */
package com.torvotro.bookshelf.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.login.LoginActivity;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

public class PostProcessNotification {

    /**
     * Each constant carries a fixed integer that callers use as an id, independent of declaration
     * order.
     */
    public static enum NotificationType{
        DOWNLOAD_FINISHED(0),
        DOWNLOAD_ALL_FINISHED(1),
        SEARCH_FINISHED(2);

        private int value;

        private NotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Static, so one value is shared across the app.
     */
    public static NotificationType notificationState;

    /**
     * Package-private; called from NotificationBroadcastReceiver with its static book.
     */
    void createNotification(Context context, DBBook book) {
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, "downloading_books_channel_id");
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setColor(-12461893);

        if (book != null) {
            // The title is the book title followed by " Downloaded".
            builder.setContentTitle(book.getTitle() + " Downloaded");
            builder.setContentText(BookshelfApp.getAppContext().
                    getString(R.string.download_notification_content));

            builder.setStyle(new NotificationCompat.BigTextStyle(builder)
                    .bigText("Download is finished")
                    .setBigContentTitle(book.getTitle() + " Downloaded")
                    .setSummaryText(BookshelfApp.getAppContext().getString(me.drakeet.materialdialog.R.string.app_name)));
        }

        Intent intent = new Intent(context, LoginActivity.class);
        intent.setAction("bookDownloadIsFinished");
        // NEW_TASK is needed because the activity may be started from outside an activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
            // intent, so a tap on an older copy no longer fires.
            pendingIntent = PendingIntent.getActivity(BookshelfApp.getAppContext(),
                    NotificationType.DOWNLOAD_FINISHED.getValue(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(BookshelfApp.getAppContext(),
                    NotificationType.DOWNLOAD_FINISHED.getValue(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        builder.setContentIntent(pendingIntent);
        // The notification is removed once the user taps it.
        builder.setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        // Id 0 means each finished download replaces the previous download notification instead of
        // adding another.
        notificationManager.notify(NotificationType.DOWNLOAD_FINISHED.getValue(), notification);
    }

}
