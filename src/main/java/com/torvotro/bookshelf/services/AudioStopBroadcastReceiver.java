package com.torvotro.bookshelf.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvotro.bookshelf.documents.audio.SleepTimerValues;
import com.torvotro.bookshelf.events.v4.EvtSleepTimerFinished;
import com.torvotro.bookshelf.settings.AppSettings;

import de.greenrobot.event.EventBus;

/**
 * Broadcast receiver for handling a broadcast that should stop the current playing audio book
 *
 * You can trigger a stop broadcast by inserting the following in to your Intent:
 *
 *      broadcastIntent.setAction("com.torvotro.bookshelf.services.STOP_AUDIO_PLAY");
 */
public class AudioStopBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The action match ignores case, so any casing of the stop action triggers it. Intents
        // with other actions or no action do nothing.
        if (action != null && action.equalsIgnoreCase("com.torvotro.bookshelf.services.STOP_AUDIO_PLAY")) {
            // Without a running audio play service, reset the sleep timer settings directly.
            if (AudioPlayService.Companion.getGService() != null) {
                AudioPlayService.Companion.getGService().stopAudioFromSleepTimer();
            } else {
                // With no service to stop, the timer is reset to NONE and marked unset. The
                // finished event is then posted so listeners see the same outcome as a real stop.
                AppSettings.getInstance().setSleepTimerValue(SleepTimerValues.NONE);
                AppSettings.getInstance().setSleepTimerSet(false);
                EventBus.getDefault().post(new EvtSleepTimerFinished());
            }
        }
    }
}
