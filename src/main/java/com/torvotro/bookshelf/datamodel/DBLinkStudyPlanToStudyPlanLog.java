package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Database Linking Class for a StudyPlan Instance to StudyPlanLog Segment(s)
 */

public final class DBLinkStudyPlanToStudyPlanLog {

    // the name for the table
    private static final String TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG =
            "linkStudyPlanToStudyPlanLog";

    // the column names
    private static final String KEY_ID = "id";
    /**
     * Renaming a column changes the DDL. Existing databases only pick that up through updateTable,
     * which discards every link row.
     */
    private static final String KEY_STUDY_PLAN_ID = "studyPlanId";
    private static final String KEY_LOG_ENTRY_ID = "logId";

    // an array of the columns for simplified access
    private static final String[] COLUMNS = new String[]{KEY_ID, KEY_STUDY_PLAN_ID, KEY_LOG_ENTRY_ID};

    // the local id
    private int id;

    // The ID of the related StudyPlan Instance
    private String studyPlanId;

    // The ID of the related StudyPlanLog ID
    private int logEntryId;

    /*
     * ==================================================
     * PRIVATE METHODS
     * ==================================================
     */

    /**
     * Create a new Link between a Study Plan Instance and a Log Segment Entry
     */
    public DBLinkStudyPlanToStudyPlanLog() {
        addNew();
    }

    /**
     * Initialize new DBLinkStudyPlanToStudyPlanLog Objects
     */
    private void addNew() {

        // An id of 0 means not yet stored; update() relies on this to choose insert over update.
        this.id = 0;
        this.studyPlanId = null;
        this.logEntryId = 0;

    }

    /**
     * Store values from SQLiteCursor into the object's properties
     *
     * @param linkToStudyPlanLogEntry the link to study plan instance log entry
     */
    private void getValues(SQLiteCursor linkToStudyPlanLogEntry) {

        // Any failure, such as a column missing from the cursor, is only logged. Fields not yet
        // read keep their earlier values, which for a new object are those from addNew.
        try {
            this.id = linkToStudyPlanLogEntry.getInt(linkToStudyPlanLogEntry.getColumnIndex(KEY_ID));
            this.studyPlanId = linkToStudyPlanLogEntry.getString(linkToStudyPlanLogEntry.getColumnIndex(KEY_STUDY_PLAN_ID));
            this.logEntryId = linkToStudyPlanLogEntry.getInt(linkToStudyPlanLogEntry.getColumnIndex(KEY_LOG_ENTRY_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Store the object's properties into the ContentValues object
     *
     * @return the ContentValues object with the properties of this link
     */
    private ContentValues setValues() {

        ContentValues values = new ContentValues();

        // A null study plan id is written as SQL NULL. The id column is never put, so SQLite
        // assigns it on insert and an update leaves it unchanged.
        if (this.studyPlanId == null) {
            values.putNull(KEY_STUDY_PLAN_ID);
        } else {
            values.put(KEY_STUDY_PLAN_ID, this.studyPlanId);
        }
        // Always written, as 0 when never set.
        values.put(KEY_LOG_ENTRY_ID, this.logEntryId);

        return values;
    }

   /*
    * ==================================================
    * STATIC METHODS
    * ==================================================
    */

    /**
     * Get the name of the table
     *
     * @return the name of the table
     */
    public static String getTableName() {
        return TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG;
    }

    /**
     * Create the table DDL
     *
     * @param db SQLiteDatabase
     */
    public static void createTable(SQLiteDatabase db) {

        // the query
        String DB_TABLE_CREATE =
                "CREATE TABLE " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_STUDY_PLAN_ID + " TEXT, " +
                        KEY_LOG_ENTRY_ID + " INTEGER" +
                        ")";

        // run the DDL
        db.execSQL(DB_TABLE_CREATE);

        // create indices
        db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + "NDX1 ON " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + " (" + KEY_STUDY_PLAN_ID + " ASC)");
        // Index names are the table name with NDX1 or NDX2 appended directly. updateTable drops
        // them by the same names, so both places must change together.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + "NDX2 ON " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + " (" + KEY_LOG_ENTRY_ID + " ASC)");

    }

    /**
     * Update the DDL
     *
     * @param db SQLiteDatabase
     */
    public static void updateTable(SQLiteDatabase db) {

        // drop and recreate the table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG);

        // drop the indices
        db.execSQL("DROP INDEX IF EXISTS " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + "NDX1");
        // The table is already gone, and SQLite drops a table's indices with it; IF EXISTS keeps
        // these statements from failing. All link rows are lost before createTable rebuilds the
        // schema.
        db.execSQL("DROP INDEX IF EXISTS " + TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG + "NDX2");

        // recreate
        createTable(db);

    }

    /**
     * Insert a new DBLink row into the database
     *
     * @param linkToStudyPlanLog the link to study plan log entry
     * @return result of the insert
     */
    public static long insertLink(DBLinkStudyPlanToStudyPlanLog linkToStudyPlanLog) {
        // Returns the new row id or -1. Unlike insertLinkIfDoesNotExists, no duplicate check is
        // made.
        return DBSQLiteHelper.getInstance().getWritableDatabase().insert(TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG, null, linkToStudyPlanLog.setValues());
    }

    /**
     * Insert a new DBLink row into the database, if it does
     * not already exist
     *
     * @param linkToStudyPlanLog the link to study plan log entry
     * @return result of the insert or -1 if a row already exists
     */
    public static long insertLinkIfDoesNotExists(DBLinkStudyPlanToStudyPlanLog linkToStudyPlanLog) {

        // The table has no unique constraint on the two ids, so this lookup is the only duplicate
        // check. The lookup and the insert do not share a transaction.
        List<DBLinkStudyPlanToStudyPlanLog> l = findLinkToLogEntryForStudyPlanIdAndLogEntryId(
                linkToStudyPlanLog.getStudyPlanId(),
                linkToStudyPlanLog.getLogEntryId()
        );

        // The finder returns null rather than an empty list when nothing matches, so both cases
        // mean no link exists yet.
        if (null == l || l.isEmpty()) {
            return DBSQLiteHelper.getInstance().getWritableDatabase().insert(TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG, null, linkToStudyPlanLog.setValues());
        } else {
            // -1 is also what insert returns on failure; in both cases no row was added.
            return -1;
        }
    }

    /**
     * Delete a row from the database
     *
     * @param id of the DBLink being deleted
     * @return the number of rows deleted
     */
    public static int deleteLink(int id) {
        int result = 0;
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        // Returns 0 deleted rows when no writable database is available.
        if (null != db) {
            result = db.delete(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    KEY_ID + "=?",
                    new String[]{String.valueOf(id)}
            );
        }
        return result;
    }

 /*
  * ==================================================
  * GENERAL METHODS
  * ==================================================
  */

    /**
     * Delete the DBLink from the database
     *
     * @throws Exception an instance of Exception if there is an issue
     */
    public void delete() throws Exception {

        try {
            DBSQLiteHelper.getInstance().getWritableDatabase().delete(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    KEY_ID + " = ?",
                    new String[]{
                            String.valueOf(this.id)
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // Logged and rethrown, so callers still see the failure.
            throw e;
        }
    }

    /**
     * Save or Update values
     *
     * @throws Exception an instance of Exception if there is an issue
     */
    public synchronized void update() throws Exception {

        // Synchronized guards only this object. The transaction makes the insert-or-update step
        // commit or roll back as one.
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {
            // start the transaction
            db.beginTransactionNonExclusive();

            // get the values
            ContentValues values = setValues();

            // update
            if (this.id == 0) {
                // Insert returns the new row id, or -1 on failure, and that becomes the id. Either
                // way it is nonzero, so later calls on this object take the update branch.
                this.id = (int) db.insert(TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG, null, values);
            } else {
                db.update(
                        TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                        values,
                        KEY_ID + " = ?",
                        new String[]{
                                String.valueOf(this.id)
                        });
            }

            // success
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The transaction always ends here. If setTransactionSuccessful was not reached, the
            // insert or update is rolled back and the exception propagates.
            db.endTransaction();
        }

    }

    /**
     * Get the StudyPlanLog object for the DBStudyPlan ID
     *
     * @param studyPlanId the study plan id to find
     * @return a list of log entries (if found or null if not)
     */
    public static List<DBStudyPlanLog> findLogEntriesForStudyPlanId(String studyPlanId) {

        List<DBStudyPlanLog> response = new ArrayList<>();

        SQLiteCursor cursor = null;

        try {
            // String.valueOf turns a null id into the text "null", so this never matches rows
            // whose study plan id was stored as SQL NULL. Results come back in ascending log entry
            // id order.
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    COLUMNS,
                    " " + KEY_STUDY_PLAN_ID + " = ?",
                    new String[]{String.valueOf(studyPlanId)},
                    null,
                    null,
                    KEY_LOG_ENTRY_ID,
                    null);

            // There are three outcomes. Null means no link rows exist. An empty list means rows
            // exist but none resolve to a log. If an exception occurs, it is logged rather than
            // thrown, and whatever was collected before it is returned.
            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToStudyPlanLog entry = new DBLinkStudyPlanToStudyPlanLog();
                    entry.getValues(cursor);

                    // Links whose log entry no longer resolves are skipped rather than returned as
                    // null.
                    DBStudyPlanLog log = DBStudyPlanLog.findStudyPlanLogEntryById(entry.getLogEntryId());
                    if (null != log) {
                        response.add(log);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return response;
    }

    /**
     * Get the completed StudyPlanLog objects for the DBStudyPlan ID, order by offset-descending
     *
     * @param studyPlanId the study plan id to find
     * @return a list of completed log entries (if found or null if not)
     */
    public static List<DBStudyPlanLog> findCompletedLogEntriesForStudyPlanIdOrderByOffsetDescending(String studyPlanId) {

        // Null propagates when the plan has no links. An empty list means links exist but none
        // resolve to a log.
        List<DBStudyPlanLog> all = findLogEntriesForStudyPlanId(studyPlanId);
        if (null == all) {
            return null;
        }

        // Drops null entries and entries without a completion date.
        List<DBStudyPlanLog> response = findCompletedLogEntries(all);
        if (null == response) {
            return null;
        }

        Collections.sort(response, new Comparator<DBStudyPlanLog>() {
            @Override
            public int compare(DBStudyPlanLog o1, DBStudyPlanLog o2) {
                // deal with null objects, put them at the bottom of the list
                if (null == o1) {
                    return 1;
                } else if (null == o2) {
                    return -1;
                }

                // Larger log offset first; for example, offsets 3, 7, 5 sort as 7, 5, 3.
                return o1.getLogOffset() > o2.getLogOffset() ? -1 : (o1.getLogOffset() < o2.getLogOffset() ? 1 : 0);
            }
        });

        return response;
    }


    /**
     * Get the StudyPlanLog object for the DBStudyPlan ID, order by activity date
     *
     * @param studyPlanId the study plan id to find
     * @return a list of log entries (if found or null if not)
     */
    public static List<DBStudyPlanLog> findLogEntriesForStudyPlanIdOrderByLogDate(String studyPlanId) {

        List<DBStudyPlanLog> response = new ArrayList<>();

        SQLiteCursor cursor = null;

        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    COLUMNS,
                    " " + KEY_STUDY_PLAN_ID + " = ?",
                    new String[]{String.valueOf(studyPlanId)},
                    null,
                    null,
                    KEY_LOG_ENTRY_ID,
                    null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToStudyPlanLog entry = new DBLinkStudyPlanToStudyPlanLog();
                    entry.getValues(cursor);

                    DBStudyPlanLog log = DBStudyPlanLog.findStudyPlanLogEntryById(entry.getLogEntryId());
                    if (null != log) {
                        response.add(log);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Loading follows the same rules as findLogEntriesForStudyPlanId. The sort runs outside
        // the try, so it orders whatever was collected.
        if (!response.isEmpty()) {

            Collections.sort(response, new Comparator<DBStudyPlanLog>() {
                @Override
                public int compare(DBStudyPlanLog o1, DBStudyPlanLog o2) {
                    // deal with null objects, put them at the bottom of the list
                    if (null == o1) {
                        return 1;
                    } else if (null == o2) {
                        return -1;
                    }

                    else if (o1.getLogDate() == null) {
                        return o2.getLogDate() == null ? 0 : -1;
                    } else if (o2.getLogDate() == null) {
                        return 1;
                    } else {
                        // Earlier log date first, giving ascending date order.
                        return o1.getLogDate().compareTo(o2.getLogDate());
                    }
                }
            });
        }

        return response;
    }

    /**
     * Return a new list of DBStudyPlanLog objects that have a date completed. If there are no dateCompleted
     * values this method returns an empty list, not null.
     *
     * @param all the list of DBStudyPlanLog objects to search
     * @return a new list of DBStudyPlanLog objects with a date completed value (or an empty list)
     */
    public static List<DBStudyPlanLog> findCompletedLogEntries(List<DBStudyPlanLog> all) {

        List<DBStudyPlanLog> response = new ArrayList<>();

        // Null input yields an empty list, so callers only need an isEmpty check.
        if (null == all) {
            return response;
        }

        for (DBStudyPlanLog o : all) {

            if (null == o) {
                continue;
            }

            if (null == o.getDateCompleted()) {
                continue;
            }

            response.add(o);
        }

        return response;
    }


    /**
     * Find an activity with the same calendar day as the search date
     *
     * @param studyPlanId the StudyPlan Instance linked to the log or segment
     * @param search      the search date to use
     * @return a StudyPlanLog object that has the calendar day to search (without time), or null if none
     */
    public static DBStudyPlanLog findSingleLogEntryForStudyPlanIdForDate(final String studyPlanId, final Date search) {

        List<DBStudyPlanLog> history = findLogEntriesForStudyPlanIdForDate(studyPlanId, search);

        if (null == history || history.isEmpty()) {
            return null;
        } else {
            // Returns the first match in ascending log entry id order, since the query sorts by
            // that column. Inactive entries were already excluded.
            return history.get(0);
        }
    }


    /**
     * Search through StudyPlanInstance segment and log entries for active entries
     * that match the StudyPlan instance ID and the search date. The search date
     * will indicate the calendar day as we'll only search on the date portion itself.
     *
     * @param studyPlanId the StudyPlan Instance linked to the Log or Segment
     * @param search      the date and time to search
     * @return a list of StudyPlanLog objects that have the same calendar day as the search day (or null if not found)
     */
    private static List<DBStudyPlanLog> findLogEntriesForStudyPlanIdForDate(final String studyPlanId, final Date search) {

        List<DBStudyPlanLog> response = new ArrayList<>();

        // validate the date
        if (null == search || null == studyPlanId) {
            // Null arguments return null before any query. No link rows also gives null, while
            // rows with no active log on that day give an empty list.
            return null;
        }

        SQLiteCursor cursor = null;

        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    COLUMNS,
                    " " + KEY_STUDY_PLAN_ID + " = ?",
                    new String[]{String.valueOf(studyPlanId)},
                    null,
                    null,
                    KEY_LOG_ENTRY_ID,
                    null);

            if (null == cursor) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            // Store items in a SimpleDateFormat ("yyyy-MM-dd") for matching
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Both dates are reduced to yyyy-MM-dd in the default time zone, so times are ignored:
            // 23:30 and 08:00 on the same day produce the same string.
            final String s1 = simpleDateFormat.format(search);

            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToStudyPlanLog entry = new DBLinkStudyPlanToStudyPlanLog();
                    entry.getValues(cursor);

                    DBStudyPlanLog log = DBStudyPlanLog.findStudyPlanLogEntryById(entry.getLogEntryId());

                    // Continue in a do-while jumps to the moveToNext() condition, so skipped rows
                    // still advance the cursor.
                    if (log == null || log.getLogDate() == null) {
                        continue;
                    }

                    // compare with a search day
                    final String s2 = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(log.getLogDate());
                    // Reparsing the day strings yields midnight of each day, so a compareTo of 0
                    // means the same calendar day. The search day is reparsed for every row.
                    final Date searchDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s1);

                    if (new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s2).compareTo(searchDay) == 0) {
                        // Only active entries count as a match for the day.
                        if (log.isActive()) {
                            // add to list
                            response.add(log);
                        }
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return response;
    }

    /**
     * Returns the link rows themselves, ordered by log entry id. Returns null when the plan has no
     * links, and a partial list if reading fails.
     */
    public static List<DBLinkStudyPlanToStudyPlanLog> findLinksToLogEntriesForStudyPlanId(String studyPlanId) {

        List<DBLinkStudyPlanToStudyPlanLog> response = new ArrayList<>();

        SQLiteCursor cursor = null;

        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    COLUMNS,
                    " " + KEY_STUDY_PLAN_ID + " = ?",
                    new String[]{String.valueOf(studyPlanId)},
                    null,
                    null,
                    KEY_LOG_ENTRY_ID,
                    null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToStudyPlanLog log = new DBLinkStudyPlanToStudyPlanLog();
                    log.getValues(cursor);

                    response.add(log);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return response;
    }

    /**
     * Matches on both ids. Returns null when no link exists, which insertLinkIfDoesNotExists
     * treats the same as an empty list.
     */
    public static List<DBLinkStudyPlanToStudyPlanLog> findLinkToLogEntryForStudyPlanIdAndLogEntryId(String studyPlanId, int logId) {

        List<DBLinkStudyPlanToStudyPlanLog> response = new ArrayList<>();

        SQLiteCursor cursor = null;

        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    COLUMNS,
                    " " + KEY_STUDY_PLAN_ID + " = ? AND " + KEY_LOG_ENTRY_ID + " = ?",
                    new String[]{String.valueOf(studyPlanId), String.valueOf(logId)},
                    null,
                    null,
                    KEY_LOG_ENTRY_ID,
                    null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBLinkStudyPlanToStudyPlanLog log = new DBLinkStudyPlanToStudyPlanLog();
                    log.getValues(cursor);

                    response.add(log);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return response;
    }

    /**
     * Takes a log entry id and returns the plan of the first link that references it. With no
     * ORDER BY, which link comes first among several is not fixed.
     */
    public static DBStudyPlan findStudyPlanIdForLogEntry(int id) {

        SQLiteCursor cursor = null;

        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_LINK_STUDY_PLAN_TO_STUDY_PLAN_LOG,
                    COLUMNS,
                    " " + KEY_LOG_ENTRY_ID + " = ? ",
                    new String[]{
                            String.valueOf(id)
                    },
                    null,
                    null,
                    null,
                    null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            // getCount() above is nonzero, so the cursor has a first row to move to.
            cursor.moveToFirst();

            // use the first matching link
            DBLinkStudyPlanToStudyPlanLog log = new DBLinkStudyPlanToStudyPlanLog();
            log.getValues(cursor);

            // The finally block still closes the cursor after this return.
            return DBStudyPlan.findStudyPlanByStudyPlanId(log.getStudyPlanId());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Each log is saved on its own; a failing update is logged and the remaining logs are still
     * processed. If there are no logs, nothing changes.
     */
    public static void setMetadataUpdatedForStudyPlanLogs(String studyPlanInstanceId, GenericSyncStatusCode status) {
        List<DBStudyPlanLog> logs = findLogEntriesForStudyPlanId(studyPlanInstanceId);

        if (null != logs && !logs.isEmpty()) {
            for (DBStudyPlanLog log : logs) {
                if (null != log) {
                    log.setMetadataUpdated(status.getValue());
                    try {
                        log.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

 /*
  * ==================================================
  * GETTERS & SETTERS
  * ==================================================
  */

    /**
     * Get the DBLink id
     *
     * @return the DBLink id
     */
    public int getId() {
        return id;
    }

    /**
     * Get the StudyPlan Instance Id
     *
     * @return the related StudyPlanInstance Id
     */
    public String getStudyPlanId() {
        return studyPlanId;
    }

    /**
     * Get the StudyPlan Instance Activity Log Id
     *
     * @return the StudyPlan Instance related activity or segment log id
     */
    public int getLogEntryId() {
        return logEntryId;
    }

    /**
     * Set the StudyPlan Instance Id that is related to this Log Event
     *
     * @param studyPlanId the actual StudyPlan Instance Id
     */
    public void setStudyPlanId(String studyPlanId) {
        this.studyPlanId = studyPlanId;
    }

    /**
     * Set the Log Event ID. This is the id that identifies the actual activity or segment log event
     *
     * @param id the unique ID for a Log Event
     */
    public void setLogEntryId(int id) {
        this.logEntryId = id;
    }


}
