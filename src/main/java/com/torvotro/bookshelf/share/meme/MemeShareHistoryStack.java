/*
 * Holds a list of string history entries together with a current position. The class does no
 * pushing, popping or bounds checking, so callers must keep the position consistent with the list.
 * It starts empty, at position 0.
 */
package com.torvotro.bookshelf.share.meme;

import java.util.LinkedList;

public class MemeShareHistoryStack {
    private LinkedList<String> historyStack;
    private int currentPosition;

    public MemeShareHistoryStack() {
        this.historyStack = new LinkedList<>();
        this.currentPosition = 0;
    }

    public LinkedList<String> getHistoryStack() {
        return historyStack;
    }

    public void setHistoryStack(LinkedList<String> historyStack) {
        this.historyStack = historyStack;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
