/*
 * Carries a new count of open documents, which can be read and also replaced through
 * setNewCounter.
 */
package com.torvotro.bookshelf.events;

public class EvtEBookUpdateOpenDocumentsCounter {

    int mNewCounter;
    public EvtEBookUpdateOpenDocumentsCounter(int newCounter) {
        mNewCounter = newCounter;
    }

    public int getNewCounter() {
        return mNewCounter;
    }

    public void setNewCounter(int mNewCounter) {
        this.mNewCounter = mNewCounter;
    }
}
