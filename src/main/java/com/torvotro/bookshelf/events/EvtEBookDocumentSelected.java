/*
 * Carries a selected document and its title in public fields.
 */
package com.torvotro.bookshelf.events;

import com.torvotro.bookshelf.datamodel.DBDocument;

public class EvtEBookDocumentSelected {
    public DBDocument document;
    public String documentTitle;
    public String gotoLastReadBLR;

    public EvtEBookDocumentSelected(DBDocument doc, String title) {
        this.document = doc;
        this.documentTitle = title;
        // gotoLastReadBLR always starts null and can only be set afterwards through the public
        // field.
        this.gotoLastReadBLR = null;
    }

}
