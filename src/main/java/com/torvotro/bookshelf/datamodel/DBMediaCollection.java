package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DBMediaCollection is a collection of books. Used to allow users to organize their content.
 */
public class DBMediaCollection implements GenericSyncInterface {
    public static final String DEFAULT_COLLECTION_ID = "-1";
    public static final int DEFAULT_COLLECTION_TITLE_RES_ID = R.string.default_collection_name;

    private static final String SYNC_JSON_TAG = "UserCollection";
    public static final String SYNC_JSON_MEDIA_COLLECTIONS = "mediaCollections";

    // Table Information - Main Collection Table
    private static final String TABLE_COLLECTIONS = "MediaCollections";

    // Table Columns
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_METADATAUPDATED = "metadataUpdated";

    private static final String[] COLUMNS = { KEY_ID, KEY_TITLE, KEY_METADATAUPDATED };

    // Table Information - Association book to collection table
    private static final String TABLE_ASSOCIATION_BOOK_TO_COLLECTION = "AssoBookToCollection";

    // Association Table Columns
    private static final String KEY_ASSO_COLLECTION_ID = "collection_id";
    private static final String KEY_ASSO_BOOK_MEDIA_ID = "book_id";
    private static final String KEY_ASSO_BOOK_TYPE = "book_type";

    private static final String[] COLUMNS_ASSO_BOOK_TO_COLLECTION = { KEY_ASSO_COLLECTION_ID, KEY_ASSO_BOOK_MEDIA_ID, KEY_ASSO_BOOK_TYPE };

    // Book Types
    private enum AssociatedBookType {
        /**
         * These numbers are what is stored in the book_type column, so changing them would misread
         * existing rows. Rows with any other value are skipped on load.
         */
        BOOK(0), AUDIOBOOK(1);
        private int value;
        AssociatedBookType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    private String id, title;
    private List<Integer> bookMediaIds, audiobookMediaIds;
    private GenericSyncStatusCode metadataUpdated;

    public DBMediaCollection(String title) {
        // Each new collection gets a random UUID. createNewFromSync overwrites it with the server
        // identifier before anything is saved.
        this.id = UUID.randomUUID().toString();
        this.title = title;
        bookMediaIds = new ArrayList<>();
        audiobookMediaIds = new ArrayList<>();
        // NONE keeps a new collection out of getMediaCollectionsSyncInfo until a caller marks it
        // changed.
        metadataUpdated = GenericSyncStatusCode.NONE;
    }

    /**
     * Gets the number of books in the collection.
     * @return Returns a count of the number of books including both Books and AudioBooks
     */
    public int getBooksCount() {
        // The null checks let this return 0 instead of throwing when either list is missing, for
        // example 3 books + 2 audiobooks = 5.
        return (bookMediaIds == null ? 0 : bookMediaIds.size()) + (audiobookMediaIds == null ? 0 : audiobookMediaIds.size());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Integer> getBookMediaIds() {
        return bookMediaIds;
    }

    public List<Integer> getAudiobookMediaIds() {
        return audiobookMediaIds;
    }

    public GenericSyncStatusCode getMetadataUpdated() {
        return metadataUpdated;
    }

    public void setMetadataUpdated(GenericSyncStatusCode metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
    }

    public static void createTable(SQLiteDatabase db)
    {
        // Create (Book) TABLE Query
        String CREATE_MEDIA_COLLECTIONS_TABLE = "CREATE TABLE " + TABLE_COLLECTIONS + " ( " +
                KEY_ID + " TEXT, " +
                KEY_TITLE + " TEXT, " +
                KEY_METADATAUPDATED + " INTEGER)";

        // The unique index allows at most one row per id. This is why findCollectionByCollectionId
        // reads only the first row.
        String COLLECTION_META_TABLE_NDX1 = "CREATE UNIQUE INDEX " + TABLE_COLLECTIONS + "NDX1 ON " + TABLE_COLLECTIONS + " (" + KEY_ID + ")";

        db.execSQL(CREATE_MEDIA_COLLECTIONS_TABLE);
        db.execSQL(COLLECTION_META_TABLE_NDX1);

        // Create (Book) Association TABLE Query
        String CREATE_BOOK_TO_COLLECTION_TABLE = "CREATE TABLE " + TABLE_ASSOCIATION_BOOK_TO_COLLECTION + " ( " +
                KEY_ASSO_COLLECTION_ID + " TEXT, " +
                KEY_ASSO_BOOK_MEDIA_ID + " INTEGER, " +
                KEY_ASSO_BOOK_TYPE + " INTEGER)";

        String COLLECTION_ASSO_TABLE_NDX1 = "CREATE INDEX " + "assobtc" + "NDX1 ON " + TABLE_ASSOCIATION_BOOK_TO_COLLECTION + " (" + KEY_ASSO_COLLECTION_ID + ")";
        String COLLECTION_ASSO_TABLE_NDX2 = "CREATE INDEX " + "assobtc" + "NDX2 ON " + TABLE_ASSOCIATION_BOOK_TO_COLLECTION + " (" + KEY_ASSO_BOOK_MEDIA_ID + ")";

        db.execSQL(CREATE_BOOK_TO_COLLECTION_TABLE);
        db.execSQL(COLLECTION_ASSO_TABLE_NDX1);
        db.execSQL(COLLECTION_ASSO_TABLE_NDX2);
    }

    /**
     * Drops current collection table information and creates a new structure.
     * @param db The database to rebuild the collection tables in
     */
    public static void updateTable(SQLiteDatabase db) {
        // Drop then re-create (Book) Association TABLE Query
        String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + TABLE_ASSOCIATION_BOOK_TO_COLLECTION;
        String DROP_COLLECTION_ASSO_TABLE_NDX1 = "DROP INDEX IF EXISTS "+"assobtc" + "NDX1";
        String DROP_COLLECTION_ASSO_TABLE_NDX2 = "DROP INDEX IF EXISTS "+"assobtc" + "NDX2";
        db.execSQL(DROP_TABLE_QUERY);
        db.execSQL(DROP_COLLECTION_ASSO_TABLE_NDX1);
        db.execSQL(DROP_COLLECTION_ASSO_TABLE_NDX2);

        // Drop then re-create (Book) TABLE Query
        String DROP_TABLE_QUERY_MEDIA = "DROP TABLE IF EXISTS " + TABLE_COLLECTIONS;
        String DROP_COLLECTION_META_TABLE_NDX1 = "DROP INDEX IF EXISTS "+TABLE_COLLECTIONS + "NDX1";
        db.execSQL(DROP_TABLE_QUERY_MEDIA);
        db.execSQL(DROP_COLLECTION_META_TABLE_NDX1);

        createTable(db);
    }

    /**
     * Deletes all AssocBookToCollection objects based on the ID of this object (id)
     * @throws Exception
     */
    private void deleteAssocBooksForCollection() throws Exception
    {
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // Removes every member row for this collection in one statement. Deleting an id with
            // no rows does nothing.
            db.delete(TABLE_ASSOCIATION_BOOK_TO_COLLECTION, KEY_ASSO_COLLECTION_ID + " = ?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets the the get/set values (contentAssociations) of the DBObject as ContentValues for saving/updating
     * @return Returns a list of the associated books stored as ContentValues (because the DBObject uses std types)
     */
    private List<ContentValues> setValuesForAssocBooksToCollection()
    {
        List<ContentValues> contentAssociations = new ArrayList<>();

        // Book rows come before audiobook rows. A media id listed twice produces two rows, because
        // the association table has no unique index.
        for (Integer bookMediaId : bookMediaIds) {
            ContentValues tmpValues = new ContentValues();
            tmpValues.put(KEY_ASSO_COLLECTION_ID, id);
            tmpValues.put(KEY_ASSO_BOOK_MEDIA_ID, bookMediaId);
            tmpValues.put(KEY_ASSO_BOOK_TYPE, AssociatedBookType.BOOK.getValue());
            contentAssociations.add(tmpValues);
        }

        for (Integer audiobookMediaId : audiobookMediaIds) {
            ContentValues tmpValues = new ContentValues();
            tmpValues.put(KEY_ASSO_COLLECTION_ID, id);
            tmpValues.put(KEY_ASSO_BOOK_MEDIA_ID, audiobookMediaId);
            tmpValues.put(KEY_ASSO_BOOK_TYPE, AssociatedBookType.AUDIOBOOK.getValue());
            contentAssociations.add(tmpValues);
        }

        return contentAssociations;
    }

    /**
     * Sets the the get/set values (vars) of the DBObject as ContentValues for saving/updating
     * @return Returns the collection's own fields stored as ContentValues
     */
    private ContentValues setValues()
    {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_METADATAUPDATED, metadataUpdated.getValue());

        // A null title is written as SQL NULL, not as a string.
        if (title == null)
            values.putNull(KEY_TITLE);
        else
            values.put(KEY_TITLE, title);

        return values;
    }

    /**
     * Sets the the get/set values (vars) of the DBObject based on the Cursor passed in (dbQuery)
     * @param dbQuery A cursor containing DBObject data
     */
    private void getValues(Cursor dbQuery) {
        // A failure is only logged, so fields read before the error keep their new values and the
        // rest keep the constructor defaults.
        try {
            id = dbQuery.getString(dbQuery.getColumnIndex(KEY_ID));
            title = dbQuery.getString(dbQuery.getColumnIndex(KEY_TITLE));
            metadataUpdated = GenericSyncStatusCode.fromInt(dbQuery.getInt(dbQuery.getColumnIndex(KEY_METADATAUPDATED)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches all books associated with this collection by the collection ID. The passed in collection is
     * appended with any associated Book or AudioBook references (by their respective media IDs) and returned
     * as a completed (this is a static function) collection object.
     * @param collection The collection with collection ID
     * @return The collection is appended with associated books (book list) and returned
     */
    private static DBMediaCollection findBooksForCollectionByCollectionId(DBMediaCollection collection) {
        // Fills the lists of the collection passed in, in place. Callers ignore the return value
        // and rely on that side effect.
        SQLiteCursor q = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            String condition = KEY_ASSO_COLLECTION_ID + " = ?";
            q = (SQLiteCursor) db.query(TABLE_ASSOCIATION_BOOK_TO_COLLECTION, // query
                    COLUMNS_ASSO_BOOK_TO_COLLECTION,   // columns
                    " " + condition,                   // columns for the WHERE clause
                    new String[]{collection.getId()},  // values for the WHERE clause
                    null,                              // group by
                    null,                              // having
                    null,                              // order by
                    null);                             // limit

            if (q == null) {
                return null;
            }

            // A collection with no members returns null here, but the passed-in object stays valid
            // with empty lists.
            if (q.getCount() == 0) {
                return null;
            }

            q.moveToFirst();

            do {
                // Rows whose book_type matches neither enum value are ignored.
                if (q.getInt(q.getColumnIndex(KEY_ASSO_BOOK_TYPE)) == AssociatedBookType.BOOK.getValue()) {
                    collection.bookMediaIds.add(q.getInt(q.getColumnIndex(KEY_ASSO_BOOK_MEDIA_ID)));
                } else if (q.getInt(q.getColumnIndex(KEY_ASSO_BOOK_TYPE)) == AssociatedBookType.AUDIOBOOK.getValue()) {
                    collection.audiobookMediaIds.add(q.getInt(q.getColumnIndex(KEY_ASSO_BOOK_MEDIA_ID)));
                }
            } while (q.moveToNext());

            return collection;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (q != null && !q.isClosed()) {
                q.close();
            }
        }

        return null;
    }

    /**
     * Fetches a result set containing a media collection based on it's Id (collectionId).
     * @param collectionId This is the collection to perform the search on.
     * @param includeAssociatedBooks If set to true the collection returned will contain a list of associated books.
     * @return A MediaCollection based on the collectionId.
     */
    public static DBMediaCollection findCollectionByCollectionId(String collectionId, boolean includeAssociatedBooks) {
        SQLiteCursor q = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            String condition = KEY_ID + " = ?";
            q = (SQLiteCursor) db.query(TABLE_COLLECTIONS, // query
                    COLUMNS,                      // columns
                    " " + condition,              // columns for the WHERE clause
                    new String[] { collectionId },// values for the WHERE clause
                    null,                         // group by
                    null,                         // having
                    KEY_ID,                       // order by
                    null);                        // limit

            // Null means both "no such row" and "query failed". update() treats either case as
            // absent and inserts.
            if (q == null) {
                return null;
            }

            if (q.getCount() == 0) {
                return null;
            }

            // Move to first row
            q.moveToFirst();

            // Initialize Object
            DBMediaCollection collection = new DBMediaCollection("");
            // Only the first row is read; the unique index on id allows no more.
            collection.getValues(q);

            if (includeAssociatedBooks) {
                DBMediaCollection.findBooksForCollectionByCollectionId(collection);
            }

            return collection;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (q != null && !q.isClosed()) {
                q.close();
            }
        }

        return null;
    }

    // CRUD OPERATIONS

    public synchronized void update() throws Exception {
        // BEGIN TRANSACTION
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {
            db.beginTransactionNonExclusive();

            // This is an upsert keyed on id. Members are not loaded here because only existence
            // matters.
            if (DBMediaCollection.findCollectionByCollectionId(getId(), false) == null) {
                db.insert(TABLE_COLLECTIONS, null, this.setValues());
            } else {
                db.update(TABLE_COLLECTIONS, this.setValues(), KEY_ID + " = ?", new String[]{id});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The collection row is committed here, before and apart from the association rows. A
            // failure in the steps below leaves the new row with the old or missing members.
            db.endTransaction();
        }
        // END TRANSACTION

        // DELETE BEFORE UPDATING
        try {
            // Existing members are cleared first so the insert below writes exactly the current
            // lists, with no leftover or duplicated rows.
            deleteAssocBooksForCollection();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        try {
            updateAssocBooksForCollection();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void updateAssocBooksForCollection() throws Exception {
        // BEGIN TRANSACTION
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        String tableName = TABLE_ASSOCIATION_BOOK_TO_COLLECTION;

        try {
            db.beginTransactionNonExclusive();

            // All inserts share one transaction, so either every member row is committed or none
            // is.
            List<ContentValues> bookToCollectionAssos = setValuesForAssocBooksToCollection();
            for (ContentValues asso : bookToCollectionAssos) {
                db.insert(tableName, null, asso);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fetches a list of all Media Collections and returns them.
     * @return A list (List<DBMediaCollection>) containing media collections where the books have been added to the collection.
     */
    public static List<DBMediaCollection> getAllCollectionsWithBookLists() {
        List<DBMediaCollection> collections = new ArrayList<>();
        String table = TABLE_COLLECTIONS;
        // 1. Build the query
        SQLiteCursor q = null;

        // 2. Get reference to readable DB
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            q = (SQLiteCursor) db.query(table, // query
                    COLUMNS,         // columns
                    null,            // columns for the WHERE clause
                    null,            // values for the WHERE clause
                    null,            // group by
                    null,            // having
                    null,            // order by
                    null);           // limit
            // 3. Go over each row, build collection and add it to list
            if (q == null) {
                return collections;
            }

            if (q.getCount() == 0) {
                return collections;
            }

            // Each collection triggers a separate member query, so the cost grows with the number
            // of collections.
            if (q.moveToFirst()) {
                do {
                    // Initialize Object
                    DBMediaCollection collection = new DBMediaCollection("");
                    collection.getValues(q);
                    collections.add(collection);

                    // Now get all the books associated to the collection
                    DBMediaCollection.findBooksForCollectionByCollectionId(collection);
                } while (q.moveToNext());
            }
        } catch (Exception e) {
            // On error the list holds whatever was built before the failure.
            e.printStackTrace();
        } finally {
            if (q != null && !q.isClosed()) {
                q.close();
            }
        }

        return collections;
    }

    /**
     * Runs a query and returns a list of collections (List<MediaCollection>) containing all
     * collections whose metadataUpdated value is not DELETE.
     * @return A list (List<DBMediaCollection>) without collections marked for delete.
     */
    public static List<DBMediaCollection> getAllCollectionsWithBookListsWithoutDeleted() {
        List<DBMediaCollection> collections = new ArrayList<>();
        String table = TABLE_COLLECTIONS;
        // 1. Build the query
        SQLiteCursor q = null;

        // 2. Get reference to readable DB
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // The status value is joined into the SQL text, not bound as an argument. It is an int
            // from the enum, so no quoting is needed.
            String condition = KEY_METADATAUPDATED + " != " + GenericSyncStatusCode.DELETE.getValue();
            q = (SQLiteCursor) db.query(table, // query
                    COLUMNS,         // columns
                    " " + condition, // columns for the WHERE clause
                    null,            // values for the WHERE clause
                    null,            // group by
                    null,            // having
                    null,            // order by
                    null);           // limit
            // 3. Go over each row, build collection and add it to list
            if (q == null) {
                return collections;
            }

            if (q.getCount() == 0) {
                return collections;
            }

            if (q.moveToFirst()) {
                do {
                    // Initialize Object
                    DBMediaCollection collection = new DBMediaCollection("");
                    collection.getValues(q);
                    collections.add(collection);

                    // Now get all the books associated to the collection
                    DBMediaCollection.findBooksForCollectionByCollectionId(collection);
                } while (q.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (q != null && !q.isClosed()) {
                q.close();
            }
        }

        return collections;
    }

    /**
     * Deletes a record from the Local Database - USE WITH CAUTION :P
     */
    public void delete() {
        try {
            // Member rows are removed before the collection row. Both failures are only logged, so
            // the caller cannot tell whether the delete took effect.
            deleteAssocBooksForCollection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get Writable DB
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            // Delete database item
            db.delete(TABLE_COLLECTIONS, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the Media Collections which are out of sync with the remote database.
     * The statusCode determines if an item is marked for delete or if it has been changed.
     *
     * @return The JSON to be sent as a sync request
     */
    public static JSONObject getMediaCollectionsSyncInfo() {
        JSONObject out = new JSONObject();
        List<DBMediaCollection> unSyncedCollection = new ArrayList<>();
        String table = TABLE_COLLECTIONS;

        SQLiteCursor q = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // Selects every collection with a pending change, including those marked DELETE, which
            // onSyncSent removes locally once the server has answered.
            String condition = KEY_METADATAUPDATED + " != " + GenericSyncStatusCode.NONE.getValue();
            q = (SQLiteCursor) db.query(table, // query
                    COLUMNS,         // columns
                    " " + condition, // columns for the WHERE clause
                    null,            // values for the WHERE clause
                    null,            // group by
                    null,            // having
                    null,            // order by
                    null);           // limit
            // If the cursor is null the result has neither "objects" nor "last_sync_id".
            if (q == null) {
                return out;
            }

            if (q.moveToFirst()) {
                do {
                    // Initialize Object
                    DBMediaCollection collection = new DBMediaCollection("");
                    collection.getValues(q);

                    // Now get all the books associated to the collection
                    DBMediaCollection.findBooksForCollectionByCollectionId(collection);
                    unSyncedCollection.add(collection);
                } while (q.moveToNext());
            }

            // Now turn into JSON
            JSONArray ary = new JSONArray();
            for (DBMediaCollection c : unSyncedCollection)
            {
                ary.put(c.getObjectsJSON());
            }
            // Add the array to the 'objects'
            out.put("objects", ary);

            // Get the last_sync_id
            out.put("last_sync_id", AppSettings.getInstance().getMediaCollectionsLastSyncId());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (q != null && !q.isClosed()) {
                q.close();
            }
        }

        // On an exception the object may hold only part of the keys.
        return out;
    }

    /**
     * Called once the server has answered the sync that carried this payload: each collection in
     * it is deleted if it was sent as DELETE, or marked NONE. One changed since is left for the
     * next sync.
     */
    public static void onSyncSent(JSONObject payload) {
        JSONArray ary = payload.optJSONArray("objects");

        for (int i = 0; ary != null && i < ary.length(); i++) {
            JSONObject sent = ary.optJSONObject(i);
            DBMediaCollection c = findCollectionByCollectionId(sent.optString("identifier"), true);
            try {
                if (c == null || !c.getObjectsJSON().toString().equals(sent.toString()))
                    continue;
                if (c.getMetadataUpdated() == GenericSyncStatusCode.DELETE)
                    c.delete();
                else { // Reset the Status Code
                    c.setMetadataUpdated(GenericSyncStatusCode.NONE);
                    // update() also rewrites every member row, not just the status.
                    c.update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // GenericSync Interface Funcs
    @Override
    public JSONObject getJSONToSync() {
        JSONObject out = new JSONObject();
        // Response shape: last_sync_id plus a one-element objects array built from
        // getObjectsJSON().
        try {
            // {"last_sync_id": 12, "objects": [{"identifier": "<raw_uuid>", "sync_code": <code>, "data": {<document_data>}}]}

            // Get the last_sync_id
            out.put("last_sync_id", AppSettings.getInstance().getMediaCollectionsLastSyncId());

            // Now get the Object JSON
            JSONObject tmp = getObjectsJSON();
            JSONArray arr = new JSONArray();
            arr.put(tmp);
            out.put("objects", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    // GenericSync Interface Funcs
    @Override
    public JSONObject getObjectsJSON() {
        JSONObject out = new JSONObject();

        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("books_ids", new JSONArray(bookMediaIds));
            data.put("audio_book_ids", new JSONArray(audiobookMediaIds));
            // sync_code carries the pending status, so the same entry can mean a change or a
            // delete.
            out.put("sync_code", metadataUpdated.getValue());
            out.put("identifier", id);
            out.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the partly filled object and returns an empty one instead.
            out = new JSONObject();
        }

        return out;
    }

    // GenericSync Interface Funcs
    @Override
    public void onSingleItemSyncFinished(JSONObject response) {

    }

    // GenericSync Interface Funcs
    @Override
    public void onMultipleItemsSyncFinished(JSONObject response) {

    }

    /**
     * Returns the TABLE name for this DBObject which is used by static functions and queries.
     * @return Returns TABLE name as a String
     */
    public static String getTableName()
    {
        return TABLE_COLLECTIONS;
    }

    // GenericSync Interface Funcs
    @Override
    public String getJSONTagName() {
        return SYNC_JSON_TAG;
    }

    @Override
    public void saveSyncData(JSONObject syncDataJSON) {
        // {"sync_code": <code>, "identifier": "<raw_uuid>", "books_ids": [<book_id>], "audio_book_ids": [<book_id>], "title": "<collection_title>"}
        if(syncDataJSON == null) {
            return;
        }
        this.title = syncDataJSON.optString("title");
        // First delete any existing associated books
        try {
            // update() below clears member rows again, so a failure here is only logged.
            deleteAssocBooksForCollection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set Book Lists
        this.bookMediaIds.clear();
        JSONArray temp = syncDataJSON.optJSONArray("books_ids");
        if (temp != null) {
            for (int i = 0; i < temp.length(); i++) {
                // optInt yields 0 for an entry that is not a number, so such entries are stored as
                // media id 0.
                this.bookMediaIds.add(temp.optInt(i));
            }
        }

        this.audiobookMediaIds.clear();
        temp = syncDataJSON.optJSONArray("audio_book_ids");
        if (temp != null) {
            for (int i = 0; i < temp.length(); i++) {
                audiobookMediaIds.add(temp.optInt(i));
            }
        }

        // Data that came from the server is marked as in sync, so it is not sent back as a local
        // change.
        this.metadataUpdated = GenericSyncStatusCode.NONE;

        try {
            // Inserts or updates the row under the current id and rewrites all member rows from
            // the lists just filled.
            this.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A static function to create and save a new Collection from sync response data.
     * @param identifier The collection identifier.
     * @param syncDataJSON JSON containing the sync data.
     */
    public static void createNewFromSync(String identifier, JSONObject syncDataJSON) {
        DBMediaCollection collection = new DBMediaCollection("");
        // The id must be set before saveSyncData, whose update() stores the row under this
        // identifier.
        collection.setId(identifier);
        collection.saveSyncData(syncDataJSON);
    }
}
