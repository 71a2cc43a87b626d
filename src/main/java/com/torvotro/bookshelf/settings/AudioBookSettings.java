/*
 * Holds two audio-book preferences, automatic file download and playback speed, under keys
 * prefixed with AppSettings.mEmail and "@@", so each account has its own values. Both are read
 * once in the constructor and cached; setters write with apply and update the cached field.
 */
package com.torvotro.bookshelf.settings;

import android.content.SharedPreferences;

public class AudioBookSettings {

    public AudioBookSettings(SharedPreferences sp) {
        sharedPreferences = sp;
        // Defaults are false for automatic download and "1" for speed when no value is stored
        // under the prefixed key.
        isAutomaticAudioFileDownloadOn = sp.getBoolean(AppSettings.mEmail + "@@" + AUDIO_BOOK_AUTOMATIC_FILE_DOWNLOAD, false);
        audioSpeed = sp.getString(AppSettings.mEmail + "@@"
                + AUDIO_SPEED, "1");
    }

    public boolean isAutomaticAudioFileDownloadOn() {
        return isAutomaticAudioFileDownloadOn;
    }

    public void setAutomaticAudioFileDownloadOn(boolean automaticAudioFileDownloadOn) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AppSettings.mEmail + "@@" + AUDIO_BOOK_AUTOMATIC_FILE_DOWNLOAD, automaticAudioFileDownloadOn);
        editor.apply();
        isAutomaticAudioFileDownloadOn = automaticAudioFileDownloadOn;
    }

    public String getAudioSpeedAsString() {
        return audioSpeed;
    }

    /**
     * Parses the cached string on each call. For example, a speed set from 1.5f is saved as "1.5"
     * and read back as 1.5.
     */
    public Float getAudioSpeedAsFloat() {
        return Float.parseFloat(audioSpeed);
    }

    public void setAudioSpeedAsString(Float as) {
        audioSpeed = as.toString();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AppSettings.mEmail + "@@" + AUDIO_SPEED, as.toString());
        editor.apply();
    }

    public static final String AUDIO_BOOK_AUTOMATIC_FILE_DOWNLOAD = "AudioAutoDownload";
    private static final String AUDIO_SPEED = "audioSpeed";

    private boolean isAutomaticAudioFileDownloadOn;
    private String audioSpeed;

    private SharedPreferences sharedPreferences;
}
