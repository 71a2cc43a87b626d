/*
 * Reports a book's download as one of four states plus a progress value, all in public, mutable
 * fields; progress is stored as given, with no check.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;

public class EvtEBookDownload {

    public enum EBOOKDOWNLOADSTATE { QUEUED, PROGRESS, FINISHED, FAILED};

    public DBBook book;
    public EBOOKDOWNLOADSTATE state;
    public double progress;
    public EvtEBookDownload(DBBook book, EBOOKDOWNLOADSTATE state, double progress) {
        this.book = book;
        this.state = state;
        this.progress = progress;
    }
}
