/*
 * Event carrying three public ints, a media id, a manifest id and a resume-from value, stored
 * unchanged.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtPlayPauseCurrentAudioFile {
    public EvtPlayPauseCurrentAudioFile(int mediaId,int manifestId,int resumeFrom){
        this.mediaId = mediaId;
        this.manifestId = manifestId;
        this.resumeFrom = resumeFrom;
    }
    public int mediaId;
    public int manifestId;
    public int resumeFrom;
}
