/*
 * Records pending sync actions for quotes (add, edit or delete) as rows of a SQLite table, and
 * maps each row to an instance of this class. Instances are filled by getValues from query results
 * and saved by update, which inserts when id is 0 and otherwise rewrites the matching row. The
 * static methods get the database from the DBSQLiteHelper singleton to create, rebuild, count,
 * list and look up rows. updateSyncLogWithCode combines lookup and save, so repeated changes to
 * one quote reuse the row it finds.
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

public class DBQuoteSyncLog {
    private static final String KEY_ID = "id";
    private static final String KEY_QUOTEID = "quoteID";
    private static final String KEY_DATECREATED = "dateCreated";
    private static final String KEY_SYNCCODE = "syncCode";
    private static final String[] COLUMNS = {KEY_ID, KEY_QUOTEID, KEY_DATECREATED, KEY_SYNCCODE };
    /**
     * Values stored in the syncCode column; addNew sets ADD as the default.
     */
    public static final int SYNCCODE_ADD = 0;
    public static final int SYNCCODE_EDIT = 1;
    public static final int SYNCCODE_DELETE = 2;

    private static final String TABLE_NAME = "quoteSyncLog";

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Starts with id 0, which update treats as "not yet stored", plus the current time and the ADD
     * code.
     */
    public DBQuoteSyncLog() { addNew(); }

    private int id;
    public int getId() { return this.id; }
    public void setId(int id) { this.id = id; }

    private String quoteID;
    public String getQuoteID() { return this.quoteID; }
    public void setQuoteID(String quoteID) { this.quoteID = quoteID; }

    private Date dateCreated;
    public Date getDateCreated() { return this.dateCreated; }
    public void setDateCreated(Date dateCreated) { this.dateCreated = dateCreated; }

    private int syncCode;
    public int getSyncCode() { return this.syncCode; }
    public void setSyncCode(int syncCode) { this.syncCode = syncCode; }

    /**
     * Builds the column map for insert and update. id is left out so SQLite assigns it on insert
     * and the WHERE clause selects the row on update. A null quoteID is written as an explicit
     * null, which the NOT NULL column rejects, so insertOrThrow throws.
     */
    private ContentValues setValues() {
        ContentValues cVal = new ContentValues();
        // A zero-padded, most-significant-first text form sorts in time order, which the
        // dateCreated index and the ordering in allSyncItems depend on.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); // Set the format to sql date time

        if (this.quoteID == null) { cVal.putNull(KEY_QUOTEID); } else { cVal.put(KEY_QUOTEID, this.quoteID); }
        if (this.dateCreated == null) { cVal.putNull(KEY_DATECREATED); } else { cVal.put(KEY_DATECREATED, dateFormat.format(this.dateCreated)); }
        cVal.put(KEY_SYNCCODE, this.syncCode);

        return cVal;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Columns are
     * found by name. Any exception is printed and swallowed, so the fields read before the failure
     * keep their new values and the rest keep their earlier ones.
     */
    private void getValues(Cursor cursor){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); // Set the format to sql date time

        try {
            this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            this.quoteID = cursor.getString(cursor.getColumnIndex(KEY_QUOTEID));
            this.dateCreated = dateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_DATECREATED)));
            this.syncCode = cursor.getInt(cursor.getColumnIndex(KEY_SYNCCODE));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addNew() {
        this.id = 0;
        this.quoteID = null;
        this.dateCreated = new Date();
        this.syncCode = SYNCCODE_ADD;
    }


    /**
     * Exceptions are printed and then rethrown, so the caller still sees the failure.
     */
    public void update() throws Exception {
        ContentValues cVal;
        SQLiteDatabase database;
        try {
            database = DBSQLiteHelper.getInstance().getWritableDatabase();
            cVal = setValues();
            // A new object with id 0 is inserted. If SQLite returns row id 5, id becomes 5, and a
            // later call updates row 5 instead of inserting a duplicate.
            if (this.id == 0) {
                long result = database.insertOrThrow(TABLE_NAME, null, cVal);
                this.id = (int)result;
            } else {
                database.update(TABLE_NAME, cVal, "id = ?", new String[] { String.valueOf(this.id) });
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes by id. With id 0 nothing matches, because AUTOINCREMENT ids start at 1.
     */
    public void delete() throws Exception {
        SQLiteDatabase database;
        try {
            database = DBSQLiteHelper.getInstance().getWritableDatabase();
            database.delete(TABLE_NAME, "id = ?", new String[] { String.valueOf(this.id) });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * IF NOT EXISTS lets this run against an existing database. SQLite errors are printed, not
     * thrown, so a failed create goes unnoticed by the caller.
     */
    public static void createTable(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_QUOTEID + " TEXT NOT NULL, "
                    + KEY_DATECREATED + " DATETIME NOT NULL, "
                    + KEY_SYNCCODE + " TINYINT NOT NULL)");
            // Indexes on quoteID for lookups and on dateCreated for the date-ordered listing.
            database.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX1 ON " + TABLE_NAME + " (" + KEY_QUOTEID + ")");
            database.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX2 ON " + TABLE_NAME + " (" + KEY_DATECREATED + ")");
        } catch (SQLiteException error) {
            error.printStackTrace();
        }
    }

    /**
     * Discards every logged row and rebuilds the schema. Errors from the DROP statements are not
     * caught here and reach the caller.
     */
    public static void updateTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME.toLowerCase());
        database.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME.toLowerCase() + "NDX1");
        database.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME.toLowerCase() + "NDX2");

        createTable(database);
    }

        /**
         * Returns the first row for quoteID in quoteID order, or null when there is no row or on
         * any exception. The cursor is closed in finally on every path.
         */
        public static DBQuoteSyncLog findSyncLogByQuoteID(String quoteID) {
        DBQuoteSyncLog quoteSyncLog = new DBQuoteSyncLog();
        SQLiteCursor cursor = null;
        SQLiteDatabase database;
        try {
            database = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) database.query(TABLE_NAME,
                    COLUMNS,
                    " " + KEY_QUOTEID + " = ? ",
                    new String[] { quoteID },
                    null,
                    null,
                    KEY_QUOTEID,
                    null);
            if (cursor == null) return null;
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();
            quoteSyncLog.getValues(cursor);
            return quoteSyncLog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // Count the sync items in the database
    public static int syncItemsCount() {
        // Returns 0 when the cursor is null or empty, or when the query fails.
        SQLiteCursor cursor = null;
        SQLiteDatabase database;
        try {
            database = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) database.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            if (cursor == null) return 0;
            if (cursor.getCount() == 0) return 0;
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns every row, oldest dateCreated first. The result is never null: on an exception it
     * holds the rows read so far.
     */
    public static List<DBQuoteSyncLog> allSyncItems() {
        List<DBQuoteSyncLog> quotes = new ArrayList<DBQuoteSyncLog>();
        SQLiteCursor cursor = null;
        SQLiteDatabase database;
        try {
            database = DBSQLiteHelper.getInstance().getWritableDatabase();
            cursor = (SQLiteCursor) database.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_DATECREATED, null);
            if (cursor == null) return quotes;
            // moveToFirst is false for an empty cursor, so the loop is skipped and an empty list
            // is returned.
            if (cursor.moveToFirst()) {
                do {
                    DBQuoteSyncLog quoteSyncLog = new DBQuoteSyncLog();
                    quoteSyncLog.getValues(cursor);
                    quotes.add(quoteSyncLog);
                } while (cursor.moveToNext());
            }
            return quotes;
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    return quotes;
    }

    /**
     * Reuses the found row, so a quote logged with ADD and then changed with SYNCCODE_EDIT keeps
     * one row, now with code 1 and the new time. When the lookup finds nothing or fails, a new row
     * is inserted. Exceptions from update reach the caller.
     */
    public static void updateSyncLogWithCode(String quoteID, int syncCodeNum) throws Exception {
        DBQuoteSyncLog quoteSyncLog = DBQuoteSyncLog.findSyncLogByQuoteID(quoteID);
        if (quoteSyncLog == null) { quoteSyncLog = new DBQuoteSyncLog(); }
        quoteSyncLog.setQuoteID(quoteID);
        quoteSyncLog.setDateCreated(new Date());
        quoteSyncLog.setSyncCode(syncCodeNum);
        quoteSyncLog.update();
    }

}
