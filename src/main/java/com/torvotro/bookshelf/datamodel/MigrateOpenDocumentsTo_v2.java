/*
 * Copies each stored DBOpenedDocuments record into a new DBOpenedDocuments_v2 record and then
 * deletes the old record. The class, current and controls-view flags, tab and workspace carry over
 * unchanged, and resumed is reset to false. getDocumentData rebuilds the document data.
 */
package com.torvotro.bookshelf.datamodel;

import com.torvotro.bookshelf.documents.ebooks.EBookMigrationHelper;

import java.util.List;

import org.json.JSONObject;

public class MigrateOpenDocumentsTo_v2 {
    public static void migrate() {
        List<DBOpenedDocuments> openDocuments = DBOpenedDocuments.getAllOpenedDocuments();
        if (openDocuments != null && openDocuments.size() > 0) {
            for (DBOpenedDocuments openDocument : openDocuments) {
                DBOpenedDocuments_v2 open_v2Document = new DBOpenedDocuments_v2();
                open_v2Document.setDocumentClass(openDocument.getDocumentClass());
                open_v2Document.setDocumentData(getDocumentData(openDocument));
                open_v2Document.setCurrent(openDocument.isCurrent());
                open_v2Document.setControlsView(openDocument.isControlsView());
                open_v2Document.setTab(openDocument.getTab());
                open_v2Document.setResumed(false);
                open_v2Document.setWorkspaceId(openDocument.getWorkspaceId());

                try { // create new DBOpenedDocuments_v2
                    open_v2Document.update();
                }
                catch (Exception e) {
                    //noinspection CallToPrintStackTrace
                    e.printStackTrace();
                }
                // The old record is deleted even when saving its replacement threw, because the
                // catch above only prints the exception.
                openDocument.delete(); // delete DBOpenedDocuments
            }
        }
    }

    private static JSONObject getDocumentData(DBOpenedDocuments openDocument) {
        // Only EBookFragment documents carry data over, built from their book id, document id and
        // blr; any other class gets an empty JSON object.
        if (openDocument.getDocumentClass().equals("EBookFragment")) {
            return EBookMigrationHelper.migrateToDBOpenedDocuments_v2(openDocument.getBookId(), openDocument.getDocumentId(),
                openDocument.getBlr());
        }
        return new JSONObject();
    }
}
