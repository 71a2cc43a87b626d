/*
 * Event describing player state for one media id: whether it is playing, and whether foreground
 * should stop.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtAudioPlayerStateChange {

    public EvtAudioPlayerStateChange(boolean isPlayerPlaying, int mediaId, boolean shouldStopForeground) {
        this.isPlayerPlaying = isPlayerPlaying;
        this.mediaId = mediaId;
        this.shouldStopForeground = shouldStopForeground;
    }

    public boolean isPlayerPlaying;
    public int mediaId;

    /**
     * Unlike the other two fields, this flag is private and readable only through
     * shouldStopForeground().
     */
    private boolean shouldStopForeground;

    public boolean shouldStopForeground() {
        return shouldStopForeground;
    }
}
