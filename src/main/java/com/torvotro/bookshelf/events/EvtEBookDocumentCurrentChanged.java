/*
 * Carries the fragment that has become the current document, fixed at construction and read
 * through getDocument.
 */
package com.torvotro.bookshelf.events;

import androidx.fragment.app.Fragment;

public class EvtEBookDocumentCurrentChanged {

    private Fragment mDocument;
    public EvtEBookDocumentCurrentChanged(Fragment document) {
        mDocument = document;

    }

    public Fragment getDocument() {
        return mDocument;
    }

}
