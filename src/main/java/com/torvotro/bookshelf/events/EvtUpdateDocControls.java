/*
 * Carries the current chapter name, stored from the constructor argument CurrentChapterName.
 */
package com.torvotro.bookshelf.events;

public class EvtUpdateDocControls {
    private String mChapterName;

    public EvtUpdateDocControls(String CurrentChapterName) {
        this.mChapterName = CurrentChapterName;
    }

    public String getChapterName() {
        return mChapterName;
    }

}
