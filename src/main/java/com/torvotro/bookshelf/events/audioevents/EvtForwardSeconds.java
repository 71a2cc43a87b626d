/*
 * Event carrying a public count of seconds, set by its constructor.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtForwardSeconds {
    public EvtForwardSeconds(int seconds) {
        this.seconds = seconds;
    }
    public int seconds;
}
