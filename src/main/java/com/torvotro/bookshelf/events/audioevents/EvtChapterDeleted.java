/*
 * Event carrying one public manifest id, set by its constructor.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtChapterDeleted {
    public EvtChapterDeleted(int manifestId){
        this.manifestId = manifestId;
    }

    public int manifestId;
}
