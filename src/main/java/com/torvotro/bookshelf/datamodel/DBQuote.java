/*
 * Maps rows of the SQLite quote table to objects and back, and holds the static queries that read,
 * count, search and purge them. Every read path builds a DBQuote with the defaults from addNew and
 * then overwrites them from the current cursor row through getValues, while writes go through
 * setValues, which turns the fields into ContentValues without the row id. The schema methods and
 * insertQuote's insert use a database handed in, while the other queries and update get one from
 * the DBSQLiteHelper singleton. Deletion is soft: rows carry a deleted flag that most queries
 * exclude, and removeDeletedQuotes later removes flagged rows for good. Publish dates are stored
 * as yyyy-MM-dd text, so date filters compare strings.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This is a data access object for individual quotes, no relationship
 * is managed from this class.
 *
 * You can query quotes by Date, QuoteId, and SourceId
 */
public class DBQuote {

    /**
     * Row id from the AUTOINCREMENT key; 0 marks an object not yet stored, which update() uses to
     * choose insert over update.
     */
    private int id;
    /**
     * Held as text though the column is declared INTEGER; SQLite's type affinity stores
     * numeric-looking text as an integer and getString hands it back as text. The unique index
     * QuotesNDX2 allows only one row per value.
     */
    private String quoteId;
    private boolean favorite;
    private String locale;
    /**
     * Only the day survives a round trip, since setValues writes it as yyyy-MM-dd and getValues
     * parses it back as midnight in the default time zone.
     */
    private Date publishDate;
    private int serverQuoteId;
    private String sourceImageURL;
    private String sourceURL;
    private String quoteText;
    private int sourceId;
    private boolean userAdded;
    /**
     * Soft-delete flag, stored in the deleted column added by upgradeToVersionSix;
     * removeDeletedQuotes purges rows where it is 1.
     */
    private boolean isDeleted;

    private static final String TABLE_QUOTE = "quote";

    //Date format for publish date column
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    // Quote Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_QUOTE_ID = "quoteId";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_PUBLISH_DATE = "publishDate";
    private static final String KEY_SERVER_QUOTE_ID = "serverQuoteId";
    private static final String KEY_SOURCE_IMAGE_URL = "sourceImageUrl";
    private static final String KEY_SOURCE_URL = "sourceURL";
    private static final String KEY_QUOTE_TEXT = "quoteText";
    private static final String KEY_SOURCE_ID = "sourceId";
    private static final String KEY_USER_ADDED = "userAdded";
    private static final String KEY_DELETED = "deleted";

    public static String getTableName() {
        return TABLE_QUOTE;
    }

    /**
     * Joins COLUMNS in array order with ", " and no trailing separator, giving "id, quoteId,
     * favorite, ..., deleted" for the twelve names; the multi-word searches splice this into their
     * SELECT list.
     */
    public static String allTableColumns() {
        StringBuilder columns = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; ++i) {
            // The last name gets no separator so the list ends cleanly before " FROM".
            if (i == (COLUMNS.length - 1)) {
                columns.append(COLUMNS[i]);
            } else {
                columns.append(COLUMNS[i]).append(", ");
            }
        }
        return columns.toString();
    }

    /**
     * Select list for the query() calls; getValues looks columns up by name, so the order here
     * only affects the output of allTableColumns.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_QUOTE_ID,
            KEY_FAVORITE, KEY_LOCALE, KEY_PUBLISH_DATE,
            KEY_SERVER_QUOTE_ID, KEY_SOURCE_IMAGE_URL,
            KEY_SOURCE_URL, KEY_QUOTE_TEXT, KEY_SOURCE_ID, KEY_USER_ADDED, KEY_DELETED
    };


    /**
     * Starts from the addNew defaults, with id 0, so a following update() inserts a new row.
     */
    public DBQuote() {
        addNew();
    }

    /**
     * Reads the row the cursor currently points at; the cursor must already be positioned, because
     * getValues does not move it. A failed read is only logged, leaving later fields at their
     * defaults.
     */
    public DBQuote(Cursor c) {
        addNew();
        getValues(c);
    }

    /**
     * Booleans are TINYINT 0/1 and publishDate is declared DATETIME, but setValues writes the date
     * as yyyy-MM-dd text.
     */
    public static void createTable(SQLiteDatabase db) {
        String create = "CREATE TABLE " + TABLE_QUOTE + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_QUOTE_ID + " INTEGER, "
                + KEY_FAVORITE + " TINYINT, "
                + KEY_LOCALE + " TEXT, "
                + KEY_PUBLISH_DATE + " DATETIME, "
                + KEY_SERVER_QUOTE_ID + " INTEGER, "
                + KEY_SOURCE_IMAGE_URL + " TEXT, "
                + KEY_SOURCE_URL + " TEXT, "
                + KEY_QUOTE_TEXT + " TEXT, "
                + KEY_SOURCE_ID + " INTEGER,"
                + KEY_USER_ADDED + " TINYINT, "
                + KEY_DELETED + " TINYINT)";

        db.execSQL(create);

        String index1 = "CREATE INDEX IF NOT EXISTS QuotesNDX1 ON quote (locale ASC, publishDate ASC)";
        db.execSQL(index1);
        // Unique on quoteId: a second row with the same quoteId fails to insert, and because
        // addNew sets quoteId to the empty string, two quotes saved without one collide.
        // insertQuote looks the id up first and updates the match instead of inserting.
        String index2 = "CREATE UNIQUE INDEX IF NOT EXISTS QuotesNDX2 ON quote (quoteId ASC)";
        db.execSQL(index2);
        String index3 = "CREATE INDEX IF NOT EXISTS QuotesNDX3 ON quote (serverQuoteId ASC)";
        db.execSQL(index3);
        String index4 = "CREATE INDEX IF NOT EXISTS QuotesNDX4 ON quote (sourceId ASC)";
        db.execSQL(index4);
    }

    /**
     * Rebuilds from scratch: dropping the table discards every stored quote before createTable
     * runs again.
     */
    public static void updateTable(SQLiteDatabase db) {
        String drop = "DROP TABLE IF EXISTS quote";
        db.execSQL(drop);

        // SQLite drops a table's indexes along with the table, so these usually find nothing; IF
        // EXISTS keeps them from failing.
        String drop1 = "DROP INDEX IF EXISTS QuotesNDX1";
        db.execSQL(drop1);
        String drop2 = "DROP INDEX IF EXISTS QuotesNDX2";
        db.execSQL(drop2);
        String drop3 = "DROP INDEX IF EXISTS QuotesNDX3";
        db.execSQL(drop3);
        String drop4 = "DROP INDEX IF EXISTS QuotesNDX4";
        db.execSQL(drop4);

        createTable(db);
    }

    /**
     * Saves this object: inserts when id is 0 and keeps the new row id, otherwise rewrites every
     * column of the row with this id. Runs in its own non-exclusive transaction, and any exception
     * is logged and rethrown so callers see the failure. Synchronized only on this instance.
     */
    public synchronized void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();

            ContentValues values = setValues();

            if (id == 0) {
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails (for
                // example on a duplicate quoteId), and that value is stored as id.
                this.id = (int) (db.insert(TABLE_QUOTE, null, values));
            } else {
                db.update(TABLE_QUOTE, values, KEY_ID + " = ?",
                        new String[]{String.valueOf(id)});
            }
            // Without this mark endTransaction rolls the write back, which is what happens on the
            // exception path.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the deleted column to databases created before it existed, defaulting to 0 so every
     * existing row counts as not deleted. Running it again does nothing, because the column check
     * then finds the column.
     */
    public static void upgradeToVersionSix(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM quote", null);
            // A SELECT * cursor exposes the current column set even on an empty table;
            // getColumnIndex returns -1 when deleted is missing.
            if (cursor.getColumnIndex(KEY_DELETED) < 0) {
                //Let's add that column
                String alter = "ALTER TABLE quote ADD COLUMN deleted INTEGER DEFAULT '0'";
                db.execSQL(alter);
            }
        } catch (Exception e) {
            // Failures are only logged, so the upgrade goes on without the column.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Upserts by quoteId and returns the row id. When a row with that quoteId already exists it is
     * saved through update(), which uses the helper's database in its own transaction rather than
     * db; otherwise quote is inserted into db as given, and a failed insert returns -1.
     */
    public static int insertQuote(DBQuote quote, SQLiteDatabase db) {
        int quoteId = 0;
        // The lookup ignores the deleted flag, so a soft-deleted row with the same quoteId is also
        // matched and reused.
        DBQuote q = findQuoteById(quote.getQuoteId());
        if (q != null) {
            // The favorite flag is always copied from the incoming quote; the fields below are
            // copied only when the stored row is user-added, so other stored rows keep their
            // content.
            q.setFavorite(quote.isFavorite());
            if (q.isUserAdded()) {
                q.setLocale(quote.getLocale());
                q.setPublishDate(quote.getPublishDate());
                q.setQuoteText(quote.getQuoteText());
                q.setQuoteId(quote.getQuoteId());
                q.setServerQuoteId(quote.getServerQuoteId());
                q.setSourceId(quote.getSourceId());
                q.setSourceImageURL(quote.getSourceImageURL());
                q.setUserAdded(quote.isUserAdded());
            }

            // A failed update is only logged; the existing row id is still returned.
            try {
                q.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            quoteId = q.getId();
        } else {
            long rowid = db.insert(TABLE_QUOTE, null, quote.setValues());
            quoteId = (int) rowid;
        }

        return quoteId;
    }

    /**
     * Returns the first non-deleted quote whose stored publish day equals the day of date in the
     * default time zone, or null when none matches or the query fails. Any moment during a day
     * formats to that day's yyyy-MM-dd string, which must equal the stored text exactly.
     */
    public static DBQuote findQuoteByDate(Date date) {
        Cursor cursor = null;
        DBQuote quote = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            String dateStr = sdf.format(date);
            // The date is bound as an argument; the deleted filter is literal SQL.
            String whereClause = " " + KEY_PUBLISH_DATE + " = ?" +
                    " AND " + KEY_DELETED + " == " + 0 + " ";
            String selectionArgs[] = {dateStr};
            String groupBy = null;
            String having = null;
            String orderBy = KEY_PUBLISH_DATE;
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_QUOTE,
                    COLUMNS,
                    whereClause,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    null);
            // The finally block still closes the cursor on these early returns.
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();

            quote = new DBQuote();
            quote.getValues(cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return quote;
    }

    /**
     * Groups visible quotes of one source into a map keyed 0 for all, 1 for favorites and 2 for
     * user-added; a quote in both sublists is the same object. Returns null when the query yields
     * no rows; on a query error the map comes back with whatever lists were filled.
     */
    public static HashMap<Integer, List<DBQuote>> findQuotesBySourceId(int sourceId) {
        HashMap<Integer, List<DBQuote>> quotes = new HashMap<>();
        List<DBQuote> allQuotes = new ArrayList<DBQuote>();
        List<DBQuote> favoriteQuotes = new ArrayList<DBQuote>();
        List<DBQuote> userAddedQuotes = new ArrayList<DBQuote>();

        SQLiteCursor cursor = null;

        // Visible means not deleted and either published on or before today, compared as
        // yyyy-MM-dd strings, or user-added with no publish date. Zero-padded year-month-day
        // strings sort in calendar order, so quotes dated after today stay hidden until their day;
        // today is taken from the clock at each call.
        String whereClause = "sourceId = '" + sourceId + "'" +
                "AND " + KEY_DELETED + " == " + 0 + " " +
                "AND (" + TABLE_QUOTE + "." + KEY_PUBLISH_DATE + " <= " + "'" + new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()) + "'" +
                 " OR (" + TABLE_QUOTE + "." + KEY_PUBLISH_DATE + " is null AND " + TABLE_QUOTE + "." + KEY_USER_ADDED + " == " + 1 + ")" +
                 ")";
        String groupBy = null;
        String having = null;
        String orderBy = KEY_SOURCE_ID;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_QUOTE,
                    COLUMNS,
                    whereClause,
                    null,
                    groupBy,
                    having,
                    orderBy);

            // These returns hand null to the caller; the map the finally block fills is discarded
            // then.
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }

            // Each row gets its own DBQuote, since getValues fills the object in place.
            if (cursor.moveToFirst()) {
                do {
                    DBQuote q = new DBQuote();
                    q.getValues(cursor);
                    allQuotes.add(q);
                    if (q.isFavorite()) {
                        favoriteQuotes.add(q);
                    }
                    if (q.isUserAdded()) {
                        userAddedQuotes.add(q);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both branches put the same three lists; the else branch only adds closing the
            // cursor.
            if (cursor == null || cursor.isClosed()) {
                quotes.put(0, allQuotes);
                quotes.put(1, favoriteQuotes);
                quotes.put(2, userAddedQuotes);
            } else {
                cursor.close();
                quotes.put(0, allQuotes);
                quotes.put(1, favoriteQuotes);
                quotes.put(2, userAddedQuotes);
            }
        }
        return quotes;

    }
    /**
     * Looks up the row with this quoteId whatever its deleted flag; the unique index allows at
     * most one. Returns null when none exists or the query fails.
     */
    public static DBQuote findQuoteById(String quoteId) {
        Cursor cursor = null;
        DBQuote quote = null;

        try {
            String whereClause = " " + KEY_QUOTE_ID + " = ?";
            String selectionArgs[] = {quoteId};
            String groupBy = null;
            String having = null;
            String orderBy = KEY_QUOTE_ID;
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_QUOTE,
                    COLUMNS,
                    whereClause,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    null);
            if (cursor == null) {
                return null;
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();

            quote = new DBQuote();
            quote.getValues(cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return quote;
    }
    /**
     * Substring search: returns non-deleted quotes whose text contains text, as an empty list
     * rather than null when nothing matches or the query fails. SQLite's LIKE ignores ASCII case
     * by default, and % or _ inside text act as wildcards. A null text becomes the pattern %null%
     * through string concatenation.
     */
    public static List<DBQuote> findQuoteByText(String text) {
        List<DBQuote> quotes = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            String whereClause = KEY_DELETED + " == " + 0 + " AND "
                    + KEY_QUOTE_TEXT + " LIKE ?";
            String selectionArgs[] = {"%"+text+"%"};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = (SQLiteCursor)db.query(TABLE_QUOTE,
                    COLUMNS,
                    whereClause,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    null);
            if (cursor == null) {
                return quotes;
            }
            if (cursor.getCount() == 0) {
                return quotes;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBQuote q = new DBQuote();
                    q.getValues(cursor);
                    quotes.add(q);
                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return quotes;
    }

    /**
     * Counts every row, deleted ones included; 0 when the query fails.
     */
    public static int findQuotesCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            String query = "SELECT count(*) FROM quote";
            cursor = db.rawQuery(query, null);

            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() == 0) {
                return 0;
            }
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;


    }

    /**
     * Picks one non-deleted quote published strictly before today, in random order; a null publish
     * date never satisfies the comparison, so undated quotes are never picked. Returns null when
     * none qualifies.
     */
    public static DBQuote getRandomQuote() {
        return getQueryPerDate(Calendar.getInstance().getTime(),
                "<",
                "RANDOM()");
    }

    public int getId() {
        return id;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public int getServerQuoteId() {
        return serverQuoteId;
    }

    public void setServerQuoteId(int serverQuoteId) {
        this.serverQuoteId = serverQuoteId;
    }

    public String getSourceImageURL() {
        return sourceImageURL;
    }

    public void setSourceImageURL(String sourceImageURL) {
        this.sourceImageURL = sourceImageURL;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getQuoteText() {
        return quoteText;
    }

    public void setQuoteText(String quoteText) {
        this.quoteText = quoteText;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isUserAdded() {
        return userAdded;
    }

    public void setUserAdded(boolean userAdded) {
        this.userAdded = userAdded;
    }

    public boolean isDeleted() { return this.isDeleted;}

    public void setIsDeleted(boolean isDeleted) {this.isDeleted = isDeleted;}

    /**
     * Default state shared by both constructors: id 0 marks an unsaved object, strings start empty
     * rather than null, and publishDate is null.
     */
    private void addNew() {
        id = 0;
        quoteId = "";
        favorite = false;
        locale = "";
        publishDate = null;
        serverQuoteId = 0;
        sourceImageURL = "";
        sourceURL = "";
        quoteText = "";
        sourceId = 0;
        userAdded = false;
        isDeleted = false;
    }

    /**
     * Leaving id out lets AUTOINCREMENT assign it on insert and keeps update from changing it.
     * Booleans become 1 or 0, null strings and a null date are written as SQL NULL, and the date
     * keeps only its day.
     */
    private ContentValues setValues() {
        //SHould set all columns but not ID
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        ContentValues cv = new ContentValues();

        cv.put(KEY_QUOTE_ID, quoteId);
        cv.put(KEY_FAVORITE, (favorite) ? 1 : 0);
        if (locale == null) {
            cv.putNull(KEY_LOCALE);
        } else {
            cv.put(KEY_LOCALE, locale);
        }

        if (publishDate == null) {
            cv.putNull(KEY_PUBLISH_DATE);
        } else {
            cv.put(KEY_PUBLISH_DATE, sdf.format(publishDate));
        }

        cv.put(KEY_SERVER_QUOTE_ID, serverQuoteId);
        if (sourceImageURL == null) {
            cv.putNull(KEY_SOURCE_IMAGE_URL);
        } else {
            cv.put(KEY_SOURCE_IMAGE_URL, sourceImageURL);
        }

        if (sourceURL == null) {
            cv.putNull(KEY_SOURCE_URL);
        } else {
            cv.put(KEY_SOURCE_URL, sourceURL);
        }

        if (quoteText == null) {
            cv.putNull(KEY_QUOTE_TEXT);
        } else {
            cv.put(KEY_QUOTE_TEXT, quoteText);
        }

        cv.put(KEY_SOURCE_ID, sourceId);
        cv.put(KEY_USER_ADDED, (userAdded) ? 1 : 0);
        cv.put(KEY_DELETED, (this.isDeleted) ? 1 : 0);

        return cv;
    }

    /**
     * Copies the current row into the fields by column name; booleans are true only for a stored
     * 1. When the stored date is null, publishDate keeps its prior value, which is null after
     * addNew. Any failure, such as a column missing from the cursor so that getColumnIndex returns
     * -1, is logged and stops the copy, leaving later fields unchanged.
     */
    private void getValues(Cursor c) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            id = c.getInt(c.getColumnIndex(KEY_ID));
            quoteId = c.getString(c.getColumnIndex(KEY_QUOTE_ID));
            int fav = c.getInt(c.getColumnIndex(KEY_FAVORITE));
            favorite = (fav == 1) ? true : false;
            locale = c.getString(c.getColumnIndex(KEY_LOCALE));

            String date = c.getString(c.getColumnIndex(KEY_PUBLISH_DATE));
            if (date != null) {
                // Parses to midnight of that day in the default time zone.
                publishDate = sdf.parse(date);
            }

            serverQuoteId = c.getInt(c.getColumnIndex(KEY_SERVER_QUOTE_ID));
            sourceImageURL = c.getString(c.getColumnIndex(KEY_SOURCE_IMAGE_URL));
            sourceURL = c.getString(c.getColumnIndex(KEY_SOURCE_URL));
            quoteText = c.getString(c.getColumnIndex(KEY_QUOTE_TEXT));
            sourceId = c.getInt(c.getColumnIndex(KEY_SOURCE_ID));
            userAdded = (c.getInt(c.getColumnIndex(KEY_USER_ADDED)) == 1) ? true : false;
            this.isDeleted = (c.getInt(c.getColumnIndex(KEY_DELETED)) == 1) ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one non-deleted row whose publishDate compares to the day of date by comparatorSign,
     * ordered by orderByClause; both are spliced in as SQL text, so they must be valid SQL
     * fragments. getRandomQuote passes "<" and "RANDOM()", giving "... publishDate < 'day' ORDER
     * BY RANDOM() LIMIT 1". Returns null when no row qualifies or the query fails.
     */
    private static DBQuote getQueryPerDate(Date date,
                                           String comparatorSign,
                                           String orderByClause) {
        DBQuote quote = null;
        Cursor cursor = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            String dateStr = sdf.format(date);

            String randomQueryAscending =
                    "SELECT * from quote WHERE " +
                            TABLE_QUOTE + "." + KEY_DELETED + " == " + 0 + " AND " +
                            TABLE_QUOTE + "." + KEY_PUBLISH_DATE + " " + comparatorSign +
                            " '" + dateStr + "'" +
                            " ORDER BY " + orderByClause +
                            " LIMIT 1";

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            // The date is inlined as a quoted literal, so no arguments are bound.
            cursor = db.rawQuery(randomQueryAscending, new String[]{});
            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();

            quote = new DBQuote();
            quote.getValues(cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return quote;
    }

    /**
     * Permanently deletes every row whose soft-delete flag is 1. SQLite errors are logged and
     * rethrown to the caller.
     */
    public static void removeDeletedQuotes() {

        SQLiteDatabase db;
        try {
            db = DBSQLiteHelper.getInstance().getWritableDatabase();

            String whereClause =  KEY_DELETED + " = 1";

            db.delete(TABLE_QUOTE, whereClause, null);
        } catch (SQLiteException exception) {
            exception.printStackTrace();
            throw exception;
        }
    }


    /**
     * Every word must appear in quoteText, as an AND of LIKE terms, each bound as an argument
     * wrapped in % on both sides. splittedSearch must hold at least one word, since an empty array
     * throws at index 0. Deleted rows are filtered out. The result is empty, never null,
     * when nothing matches or the query fails.
     */
    public static List<DBQuote> getQuotesByMultipleWords(String[] splittedSearch) {
        List<DBQuote> quotes = new ArrayList<>();
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
        StringBuilder result = new StringBuilder();
        int index;

        // Search words are passed as bound arguments
        String[] selectionArgs = new String[splittedSearch.length];
        // The first term follows the deleted filter's own AND, so only later words need the AND
        // prefix the loop adds. For ["a","b"] the SQL ends "deleted == 0 AND quoteText LIKE ? AND
        // quoteText LIKE ?;" with arguments "%a%" and "%b%".
        selectionArgs[0] = "%" + splittedSearch[0] + "%";
        result.append("SELECT distinct ").append(allTableColumns()).append(" FROM quote WHERE " + KEY_DELETED + " == 0 AND quoteText LIKE ?");
        for (index = 1; index < splittedSearch.length; index++) {
            result.append(" AND ").append("quoteText LIKE ?");
            selectionArgs[index] = "%" + splittedSearch[index] + "%";
        }
        result.append(";");
        // Logs the statement at error level with ? placeholders only, not the search words.
        Log.e("SQL", result.toString());

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(result.toString(), selectionArgs);
            if (cursor == null) {
                return quotes;
            }

            // No count check is needed: moveToFirst returns false on an empty result and the list
            // stays empty.
            if (cursor.moveToFirst()) {
                do {
                    DBQuote q = new DBQuote();
                    q.getValues(cursor);
                    quotes.add(q);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed on every path that opened a cursor, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return quotes;
    }

    /**
     * Any-word search: returns non-deleted quotes whose text contains at least one word, each
     * bound as %word%, or an empty list when nothing matches or the query fails. The array must
     * hold at least one word, since index 0 is read unconditionally.
     */
    public static List<DBQuote> getQuotesByAnyWord(String[] splittedSearch) {
        List<DBQuote> quotes = new ArrayList<>();
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
        StringBuilder result = new StringBuilder();
        int index;

        // Search words are passed as bound arguments
        String[] selectionArgs = new String[splittedSearch.length];
        selectionArgs[0] = "%" + splittedSearch[0] + "%";
        // The OR terms sit in parentheses because AND binds tighter than OR; without them a
        // deleted quote matching any word after the first would be returned. For ["a","b"] the
        // filter is "deleted == 0 AND (quoteText LIKE ? OR quoteText LIKE ?)" with arguments "%a%"
        // and "%b%".
        result.append("SELECT distinct ").append(allTableColumns()).append(" FROM quote WHERE " + KEY_DELETED + " == 0 AND (quoteText LIKE ?");
        for (index = 1; index < splittedSearch.length; index++) {
            result.append(" OR ").append("quoteText LIKE ?");
            selectionArgs[index] = "%" + splittedSearch[index] + "%";
        }
        result.append(");");
        Log.e("SQL", result.toString());

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(result.toString(), selectionArgs);
            if (cursor == null) {
                return quotes;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBQuote q = new DBQuote();
                    q.getValues(cursor);
                    quotes.add(q);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quotes;
    }


    /**
     * Counts non-deleted quotes that are not user-added; 0 when the query fails.
     */
    public static int findServerQuotesCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            String query = "SELECT count(*) FROM quote WHERE " + TABLE_QUOTE + "." + KEY_USER_ADDED + " == " + 0 + " AND " +
                    TABLE_QUOTE + "." + KEY_DELETED + " == " + 0;
            cursor = db.rawQuery(query, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() == 0) {
                return 0;
            }
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Counts non-deleted user-added quotes; 0 when the query fails. For rows saved through
     * setValues, this and findServerQuotesCount together cover all non-deleted rows, while
     * findQuotesCount also includes deleted ones.
     */
    public static int findUserCreatedQuotesCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            String query = "SELECT count(*) FROM quote WHERE " + TABLE_QUOTE + "." + KEY_USER_ADDED + " == " + 1 + " AND " +
                    TABLE_QUOTE + "." + KEY_DELETED + " == " + 0;
            cursor = db.rawQuery(query, null);

            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() == 0) {
                return 0;
            }
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

}
