/*
 * Carries a document fragment that receivers should make current; it is fixed at construction.
 */
package com.torvotro.bookshelf.events;

import androidx.fragment.app.Fragment;

public class EvtEBookDocumentMakeCurrent {

    private Fragment mDocument;
    public EvtEBookDocumentMakeCurrent(Fragment document) {
        mDocument = document;

    }

    public Fragment getDocument() {
        return mDocument;
    }

}
