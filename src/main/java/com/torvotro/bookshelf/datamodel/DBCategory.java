/*
 * Maps rows of the Category SQLite table, each linking a media id to a category id, name and
 * description, onto mutable objects. createTable and updateTable build the schema, and updateTable
 * drops and rebuilds it, which discards the rows. Objects come from newCategoryFromJSON or from
 * the find and list queries, which fill their fields through getValues. update then writes an
 * object back: it inserts while id is still 0 and otherwise updates by id. Each query opens its
 * own cursor and closes it in finally, and prints errors instead of throwing, while update
 * rethrows.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DBCategory {
    private static final String TABLE_CATEGORY = "Category";
    public static final int ALL_BOOKS_CATEGORY_ID = 1000;
    public static final int FAVORITE_CATEGORY_ID = 1001;
    public static final int PURCHASED_CATEGORY_ID = 1002;
    public static final int STUDY_PLAN_CATEGORY_ID = 1003;
    public static final int DOWNLOADED_ONLY_ID = 1004;

    // Column Names
    private static final String KEY_ID = "id";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_CATEGORY_DESCRIPTION = "categoryDescription";
    private static final String KEY_CATEGORY_ID = "categoryId";
    private static final String KEY_NAME = "name";

    // Column Array
    private static final String[] COLUMNS = {KEY_ID, KEY_MEDIA_ID, KEY_CATEGORY_DESCRIPTION, KEY_CATEGORY_ID, KEY_NAME};

    // Fields
    private int id;
    private int mediaId;
    private String categoryDescription;
    private int categoryId;
    private String name;


    public DBCategory() {
        // Start with empty values
        addNew();
    }

    public static void createTable(SQLiteDatabase db) {
        String CREATE_CATEGORY_TABLE = "CREATE TABLE " + TABLE_CATEGORY + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_MEDIA_ID + " INTEGER, "
                + KEY_CATEGORY_DESCRIPTION + " TEXT, "
                + KEY_CATEGORY_ID + " INTEGER, "
                + KEY_NAME + " TEXT"
                + ")";
        db.execSQL(CREATE_CATEGORY_TABLE);
        // Both find queries filter on mediaId, which this index serves.
        db.execSQL("CREATE INDEX IF NOT EXISTS CategoryNDX1 ON Category (mediaId ASC)");
    }

    public static void updateTable(SQLiteDatabase db) {
        String DROP_CATEGORY_TABLE = "DROP TABLE IF EXISTS " + TABLE_CATEGORY;
        // Dropping the table discards all stored categories; SQLite drops its index along with it,
        // so the DROP INDEX that follows needs IF EXISTS to avoid an error.
        db.execSQL(DROP_CATEGORY_TABLE);
        String DROP_CATEGORY_NDX1 = "DROP INDEX IF EXISTS CategoryNDX1";
        db.execSQL(DROP_CATEGORY_NDX1);
        createTable(db);
    }

    /**
     * Writes this object in one transaction. The lock is per instance, so it only orders calls on
     * this same object. Any failure is printed and rethrown, and endTransaction in finally rolls
     * back because setTransactionSuccessful was never reached.
     */
    public synchronized void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();

            ContentValues values = setValues();
            if (id == 0) {
                // insert returns the new row id, or -1 if it fails, and that value becomes id, so
                // later calls take the update branch.
                this.id = (int) db.insert(TABLE_CATEGORY, null, values);
            } else {
                db.update(TABLE_CATEGORY, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    // Getters and setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }

    public void setCategoryDescription(String categoryDescription) {
        this.categoryDescription = categoryDescription;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Resets every field; an id of 0 marks the object as not yet stored, which is what update
     * checks.
     */
    private void addNew() {
        id = 0;
        mediaId = 0;
        categoryDescription = null;
        categoryId = 0;
        name = null;
    }

    /**
     * Builds the column map for update. id is left out because the table assigns it on insert and
     * the update uses it only in the WHERE clause. Null strings are stored as SQL NULL.
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        values.put(KEY_MEDIA_ID, mediaId);
        if (categoryDescription == null) values.putNull(KEY_CATEGORY_DESCRIPTION);
        else values.put(KEY_CATEGORY_DESCRIPTION, categoryDescription);
        values.put(KEY_CATEGORY_ID, categoryId);
        if (name == null) values.putNull(KEY_NAME);
        else values.put(KEY_NAME, name);
        return values;
    }

    /**
     * Reads the current cursor row into the fields. The cursor must already sit on a row that
     * holds all COLUMNS. An exception is printed and swallowed, so fields read before it keep
     * their new values and the rest keep their old ones.
     */
    private void getValues(Cursor cursor) {
        try {
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));

            mediaId = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ID));

            categoryDescription = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_DESCRIPTION));

            categoryId = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID));

            name = cursor.getString(cursor.getColumnIndex(KEY_NAME));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first matching row, or null when nothing matches, when the cursor is null or
     * when the query throws. For mediaId 7 and categoryId 3 the query binds the strings "7" and
     * "3" as arguments.
     */
    public static DBCategory findCategoryByMediaIdAndCategoryId(int mediaId, int categoryId) {
        Cursor cursor = null;
        try {
            cursor = DBSQLiteHelper.getInstance().getWritableDatabase().query(TABLE_CATEGORY, COLUMNS, " mediaId = ? and categoryId = ?", new String[]{Integer.toString(mediaId), Integer.toString(categoryId)}, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    return null;
                } else {
                    cursor.moveToFirst();
                    DBCategory category = new DBCategory();
                    category.getValues(cursor);
                    return category;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns every category row for the media id. The list is empty when there are none, but the
     * result is null when the cursor is null or an error occurs, so callers must check for both.
     */
    public static List<DBCategory> findCategoryByMediaId(int mediaId) {
        Cursor cursor = null;
        List<DBCategory> categoryList = new ArrayList<DBCategory>();
        try {
            cursor = DBSQLiteHelper.getInstance().getWritableDatabase().query(TABLE_CATEGORY, COLUMNS, " mediaId = ?", new String[]{Integer.toString(mediaId)}, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return categoryList;
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        DBCategory category = new DBCategory();
                        category.getValues(cursor);
                        categoryList.add(category);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return categoryList;
    }

    /**
     * Builds an unsaved category. optInt gives 0 and optString an empty string when a key is
     * missing, so absent fields become 0 or empty text rather than null.
     */
    public static DBCategory newCategoryFromJSON(JSONObject item, int mediaId) {
        DBCategory category = new DBCategory();
        category.setMediaId(mediaId);
        category.setCategoryId(item.optInt("id"));
        category.setName(item.optString("name"));
        category.setCategoryDescription(item.optString("description"));
        return category;
    }

    /**
     * Overwrites categoryId, name and description from the JSON, with the same defaults as
     * newCategoryFromJSON; nothing is stored until update is called.
     */
    public void updateValues(JSONObject item) {
        this.setMediaId(mediaId);
        this.setCategoryId(item.optInt("id"));
        this.setName(item.optString("name"));
        this.setCategoryDescription(item.optString("description"));
    }

    /**
     * Returns all rows whose name equals this object's name, across every media id. String.valueOf
     * turns a null name into the text "null" before binding. Errors are printed, and the list
     * built so far is returned.
     */
    public List<DBCategory> getAllMediaIdsForCategory() {
        String selectQuery;
        SQLiteDatabase database;
        Cursor cursor = null;
        List<DBCategory> bookList = new ArrayList<DBCategory>();
        try {
            database = DBSQLiteHelper.getInstance().getReadableDatabase();
            selectQuery = "SELECT * FROM " + TABLE_CATEGORY + " WHERE " + KEY_NAME + " = ?";
            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(getName())});
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    return bookList;
                } else {
                    if (cursor.moveToFirst()) {
                        do {
                            DBCategory book = new DBCategory();
                            book.getValues(cursor);
                            bookList.add(book);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookList;
    }

    /**
     * Returns one object per distinct name, sorted by name, each holding only the name. The query
     * selects just that column, so getValues cannot be used here, and the other fields stay at
     * their defaults.
     */
    public static List<DBCategory> getAllCategoryName() {
        String selectQuery;
        SQLiteDatabase database;
        Cursor cursor = null;
        List<DBCategory> categoryList = new ArrayList<DBCategory>();
        try {
            database = DBSQLiteHelper.getInstance().getReadableDatabase();
            selectQuery = "SELECT DISTINCT " + KEY_NAME + " FROM " + TABLE_CATEGORY + " ORDER BY " + KEY_NAME;

            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    return categoryList;
                } else {
                    if (cursor.moveToFirst()) {
                        do {
                            DBCategory category = new DBCategory();
                            category.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
                            categoryList.add(category);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return categoryList;
    }

    public static String getTableName() {
        return TABLE_CATEGORY;
    }
}
