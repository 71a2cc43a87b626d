package com.torvotro.bookshelf.events.v4;

/**
 * Unlike EvtLibraryGenericSyncFinished, includes a boolean syncStatus indicating if the
 * library sync succeeded or failed.
 */

public class EvtLibrarySyncFinished {
  private boolean syncStatus;

  /**
   * True means the library sync succeeded; false means it failed.
   */
  public EvtLibrarySyncFinished(boolean syncStatus) {
    this.syncStatus = syncStatus;
  }

  public boolean getSyncStatus() {
    return syncStatus;
  }

}
