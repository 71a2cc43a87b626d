package com.torvotro.bookshelf.events.v4;

/**
 * Shows number of loaded tips when opening Study Tools
 */
public class EvtTipsAndQuestionsLoaded {

    private int tipsCount;

    /**
     * The count is stored as given; zero or negative values are not rejected.
     */
    public EvtTipsAndQuestionsLoaded(int size) {
        super();
        tipsCount = size;
    }

    public int getTipsCount() {
        return tipsCount;
    }
}
