/*
 * Event carrying a public start position in seconds, set by its constructor.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtPlayFileFromSecond {
    public EvtPlayFileFromSecond(int fromSeconds){
        this.fromSeconds =fromSeconds;
    }
    public int fromSeconds;

}
