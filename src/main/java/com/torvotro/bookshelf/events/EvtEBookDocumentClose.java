/*
 * Carries the document fragment to close, set once and read through getDocument.
 */
package com.torvotro.bookshelf.events;

import androidx.fragment.app.Fragment;

public class EvtEBookDocumentClose {

    private Fragment Document;

    public EvtEBookDocumentClose(Fragment document) {
        Document = document;
    }

    public Fragment getDocument() {
        return Document;
    }
}
