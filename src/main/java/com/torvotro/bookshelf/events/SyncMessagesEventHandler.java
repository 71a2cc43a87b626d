/*
 * Handles EvtSyncMessages by first posting EvtShowMessagesSyncView on the default EventBus, then
 * starting the message request through BookshelfApp.
 */
package com.torvotro.bookshelf.events;

import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

public class SyncMessagesEventHandler {

    public void onEvent(EvtSyncMessages evtSyncMessages) {
        EventBus.getDefault().post(new EvtShowMessagesSyncView());
        BookshelfApp.syncMessagesServerRequest();
    }
}
