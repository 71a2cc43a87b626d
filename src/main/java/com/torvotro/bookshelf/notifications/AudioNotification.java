/*
 * Builds and posts the media-style player notification for AudioPlayService, whose manifest item,
 * player, media session and play state supply its content. startNotify reads book title and
 * authors from the database, takes the large icon from session metadata or a bundled cover, and
 * wires prev, play/pause and next buttons to AudioBroadcastReceiver broadcasts. The same
 * notification id is used both to post and to run the service in the foreground; clearNotification
 * removes foreground state and cancels every notification of the app.
 */
package com.torvotro.bookshelf.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.login.LoginActivity;
import com.torvotro.bookshelf.services.AudioPlayService;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.List;

public class AudioNotification {
    private AudioPlayService audioService;

    public AudioNotification(AudioPlayService audioService) {
        this.audioService = audioService;
    }

    /**
     * removeForeground true posts or updates the notification and lets the service leave the
     * foreground while keeping it shown; false starts the foreground only while the main activity
     * is in front.
     */
    public void startNotify(boolean removeForeground) {
        // Without a manifest item there is nothing to show; with removeForeground the foreground
        // notification is removed as well.
        if (audioService.getManifestItem() == null) {
            if (removeForeground) {
                audioService.stopForeground(true);
            }
            return;
        }

        DBMedia book = DBMedia.findMediaById(audioService.getManifestItem().getMediaId());
        List<DBMediaAuthors> authors = DBMediaAuthors.findAuthorsByMediaId(
                audioService.getManifestItem().getMediaId());

        // Posts on the "audio_channel_id_v1" channel; the channel must exist on Android 8+ for the
        // notification to appear.
        NotificationCompat. Builder builder = new NotificationCompat
                .Builder(audioService, "audio_channel_id_v1");

        Bitmap icon = null;
        // Requires a player with a media session; the display icon from its metadata is preferred
        // as the large icon.
        MediaMetadataCompat mediaMetadata = audioService.getAudioPlayer().getMediaSession().getController().getMetadata();
        if (mediaMetadata != null) {
            icon = mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
        }
        if (icon == null) {
            Drawable drawable = audioService.getResources().getDrawable(R.drawable.cover);
            // Fallback cover; the cast requires R.drawable.cover to be a bitmap resource,
            // otherwise it throws ClassCastException.
            icon = ((BitmapDrawable) drawable).getBitmap();
        }

        // The three broadcasts share request code 0 but have different actions, so the system
        // keeps them as separate PendingIntents.
        PendingIntent prevPending = getPendingIntent(audioService, AudioBroadcastReceiver.ACTION_PREVIOUS);
        PendingIntent playPending = getPendingIntent(audioService, AudioBroadcastReceiver.ACTION_PLAY_PAUSE);
        PendingIntent nextPending = getPendingIntent(audioService, AudioBroadcastReceiver.ACTION_NEXT);
        String subText = DBMediaAuthors.getCommaSeparatedAuthors(authors)
                + " - " + book.getTitle();

        // The middle button shows pause while playing and play otherwise, and is rebuilt on each
        // call so it tracks the current state.
        int imageId = audioService.isPlaying()
                ? R.drawable.baseline_pause_24px : R.drawable.baseline_play_arrow_24px;
        String label = audioService.isPlaying() ? "pause" : "play";

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        audioService.getAudioPlayer().getMediaSession();

        // setOnlyAlertOnce lets repeated updates of the same id refresh silently; setWhen(0) keeps
        // a fixed timestamp.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setWhen(0)
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(ResourcesCompat.getColor(audioService.getResources(), R.color.db_green, null))
            .setLargeIcon(icon)
            .setContentTitle(audioService.getManifestItem().getName())
            .setContentText(subText)
            .setContentIntent(buildOpenAppPendingIntent())
            .addAction(R.drawable.baseline_skip_previous_24px, "prev", prevPending)
            .addAction(imageId, label, playPending)
            .addAction(R.drawable.baseline_skip_next_24px, "next", nextPending)
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(audioService.getAudioPlayer().getMediaSession().getSessionToken())
                .setShowActionsInCompactView(0,1,2));

        Notification notification = builder.build();


        // Reusing AUDIO_NOTIFICATION_ID replaces the existing player notification instead of
        // adding a new one.
        NotificationManagerCompat.from(audioService).notify(AudioBroadcastReceiver.AUDIO_NOTIFICATION_ID, notification);

        if (removeForeground) {
            // false keeps the notification visible after leaving the foreground, so the controls
            // stay available while paused.
            audioService.stopForeground(false);
        } else {
            if (BookshelfApp.isMainActivityOnForeground) {
                audioService.startForeground(AudioBroadcastReceiver.AUDIO_NOTIFICATION_ID, notification);
            }
        }
    }

    private PendingIntent buildOpenAppPendingIntent() {
        // Falls back to the app-wide media id when the service is not running.
        int mediaId = AudioPlayService.Companion.getGService() != null ?
                AudioPlayService.Companion.getGService().getMediaId() : BookshelfApp.currentPlayedMediaId;

        Intent intent = new Intent(BookshelfApp.getAppContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(AudioBroadcastReceiver.EXTRA_MEDIA_ID, mediaId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(BookshelfApp.getAppContext());
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent, so the media id stays current across updates.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getPendingIntent(Context mcontext, String action) {
        Intent intent = new Intent(mcontext, AudioBroadcastReceiver.class);
        intent.setAction(action);

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(mcontext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getBroadcast(mcontext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    public void clearNotification() {
        // true removes the foreground notification together with the foreground state.
        audioService.stopForeground(true);

        // Cancels every notification posted by the app, including download, quote and study plan
        // notifications.
        NotificationManagerCompat.from(audioService).cancelAll();
    }
}
