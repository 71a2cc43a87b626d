package com.torvotro.bookshelf.events.v4;

import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;

/**
 * Sent when the "listened to" seconds of the manifest item pertaining to the currently
 * loaded audio media item have changed.
 */

public class EvtManifestListenedToSecondsChanged {

  private DBAudioManifestItem manifestItemForUpdate;
  private int seconds;

  /**
   * seconds is the new listened-to value, stored with no range check; for example, 90 means a
   * minute and a half.
   */
  public EvtManifestListenedToSecondsChanged(DBAudioManifestItem manifestItemForUpdate, int seconds) {
    this.manifestItemForUpdate = manifestItemForUpdate;
    this.seconds = seconds;
  }

  public DBAudioManifestItem getManifestItemForUpdate() {
    return manifestItemForUpdate;
  }

  public int getSeconds() {
    return seconds;
  }
}
