/*
 * Carries a message together with an index, both fixed by the constructor and read through
 * getters; the index is stored without any range check.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBMessage;

public class EvtDeleteMessage {

    private DBMessage message;
    private int messageIndex;

    public EvtDeleteMessage(DBMessage mess, int index) {
        message = mess;
        messageIndex = index;
    }

    public DBMessage getMessage() {
        return message;
    }

    public int getMessageIndex() {
        return messageIndex;
    }
}
