/*
 * Maps wish-list entries, each a row holding SKU text and a JSON object, onto one SQLite table.
 * Instance methods save a single row, and static methods set up the table, look rows up, count
 * them and remove them. A new object starts with id 0, so its first update inserts a row and keeps
 * the generated id, and later updates rewrite that row by id. getAll builds objects with the
 * public constructor and then fills each one from a cursor row through getValues. Apart from table
 * creation and upgrade, methods that touch the database catch and print exceptions, so failures
 * show up only as defaults such as false, 0 or an empty list.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DBWishList {
    private static final String TABLE_WISH_LIST = "Wishlist";
    private static final String KEY_ID          = "id";
    private static final String KEY_SKU         = "sku";
    private static String KEY_JSON              = "json";

    /**
     * Projection for the three queries below; getValues finds columns by name, so reordering this
     * array does not change what it reads.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_SKU, KEY_JSON};

    /**
     * Row id; 0 means the object has not been stored yet, which update uses to choose insert over
     * update.
     */
    private int id;
    private String  sku;
    private JSONObject json;

    public DBWishList() {
        this.addNew();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_WISH_LIST + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_SKU
            + " TEXT, " + KEY_JSON + " TEXT)");
        // The sku index is not unique, so one SKU can sit in several rows; it backs the sku
        // lookups in isItemInWishList and delete.
        db.execSQL("CREATE INDEX IF NOT EXISTS WishListNDX1 ON " + TABLE_WISH_LIST + " (" + KEY_SKU + " ASC)");
    }

    public static void updateTable(SQLiteDatabase db) {
        // Upgrading drops and recreates the table, so every stored wish-list row is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WISH_LIST);
        // SQLite drops a table's indexes along with the table, so IF EXISTS keeps this second drop
        // from failing.
        db.execSQL("DROP INDEX IF EXISTS " + "WishListNDX1");
        createTable(db);
    }

    public synchronized void update() {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            ContentValues cv = setValues();
            if (id == 0) {
                long rowId = db.insert(TABLE_WISH_LIST, null, cv);
                // The generated row id becomes this object's id, so a second update on the same
                // object rewrites that row instead of inserting another; the cast narrows the long
                // row id to int.
                this.id = (int) rowId;
            }
            else {
                db.update(TABLE_WISH_LIST, cv, KEY_ID + " " + "= ?", new String[] {String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Commits only when setTransactionSuccessful was reached; if insert or update threw,
            // the write is rolled back and the exception is only printed.
            db.endTransaction();
        }
    }

    /**
     * Removes every row with this SKU, not just one; String.valueOf turns a null sku into the text
     * "null", which does not match SQL NULL values.
     */
    public static synchronized void delete(String sku) {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.delete(TABLE_WISH_LIST, KEY_SKU + " " + "= ?", new String[] {String.valueOf(sku)});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeAll() {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.delete(TABLE_WISH_LIST, null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isItemInWishList(String sku) {

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_WISH_LIST, COLUMNS, "sku = ?", new String[] {sku}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Any matching row is enough, and the finally block still closes the cursor on
                // this early return.
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    public static List<DBWishList> getAll() {
        List<DBWishList> items = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {
            if (DBSQLiteHelper.getInstance() == null) {
                return items;
            }
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_WISH_LIST, COLUMNS, null, null, null, null, null, null);

            if (cursor != null) {
                // moveToFirst is false on an empty table, which leaves the list empty.
                if (cursor.moveToFirst()) {
                    do {
                        // The constructor sets defaults first, and getValues then overwrites them
                        // from the current row.
                        DBWishList item = new DBWishList();
                        item.getValues(cursor);
                        items.add(item);
                    } while (cursor.moveToNext());
                }
            }
            return items;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    public static int getCount() {
        int cnt = 0;
        SQLiteCursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Counts rows by running a full query and reading the cursor size; 0 comes back both
            // for an empty table and when the query throws.
            cursor = (SQLiteCursor) db.query(TABLE_WISH_LIST, COLUMNS, null, null, null, null, null, null);

            if (cursor != null) {
                cnt = cursor.getCount();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cnt;
    }

    private void getValues(Cursor cursor) {
        try {
            // If the stored JSON text fails to parse, the catch keeps the id and sku already read,
            // and json keeps its earlier value, which is an empty object for rows loaded by
            // getAll.
            this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            this.sku = cursor.getString(cursor.getColumnIndex(KEY_SKU));
            this.json = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_JSON)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ContentValues setValues() {
        ContentValues cv = new ContentValues();

        // A null sku is written as SQL NULL and a null json as "{}", so rows written here always
        // hold JSON text; id is left out, letting AUTOINCREMENT assign it on insert and leaving it
        // unchanged on update.
        if (sku == null) {
            cv.putNull(KEY_SKU);
        }
        else {
            cv.put(KEY_SKU, sku);
        }
        if (json == null) {
            cv.put(KEY_JSON, "{}");
        }
        else {
            cv.put(KEY_JSON, json.toString());
        }

        return cv;
    }

    private void addNew() {
        // Defaults for a fresh object: id 0 marks it as unsaved, the sku is empty and the JSON is
        // an empty object.
        id = 0;
        sku = "";
        json = new JSONObject();
    }

    public int getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public static String getTableName() {
        return TABLE_WISH_LIST;
    }

}
