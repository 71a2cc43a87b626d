/*
 * Carries no data; EvtSyncEBooksHandler answers it with a callback it builds itself.
 */
package com.torvotro.bookshelf.events;

public class EvtSyncEBookSettings {

    public EvtSyncEBookSettings() {
    }

}
