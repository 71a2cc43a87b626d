/*
 * Event pairing elapsed seconds with a media id; the constructor takes the seconds first, then the
 * id.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtUpdateAudioPlayerProgress {
    public EvtUpdateAudioPlayerProgress(int secondsElapsed,int mediaId){
        this.secondsElapsed =secondsElapsed;
        this.mediaId = mediaId;
    }

    public int secondsElapsed;
    public int mediaId;
}
