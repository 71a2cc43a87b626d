/*
 * Holds the same fragment data as EvtEBookDocumentMakeCurrent; receivers can tell the two apart
 * only by event class.
 */
package com.torvotro.bookshelf.events;

import androidx.fragment.app.Fragment;

public class EvtEBookDocumentMakeCurrentWithoutReloadingOfCurrentDocument {

    private Fragment mDocument;
    public EvtEBookDocumentMakeCurrentWithoutReloadingOfCurrentDocument(Fragment document) {
        mDocument = document;

    }

    public Fragment getDocument() {
        return mDocument;
    }

}
