package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row links one study plan to one book. The id column is the only key, so the same pair can
 * be stored more than once.
 */
public final class DBLinkStudyPlanToEBook {
    private static final String KEY_ID = "id";
    private static final String KEY_STUDY_PLAN_ID = "studyPlanId";
    private static final String KEY_BOOK_ID = "bookId";

    private static final String TABLE_LINK_STUDY_PLAN_TO_EBOOK = "linkStudyPlanToEBook";

    public static String getTableName() {
        return TABLE_LINK_STUDY_PLAN_TO_EBOOK;
    }

    private static final String[] COLUMNS = {KEY_ID, KEY_STUDY_PLAN_ID, KEY_BOOK_ID};

    private int id;     // 1
    private String studyPlanId;  // 2
    private int bookId;    // 3

    public DBLinkStudyPlanToEBook() {
        // An id of 0 marks a link not yet stored, and update() inserts such a link instead of
        // updating it.
        this.addNew();
    }

    public DBLinkStudyPlanToEBook(final String studyPlanId, final int bookId) {
        this.studyPlanId = studyPlanId;
        this.bookId = bookId;
    }

    /**
     * CREATE TABLE has no IF NOT EXISTS, so this fails if the table already exists. updateTable
     * drops the table before calling it.
     */
    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE_STRING = "CREATE TABLE " + TABLE_LINK_STUDY_PLAN_TO_EBOOK + " (" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_STUDY_PLAN_ID + " TEXT, " +
                KEY_BOOK_ID + " INTEGER" +
                ")";
        db.execSQL(CREATE_TABLE_STRING);

        // Index names are the table name plus a suffix, such as "linkStudyPlanToEBookNDX1". The
        // DROP INDEX statements in updateTable must build the same names.
        String CREATE_NDX1_STRING = "CREATE INDEX IF NOT EXISTS " +
                TABLE_LINK_STUDY_PLAN_TO_EBOOK + "NDX1" + " ON " + TABLE_LINK_STUDY_PLAN_TO_EBOOK + " (" + KEY_STUDY_PLAN_ID + " ASC)";
        db.execSQL(CREATE_NDX1_STRING);

        String CREATE_NDX2_STRING = "CREATE INDEX IF NOT EXISTS " +
                TABLE_LINK_STUDY_PLAN_TO_EBOOK + "NDX2" + " ON " + TABLE_LINK_STUDY_PLAN_TO_EBOOK + " (" + KEY_BOOK_ID + " ASC)";
        db.execSQL(CREATE_NDX2_STRING);
    }

    /**
     * Dropping the table deletes every stored link. Dropping a table in SQLite also drops its
     * indexes, so the IF EXISTS clauses below keep the index drops harmless.
     */
    public static void updateTable(SQLiteDatabase db) {
        String DROP_TABLE_STRING = "DROP TABLE IF EXISTS " + TABLE_LINK_STUDY_PLAN_TO_EBOOK;
        db.execSQL(DROP_TABLE_STRING);
        String DROP_NDX1_STR = "DROP INDEX IF EXISTS " + TABLE_LINK_STUDY_PLAN_TO_EBOOK + "NDX1";
        db.execSQL(DROP_NDX1_STR);
        String DROP_NDX2_STR = "DROP INDEX IF EXISTS " + TABLE_LINK_STUDY_PLAN_TO_EBOOK + "NDX2";
        db.execSQL(DROP_NDX2_STR);
        createTable(db);
    }

    /**
     * Returns the new row id, or -1 if the insert fails. The id of the object passed in is not
     * changed.
     */
    public static long insertLink(final DBLinkStudyPlanToEBook sp) {
        ContentValues values = sp.setValues();
        DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert(TABLE_LINK_STUDY_PLAN_TO_EBOOK, null, values);
    }

    public static int deleteLink(final int _id) {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        // Returns the number of rows removed, or 0 when no database is available.
        return db != null ? db.delete(TABLE_LINK_STUDY_PLAN_TO_EBOOK, KEY_ID + "=?",
                new String[]{String.valueOf(_id)}) : 0;
    }

    public synchronized void update() throws Exception {
        DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // A non-exclusive transaction still lets other connections read while this one writes.
            // If an exception is thrown, endTransaction in the finally block rolls back, because
            // setTransactionSuccessful was never reached.
            db.beginTransactionNonExclusive();
            ContentValues values = this.setValues();
            if (this.id == 0) {
                // The row id is cast to int. A failed insert returns -1, and that value would be
                // stored as the id.
                this.id = (int) db.insert(TABLE_LINK_STUDY_PLAN_TO_EBOOK, null, values);
            } else {
                db.update(TABLE_LINK_STUDY_PLAN_TO_EBOOK, values, KEY_ID + " = ?", new String[]{String.valueOf(this.id)});
            }
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Return an array of DBStudyPlan objects that have bookId as the link, and
     * have planType the given planType.
     *
     * @param bookId         id for a single book
     * @param planType       value for StudyPlan planType
     * @return array of DBStudyPlan objects, or null if none were found
     */

    public static List<DBStudyPlan> findStudyPlansByTypeForBookId(final int bookId, final int planType) {
        // Returns null when no link rows exist or no linked plan is found. Returns an empty list
        // when plans are found but none has the requested planType.
        List<DBStudyPlan> aStudyPlans = new ArrayList<>();

        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_STUDY_PLAN_TO_EBOOK, // a. table
                            COLUMNS, // b. column names
                            " bookId = ?", // c. selections
                            new String[]{String.valueOf(bookId)}, // d. selections args
                            null, // e. group by
                            null, // f. have
                            KEY_BOOK_ID, // g. order by
                            null); // h. limit

            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    return null;
                }
                // loop through the links to get the studyPlans
                if (cursor.moveToFirst()) {
                    do {
                        DBLinkStudyPlanToEBook link = new DBLinkStudyPlanToEBook();
                        link.getValues(cursor);
                        // Each link costs one more lookup. Links whose plan cannot be found are
                        // skipped.
                        DBStudyPlan sp = DBStudyPlan.findStudyPlanByStudyPlanId(link.getStudyPlanId());
                        if (sp != null) {
                            aStudyPlans.add(sp);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (final Exception e) {
            // An exception here is only logged, so the caller gets whatever plans were collected
            // before it happened.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (aStudyPlans.isEmpty()) {
            return null;
        } else {
            List<DBStudyPlan> returnValue = new ArrayList<>();
            // The planType filter is applied in memory after every linked plan has been loaded.
            for (DBStudyPlan sp : aStudyPlans) {
                if (sp != null) {
                    if (sp.getPlanType() == planType) {
                        returnValue.add(sp);
                    }
                }
            }
            return returnValue;
        }
    }

    /**
     * Return an array of DBStudyPlan objects that have bookId as the link
     *
     * @param bookId -- id of the book to find studyPlans for
     * @return array of {@link DBStudyPlan} objects, or null if there are no links
     */

    public static List<DBStudyPlan> findStudyPlansForBookId(final int bookId) {
        // Returns null when the cursor is null or there are no link rows. Returns an empty list
        // when links exist but none of their plans is found, or when an exception occurs before
        // any plan is added.
        List<DBStudyPlan> aStudyPlans = new ArrayList<>();

        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_STUDY_PLAN_TO_EBOOK, // a. table
                            COLUMNS, // b. column names
                            " bookId = ?", // c. selections
                            new String[]{String.valueOf(bookId)}, // d. selections args
                            null, // e. group by
                            null, // f. have
                            KEY_BOOK_ID, // g. order by
                            null); // h. limit

            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            // loop through the links to get the studyPlans
            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToEBook link = new DBLinkStudyPlanToEBook();
                    link.getValues(cursor);
                    DBStudyPlan sp = DBStudyPlan.findStudyPlanByStudyPlanId(link.getStudyPlanId());
                    if (sp != null) {
                        aStudyPlans.add(sp);
                    }
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return aStudyPlans;
    }

    /**
     * Return an array of DBBook objects that have studyPlanId as the link
     *
     * @param studyPlanId -- id of the studyPlan to find books for
     * @return array of {@link DBBook} objects, or null if there are no links
     */

    public static List<DBBook> findBooksForStudyPlanId(final String studyPlanId) {
        List<DBBook> aBooks = new ArrayList<>();

        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_STUDY_PLAN_TO_EBOOK, // a. table
                            COLUMNS, // b. column names
                            " studyPlanId = ?", // c. selections
                            new String[]{String.valueOf(studyPlanId)}, // d. selections args
                            null, // e. group by
                            null, // f. have
                            KEY_BOOK_ID, // g. order by
                            null); // h. limit

            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            // loop through the links to get the books
            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToEBook link = new DBLinkStudyPlanToEBook();
                    link.getValues(cursor);
                    // Each lookup result is added exactly as returned. Unlike the study plan
                    // queries, nothing is filtered out here.
                    aBooks.add(DBBook.findBookByBookID(link.getBookId()));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return aBooks;
    }

    /**
     * Return an array of DBLinkStudyPlanToEBook objects that have studyPlanId as the link
     *
     * @param studyPlanId -- id of the studyPlan to find books for
     * @return array of {@link DBLinkStudyPlanToEBook} objects, or null if there are no links
     */
    public static List<DBLinkStudyPlanToEBook> findLinksToBooksForStudyPlanId(final String studyPlanId) {
        List<DBLinkStudyPlanToEBook> aLinks = new ArrayList<>();

        SQLiteCursor cursor = null;
        try {
            // The same null-to-"null" conversion applies to studyPlanId here.
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_STUDY_PLAN_TO_EBOOK, // a. table
                            COLUMNS, // b. column names
                            " studyPlanId = ?", // c. selections
                            new String[]{String.valueOf(studyPlanId)}, // d. selections args
                            null, // e. group by
                            null, // f. have
                            KEY_BOOK_ID, // g. order by
                            null); // h. limit

            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            // collect all the links
            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToEBook link = new DBLinkStudyPlanToEBook();
                    link.getValues(cursor);
                    aLinks.add(link);
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return aLinks;
    }

    private void addNew() {
        this.id = 0;
        this.studyPlanId = null;
        this.bookId = 0;
    }

    /**
     * Every query in this class selects all of COLUMNS, so each index lookup finds its column. If
     * a read fails, the error is logged and the fields read before it keep their new values.
     */
    private void getValues(SQLiteCursor cursor) {
        try {
            this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));

            this.studyPlanId = cursor.getString(cursor.getColumnIndex(KEY_STUDY_PLAN_ID));

            this.bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is left out so that SQLite assigns it on insert, and an update never rewrites the
     * key.
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();

        if (this.studyPlanId == null) {
            values.putNull(KEY_STUDY_PLAN_ID);
        } else {
            values.put(KEY_STUDY_PLAN_ID, this.studyPlanId);
        }

        values.put(KEY_BOOK_ID, this.bookId);

        return values;
    }

    public int getId() {
        return id;
    }

    public String getStudyPlanId() {
        return studyPlanId;
    }

    public int getBookId() {
        return bookId;
    }

    /**
     * Get the books and studyPlans which are associated
     *
     * @return Those books, and the corresponding studyPlans
     */

    public static List<DBLinkStudyPlanToEBook> getAllBooksWithStudyPlans() {
        // This query has no filter and no order. It returns an empty list, never null, when the
        // table is empty.
        List<DBLinkStudyPlanToEBook> aLinks = new ArrayList<>();

        // Get the data
        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_STUDY_PLAN_TO_EBOOK, // a. table
                            COLUMNS, // b. column names
                            null, // c. selections
                            null, // d. selections args
                            null, // e. group by
                            null, // f. have
                            null, // g. order by
                            null); // h. limit

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBLinkStudyPlanToEBook link = new DBLinkStudyPlanToEBook();
                        link.getValues(cursor);
                        aLinks.add(link);
                    } while (cursor.moveToNext());
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return aLinks;
    }
}
