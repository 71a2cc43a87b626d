package com.torvotro.bookshelf.events;

/**
 * Asks the shown e-book to store its current last-read position (BLR); carries the point in the page
 * the position is taken at (0, 0 = the top left of the page).
 */
public class EvtUpdateLastReadBLR {
    private int x;
    private int y;

    public EvtUpdateLastReadBLR(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
