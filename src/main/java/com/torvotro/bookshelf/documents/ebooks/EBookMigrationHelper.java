/*
 * Packs a book id, document identifier and last BLR into JSON under the keys bookId, documentId
 * and lastBLR.
 */
package com.torvotro.bookshelf.documents.ebooks;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookMigrationHelper {
    public static JSONObject migrateToDBOpenedDocuments_v2(int bookID, String documentIdentifier, String lastBLR) {
        JSONObject json = new JSONObject();
        try {
            json.put("bookId", bookID);
            json.put("documentId", documentIdentifier);
            json.put("lastBLR", lastBLR);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
