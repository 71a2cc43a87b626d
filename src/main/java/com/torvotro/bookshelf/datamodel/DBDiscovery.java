/*
 * Stores discovery channels as JSON text in the Discovery SQLite table, each row holding an id and
 * a hash of the JSON. A channel is built from a JSONObject, which fixes its hash. It is then saved
 * with update, which inserts while id is 0 and updates by id afterwards. getDiscoveryChannelsList
 * reads every row back into objects, and removeAll empties the table; these methods and update
 * only print errors and never throw.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBDiscovery {
    public static final String MAIN_CHANNEL_ID = "BookshelfAndroidMainChannelId";
    // Table name
    private static final String TABLE_DISCOVERY = "Discovery";
    // Column Names
    private static final String KEY_ID = "id";
    private static final String KEY_HASH = "hash";
    private static final String KEY_JSON = "json";
    // Column Array
    private static final String[] COLUMNS = {KEY_ID, KEY_HASH, KEY_JSON};

    // Fields
    private int id;
    private String hash;
    private JSONObject channelJSON;

    public DBDiscovery(JSONObject json) {
        this.id = 0;
        // The hash is taken from the JSON text at construction and never recomputed, so it
        // reflects the object as it was when passed in.
        this.hash = Utils.md5(json.toString());
        this.channelJSON = json;
    }

    /**
     * Empty instance that getDiscoveryChannelsList fills through getValues while loading rows.
     */
    DBDiscovery() {
        this.id = 0;
        this.hash = "";
        this.channelJSON = null;
    }

    public static void createTable(SQLiteDatabase db) {
        String CREATE_DISCOVERY_TABLE = "CREATE TABLE " + TABLE_DISCOVERY + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_HASH + " TEXT, "
                + KEY_JSON + " TEXT"
                + ")";
        db.execSQL(CREATE_DISCOVERY_TABLE);
        db.execSQL("CREATE INDEX IF NOT EXISTS Discovery_NDX1 ON Discovery (id ASC)");
    }

    public static void updateTable(SQLiteDatabase db) {
        String DROP_DISCOVERY_TABLE = "DROP TABLE IF EXISTS " + TABLE_DISCOVERY;
        db.execSQL(DROP_DISCOVERY_TABLE);
        String DROP_DISCOVERY_NDX1 = "DROP INDEX IF EXISTS Discovery_NDX1";
        db.execSQL(DROP_DISCOVERY_NDX1);
        createTable(db);
    }

    // Public functions

    public synchronized void update() {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            // Unlike DBCategory.update, failures are printed and not rethrown; endTransaction then
            // rolls back the write.
            db.beginTransactionNonExclusive();
            ContentValues values = setValues();
            if (id == 0) {
                this.id = (int) db.insert(TABLE_DISCOVERY, null, values);
            } else {
                db.update(TABLE_DISCOVERY, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void removeAll() {
        // A delete with no WHERE clause removes every row but keeps the table and its index.
        DBSQLiteHelper.getInstance().getWritableDatabase()
                .delete(TABLE_DISCOVERY, null, null);
    }

    public static List<DBDiscovery> getDiscoveryChannelsList() {
        SQLiteCursor cursor = null;
        List<DBDiscovery> dbMediaList = new ArrayList<DBDiscovery>();
        try {
            // With no helper instance the method returns an empty list instead of failing.
            if (DBSQLiteHelper.getInstance() == null)
                return dbMediaList;
            // The cast is needed because getValues takes a SQLiteCursor. There is no ORDER BY, so
            // the list order is whatever SQLite returns.
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getWritableDatabase().query(TABLE_DISCOVERY, COLUMNS, null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return dbMediaList;
        }
        if (cursor == null) {
            return dbMediaList;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    DBDiscovery media = new DBDiscovery();
                    // A row that fails to load is skipped, so the remaining rows still load.
                    try {
                        media.getValues(cursor);
                        dbMediaList.add(media);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dbMediaList;
    }

    // Getters

    public int getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public JSONObject getChannelJSON() {
        return channelJSON;
    }

    private void getValues(SQLiteCursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        hash = cursor.getString(cursor.getColumnIndex(KEY_HASH));
        String jsonString = cursor.getString(cursor.getColumnIndex(KEY_JSON));
        // Stored text that does not parse yields an empty JSONObject rather than leaving
        // channelJSON null.
        try {
            channelJSON = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            channelJSON = new JSONObject();
        }
    }

    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        // Null values are stored as empty strings, not as SQL NULL.
        values.put(KEY_HASH, hash == null ? "" : hash);
        values.put(KEY_JSON, channelJSON != null ? channelJSON.toString() : "");
        return values;
    }

    public static String getTableName() {
        return TABLE_DISCOVERY;
    }
}
