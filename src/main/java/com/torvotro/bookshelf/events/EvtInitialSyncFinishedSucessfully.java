package com.torvotro.bookshelf.events;

/**
 * Event to notify listeners that the initial sync of the app has finished successfully
 */
public class EvtInitialSyncFinishedSucessfully {

    /**
     * The flag may be false, and the setter can change it after posting.
     */
    private boolean isSyncFinished;

    public EvtInitialSyncFinishedSucessfully(boolean finished) {
        isSyncFinished = finished;
    }

    public boolean isSyncFinished() {
        return isSyncFinished;
    }

    public void setSyncFinished(boolean syncFinished) {
        isSyncFinished = syncFinished;
    }
}
