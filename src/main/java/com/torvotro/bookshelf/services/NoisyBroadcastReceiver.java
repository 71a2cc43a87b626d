/*
 * Pauses the audio player when Android reports that audio is about to become noisy, such as when
 * headphones are unplugged.
 */
package com.torvotro.bookshelf.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Broadcast receiver for handling audio becoming noisy events
 */
public class NoisyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Each check guards the next: the service may not be running or may have no
                // player, and the pause happens only while it reports playback.
                if (AudioPlayService.Companion.getGService() != null &&
                        AudioPlayService.Companion.getGService().getAudioPlayer() != null &&
                        AudioPlayService.Companion.getGService().isPlaying()) {
                    AudioPlayService.Companion.getGService().getAudioPlayer().pausePlayer(true, true);
                }
            }
        }
    }
}
