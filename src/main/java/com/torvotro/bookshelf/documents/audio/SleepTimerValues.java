/*
 * Sleep timer options stored in AppSettings and offered by SleepTimerPopup.
 */
package com.torvotro.bookshelf.documents.audio;

public enum SleepTimerValues {
    NONE, END_OF_CHAPTER, ONE_HOUR, THIRTY_MINUTES, FIFTEEN_MINUTES
}
