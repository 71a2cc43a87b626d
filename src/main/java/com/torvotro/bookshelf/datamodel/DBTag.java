/*
 * Maps rows of the SQLite tags table to DBTag objects and manages the tagsAnnotations table that
 * links tag ids to annotation ids. The static finders query through the DBSQLiteHelper singleton,
 * build a new DBTag and fill it from the first matching row with getValues. update and delete
 * write one instance back and, while logUpdates is true, record the change in DBTagSyncLog under
 * the tag's serverID. The link methods insert or delete tagsAnnotations rows by the tag's local id
 * and, when logging, mark the owning annotation in DBSyncLog with code 1. A tag must be saved with
 * update before it is linked, because links store its database id.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DBTag {
    private final static String TABLE_NAME = "tags";
    private final static String RELATED_TABLE_NAME = "tagsAnnotations";
    private final static String KEY_ANNOTATIONID = "annotationID";
    private final static String KEY_TAGID = "tagID";

    private final static String KEY_ID = "id";
    private final static String KEY_SERVERID = "serverID";
    private final static String KEY_NAME = "tagName";
    private final static String KEY_COLOR = "color";

    /**
     * Projection used by every tags query; getValues looks columns up by name, so their order is
     * free, but every name must stay in the list.
     */
    private final static String[] COLUMNS = {KEY_ID, KEY_SERVERID, KEY_NAME, KEY_COLOR };
    private final static String[] RELATEDCOLUMNS = { KEY_ID, KEY_ANNOTATIONID, KEY_TAGID };

    // instance variables
    private int id;
    private String serverID;
    private String name;
    private int color;
    /**
     * Defaults to true and gates the sync log writes in update, delete, addTagToAnnotation and
     * removeTagFromAnnotation.
     */
    private boolean logUpdates = true;

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every open; a SQLiteException is printed and swallowed,
        // which skips the statements after the one that failed.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_SERVERID + " TEXT, "
                    + KEY_NAME + " TEXT, "
                    + KEY_COLOR + " INTEGER)");
            // Because of this unique index, inserting a second tag with an existing serverID
            // fails, and SQLiteDatabase.insert then returns -1.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tagsNDX1 ON "+ TABLE_NAME + " (" + KEY_SERVERID + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + RELATED_TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_ANNOTATIONID + " INTEGER NOT NULL, "
                    + KEY_TAGID + " INTEGER NOT NULL)");
            // The two indexes make an annotation/tag pair unique and cover lookups from either
            // side.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tagsAnnotationsNDX1 ON " + RELATED_TABLE_NAME + " (" + KEY_ANNOTATIONID + ", " + KEY_TAGID + ")");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tagsAnnotationsNDX2 ON " + RELATED_TABLE_NAME + " (" + KEY_TAGID + ", " + KEY_ANNOTATIONID +")");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops both tables and their indexes, then rebuilds them, so every tag and every link is
     * lost.
     */
    public static void updateTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS tags");
        db.execSQL("DROP INDEX IF EXISTS tagsNDX1");

        db.execSQL("DROP TABLE IF EXISTS tagsAnnotations");
        db.execSQL("DROP INDEX IF EXISTS tagsAnnotationsNDX1");
        db.execSQL("DROP INDEX IF EXISTS tagsAnnotationsNDX2");

        createTable(db);
    }

    /**
     * A new object gets a random serverID and id 0, so its first update inserts a row.
     */
    public DBTag() {
        addNew();
    }

    public static DBTag findTagByID(int id)
    {
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = (SQLiteCursor)db.query(TABLE_NAME, COLUMNS, KEY_ID + " = ?", new String[]{ String.valueOf(id) }, null, null,"id", null);

            if (cursor == null)
                return null;

            // With no match the result is null, not an empty tag.
            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();

            // The constructor's fresh UUID is overwritten by getValues with the stored serverID.
            DBTag tag = new DBTag();
            tag.getValues(cursor);

            return tag;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static DBTag findTagByName(String name)
    {
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            // tagName has no unique index, so several rows may match; only the first row of the
            // result is returned.
            cursor = (SQLiteCursor)db.query(TABLE_NAME, COLUMNS, KEY_NAME + " = ?", new String[]{ name }, null, null,"tagName", null);

            if (cursor == null)
                return null;

            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();

            DBTag tag = new DBTag();
            tag.getValues(cursor);

            return tag;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static DBTag findTagByServerID(String serverID)
    {
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // serverID is unique, so at most one non-null row can match.
            cursor = (SQLiteCursor)db.query(TABLE_NAME, COLUMNS, KEY_SERVERID + " = ?", new String[]{ serverID }, null, null,"serverID", null);

            if (cursor == null)
                return null;

            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();

            DBTag tag = new DBTag();
            tag.getValues(cursor);

            return tag;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static List<DBTag> tagsForAnnotation(int annotationID)
    {
        List<DBTag> tags = new ArrayList<DBTag>();

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // Reads link rows only, then loads each tag with its own findTagByID query, one query
            // per link.
            cursor = (SQLiteCursor)db.query(RELATED_TABLE_NAME, RELATEDCOLUMNS, KEY_ANNOTATIONID + " = ?", new String[]{ String.valueOf(annotationID) }, null, null,"id", null);

            if (cursor == null)
                return tags;

            if (cursor.getCount() == 0) {
                return tags;
            }

            if (cursor.moveToFirst()) {
                do {
                    // A link whose tag row is missing makes findTagByID return null, and that null
                    // is still added to the list.
                    DBTag tag = DBTag.findTagByID(cursor.getInt(cursor.getColumnIndex(KEY_TAGID)));

                    tags.add(tag);
                } while (cursor.moveToNext());
            }

            return tags;
        } catch (Exception e) {
            e.printStackTrace();

            // On any error the tags gathered so far are returned, possibly an empty list.
            return tags;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static void deleteForAnnotationID(int id, boolean logUpdates)
    {
        // id is an int, so the concatenated SQL contains only digits.
        final String query = "DELETE FROM " + RELATED_TABLE_NAME + " where " + KEY_ANNOTATIONID + " = " + String.valueOf(id);

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        // Removes every link of the annotation, whatever tag it points to; this step is not
        // wrapped in the try below, so its errors reach the caller.
        db.execSQL(query);

        if ( logUpdates ) {
            try {
                // The log entry is written only if the annotation row still exists; errors while
                // logging are printed and not rethrown.
                DBAnnotation dbAnnotation = DBAnnotation.findAnnotationByID(id);

                if (dbAnnotation != null)
                    DBSyncLog.updateSyncLogWithCode(dbAnnotation.getServerID(), dbAnnotation.getBookID(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
      this.id = id;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String newServerID) {
        serverID = newServerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int newColor) {
        color = newColor;
    }

    /**
     * Set this to false before update, delete or a link change to skip the sync log writes.
     */
    public void setLogUpdates(boolean newLogUpdates) { logUpdates = newLogUpdates; }
    public boolean getLogUpdates() { return logUpdates; }

    // create or update. generate the ContentValues object of data to insert into the database
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        if (serverID == null)
            values.putNull(KEY_SERVERID);
        else
            values.put(KEY_SERVERID, serverID);

        if (name == null)
            values.putNull(KEY_NAME);
        else
            values.put(KEY_NAME, name);

        values.put(KEY_COLOR, color);

        return values;
    }

    public void getValues(Cursor cursor) {
        try {
            // The cursor must already sit on a row; if a read fails, the error is printed and the
            // fields after it keep their old values.
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            serverID = cursor.getString(cursor.getColumnIndex(KEY_SERVERID));
            name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
            color = cursor.getInt(cursor.getColumnIndex(KEY_COLOR));

        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the object back in the unsaved state: id 0 is the marker update uses to choose an
     * insert over an update.
     */
    public void addNew() {
        id = 0;
        serverID = UUID.randomUUID().toString();
        name = null;
        color = 0;
    }

    public void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {
            db.beginTransactionNonExclusive();

            ContentValues values = setValues();

            boolean inserted = false;

            // For example, a tag built with new DBTag() has id 0, so it is inserted and receives
            // the rowid, such as 5; a later call then updates the row where id = 5.
            if (id == 0) {
                inserted = true;
                // insert returns the new rowid, or -1 when it fails, for example on a duplicate
                // serverID, and that value is stored in id as is.
                id = (int) db.insert(TABLE_NAME, null, values);
            } else {
                db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            }

            // The transaction is marked successful before logging, so if the sync log call throws,
            // endTransaction still commits the tag write while the exception is rethrown.
            db.setTransactionSuccessful();

            if ( logUpdates ) {
                // Code 0 follows an insert and 1 an update, both keyed by serverID.
                if (inserted)
                    DBTagSyncLog.updateSyncLogWithCode(getServerID(), 0);
                else
                    DBTagSyncLog.updateSyncLogWithCode(getServerID(), 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            db.endTransaction();
        }
    }

    public void delete() throws Exception {
        try {
            // Logging with code 2 comes first; if it throws, the row is not deleted.
            if ( logUpdates ) {
                DBTagSyncLog.updateSyncLogWithCode(getServerID(), 2);
            }

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // Removes only the tags row; tagsAnnotations rows that point to this id stay in place.
            db.delete(TABLE_NAME, KEY_ID + " = ?",
                    new String[] { String.valueOf(id) });

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static int getTableCount() {
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // count(*) always yields exactly one row, so moveToFirst followed by getInt(0) reads
            // it directly.
            cursor = (SQLiteCursor)db.rawQuery("select count(*) from " + TABLE_NAME, null);
            cursor.moveToFirst();
            return cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();

            return 0;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // Related Tag/Annotation methods
    public boolean isTagAddedToAnnotation(int annotationID)
    {
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // Matches on this tag's id; an unsaved tag with id 0 matches no rows, because
            // AUTOINCREMENT ids start at 1.
            cursor = (SQLiteCursor)db.query(RELATED_TABLE_NAME, RELATEDCOLUMNS, KEY_ANNOTATIONID + " = ? AND " + KEY_TAGID + " = ?", new String[]{ String.valueOf(annotationID), String.valueOf(this.getId()) }, null, null,"tagID, annotationID", null);

            if (cursor == null)
                return false;

            if (cursor.getCount() == 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // NOTE: Any exception is printed and rethrown, so callers should wrap this in try/catch.
    public void addTagToAnnotation(int annotationID) throws Exception {
        try {
            SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(KEY_ANNOTATIONID, annotationID);
            // Stores the local id, not the serverID, so the tag must already be saved.
            values.put(KEY_TAGID, id);

            // A duplicate pair breaks the unique index; SQLiteDatabase.insert returns -1 instead
            // of throwing, so the logging below still runs.
            database.insert(RELATED_TABLE_NAME, null, values);

            if ( logUpdates ) {
                final DBAnnotation dbAnnotation = DBAnnotation.findAnnotationByID(annotationID);
                // Marks the annotation, not the tag, as changed, using the annotation's serverID
                // and bookID.
                DBSyncLog.updateSyncLogWithCode(dbAnnotation.getServerID(), dbAnnotation.getBookID(), 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // NOTE: Any exception is printed and rethrown, so callers should wrap this in try/catch.
    public void removeTagFromAnnotation(int annotationID) throws Exception {
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // Deleting a pair that does not exist affects zero rows without an error, and the log
            // entry is still written.
            db.delete(RELATED_TABLE_NAME, KEY_ANNOTATIONID + " = ? AND " + KEY_TAGID + " = ?",
                    new String[]{String.valueOf(annotationID), String.valueOf(this.getId())});

            if ( logUpdates ) {
                final DBAnnotation dbAnnotation = DBAnnotation.findAnnotationByID(annotationID);
                DBSyncLog.updateSyncLogWithCode(dbAnnotation.getServerID(), dbAnnotation.getBookID(), 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Removes the tag/annotation link without writing a sync log entry
    public void removeTagFromDeletedBook(int annotationID) {
        // Unlike removeTagFromAnnotation, errors here are printed and not rethrown.
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            db.delete(RELATED_TABLE_NAME, KEY_ANNOTATIONID + " = ? AND " + KEY_TAGID + " = ?",
                    new String[]{String.valueOf(annotationID), String.valueOf(this.getId())});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
