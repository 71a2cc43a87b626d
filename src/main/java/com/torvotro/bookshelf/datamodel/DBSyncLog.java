/*
 * Keeps a SQLite table of pending sync entries. Each row holds an annotation ID, a book ID, a
 * creation time and an add, edit or delete code. An instance is filled from a cursor by getValues
 * and saved by update, which inserts when id is 0 and otherwise rewrites the row with that id.
 * Static helpers reach the database through DBSQLiteHelper's shared instance to find, count, list
 * and clear entries. updateSyncLogWithCode reuses the row found for an annotation, or starts a new
 * one, then stamps the current time and saves.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DBSyncLog {

    /**
     * Values stored in the syncCode column; a new instance starts with SYNCCODE_ADD.
     */
    public final static int SYNCCODE_ADD = 0;
    public final static int SYNCCODE_EDIT = 1;
    public final static int SYNCCODE_DELETE = 2;

    private static final String TABLE_NAME = "synclog";
    private static final String KEY_ID = "id";
    private static final String KEY_ANNOTATIONID = "annotationID";
    private static final String KEY_BOOKID = "bookID";
    private static final String KEY_DATECREATED = "dateCreated";
    private static final String KEY_SYNCCODE = "syncCode";
    private static final String[] COLUMNS = {
            KEY_ID,
            KEY_ANNOTATIONID,
            KEY_BOOKID,
            KEY_DATECREATED,
            KEY_SYNCCODE
    };

    /**
     * Creates the table, plus one index on annotationID for lookups and one on dateCreated for the
     * ordered listing; an SQLiteException is printed and not rethrown.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_ANNOTATIONID + " TEXT NOT NULL, " +
                    KEY_BOOKID + " INT NOT NULL, " +
                    KEY_DATECREATED + " DATETIME NOT NULL, " +
                    KEY_SYNCCODE + " TINYINT NOT NULL)";
            db.execSQL(CREATE_TABLE);
            // The index name is the table name with a suffix appended, giving "synclogNDX1".
            db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX1 ON " + TABLE_NAME + " (" + KEY_ANNOTATIONID + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX2 ON " + TABLE_NAME + " (" + KEY_DATECREATED + ")");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the table and recreates it empty, so every logged entry is lost.
     */
    public static void updateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX1");
        db.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX2");
        createTable(db);
    }

    /**
     * An id of 0 marks an entry that has not been stored yet; update() relies on this to choose
     * between insert and update.
     */
    private int id;
    private String annotationID;
    private int bookID;
    private Date dateCreated;
    private int syncCode;

    public DBSyncLog() {
        addNew();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAnnotationID() {
        return annotationID;
    }

    public void setAnnotationID(String annotationID) {
        this.annotationID = annotationID;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getSyncCode() {
        return syncCode;
    }

    public void setSyncCode(int syncCode) {
        this.syncCode = syncCode;
    }

    /**
     * The id is left out so the database assigns it on insert. A null annotationID or date is
     * written as NULL, which the NOT NULL columns refuse.
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        // This pattern must match the one in getValues. Its fixed-width fields make text order
        // follow time order, which the dateCreated sort depends on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        if (annotationID == null)
            values.putNull(KEY_ANNOTATIONID);
        else
            values.put(KEY_ANNOTATIONID, annotationID);
        values.put(KEY_BOOKID, bookID);
        if (dateCreated == null)
            values.putNull(KEY_DATECREATED);
        else
            values.put(KEY_DATECREATED, sdf.format(dateCreated));
        values.put(KEY_SYNCCODE, syncCode);

        return values;
    }

    /**
     * Copies the cursor's current row into the fields. Any failure, such as a date that does not
     * parse, is printed, and the fields not yet reached keep their earlier values.
     */
    private void getValues(Cursor c) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            id = c.getInt(c.getColumnIndex(KEY_ID));
            annotationID = c.getString(c.getColumnIndex(KEY_ANNOTATIONID));
            bookID = c.getInt(c.getColumnIndex(KEY_BOOKID));
            dateCreated = sdf.parse(c.getString(c.getColumnIndex(KEY_DATECREATED)));
            syncCode = c.getInt(c.getColumnIndex(KEY_SYNCCODE));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets to an unsaved entry stamped with the current time and the add code.
     */
    public void addNew() {
        id = 0;
        annotationID = null;
        bookID = 0;
        dateCreated = new Date();
        syncCode = SYNCCODE_ADD;
    }

    /**
     * insertOrThrow returns the new row id as a long, which is narrowed to int and kept so later
     * calls update the same row.
     */
    public void update() {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        ContentValues values = setValues();
        if (id == 0)
            id = (int) db.insertOrThrow(TABLE_NAME, null, values);
        else
            db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Returns null when no row matches or any exception occurs. If several rows share the
     * annotation ID, only the first one returned is used. The cursor is closed in finally on every
     * path.
     */
    public static DBSyncLog findSyncLogByAnnotationID(String annotationID) {
        SQLiteCursor c = null;
        try {
            DBSyncLog syncLog = new DBSyncLog();

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            c = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_ANNOTATIONID + " = ? ", new String[] { annotationID }, null, null, KEY_ANNOTATIONID, null);

            if (c == null)
                return null;

            if (c.getCount() == 0)
                return null;

            c.moveToFirst();
            syncLog.getValues(c);

            return syncLog;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && (!c.isClosed())) {
                c.close();
            }
        }
        return null;
    }

    /**
     * COUNT(*) yields a single row. Its value is returned, or 0 on any failure.
     */
    public static int syncItemsCount() {
        SQLiteCursor c = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            c = (SQLiteCursor) db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

            if (c == null)
                return 0;

            if (c.getCount() == 0)
                return 0;

            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && (!c.isClosed())) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Entries come back oldest first by dateCreated. If the query fails the list is empty, and if
     * a failure comes partway through, the entries read so far are returned.
     */
    public static List<DBSyncLog> allSyncItems() {
        SQLiteCursor c = null;
        List<DBSyncLog> syncLogs = new ArrayList<DBSyncLog>();
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            c = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_DATECREATED, null);

            if (c == null)
                return syncLogs;

            if (c.moveToFirst()) {
                do {
                    DBSyncLog syncLog = new DBSyncLog();
                    syncLog.getValues(c);
                    syncLogs.add(syncLog);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && (!c.isClosed())) {
                c.close();
            }
        }
        return syncLogs;
    }

    /**
     * Empties the table but keeps it and its indexes.
     */
    public static void removeAllSyncLogEntries() {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        String sql = "DELETE FROM " + TABLE_NAME;
        db.execSQL(sql);
    }

    /**
     * For example, if annotation "a" already has an add entry and this is called with
     * SYNCCODE_EDIT, the same row keeps its id, gets the edit code and is re-stamped with the
     * current time.
     */
    public static void updateSyncLogWithCode(String annotationID, int bookID, int syncCode) {
        DBSyncLog syncLog = DBSyncLog.findSyncLogByAnnotationID(annotationID);
        if (syncLog == null)
            syncLog = new DBSyncLog();
        syncLog.setAnnotationID(annotationID);
        syncLog.setBookID(bookID);
        syncLog.setDateCreated(new Date());
        syncLog.setSyncCode(syncCode);
        syncLog.update();
    }

    /**
     * Exposes the table name to other code.
     */
    public static String getTableName() {
        return TABLE_NAME;
    }
}
