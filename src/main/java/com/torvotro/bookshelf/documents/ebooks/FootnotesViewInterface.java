/*
 * Callbacks for opening a document reached from a footnote and for reporting footnote view
 * visibility.
 */
package com.torvotro.bookshelf.documents.ebooks;

import com.torvotro.bookshelf.datamodel.DBDocument;

public interface FootnotesViewInterface
{
    void loadDocumentFromFootnote(DBDocument document);
    void footnoteViewHidden();
    void footnoteViewShown();
}
