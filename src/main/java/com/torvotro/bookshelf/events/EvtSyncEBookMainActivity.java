/*
 * Carries the MainActivityServerResponseImpl callback that EvtSyncEBooksHandler passes to
 * Server.getEBooks4. Unlike most events here, it has a setter, so the callback can be replaced
 * after construction.
 */
package com.torvotro.bookshelf.events;

import com.belvinix.bookshelf.MainActivityServerResponseImpl;

public class EvtSyncEBookMainActivity {
    private MainActivityServerResponseImpl responce;

    public EvtSyncEBookMainActivity(MainActivityServerResponseImpl responce) {
        this.responce = responce;
    }

    public MainActivityServerResponseImpl getResponce() {
        return responce;
    }

    public void setResponce(MainActivityServerResponseImpl responce) {
        this.responce = responce;
    }

}
