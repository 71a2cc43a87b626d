/*
 * Thin static wrappers for platform calls: notification channels, audio focus request builders,
 * stopping a foreground service with a flag, and checking multi-window mode. Each one forwards its
 * arguments unchanged, keeping version-specific calls apart from the code that uses them.
 */
package com.belvinix.bookshelf;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

import androidx.fragment.app.FragmentActivity;

import com.torvotro.bookshelf.services.AudioPlayService;

/**
 * Version dependent methods.
 */
final public class BookshelfAppApiHelper {

    static public NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static public AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain){
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Uses the overload that takes an int flag, which controls what happens to the service's
     * notification.
     */
    static public void stopForeground(AudioPlayService audioPlayService, int notificationFlag){
        audioPlayService.stopForeground(notificationFlag);
    }

    static public boolean isInMultiWindowMode(FragmentActivity activity) {
        return activity.isInMultiWindowMode();
    }

}
