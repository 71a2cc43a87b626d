/*
 * Event carrying a public count of seconds, set by its constructor.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtBackwardSeconds {
    public EvtBackwardSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int seconds;
}
