/*
 * Carries no data; SyncMessagesEventHandler posts it before starting message sync.
 */
package com.torvotro.bookshelf.events;

public class EvtShowMessagesSyncView {

    public EvtShowMessagesSyncView() {
    }

}
