/*
 * Holds one flag fixed at construction; shouldStopForeground returns it unchanged, and no setter
 * exists to alter it.
 */
package com.torvotro.bookshelf.events.v4;

public class EvtMediaSessionCoverChanged {

    private boolean shouldStopForeground;

    public EvtMediaSessionCoverChanged(boolean shouldStopForeground) {
        this.shouldStopForeground = shouldStopForeground;
    }

    public boolean shouldStopForeground() {
        return shouldStopForeground;
    }
}
