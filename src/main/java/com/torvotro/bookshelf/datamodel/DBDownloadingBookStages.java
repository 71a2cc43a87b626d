/*
 * Stores and reads one table row per book recording a download stage, with the time it was set, in
 * SQLite. Each instance mirrors one row, and setValues and getValues convert between its fields
 * and table columns. createTable or updateTable must run on the database before any query, and
 * every query and write reaches it through DBSQLiteHelper's shared instance.
 * setCurrentDownloadBookStage and deleteBookStagingData are the entry points: they look up the
 * existing row by book ID, then either insert, update or delete rows for that book in a
 * transaction.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class represents the download book stages table in the database.
 * A class is used so that the info can be more easily accessed when needed.
 */
public class DBDownloadingBookStages {
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "dateSubmit";
    private static final String KEY_BOOKID = "bookID";
    private static final String KEY_STAGE = "stage";

    private static final String TABLE_NAME = "downloadBookStages";

    /**
     * Order matters: findBookByBookID and findBookDownloadObjectByBookID read cursor columns by
     * position (1 = date, 2 = bookID, 3 = stage), so reordering this array breaks them.
     */
    private static final String[] COLUMNS = {
            KEY_ID,
            KEY_DATE,
            KEY_BOOKID,
            KEY_STAGE
    };

    /**
     * Zero in bookID or stage, and null in date, mean "unset"; setValues writes them as NULL.
     */
    private int id;
    private Date date;
    private int bookID;
    private int stage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * addNew resets every field to its unset value, so a fresh instance holds id 0 and would
     * insert a new row.
     */
    public DBDownloadingBookStages() {
        addNew();
    }

    /**
     * SQL errors are printed and swallowed, so a failed create leaves later queries to fail on
     * their own.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
            String CREATE_TABLE =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            KEY_DATE + " DATETIME, " +
                            KEY_BOOKID + " INTEGER, " +
                            KEY_STAGE + " INTEGER" +
                            ")";

            // The bookID index serves the "bookID = ?" lookups used by every find, update and
            // delete here.
            String INDEX1 =
                    "CREATE INDEX IF NOT EXISTS downloadNDX1" +
                            " ON " + TABLE_NAME + " (" + KEY_DATE + ")";

            String INDEX2 =
                    "CREATE INDEX IF NOT EXISTS downloadNDX2" +
                            " ON " + TABLE_NAME + " (" + KEY_BOOKID + ")";


            db.execSQL(CREATE_TABLE);
            db.execSQL(INDEX1);
            db.execSQL(INDEX2);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static void updateTable(SQLiteDatabase db) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        String DROP_INDEX1 = "drop index if exists downloadNDX1";
        String DROP_INDEX2 = "drop index if exists downloadNDX2";

        // Every stored stage row is lost; the table is then rebuilt empty by createTable.
        db.execSQL(DROP_TABLE);
        db.execSQL(DROP_INDEX1);
        db.execSQL(DROP_INDEX2);

        createTable(db);
    }

    private ContentValues setValues() {
        // This uses Locale.ENGLISH, as findBookDownloadObjectByBookID does when parsing.
        // Both must keep the same pattern for stored dates to read back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ContentValues values = new ContentValues();
        if (date == null) {
            values.putNull(KEY_DATE);
        } else {
            values.put(KEY_DATE, sdf.format(date));
        }
        // Example: bookID 0 and stage 2 give a row with bookID NULL and stage 2.
        if (bookID == 0) {
            values.putNull(KEY_BOOKID);
        } else {
            values.put(KEY_BOOKID, bookID);
        }
        if (stage == 0) {
            values.putNull(KEY_STAGE);
        } else {
            values.put(KEY_STAGE, stage);
        }
        return values;

    }

    /**
     * Fills fields from the cursor's current row in a fixed order. If the date is NULL or does not
     * parse, the exception is swallowed and date stays null, while id, bookID and stage are
     * already set.
     */
    private void getValues(Cursor c) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            // Columns are found by name here, unlike the positional reads in the find methods.
            id = c.getInt(c.getColumnIndex(KEY_ID));
            bookID = c.getInt(c.getColumnIndex(KEY_BOOKID));
            stage = c.getInt(c.getColumnIndex(KEY_STAGE));
            date = sdf.parse(c.getString(c.getColumnIndex(KEY_DATE)));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addNew() {
        id = 0;
        bookID = 0;
        date = null;
        stage = 0;
    }

    /**
     * Writes this instance's fields for the given book: inserts when no row for book.getBookID()
     * leads to a DBBook, otherwise updates. Any failure is printed, then rethrown after
     * endTransaction rolls the transaction back, because setTransactionSuccessful was not reached.
     */
    public synchronized void update(DBBook book) throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();

            ContentValues values = setValues();
            // Runs inside the open transaction; this lookup decides between insert and update.
            DBBook b = findBookByBookID(book.getBookID());

            if (b == null) {
                // create a new one
                id = (int) db.insert(TABLE_NAME, null, values);
            } else {
                // update the existing one
                db.update(TABLE_NAME, values, KEY_BOOKID + " = ?", new String[]{String.valueOf(book.getBookID())});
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
     * Deletes every row for the given bookID, not just this instance's row; errors roll back and
     * are rethrown.
     */
    public void deleteExistingData(int bookID) throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();

            db.delete(TABLE_NAME, KEY_BOOKID + " = ?", new String[]{String.valueOf(bookID)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the DBBook for the first stage row matching bookID, or null when none matches or any
     * exception occurs.
     */
    public static DBBook findBookByBookID(int bookID) {
        SQLiteCursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ?", new String[]{String.valueOf(bookID)}, null, null,  KEY_BOOKID, null);

            if (cursor == null) {
                return null;
            } else if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();

            // Column 2 is bookID per COLUMNS, so this asks DBBook for the same ID that was
            // queried.
            return DBBook.findBookByBookID(cursor.getInt(2));

        } catch (Exception e) {
            e.printStackTrace();
        } finally
        {
            if ((cursor != null) && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Builds an instance from the first matching row, ordered by bookID, or returns null when none
     * exists or the query fails. The id field is not copied from the row, so it stays 0.
     */
    public static DBDownloadingBookStages findBookDownloadObjectByBookID(int bookID) {
        SQLiteCursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ?", new String[]{String.valueOf(bookID)}, null, null,  KEY_BOOKID, null);

            if (cursor == null) {
                return null;
            } else if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();

            DBDownloadingBookStages book = new DBDownloadingBookStages();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            try {
                // A NULL or malformed date is printed and leaves the date null; bookID and stage
                // are still filled in.
                book.setDate(sdf.parse(cursor.getString(1)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            book.setBookID(cursor.getInt(2));
            book.setStage(cursor.getInt(3));

            return book;

        } catch (Exception e) {
            e.printStackTrace();
        } finally
        {
            if ((cursor != null) && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Callers must handle null: it is returned for an empty table and on any exception, never an
     * empty list.
     */
    public static List<DBDownloadingBookStages> getAllBookDownloadObjects() {
        SQLiteCursor cursor = null;

        try {
            List<DBDownloadingBookStages> downloadingObjects = new ArrayList<>();

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_BOOKID, null);

            if (cursor == null) {
                return null;
            } else if (cursor.getCount() == 0) {
                return null;
            }

            if(cursor.moveToFirst()) {
                do {
                    DBDownloadingBookStages theseBooks = new DBDownloadingBookStages();
                    // getValues reads the cursor's current row, so each pass gets a distinct row.
                    theseBooks.getValues(cursor);
                    downloadingObjects.add(theseBooks);
                } while (cursor.moveToNext());
            }

            return downloadingObjects;
        } catch (Exception e) {
            e.printStackTrace();
        } finally
        {
            if ((cursor != null) && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }



    /**
     * Example: bookID 42 at stage 3 gives "42 3 " with a trailing space.
     */
    @Override
    public String toString() {
        return getBookID() + " " + getStage() + " " ;
    }

    /**
     * A null book writes nothing. Example: book 42 with newStage 3 reuses the stored row, or a
     * blank one, stamps the current time, sets bookID 42 and stage 3, then update inserts or
     * overwrites rows where bookID = 42. Exceptions from update are printed and not passed on.
     */
    public static void setCurrentDownloadBookStage(DBBook book, int newStage) {
        //get the current stage (if available)
        DBDownloadingBookStages existingStage = book == null ? null : findBookDownloadObjectByBookID((book.getBookID()));

        //if there is no current stage, create one
        if(existingStage==null) {
            existingStage = new DBDownloadingBookStages();
        }

        //update the stage level
        if (book != null) {
            try {
                existingStage.setDate(new Date());
                existingStage.setBookID(book.getBookID());
                existingStage.setStage(newStage);
                existingStage.update(book);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * book must not be null, because its ID is read before any check. Nothing is deleted unless a
     * row for that book can be read back first.
     */
    public static void deleteBookStagingData(DBBook book) {
        //get the current stage (if available)
        DBDownloadingBookStages existingStage = findBookDownloadObjectByBookID((book.getBookID()));

        //delete the old object if one exists
        if(existingStage != null) {
            try {
                existingStage.deleteExistingData(existingStage.getBookID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Exposes the table name, which is otherwise private, to code outside this class.
     */
    public static String getTableName() {
        return TABLE_NAME;
    }
}
