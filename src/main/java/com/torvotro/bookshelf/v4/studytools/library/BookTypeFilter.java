/*
 * Book-type filter enum where each constant carries an integer code that converts both ways.
 */
package com.torvotro.bookshelf.v4.studytools.library;

public enum BookTypeFilter {
    ALL(0),
    EBOOKS(1),
    AUDIO(2);

    private int value;

    BookTypeFilter(int value) {
        this.value = value;
    }

    public static BookTypeFilter fromInt(int value) {
        switch (value) {
            case 1:  return EBOOKS;
            case 2:  return AUDIO;
            // Any other code, including 0 and negative values, falls back to ALL.
            default: return ALL;
        }
    }

    public int getIntValue() {
        return value;
    }
}
