/*
 * Event carrying the AudioFragmentController that sent it; the field is package-private, so
 * classes in this package can also reassign it.
 */
package com.torvotro.bookshelf.events.audioevents;

import com.torvotro.bookshelf.documents.audio.AudioFragmentController;

public class EvtDownloadAllAudioChapters {

    AudioFragmentController sender;

    public EvtDownloadAllAudioChapters(AudioFragmentController sender) {
        this.sender = sender;
    }

    public AudioFragmentController getSender() {
        return sender;
    }
}
