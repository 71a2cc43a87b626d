/*
 * Posts one reminder notification per study plan, with the message as content and expanded text
 * and the default sound. Tapping it opens LoginActivity with the "studyPlanLogEntry" action and,
 * when the plan is linked to e-books, the first linked book id. The plan id plus a fixed offset is
 * used as both request code and notification id, so reminders for different plans coexist.
 */
package com.torvotro.bookshelf.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.torvotro.bookshelf.datamodel.DBLinkStudyPlanToEBook;
import com.torvotro.bookshelf.datamodel.DBStudyPlan;
import com.torvotro.bookshelf.login.LoginActivity;
import com.belvinix.bookshelf.R;

import java.util.List;

public class StudyPlanNotification {

    /**
     * Keeps study plan ids apart from other ids used here; for plan id 7 both request code and
     * notification id are 2007.
     */
    private static final int NOTIFICATION_ID_OFFSET = 2000;

    public void createNotification(Context context, String message, DBStudyPlan studyPlan) {
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context, "study_plan_notification_channel_id");
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setColor(-12461893);
        builder.setContentTitle(context.getString(R.string.study_plan_notification));
        builder.setContentText(message);

        builder.setStyle(new NotificationCompat.BigTextStyle(builder)
                .bigText(message)
                .setBigContentTitle(context.getString(R.string.study_plan_notification))
                .setSummaryText(context.getString(me.drakeet.materialdialog.R.string.app_name)));

        Intent intent = new Intent(context, LoginActivity.class);
        intent.setAction("studyPlanLogEntry");
        // CLEAR_TOP with SINGLE_TOP brings an existing LoginActivity to the front with the new
        // intent instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Only the first link is used; when the list is null, empty or starts with null, no book
        // id is sent.
        List<DBLinkStudyPlanToEBook> linksToEbooks = studyPlan.findLinksToEbooks();
        if (linksToEbooks != null && !linksToEbooks.isEmpty()
                && linksToEbooks.get(0) != null) {
            intent.putExtra("bookId", linksToEbooks.get(0).getBookId());
        }

        PendingIntent pendingIntent;
        // Each plan gets its own request code, so FLAG_CANCEL_CURRENT only replaces the older
        // PendingIntent of the same plan.
        pendingIntent = PendingIntent.getActivity(context, studyPlan.getId() + NOTIFICATION_ID_OFFSET, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // more than one notification could be posted at a time, therefore different notification id required
        int notificationId = studyPlan.getId() + NOTIFICATION_ID_OFFSET;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, builder.build());
    }
}
