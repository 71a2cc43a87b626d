/*
 * Declares what a syncable object supplies: JSON to send, its own JSON, a tag name, and callbacks
 * for sync responses.
 */
package com.torvotro.bookshelf.datamodel;

import org.json.JSONObject;

public interface GenericSyncInterface {
    JSONObject getJSONToSync();
    JSONObject getObjectsJSON();
    void saveSyncData(JSONObject jsonResponse);
    void onSingleItemSyncFinished(JSONObject jsonResponse);
    void onMultipleItemsSyncFinished(JSONObject jsonResponse);
    String getJSONTagName();
}
