/*
 * Stores study plans in a SQLite table and converts them to and from the sync JSON format.
 * Instances start with defaults from addNew, are filled from a cursor row by getValues, and are
 * written back by update, which inserts when id is 0 and updates otherwise. A row whose
 * metadataUpdated column holds DELETE is hidden from the finders but stays in the table until
 * onSyncSent removes it with its book links and log entries. getStudyPlanSyncInfo builds the
 * outgoing batch from every row not marked NONE, and onSyncSent must later get that same payload
 * so that only the plans it carried are committed. Incoming plans go through createNewFromSync or
 * saveSyncData, which replace the plan's links and logs.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.settings.AppSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBStudyPlan implements GenericSyncInterface {

    /**
     * Full timestamp format used for the stored start and end date columns; Locale.US keeps the
     * digits ASCII so that text written by setValues parses back in getValues.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Day-only format used in sync JSON, so the time of day is dropped when a plan is sent or
     * received.
     */
    private static final String SYNC_DATE_FORMAT = "yyyy-MM-dd";
    private static final String TABLE_STUDY_PLAN = "studyPlan";
    public static final String SYNC_JSON_STUDY_PLAN_TAG = "studyPlans";

    /**
     * Plan types; an overall plan is sent with duration 0 in getObjectsJSON.
     */
    public static final int STUDY_PLAN_TYPE_WEEKLY = 0;
    public static final int STUDY_PLAN_TYPE_OVERALL = 1;

    /**
     * Each weekday is one bit, Sunday at bit 0 through Saturday at bit 6, so bit
     * (Calendar.DAY_OF_WEEK - 1) marks that day; all seven together give 127.
     */
    public static final int STUDYPLAN_WEEKDAY_SUNDAY = 1;
    public static final int STUDYPLAN_WEEKDAY_MONDAY = 2;
    public static final int STUDYPLAN_WEEKDAY_TUESDAY = 4;
    public static final int STUDYPLAN_WEEKDAY_WEDNESDAY = 8;
    public static final int STUDYPLAN_WEEKDAY_THURSDAY = 16;
    public static final int STUDYPLAN_WEEKDAY_FRIDAY = 32;
    public static final int STUDYPLAN_WEEKDAY_SATURDAY = 64;

    /**
     * Notification times are minutes since midnight, so 9 * 60 = 540 means 09:00.
     */
    public static final int AM_9 = 9 * 60;

    private static final String KEY_ID = "id";
    private int id;
    private static final String KEY_DURATION = "duration";
    /**
     * Duration is kept in seconds: getDurationInMinutes and getObjectsJSON divide by 60 and
     * saveSyncData multiplies the received minutes by 60.
     */
    private int duration;

    private static final String KEY_ENABLE_NOTIFICATION = "enableNotification";
    private boolean enableNotification;

    private static final String KEY_END_DATE = "endDate";
    private Date endDate;

    private static final String KEY_NOTIFICATION_TIME = "notificationTime";
    private int notificationTime;

    private static final String KEY_PLAN_ID = "planId";
    private String planId;

    private static final String KEY_PLAN_TYPE = "planType";
    private int planType;

    private static final String KEY_START_DATE = "startDate";
    private Date startDate;

    private static final String KEY_STUDY_PLAN_NAME = "studyPlanName";
    private String studyPlanName;

    private static final String KEY_TOC_ITEM_ID = "tocItemId";
    private String tocItemId;

    private static final String KEY_WEEKDAYS = "weekdays";
    private int weekdays;

    /**
     * Both link lists are reloaded from their tables in getValues and rebuilt from the payload in
     * saveSyncData.
     */
    private List<DBLinkStudyPlanToEBook> linksToEBooks;
    private List<DBLinkStudyPlanToStudyPlanLog> linksToLogs;

    private static final String KEY_IS_NEXT_NOTIFICATION = "isNextNotification";
    private boolean isNextNotification;

    private static final String KEY_METADATA_UPDATED = "metadataUpdated";
    /**
     * Any value other than NONE puts the row into the next sync batch; DELETE also hides it from
     * the finder queries.
     */
    private GenericSyncStatusCode metadataUpdate;

    private static final String KEY_TOC_ITEM_FROM_SYNC = "tockItemFromSync";
    private String tocItemFromSync;

    /**
     * getValues looks columns up by name with getColumnIndex, so the order of this array does not
     * have to match the table.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_DURATION, KEY_ENABLE_NOTIFICATION, KEY_END_DATE, KEY_NOTIFICATION_TIME, KEY_PLAN_ID,
            KEY_PLAN_TYPE, KEY_START_DATE, KEY_STUDY_PLAN_NAME, KEY_TOC_ITEM_ID, KEY_WEEKDAYS, KEY_IS_NEXT_NOTIFICATION, KEY_METADATA_UPDATED, KEY_TOC_ITEM_FROM_SYNC};

    public static void createTable(SQLiteDatabase database) {
        // Dates are stored as text in DATE_FORMAT even though the column is declared DATETIME; the
        // query in findStudyPlansWithEnabledNotification relies on that text ordering.
        database.execSQL("CREATE TABLE " + TABLE_STUDY_PLAN + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DURATION + " INTEGER, "  +
                KEY_ENABLE_NOTIFICATION + " TINYINT, "+
                KEY_END_DATE + " DATETIME, "+
                KEY_NOTIFICATION_TIME + " INTEGER, "+
                KEY_PLAN_ID + " VARCHAR(255), "+
                KEY_PLAN_TYPE + " TINYINT, "+
                KEY_START_DATE + " DATETIME, "+
                KEY_STUDY_PLAN_NAME + " TEXT, "+
                KEY_TOC_ITEM_ID + " TEXT, "+
                KEY_WEEKDAYS + " INTEGER, "+
                KEY_IS_NEXT_NOTIFICATION + " TINYINT, "+
                KEY_METADATA_UPDATED + " INTEGER, "+
                KEY_TOC_ITEM_FROM_SYNC + " TEXT) ");
        // The unique index allows at most one row for each planId, which is the key used by the
        // links, the finders and the sync identifier.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS StudyPlansNDX1 ON " + TABLE_STUDY_PLAN + " (" + KEY_PLAN_ID + ")");
        database.execSQL("CREATE INDEX IF NOT EXISTS StudyPlansNDX2 ON " + TABLE_STUDY_PLAN + " (" + KEY_STUDY_PLAN_NAME + ")");
    }

    public static void updateTable(SQLiteDatabase database) {
        // Dropping and recreating the table discards every stored plan; the schema comes back
        // empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_STUDY_PLAN);
        database.execSQL("DROP INDEX IF EXISTS StudyPlansNDX1");
        database.execSQL("DROP INDEX IF EXISTS StudyPlansNDX2");
        createTable(database);
    }

    /**
     * Runs the write in a transaction that is committed only if the insert or update returns
     * without throwing; the exception is rethrown after endTransaction rolls back.
     */
    public synchronized void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            ContentValues values = setValues();

            // id 0 marks an object not yet stored (see addNew and markAsNew); the row id returned
            // by insert becomes id so a later call updates the same row instead of inserting
            // again.
            if (id == 0) {
                long insertID = db.insert(TABLE_STUDY_PLAN, null, values);
                this.id = (int) insertID;
            } else {
                db.update(TABLE_STUDY_PLAN, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            }

            db.setTransactionSuccessful();

        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every plan not marked DELETE, sorted by name. Any exception is printed and the plans
     * gathered so far are returned.
     */
    public static List<DBStudyPlan> findAllStudyPlansWithoutDeleted() {
        SQLiteCursor cursor = null;
        List<DBStudyPlan> studyPlans = new ArrayList<>();

        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_STUDY_PLAN, // a. table
                    COLUMNS, // b. column names
                    KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.DELETE.getValue(), // c. selections
                    null, // d. selections args
                    null, // e. group by
                    null, // f. having
                    KEY_STUDY_PLAN_NAME, // g. order by
                    null); // h. limit
            if (cursor == null)
                return studyPlans;

            if (cursor.moveToFirst()) {
                do {
                    DBStudyPlan studyPlan = new DBStudyPlan();
                    studyPlan.getValues(cursor);
                    // A plan is kept only if the book lookup for its planId returns a list whose
                    // first entry is not null.
                    List<DBBook> books = DBLinkStudyPlanToEBook.findBooksForStudyPlanId(studyPlan.getPlanId());
                    if (books != null && books.get(0) != null)
                        studyPlans.add(studyPlan);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return studyPlans;
    }

    /**
     * Returns the plan with this planId unless it is marked DELETE; returns null when no row
     * matches or the query fails.
     */
    public static DBStudyPlan findStudyPlanByStudyPlanId(String id) {
        SQLiteCursor cursor = null;
        try {
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_STUDY_PLAN, // a. table
                    COLUMNS, // b. column names
                    " " + KEY_PLAN_ID + " = ? AND " + KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.DELETE.getValue(), // c. selections
                    new String[]{id}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit
            if (cursor == null)
                return null;

            // Closing here before returning is harmless because the finally block checks isClosed
            // first.
            if ((cursor.getCount() == 0)) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return null;
            }

            cursor.moveToFirst();
            DBStudyPlan studyPlan = new DBStudyPlan();
            studyPlan.getValues(cursor);
            return studyPlan;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns plans with notifications enabled and the next-notification flag set, ordered by
     * notification time. Unlike the other finders it returns null rather than an empty list when
     * the cursor is null or an exception occurs, so callers must check for null.
     */
    public static List<DBStudyPlan> findStudyPlanForNextNotification() {
        SQLiteCursor cursor = null;
        List<DBStudyPlan> studyPlans = new ArrayList<>();

        try {
            int deleted = GenericSyncStatusCode.DELETE.getValue();
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_STUDY_PLAN, // a. table
                    COLUMNS, // b. column names
                    KEY_ENABLE_NOTIFICATION + " = 1  AND " + KEY_IS_NEXT_NOTIFICATION + " = 1  AND " + KEY_METADATA_UPDATED + " != " + deleted, // c. selections
                    null, // d. selections args
                    null, // e. group by
                    null, // f. having
                    KEY_NOTIFICATION_TIME, // g. order by
                    null); // h. limit
            if (cursor == null) return null;

            // collects the plans sharing the earliest notification time
            if (cursor.moveToFirst()) {
                do {
                    DBStudyPlan studyPlan = new DBStudyPlan();
                    studyPlan.getValues(cursor);
                    // Rows arrive in ascending notification time, so the first row sets the
                    // reference time; with times 540, 540, 600 the result holds the two plans at
                    // 540 and the row at 600 is skipped.
                    if(studyPlans.size() == 0)
                        studyPlans.add(studyPlan);
                    else if((studyPlans.get(0) != null) && (studyPlans.get(0).getNotificationTime() == studyPlan.getNotificationTime())){
                        studyPlans.add(studyPlan);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return studyPlans;
    }

    /**
     * Returns every plan with notifications enabled whose end date is still in the future and
     * which is not marked DELETE, ordered by notification time; returns an empty list on failure.
     */
    public static List<DBStudyPlan> findStudyPlansWithEnabledNotification() {
        SQLiteCursor cursor = null;
        List<DBStudyPlan> studyPlans = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        try {
            // The end date is compared as text; this works because the stored dates are in the
            // same zero-padded "yyyy-MM-dd HH:mm:ss" layout, where string order equals time order.
            String date = df.format(new Date());
            int deleted = GenericSyncStatusCode.DELETE.getValue();
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_STUDY_PLAN, // a. table
                    COLUMNS, // b. column names
                    KEY_ENABLE_NOTIFICATION + " = 1  AND " + KEY_END_DATE + " > '" + date + "'  AND " + KEY_METADATA_UPDATED + " != " + deleted, // c. selections
                    null, // d. selections args
                    null, // e. group by
                    null, // f. having
                    KEY_NOTIFICATION_TIME, // g. order by
                    null); // h. limit
            if (cursor == null) return studyPlans;

            if (cursor.moveToFirst()) {
                do {
                    DBStudyPlan studyPlan = new DBStudyPlan();
                    studyPlan.getValues(cursor);
                    studyPlans.add(studyPlan);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return studyPlans;
    }

    /**
     * Refreshes linksToEBooks from the link table and also returns it, replacing any list set
     * earlier.
     */
    public List<DBLinkStudyPlanToEBook> findLinksToEbooks() {
        linksToEBooks = DBLinkStudyPlanToEBook.findLinksToBooksForStudyPlanId(planId);
        return linksToEBooks;
    }

    /**
     * month is the zero-based Calendar month, so 0 is January; the result is midnight of that day
     * in the default time zone.
     */
    public static Calendar formatDateStudyPlanStyle(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0, 0);
        // HOUR_OF_DAY is set last so the current AM/PM marker cannot move the time to noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Truncates a date to midnight of its day: the formatter's calendar now holds the date, and
     * its year, month and day are kept while hour, minute and second are set to 0.
     */
    public static Date formatDateStudyPlanStyle(Date date) {
        DateFormat df = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
        // formatting loads the date into the formatter's calendar
        df.format(date);
        Calendar calendar = df.getCalendar();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * Every new instance gets the defaults from addNew, including a fresh random planId and id 0,
     * so calling update on it inserts a row.
     */
    public DBStudyPlan() {
        addNew();
    }

    private void addNew() {
        this.id = 0;
        this.duration = DBStudyPlanLog.DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS; // 30 min
        this.enableNotification = false;
        this.notificationTime = AM_9; // 9 am
        this.planId = UUID.randomUUID().toString();
        this.planType = STUDY_PLAN_TYPE_WEEKLY;
        this.studyPlanName = null;
        this.tocItemId = null;
        // All seven bits set give 127, so a new plan is active every day.
        this.weekdays = STUDYPLAN_WEEKDAY_SUNDAY | STUDYPLAN_WEEKDAY_MONDAY | STUDYPLAN_WEEKDAY_TUESDAY | STUDYPLAN_WEEKDAY_WEDNESDAY | STUDYPLAN_WEEKDAY_THURSDAY | STUDYPLAN_WEEKDAY_FRIDAY | STUDYPLAN_WEEKDAY_SATURDAY; // every day of the week
        // The start date is today at midnight and the end date three months later, computed by
        // commons-lang DateUtils.addMonths.
        this.startDate = formatDateStudyPlanStyle(new Date());
        this.endDate = DateUtils.addMonths(startDate, 3); // 3 months
        this.linksToEBooks = new ArrayList<>();
        this.linksToLogs = new ArrayList<>();
        this.isNextNotification = false;
        this.metadataUpdate = GenericSyncStatusCode.NONE;
        this.tocItemFromSync = null;

    }

    /**
     * Builds the column values for insert or update; the id column is left out so the database
     * assigns it on insert and the WHERE clause picks the row on update.
     */
    private ContentValues setValues() {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        ContentValues values = new ContentValues();

        values.put(KEY_DURATION, duration);
        // Booleans are stored as 1 or 0, which getValues reads back with "> 0" and the
        // notification queries compare with "= 1".
        values.put(KEY_ENABLE_NOTIFICATION, enableNotification);
        values.put(KEY_NOTIFICATION_TIME, notificationTime);
        values.put(KEY_IS_NEXT_NOTIFICATION, isNextNotification);

        if (tocItemId == null){
            values.putNull(KEY_TOC_ITEM_ID);
        }else{
            values.put(KEY_TOC_ITEM_ID, tocItemId);
        }

        if (planId == null){
            values.putNull(KEY_PLAN_ID);
        }else{
            values.put(KEY_PLAN_ID, planId);
        }
        values.put(KEY_PLAN_TYPE, planType);

        if (studyPlanName == null){
            values.putNull(KEY_STUDY_PLAN_NAME);
        }else{
            values.put(KEY_STUDY_PLAN_NAME, studyPlanName);
        }
        values.put(KEY_WEEKDAYS, weekdays);

        // A null date is stored as SQL NULL; getValues then replaces it with the current time when
        // the row is read again.
        if (endDate == null) {
            values.putNull(KEY_END_DATE);
        } else {
            String formattedDate = df.format(endDate);
            values.put(KEY_END_DATE, formattedDate);
        }

        if (startDate == null) {
            values.putNull(KEY_START_DATE);
        } else {
            String formattedDate = df.format(startDate);
            values.put(KEY_START_DATE, formattedDate);
        }

        // The status is stored as its integer value, which the finder and sync queries compare
        // against DELETE and NONE.
        values.put(KEY_METADATA_UPDATED, metadataUpdate.getValue());

        if(tocItemFromSync == null){
            values.putNull(KEY_TOC_ITEM_FROM_SYNC);
        }else {
            values.put(KEY_TOC_ITEM_FROM_SYNC, tocItemFromSync);
        }

        return values;
    }

    /**
     * Fills this object from the cursor's current row. Everything runs in one try block, so if a
     * step throws, for example a date that does not parse, the remaining fields keep the defaults
     * from addNew.
     */
    private void getValues(Cursor cursor) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        try {
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            duration = cursor.getInt(cursor.getColumnIndex(KEY_DURATION));
            notificationTime = cursor.getInt(cursor.getColumnIndex(KEY_NOTIFICATION_TIME));
            planId = cursor.getString(cursor.getColumnIndex(KEY_PLAN_ID));
            planType = cursor.getInt(cursor.getColumnIndex(KEY_PLAN_TYPE));
            studyPlanName = cursor.getString(cursor.getColumnIndex(KEY_STUDY_PLAN_NAME));
            tocItemId = cursor.getString(cursor.getColumnIndex(KEY_TOC_ITEM_ID));
            weekdays = cursor.getInt(cursor.getColumnIndex(KEY_WEEKDAYS));
            enableNotification = cursor.getInt(cursor.getColumnIndex(KEY_ENABLE_NOTIFICATION)) > 0;
            isNextNotification = cursor.getInt(cursor.getColumnIndex(KEY_IS_NEXT_NOTIFICATION)) > 0;

            String strEndDate = cursor.getString(cursor.getColumnIndex(KEY_END_DATE));
            if (strEndDate != null) {
                endDate = df.parse(strEndDate);
            } else {
                endDate = Calendar.getInstance().getTime();
            }

            String strStartDate = cursor.getString(cursor.getColumnIndex(KEY_START_DATE));
            if (strStartDate != null) {
                startDate = df.parse(strStartDate);
            } else {
                startDate = Calendar.getInstance().getTime();
            }

            // Each row read costs two more queries, one for the book links and one for the log
            // links of this planId.
            linksToEBooks = DBLinkStudyPlanToEBook.findLinksToBooksForStudyPlanId(this.planId);
            linksToLogs = DBLinkStudyPlanToStudyPlanLog.findLinksToLogEntriesForStudyPlanId(this.planId);
            metadataUpdate = GenericSyncStatusCode.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_METADATA_UPDATED)));
            tocItemFromSync = cursor.getString(cursor.getColumnIndex(KEY_TOC_ITEM_FROM_SYNC));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Integer division truncates: 1800 seconds gives 30, and 90 seconds gives 1.
     */
    public int getDurationInMinutes() {
        return duration / 60;
    }

    public boolean isEnableNotification() {
        return enableNotification;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getNotificationTime() {
        return notificationTime;
    }

    public String getPlanId() {
        return planId;
    }

    public int getPlanType() {
        return planType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStudyPlanName() {
        return studyPlanName;
    }

    public String getTocItemId() {
        return tocItemId;
    }

    public int getWeekdays() {
        return weekdays;
    }

    public List<DBLinkStudyPlanToEBook> getLinksToEBooks() {
        return linksToEBooks;
    }

    public List<DBLinkStudyPlanToStudyPlanLog> getLinksToLogs(){
        return linksToLogs;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEnableNotification(boolean enableNotification) {
        this.enableNotification = enableNotification;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setNotificationTime(int notificationTime) {
        this.notificationTime = notificationTime;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setPlanType(int planType) {
        this.planType = planType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStudyPlanName(String studyPlanName) {
        this.studyPlanName = studyPlanName;
    }

    public void setTocItemId(String tocItemId) {
        this.tocItemId = tocItemId;
    }

    public void setWeekdays(int weekdays) {
        this.weekdays = weekdays;
    }

    public boolean isNextNotification() {
        return isNextNotification;
    }

    public void setNextNotification(boolean nextNotification) {
        isNextNotification = nextNotification;
    }

    public String getTocItemFromSync() {
        return tocItemFromSync;
    }

    public void setTocItemFromSync(String tocItemFromSync) {
        this.tocItemFromSync = tocItemFromSync;

    }

    // returns a Date corresponding to notification time
    public Date notificationTimeToDate(){
        // Splits minutes since midnight into hour and minute: 570 gives 9 and 30, so the result is
        // today at 09:30. Milliseconds are left as they are in the current time.
        int hourOfDay = getNotificationTime() / 60;
        int minute = getNotificationTime() % 60;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    // true if today's notification time is still ahead of now plus one second
    public boolean shouldTriggerNextNotification() {
        Date now = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.add(Calendar.SECOND, 1);
        Date adjustedNow = nowCal.getTime();

        if (adjustedNow.before(notificationTimeToDate()))
            return true;

        return false;
    }

    // Sunday is 1, Monday is two, Tuesday is 4, ...and....Saturday is 64
    public boolean isCurrentDayOfWeekInStudyPlanWeekdays(){
        Calendar c = Calendar.getInstance();
        int dayOfWeekToday = c.get(Calendar.DAY_OF_WEEK);
        // Converts the Calendar weekday (Sunday 1 to Saturday 7) into this class's flag: Wednesday
        // is 4, so the flag is 1 << 3 = 8, and a plan with weekdays 127 matches because 127 & 8 =
        // 8.
        int dayFlagToday = 1 << (dayOfWeekToday - 1);

        if((this.getWeekdays() & dayFlagToday) == dayFlagToday){
            return true;
        }

        return false;
    }

    /**
     * Removes only this row. Links and logs must be deleted separately through the static helpers,
     * as onSyncSent does before calling this.
     */
    public void delete() throws Exception {
        try {
            DBSQLiteHelper.getInstance().getWritableDatabase().delete(TABLE_STUDY_PLAN, // table
                    KEY_ID + " = ?", // column name
                    new String[]{String.valueOf(id)}); // selections arg
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * For each link, removes the log entry it points to and then the link row itself; a null list
     * does nothing.
     */
    public static void deleteAllLogsForStudyPlan(List<DBLinkStudyPlanToStudyPlanLog> logs){
        if(logs == null)
            return;

        for(DBLinkStudyPlanToStudyPlanLog link: logs){
            DBStudyPlanLog.deleteStudyPlanLog(link.getLogEntryId());
            DBLinkStudyPlanToStudyPlanLog.deleteLink(link.getId());
        }
    }

    /**
     * Removes only the link rows; the books themselves are not touched. A null list does nothing.
     */
    public static void deleteAllLinksToEBooksForStudyPlan(List<DBLinkStudyPlanToEBook> links){
        if(links == null)
            return;

        for(DBLinkStudyPlanToEBook link: links){
            DBLinkStudyPlanToEBook.deleteLink(link.getId());
        }
    }

    /**
     * Setting id to 0 makes the next update() take the insert branch; planId and all other fields
     * stay as they are.
     */
    public void markAsNew() {
        this.id = 0;
    }

    /**
     * Shifts the plan's weekday bits so the bit for the given date is lowest: with weekdays MONDAY
     * | FRIDAY = 34, Friday (DAY_OF_WEEK 6) gives 34 >> 5 = 1, a match, while Tuesday (3) gives 34
     * >> 2 = 8, and 8 & 1 = 0, no match.
     */
    public static boolean isWeekdayIncludedInSelectedWeekdays(DBStudyPlan studyPlan, Calendar date){
        int dateOfWeekSelected = date.get(Calendar.DAY_OF_WEEK);
        int weeksDaysSelected = studyPlan.getWeekdays();
        int day = (weeksDaysSelected >> (dateOfWeekSelected - 1)) & 0x01;

        if(day == 1){
            return true;
        }
        return false;
    }

    @Override
    public JSONObject getObjectsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("bookID",this.linksToEBooks.get(0).getBookId()); // - integer
            // Duration is sent in minutes, for example 1800 seconds as 30, and always as 0 for an
            // overall plan.
            obj.put("duration", this.planType == STUDY_PLAN_TYPE_OVERALL ? 0 : (this.getDuration() / 60));
            int enabledNotification = this.enableNotification ? 1 : 0;
            obj.put("enableNotification", enabledNotification); // - boolean
            SimpleDateFormat df = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
            String dateFormatted = df.format(this.endDate);
            obj.put("endDate", dateFormatted); // - string
            dateFormatted = df.format(this.startDate);
            obj.put("startDate", dateFormatted); // - string
            obj.put("notificationTime", this.notificationTime); // - integer
            obj.put("planID", this.planId); // - string
            obj.put("planType", this.planType); // - integer
            obj.put("studyPlanName", this.studyPlanName); // - string
            // The TOC item sent is the value received in an earlier sync, not tocItemId.
            obj.put("tocItemID", this.tocItemFromSync); // - string
            obj.put("weekdays", this.weekdays); // - integer

            JSONArray arrLogs = new JSONArray();
            JSONObject entry;
            if(this.linksToLogs != null)
                for(DBLinkStudyPlanToStudyPlanLog link: this.linksToLogs){
                    // Each linked log entry is serialized by DBStudyPlanLog; entries for which it
                    // returns null are left out of the array.
                    entry = DBStudyPlanLog.getSyncJSON(link.getLogEntryId());
                    if(entry != null)
                        arrLogs.put(entry);
                }
            obj.put("logEntries", arrLogs);

            jsonObject.put("sync_code", this.metadataUpdate.getValue());
            jsonObject.put("identifier", this.planId);
            jsonObject.put("data", obj);

        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    @Override
    public JSONObject getJSONToSync() {
        return null;
    }

    public GenericSyncStatusCode getMetadataUpdate() {
        return metadataUpdate;
    }

    public void setMetadataUpdate(GenericSyncStatusCode metadataUpdate) {
        this.metadataUpdate = metadataUpdate;
    }

    @Override
    public void saveSyncData(JSONObject jsonObject) {
        if(jsonObject != null) {
            // optInt gives 0 for a missing key, so a missing bookID links the plan to book id 0,
            // and a missing notificationTime or weekdays becomes midnight or no selected days.
            int bookId = jsonObject.optInt("bookID"); // - integer

            setDuration(jsonObject.optInt("duration")*60); // - integer ---(in minutes, converted to seconds before storing in DB)
            setEnableNotification((jsonObject.optInt("enableNotification", 0) > 0)); // - boolean
            SimpleDateFormat df = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
            String dateFormatted = jsonObject.optString("startDate"); // - string
            try {
                // A missing or invalid start date falls back to now; a bad end date falls back to
                // the start date plus three months, so the end date must be parsed after the start
                // date is set.
                setStartDate(df.parse(dateFormatted));
            } catch (Exception e) {
                e.printStackTrace();
                setStartDate(new Date());
            }
            dateFormatted = jsonObject.optString("endDate");
            try {
                setEndDate(df.parse(dateFormatted));
            } catch (ParseException e) {
                e.printStackTrace();
                setEndDate(DateUtils.addMonths(getStartDate(), 3));
            }
            setNotificationTime(jsonObject.optInt("notificationTime")); // - integer
            setPlanType(jsonObject.optInt("planType", STUDY_PLAN_TYPE_WEEKLY)); // - integer
            // optString returns an empty string rather than null when the name is missing, while
            // tocItemID defaults to null explicitly.
            setStudyPlanName(jsonObject.optString("studyPlanName")); // - string
            setTocItemFromSync(jsonObject.optString("tocItemID", null)); // - string
            setWeekdays(jsonObject.optInt("weekdays")); // - integer
            String planID = jsonObject.optString("planID"); // - string
            // The planID in the payload replaces any planId set before, including the identifier
            // passed to createNewFromSync; a missing key sets it to an empty string.
            setPlanId(planID);

            // Removes the links and logs this object currently holds before rebuilding them from
            // the payload; on a fresh object both lists are empty.
            deleteAllLogsForStudyPlan(getLinksToLogs());
            deleteAllLinksToEBooksForStudyPlan(getLinksToEBooks());
            this.linksToLogs = new ArrayList<>();
            this.linksToEBooks = new ArrayList<>();
            this.metadataUpdate = GenericSyncStatusCode.NONE;

            DBLinkStudyPlanToEBook link = new DBLinkStudyPlanToEBook(planID, bookId);
            try {
                // A failed link write is only printed, and the link is still added to the
                // in-memory list.
                link.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.linksToEBooks.add(link);

            JSONArray arrLogs = jsonObject.optJSONArray("logEntries");
            if(arrLogs != null)
                for(int i = 0; i < arrLogs.length(); i++){
                    jsonObject = arrLogs.optJSONObject(i);
                    if(jsonObject != null){
                        // Each log entry is created with the plan's book id, and only logs with an
                        // id above -1 get a link row to this plan.
                        DBStudyPlanLog log = DBStudyPlanLog.createNewFromSync(jsonObject, bookId);
                        if((log != null) && (log.getId() > -1)){
                            DBLinkStudyPlanToStudyPlanLog link2 = new DBLinkStudyPlanToStudyPlanLog();
                            link2.setStudyPlanId(planID);
                            link2.setLogEntryId(log.getId());
                            try {
                                link2.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            this.linksToLogs.add(link2);
                        }
                    }
                }

            try {
                // Runs last so the plan row is written after its links; it inserts when id is 0
                // and otherwise updates the existing row.
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Building the payload only reads the pending rows; onSyncSent commits them locally once the
     * server has answered, so a payload that fails is built again by the next call.
     */
    public static JSONObject getStudyPlanSyncInfo(){
        JSONObject syncInfo = new JSONObject();
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            List<DBStudyPlan> notes = new ArrayList<>();
            cursor = (SQLiteCursor) db.query(TABLE_STUDY_PLAN, // a. table
                    COLUMNS, // b. column names
                    " " + KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.NONE.getValue(), // c. selections
                    null, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit
            if (cursor == null)
                return syncInfo;

            if (cursor.moveToFirst()) {
                do {
                    DBStudyPlan note = new DBStudyPlan();
                    note.getValues(cursor);
                    notes.add(note);
                } while (cursor.moveToNext());
            }
            JSONArray arr = new JSONArray();

            for(DBStudyPlan item: notes){
                arr.put(item.getObjectsJSON());
            }
            syncInfo.put("objects", arr);
            // The last sync id stored in AppSettings goes into the payload next to the objects.
            syncInfo.put("last_sync_id",  AppSettings.getInstance().getStudyPlanLastSyncId());
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return syncInfo;
    }

    /**
     * Called once the server has answered the sync that carried this payload: each plan in it is
     * removed with its links and logs if it was sent as DELETE, or reset to NONE. One changed
     * since is left for the next sync.
     */
    public static void onSyncSent(JSONObject payload) {
        // The sent array becomes one string; if the payload has no objects array this is the text
        // "null", which contains no plan, so nothing is committed.
        String sent = String.valueOf(payload.optJSONArray("objects"));
        List<DBStudyPlan> notes = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {
            // Reloads the pending rows as they are now rather than trusting the payload, so the
            // current state decides what gets committed.
            cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_STUDY_PLAN, COLUMNS,
                    " " + KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.NONE.getValue(), null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                DBStudyPlan note = new DBStudyPlan();
                note.getValues(cursor);
                notes.add(note);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        for(DBStudyPlan item: notes){
            // A plan counts as sent only if its JSON built now appears verbatim in the sent text,
            // so any edit since the payload was built changes the text and leaves the plan
            // pending.
            if (!sent.contains(item.getObjectsJSON().toString()))
                continue;
            try {
                if(item.getMetadataUpdate() == GenericSyncStatusCode.DELETE) {
                    // Links and logs are removed before the plan row, because they are found
                    // through this object's lists, which were loaded in getValues.
                    deleteAllLinksToEBooksForStudyPlan(item.getLinksToEBooks());
                    deleteAllLogsForStudyPlan(item.getLinksToLogs());
                    item.delete();
                }else {
                    item.setMetadataUpdate(GenericSyncStatusCode.NONE);
                    item.update();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The new object has id 0, so the update() at the end of saveSyncData inserts it; the
     * identifier is set first but the payload's planID replaces it.
     */
    public static DBStudyPlan createNewFromSync(String identifier, JSONObject jsonObject) {
        DBStudyPlan planToReturn = new DBStudyPlan();
        planToReturn.setPlanId(identifier);
        planToReturn.saveSyncData(jsonObject);

        return planToReturn;
    }

    @Override
    public void onSingleItemSyncFinished(JSONObject jsonObject) {
    }

    @Override
    public void onMultipleItemsSyncFinished(JSONObject jsonObject) {
    }

    public static String getTableName() {
        return TABLE_STUDY_PLAN;
    }

    @Override
    public String getJSONTagName() {
        return "studyPlans";
    }
}
