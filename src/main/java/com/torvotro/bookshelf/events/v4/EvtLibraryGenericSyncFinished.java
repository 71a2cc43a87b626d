package com.torvotro.bookshelf.events.v4;

/**
 * Sent when the library sync is finished, regardless of whether it succeeded or failed.
 * Use EvtLibrarySyncFinished when the result of the sync matters.
 */

public class EvtLibraryGenericSyncFinished {
}
