/*
 * Event payload pairing an int media id with a DBAudioManifestItem; both are set once in the
 * constructor and are read only through getters.
 */
package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

public class EvtAudioBookSyncFinished {

  private int mediaId;
  private DBAudioManifestItem dbAudioManifestItem;

  public EvtAudioBookSyncFinished(int mediaId, DBAudioManifestItem dbAudioManifestItem) {
    this.mediaId = mediaId;
    this.dbAudioManifestItem = dbAudioManifestItem;
  }

  public int getMediaId() {
    return mediaId;
  }

  public DBAudioManifestItem getDbAudioManifestItem() {
    return dbAudioManifestItem;
  }
}
