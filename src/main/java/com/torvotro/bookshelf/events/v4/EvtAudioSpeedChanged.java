package com.torvotro.bookshelf.events.v4;

/**
 * Sent when a user changes their playback speed settings
 */

public class EvtAudioSpeedChanged {
}
