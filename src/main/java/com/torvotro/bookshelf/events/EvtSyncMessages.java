/*
 * Carries no data; SyncMessagesEventHandler reacts to it by starting message sync.
 */
package com.torvotro.bookshelf.events;

public class EvtSyncMessages {

    public EvtSyncMessages() {
    }

}
