/*
 * Event holding a public List of Files; the constructor keeps the caller's list reference.
 */
package com.torvotro.bookshelf.events.audioevents;

import java.io.File;
import java.util.List;

public class EvtSetAuidoFiles {
    public List<File> audioFiles;

    public EvtSetAuidoFiles(List<File> audioFiles){
        this.audioFiles = audioFiles;
    }
}
