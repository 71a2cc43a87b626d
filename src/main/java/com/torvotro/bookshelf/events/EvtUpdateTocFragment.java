/*
 * Carries a DBDocument, a DBBook and an int audio book media id in public fields, so receivers
 * read them directly and may also reassign them.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;

public class EvtUpdateTocFragment {

    public DBDocument document;
    public DBBook book;
    public int audioBookMediaId;

    public EvtUpdateTocFragment(DBDocument document, DBBook book, int audioBookMediaId) {
        this.document = document;
        this.book = book;
        this.audioBookMediaId = audioBookMediaId;
    }

}
