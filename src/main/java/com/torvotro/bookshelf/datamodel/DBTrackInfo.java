/*
 * Stores one usage-tracking row per media item and creation time in a SQLite table, and maps each
 * row to and from an instance of the class. Instances are built in memory, changed with the
 * setters or with updateDuration and updateOpenCount, and written by update(), which inserts when
 * id is 0 and updates by id otherwise. The static finders read rows through getValues, and the
 * delete and clear helpers remove rows. Dates are stored as "yyyy-MM-dd HH:mm:ss" text in the
 * device's default time zone, so every day-range query compares strings built with the same
 * pattern. resetAllActivityTypes walks every row and rewrites its type using the book tables and
 * the audio play service.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.services.AudioPlayService;
import com.torvotro.bookshelf.useractivitytracker.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DBTrackInfo {
    
    /**
     * Only used to build SQL here; getTableName exposes it to other code.
     */
    private static final String TABLE_TRACK_INFO = "Trackinfo";

    //Column names
    private static final String KEY_ID = "id";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_LAST_UPDATED = "lastUpdated";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_OPEN_COUNT = "openCount";
    private static final String KEY_NOTE = "note";
    private static final String KEY_TYPE = "actionType";
    private static final String KEY_CREATED = "created";
    private static final String KEY_SKU = "sku";
    private static final String KEY_SUBSCRIBED = "subscribed";

    /**
     * Projection for every query; getValues looks columns up by name, so the order here does not
     * matter.
     */
    private static final String[] COLUMNS = {
            KEY_ID,
            KEY_MEDIA_ID,
            KEY_LAST_UPDATED,
            KEY_DURATION,
            KEY_NOTE,
            KEY_TYPE,
            KEY_CREATED,
            KEY_OPEN_COUNT,
            KEY_SKU,
            KEY_SUBSCRIBED
    };

    private int id;
    private int mediaId;
    private Date lastUpdated;
    private float duration;
    private String note;
    private int type;
    private Date created;
    /**
     * addNew does not reset this, so a new instance starts with 0 from this initializer.
     */
    private int openCount = 0;
    private String sku;
    /**
     * Stored as an INTEGER and read back with getInt.
     */
    private int subscribed;

    public static String getTableName() {
        return TABLE_TRACK_INFO;
    }

    //Needed to create and rebuild tables
    public static void createTable(SQLiteDatabase db) {

        //Table build strings
        String buildTrackInfo = "CREATE TABLE " + TABLE_TRACK_INFO + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_MEDIA_ID + " INTEGER, "
                + KEY_LAST_UPDATED + " DATETIME, "
                + KEY_DURATION + " REAL, "
                + KEY_NOTE + " TEXT, "
                + KEY_TYPE + " INTEGER, "
                + KEY_CREATED + " DATETIME, "
                + KEY_OPEN_COUNT + " INTEGER, "
                + KEY_SKU + " TEXT, "
                + KEY_SUBSCRIBED + " INTEGER )";

        //Create
        db.execSQL(buildTrackInfo);

        //Attach index
        String indexTrackInfo = "CREATE UNIQUE INDEX IF NOT EXISTS TrackingNDX1 ON " + TABLE_TRACK_INFO + " (" +
                        KEY_MEDIA_ID + " ASC, " + 
                        KEY_CREATED + " ASC)";
        db.execSQL(indexTrackInfo);

    }

    /**
     * Drops the table and its index before rebuilding, so every stored row is lost.
     */
    public static void updateTable(SQLiteDatabase db) {
        //drop tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACK_INFO);
        db.execSQL("DROP INDEX IF EXISTS TrackingNDX1");

        //Recreate tables
        createTable(db);

    }

    //region === Setters ===
    public void setMediaId(int value) {
        mediaId = value;
    }

    public void setLastUpdated(Date value) {
        lastUpdated = value;
    }

    public void setDuration(float value) {
        duration = value;
    }

    public void setNote(String value) {
        note = value;
    }

    public void setType(int value) {
        type = value;
    }
    // endregion === Setters ===

    // region === Getters ===

    public int getId() {
        return id;
    }

    public int getMediaId() {
        return mediaId;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public float getDuration() {
        return duration;
    }

    public int getOpenCount() { return openCount; }
    public void setOpenCount(int openCount) { this.openCount = openCount; }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(int subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * Splits whole seconds into fields; for example 3725 gives 1 hour, 2 minutes and 5 seconds,
     * shown as "01:02:05". The %02d width is a minimum, so 100 or more hours print as three
     * digits.
     */
    public String getDurationFormatted() {
        int hours = (int)(duration / 3600);
        int minutes = (int)((duration % 3600) / 60);
        int seconds = (int) (duration % 60);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public String getNote() {
        return note;
    }

    public int getType() {
        return type;
    }

    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }

    //endregion === Getters ===

    // region == Constructors ===

    public DBTrackInfo() {
        addNew();
    }

    /**
     * Resets only the core fields; created, sku and subscribed keep their Java defaults (null,
     * null, 0), so a fresh instance has id 0 and is inserted by update().
     */
    private void addNew() {
        id = 0;
        mediaId = 0;
        lastUpdated = null;
        duration = 0;
        note = null;
        type = 0;
    }
    // endregion == Constructors ===

    //region === Database Functions ===
    private ContentValues setValues() {

        // Both formatters use the same fixed-width pattern, so stored text sorts in time order and
        // the string comparisons in the queries work.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ContentValues values = new ContentValues();

        values.put(KEY_MEDIA_ID, mediaId);

        if (lastUpdated == null)
            values.putNull(KEY_LAST_UPDATED);
        else
            values.put(KEY_LAST_UPDATED, dateTimeFormatter.format(lastUpdated));

        if (created == null)
            values.putNull(KEY_CREATED);
        else
            values.put(KEY_CREATED, createdFormatter.format(created));

        values.put(KEY_OPEN_COUNT, openCount);
        values.put(KEY_DURATION, duration);

        if (note == null)
            values.putNull(KEY_NOTE);
        else
            values.put(KEY_NOTE, note);

        if (sku == null)
            values.putNull(KEY_SKU);
        else
            values.put(KEY_SKU, sku);

        values.put(KEY_SUBSCRIBED, subscribed);

        values.put(KEY_TYPE, type);

        return values;

    }

    /**
     * Fills this instance from the cursor's current row; the caller must have moved the cursor
     * onto a row first. Any exception is only printed, so fields read before the failure keep
     * their new values and the rest keep their old ones.
     */
    private void getValues(Cursor cursor) {

        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {

            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            mediaId = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ID));
            openCount = cursor.getInt(cursor.getColumnIndex(KEY_OPEN_COUNT));

            // NULL date columns map back to null fields, matching the putNull calls in setValues.
            if (!cursor.isNull(cursor.getColumnIndex(KEY_LAST_UPDATED)))
                lastUpdated = dateTimeFormatter.parse(cursor.getString(cursor.getColumnIndex(KEY_LAST_UPDATED)));
            else
                lastUpdated = null;

            if (!cursor.isNull(cursor.getColumnIndex(KEY_CREATED)))
                created = createdFormatter.parse(cursor.getString(cursor.getColumnIndex(KEY_CREATED)));
            else
                created = null;

            if (!cursor.isNull(cursor.getColumnIndex(KEY_NOTE)))
                note = cursor.getString(cursor.getColumnIndex(KEY_NOTE));
            else
                note = null;

            if (!cursor.isNull(cursor.getColumnIndex(KEY_SKU)))
                sku = cursor.getString(cursor.getColumnIndex(KEY_SKU));
            else
                sku = null;

            // Read as an int, so only the whole-number part of the REAL column is loaded;
            // updateDuration itself only ever adds whole seconds.
            duration = cursor.getInt(cursor.getColumnIndex(KEY_DURATION));
            subscribed = cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIBED));

            type = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the earliest row for this media created on the same calendar day as onDate, or null
     * when none exists or any step fails.
     */
    public static DBTrackInfo findTrackInfoByMediaId(int mediaId, Date onDate) {

        Cursor cursor = null;

        try {

            // Moving to midnight gives the half-open window [that day 00:00:00, next day
            // 00:00:00); for an onDate at 14:30 both ends fall on midnight. Milliseconds are not
            // cleared, but the pattern does not print them.
            Calendar from = Calendar.getInstance();
            from.setTime(onDate);

            //Make sure time is initialized to absolute beginning of day
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);

            SimpleDateFormat dateTimeFormatter;
            dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            String dateFrom = dateTimeFormatter.format(from.getTime());
            from.add(Calendar.DATE, 1);

            String dateTo = dateTimeFormatter.format(from.getTime());

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // Sorting by mediaId then created makes the first row the earliest one of the day when
            // several exist.
            cursor = (SQLiteCursor) db.query(TABLE_TRACK_INFO,
                    COLUMNS,
                    " mediaId = ? AND created >= ? AND created < ?",
                    new String[] { String.valueOf(mediaId), dateFrom, dateTo },
                    null,
                    null,
                    "mediaId, created",
                    null
            );

            // Both null checks lead to null, so callers cannot tell "no row" apart from a failure.
            if (cursor == null)
                return null;

            if (cursor.getCount() == 0)
                return null;

            //Move to first record (only item)
            cursor.moveToFirst();

            DBTrackInfo trackInfo = new DBTrackInfo();

            trackInfo.getValues(cursor);

            return trackInfo;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns and the catch.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns every row in the table in whatever order SQLite yields them. The list is never null:
     * it is empty when there are no rows and holds the rows read so far if a query or read fails.
     */
    public static List<DBTrackInfo> getAllUsageTrackInfo() {

        Cursor cursor = null;
        List<DBTrackInfo> result = new ArrayList<>();

        try {

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            cursor = (SQLiteCursor) db.query(TABLE_TRACK_INFO,
                    COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor == null)
                return result;

            //Read every record
            if (cursor.moveToFirst()) {
                do {
                    DBTrackInfo info = new DBTrackInfo();

                    info.getValues(cursor);

                    result.add(info);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Removes the row with this instance's id; an id of 0 matches nothing because AUTOINCREMENT
     * keys start at 1. Errors are printed and rethrown to the caller.
     */
    public void delete() throws Exception {
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            db.delete(TABLE_TRACK_INFO, KEY_ID + " = ?", new String[] {
                    String.valueOf(id)
            });

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes rows created before midnight at the start of the given date's day, so rows from that
     * day itself are kept. Rows whose created is NULL never match the comparison and stay.
     */
    public static void deleteTrackRecordsForDateBefore(Date date) throws Exception {
        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            String strDate = createdFormatter.format(calendar.getTime());

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            db.delete(TABLE_TRACK_INFO, KEY_CREATED + " < ?", new String[] {
                    strDate
            });

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gets all rows created on the date's day, using an inclusive window from 00:00:00 to
     * 23:59:59. Returns null, not an empty list, when there are no rows or an error occurs.
     */
    public static List<DBTrackInfo> getAllTrackRecordsOnDate(Date date) {

        Cursor cursor = null;

        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.getInstance already uses the default zone, so the instant set above stays
            // the same and fields are read in local time.
            calendar.setTimeZone(TimeZone.getDefault());

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            //Set the date for the start
            String strDate = createdFormatter.format(calendar.getTime());

            //Set the date for the end using the same calendar
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);

            String strDate2 = createdFormatter.format(calendar.getTime());

            ArrayList<DBTrackInfo> lst = new ArrayList<>();

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_TRACK_INFO,
                    COLUMNS,
                    " created >= ? AND created <= ?",
                    new String[]{strDate, strDate2},
                    null,
                    null,
                    null,
                    null);

            if (cursor == null)
                return null;

            if (cursor.getCount() == 0)
                return null;

            cursor.moveToFirst();

            if (cursor.moveToFirst()) {
                do {
                    DBTrackInfo trackInfo = new DBTrackInfo();
                    trackInfo.getValues(cursor);

                    lst.add(trackInfo);
                } while (cursor.moveToNext());
            }

            return lst;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns rows created before midnight of the given date's day, the same set
     * deleteTrackRecordsForDateBefore would remove. Returns null when there are none or on error.
     */
    public static List<DBTrackInfo> getAllTrackRecordsBeforeDate(Date date) {

        Cursor cursor = null;

        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.setTimeZone(TimeZone.getDefault());

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            SimpleDateFormat createdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            //Set the date for the start
            String strDate = createdFormatter.format(calendar.getTime());

            ArrayList<DBTrackInfo> lst = new ArrayList<>();

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_TRACK_INFO,
                    COLUMNS,
                    " created < ?",
                    new String[]{strDate},
                    null,
                    null,
                    null,
                    null);

            if (cursor == null)
                return null;

            if (cursor.getCount() == 0)
                return null;

            cursor.moveToFirst();

            if (cursor.moveToFirst()) {
                do {
                    DBTrackInfo trackInfo = new DBTrackInfo();
                    trackInfo.getValues(cursor);

                    lst.add(trackInfo);
                } while (cursor.moveToNext());
            }

            return lst;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns one row matching both media id and action type, or null. No ORDER BY is given, so if
     * several rows match, the one returned is whichever SQLite yields first.
     */
    public static DBTrackInfo findTrackInfoByMediaIdAndType(int mediaId, int trackType) {

        Cursor cursor = null;

        try {

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            cursor = db.query(TABLE_TRACK_INFO,
                    COLUMNS,
                    " mediaId = ? and actionType = ?",
                    new String[]{Integer.toString(mediaId), String.valueOf(trackType)},
                    null,
                    null,
                    null,
                    null);

            if (cursor == null)
                return null;

            if (cursor.getCount() == 0)
                return null;

            cursor.moveToFirst();

            DBTrackInfo trackInfo = new DBTrackInfo();
            trackInfo.getValues(cursor);

            return trackInfo;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Writes this instance inside a non-exclusive transaction: it inserts when id is 0, otherwise
     * it updates the row with that id. Synchronized only on this instance, so two separate objects
     * for the same row can still write one after the other.
     */
    public synchronized void update() throws Exception {

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {

            db.beginTransactionNonExclusive();

            ContentValues values = setValues();

            if (id == 0) {
                // The row id is stored back into id, so a second call on the same object updates
                // instead of inserting again.
                long rowId = db.insert(TABLE_TRACK_INFO, // table
                        null, //nullColumnHack
                        values); // key/value -> keys = column names/ values = column values
                if (rowId == -1)
                    throw new Exception("Insert into " + TABLE_TRACK_INFO + " failed");
                id = (int) rowId;

            } else {
                // The number of changed rows is not checked, so updating an id that no longer
                // exists changes nothing and raises no error.
                db.update(TABLE_TRACK_INFO, values,
                        KEY_ID + " = ?", new String[]{String.valueOf(id)});
            }

            // Without this mark, endTransaction in finally rolls the write back; that also happens
            // when an exception skips it.
            db.setTransactionSuccessful();

        } catch (Exception e ) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Adds the whole seconds elapsed since lastUpdated, then moves lastUpdated forward by those
     * seconds so the next call counts only the time not yet added. For example, 90500 ms since the
     * last stamp adds 90 seconds and the remaining 500 ms carry over. When
     * lastUpdated is null nothing accumulates, so the caller must stamp it first. Changes stay in
     * memory until update().
     */
    public void updateDuration() {

        //add duration to track info
        Date now = new Date();
        Date last = getLastUpdated();

        //No update unless new track info which would be initialized to zero and assigned date
        if (last != null) {

            long mills = now.getTime() - last.getTime();
            long duration = TimeUnit.MILLISECONDS.toSeconds(mills);

            setDuration(getDuration() + duration);
            setLastUpdated(new Date(last.getTime() + TimeUnit.SECONDS.toMillis(duration)));
        }
    }

    /**
     * Changes the count only in memory; update() must be called to store it.
     */
    public void updateOpenCount() {

        //add openCount to track info
        setOpenCount(getOpenCount() + 1);
    }

    /**
     * Removes every row but keeps the table and its unique index.
     */
    public static void clearLog() {
        DBSQLiteHelper.getInstance().getWritableDatabase().execSQL("DELETE FROM " + TABLE_TRACK_INFO);
    }

    @Override
    public String toString() {
        // Gives a short comma-separated summary for logging; id, created, sku, openCount and
        // subscribed are left out.
        return mediaId + ", " + lastUpdated + ", " + duration + ", " + note + ", " + type;
    }

    /**
     * Marks every row whose type is not already one of the two finished values as finished. If the
     * media id matches a DBBook row it becomes an ebook finish; if not, and it matches an audio
     * book, it becomes an audiobook finish. Rows matching neither keep their type. Each update()
     * runs in its own transaction, so the first exception stops the loop and earlier changes stay
     * stored.
     */
    public static void resetAllActivityTypes() {
        try {

            List<DBTrackInfo> lstInfo = DBTrackInfo.getAllUsageTrackInfo();

            for (DBTrackInfo trackInfo : lstInfo) {

                if (trackInfo.getType() != Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED
                        && trackInfo.getType() != Tracker.USER_ACTIVITY_READ_EBOOK_FINISHED) {

                    DBBook book = DBBook.findBookByBookID(trackInfo.getMediaId());

                    if (book == null) {

                        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(trackInfo.getMediaId());

                        //Leave the record alone while this audio book is playing
                        if (audioBook != null) {
                            // The row is changed when no play service exists, when it is not
                            // playing, or when it is playing a different media id.
                            if (AudioPlayService.Companion.getGService() == null
                                    || !AudioPlayService.Companion.getGService().isPlaying()
                                    || AudioPlayService.Companion.getGService().getMediaId() != audioBook.getMediaId()) {
                                trackInfo.setType(Tracker.USER_ACTIVITY_LISTEN_AUDIOBOOK_FINISHED);
                                trackInfo.update();
                            }
                        }
                    } else {
                        trackInfo.setType(Tracker.USER_ACTIVITY_READ_EBOOK_FINISHED);
                        trackInfo.update();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
