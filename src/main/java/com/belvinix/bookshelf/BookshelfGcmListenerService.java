/*
 * Turns incoming push messages into a notification that opens the main activity when tapped, and
 * can also play a bundled sound. onMessageReceived reads the payload keys from the bundle and
 * parses any topic data as JSON. It hands the fields to sendNotification only for messages that
 * were not sent to a topic. sendNotification posts the notification before it tries to play the
 * sound, so a sound failure never stops the notification.
 */
package com.belvinix.bookshelf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.belvinix.bookshelf.v4.MainActivity4;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfGcmListenerService extends GcmListenerService {

    private static final String TAG = "BookshelfGcmListenerService";

    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        String message = bundle.getString("message");
        String button = bundle.getString("button");
        String sound = bundle.getString("sound");
        String badge = bundle.getString("badge");
        
        String notification_title = bundle.getString("gcm.notification.title");
        String notification_body = bundle.getString("gcm.notification.body");
        String topic = bundle.getString("topic");
        JSONObject topicData = null;
        String topicDataString = bundle.getString("topicdata");
        // A malformed topicdata string is only logged, which leaves topicData null instead of
        // aborting the message.
        if (topicDataString != null) {
            try {
                topicData = new JSONObject(topicDataString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The first argument is the sender, so topic broadcasts such as "/topics/global" are
        // dropped here and only messages addressed to this device produce a notification.
        if(!s.startsWith("/topics/")) {
            sendNotification(message, notification_title, button, sound, badge, topic, topicData);
        }
    }

    private void sendNotification(String message, String push_title, String button, String sound, String badge, String topic, JSONObject topicData) {

            // Build intent
            Intent intent = new Intent(this, MainActivity4.class);

            // Reuses an existing MainActivity4 at the top of the task instead of stacking a new
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Both API levels use the same pending intent flags.
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //If SDK version gte 12 (S)
                pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "push_notifications_channel_id")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(push_title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // The fixed id 0 means each new push replaces the previous notification instead of
            // adding another one.
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id allows you to update the notification later on.
            mNotificationManager.notify(0, mBuilder.build());

            // No sound plays when the value is absent, empty or "None" in any letter case.
            if(sound!=null && sound.length()!=0 && sound.compareToIgnoreCase("None")!=0){
                try {
                    AssetManager assManager= BookshelfApp.Application().getAssets();
                    if(assManager==null){
                        // Without an asset manager the notification stays but no sound is played.
                        return;
                    }
                    // Everything after the first dot is replaced by "mp3", so "chime.wav" opens
                    // the asset "chime.mp3", and a name with no dot becomes just "mp3".
                    AssetFileDescriptor aFileDescriptor = assManager.openFd(sound.substring(0,sound.indexOf(".")+1) + "mp3");
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(aFileDescriptor.getFileDescriptor(),aFileDescriptor.getStartOffset(),aFileDescriptor.getLength());
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // No reference to the player is kept, so it releases itself once
                                // playback ends.
                                mp.release();
                            }
                        });
                        mediaPlayer.start();
                    } catch (Exception e) {
                        // On a setup failure the player is released here and the error is rethrown
                        // to the outer catch, which only logs it.
                        mediaPlayer.release();
                        throw e;
                    } finally {
                        // The descriptor is closed whether or not playback started.
                        aFileDescriptor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
}
