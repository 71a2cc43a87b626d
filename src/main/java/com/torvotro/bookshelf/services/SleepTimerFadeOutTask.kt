/*
 * Timer task that, on each tick, either steps the playback volume down or pauses playback at once.
 * The shared currentVolume reference carries the lowered level from one tick to the next. Every
 * player change is posted to the main looper because run executes on the Timer's own thread. Once
 * the fade ends, or when no fade applies, the task pauses playback, cancels its timer and restores
 * initialVolume.
 */
package com.torvotro.bookshelf.services

import android.os.Handler
import android.os.Looper
import com.torvotro.bookshelf.documents.audio.SleepTimerValues
import com.torvotro.bookshelf.settings.AppSettings
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class SleepTimerFadeOutTask(private val service: AudioPlayService, private val currentVolume: Ref.FloatRef, private val fadeOutStep: Float, private val fadeOutTimer: Timer, private val initialVolume: Float) : TimerTask() {

    override fun run() {
        if (AppSettings.getInstance().sleepTimerValue !== SleepTimerValues.END_OF_CHAPTER) {
            // Apply each lowered volume step on the main thread
            val applyVolume: () -> Unit = {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    service.audioPlayer!!.getExoPlayer()!!.volume = currentVolume.element
                }
            }
            // A returned level at or below 0.1 ends the fade.
            if (AudioPlayService.stopAudioFromSleepTimerFadeOut(currentVolume, fadeOutStep,
                            applyVolume
                    ) <= 0.1f) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    AudioPlayService.stopAudioFromSleepTimerPausePlayerFromSleepTimer(service)
                    fadeOutTimer.cancel()
                    fadeOutTimer.purge()
                    // The volume is restored after the pause so that the next playback does not
                    // start quiet.
                    service.audioPlayer!!.getExoPlayer()!!.volume = initialVolume
                }
            }
        } else {
            // End-of-chapter mode skips the fade and pauses on the first tick.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                AudioPlayService.stopAudioFromSleepTimerPausePlayerFromSleepTimer(service)
                fadeOutTimer.cancel()
                fadeOutTimer.purge()
                service.audioPlayer!!.getExoPlayer()!!.volume = initialVolume
            }
        }
    }
}
