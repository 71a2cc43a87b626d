/*
 * Stores audiobook chapter rows in a SQLite table keyed by an autoincrement id and indexed on the
 * owning media id. Each instance holds one row's fields: the no-argument constructor zeroes them,
 * setters fill them, and update() inserts when id is 0 or updates otherwise, with setValues
 * mapping fields to columns. The static finders query through the shared DBSQLiteHelper instance,
 * turn each cursor row into an instance with getValues, and close the cursor in a finally block.
 * removeManifestData walks the chapter's DBAudioFiles records, deletes their local files, then
 * deletes or clears those records, and can post an EvtChapterDeleted event.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvotro.bookshelf.events.audioevents.EvtChapterDeleted;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Database model class
 * for audio book chapters,
 * every chapter has relation to manifest
 */
public class DBAudioManifestItem implements Serializable{

    /**
     * Also used as the prefix of the index name, giving "AudioManifestItemsNDX1", and returned by
     * getTableName.
     */
    private static final String TABLE_AUDIO_MANIFEST_ITEMS = "AudioManifestItems";
    private static final String KEY_ID = "id";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_LISTENED_TO_SECONDS = "listenedToSeconds";
    private static final String KEY_NAME = "name";
    private static final String KEY_TOTAL_SECONDS = "totalSeconds";

    /**
     * 0 marks an object not yet stored; update() relies on this to choose insert over update, and
     * insert then replaces it with the new row id.
     */
    private int id;
    /**
     * Id of the media the chapter belongs to; the list, existence and name lookups all filter on
     * this column.
     */
    private int mediaId;
    private String name;
    /**
     * Progress and length in seconds are stored exactly as set, with no range check against each
     * other.
     */
    private int listenedToSeconds;
    private int totalSeconds;

    // Constructor used when inserting new
    public DBAudioManifestItem() {
        // Starting from id 0 makes the first update() call insert a new row.
        addNew();
    }

    /**
     * Projection shared by every query; getValues finds each column by name, so the order here
     * does not matter.
     */
    private static final String[] COLUMNS = {
        KEY_ID, KEY_MEDIA_ID, KEY_LISTENED_TO_SECONDS, KEY_NAME, KEY_TOTAL_SECONDS
    };

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_AUDIO_MANIFEST_ITEMS + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_MEDIA_ID + " INTEGER, " +
            KEY_LISTENED_TO_SECONDS + " INTEGER, " +
            KEY_NAME + " TEXT, " +
            KEY_TOTAL_SECONDS + " INTEGER" +
            ")");

        // IF NOT EXISTS guards only the index; the CREATE TABLE above has no such guard, so
        // createTable must run only when the table is absent.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_AUDIO_MANIFEST_ITEMS + "NDX1 ON " +
            TABLE_AUDIO_MANIFEST_ITEMS + " (" + KEY_MEDIA_ID + " ASC)");
    }

    // Upgrade database
    public static void updateTable(SQLiteDatabase db) {
        // Upgrading keeps no chapter data: the table is dropped and rebuilt empty by createTable.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_MANIFEST_ITEMS);
        // SQLite already drops a table's indexes with the table, so IF EXISTS keeps this statement
        // from failing.
        db.execSQL("DROP INDEX IF EXISTS " + TABLE_AUDIO_MANIFEST_ITEMS + "NDX1");
        createTable(db);
    }

    // Save changes
    public synchronized void update() throws Exception {
        ContentValues values;
        // synchronized locks only this object; the transaction wraps the single insert or update.
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            values = setValues();
            if (id == 0) {
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and
                // that value is stored as the id.
                id = (int) db.insert(TABLE_AUDIO_MANIFEST_ITEMS, null, values);
            } else {
                // Matches by id; if the row no longer exists, no rows change and no error is
                // raised.
                db.update(TABLE_AUDIO_MANIFEST_ITEMS, values, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown after logging so callers see the failure; the finally block still ends the
            // transaction, which then rolls back because setTransactionSuccessful was skipped.
            throw ex;
        }
        finally {
            db.endTransaction();
        }
    }

    // Remove record
    public synchronized void delete() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            // Runs outside a transaction and leaves the fields, including id, unchanged, so a
            // later update() takes the update path and matches no row.
            db.delete(TABLE_AUDIO_MANIFEST_ITEMS, "id = ?", new String[]{String.valueOf(id)});
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public int getId() {
        return id;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getListenedToSeconds() {
        return listenedToSeconds;
    }

    public void setListenedToSeconds(int listenedToSeconds) {
        this.listenedToSeconds = listenedToSeconds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public void setTotalSeconds(int totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    // New record
    private void addNew() {
        this.id = 0;
        this.mediaId = 0;
        this.listenedToSeconds = 0;
        // A null name makes setValues write SQL NULL for the name column.
        this.name = null;
        this.totalSeconds = 0;
    }

    /**
     * Object class equals implementation
     */
    @Override
    public boolean equals(Object that) {
        // Equality uses only the row id, so two unsaved objects, both with id 0, compare equal.
        if (! (that instanceof DBAudioManifestItem))
            return false;
        if (((DBAudioManifestItem)that).getId() == getId())
            return true;
        return false;
    }

    // Content values helper
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        values.put(KEY_MEDIA_ID, mediaId);
        values.put(KEY_LISTENED_TO_SECONDS, listenedToSeconds);
        // A null name is written as SQL NULL, so saving an object whose name is null clears any
        // stored name.
        if (name == null)
            values.putNull(KEY_NAME);
        else
            values.put(KEY_NAME, name);
        values.put(KEY_TOTAL_SECONDS, totalSeconds);
        return values;
    }

    // Load data from cursor
    private void getValues(Cursor cursor) {
        try {
            // getColumnIndex returns -1 for a column missing from the cursor; the getter then
            // throws, and fields read before that point keep their new values while later ones
            // keep their old ones.
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            mediaId = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ID));
            listenedToSeconds = cursor.getInt(cursor.getColumnIndex(KEY_LISTENED_TO_SECONDS));
            name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
            totalSeconds = cursor.getInt(cursor.getColumnIndex(KEY_TOTAL_SECONDS));
        }
        catch (Exception ex) {
            // The error is only logged, so the caller still receives and uses an object that may
            // be only partly filled.
            ex.printStackTrace();
        }
    }

    /**
     * Method used to return all chapters of the given media, ordered by id
     * @param mediaId
     * @return          list of chapters, empty if none found or on error
     */
    public static List<DBAudioManifestItem> getAllChaptersForAudioBook(int mediaId) {
        // Created before the query so that every exit path returns a non-null list.
        List<DBAudioManifestItem> manifestItems = new ArrayList<DBAudioManifestItem>();
        SQLiteCursor cursor = null;

        try
        {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // 1. build the query
            cursor = (SQLiteCursor) db.query(
                TABLE_AUDIO_MANIFEST_ITEMS,
                COLUMNS,
                " mediaId = ? ",
                new String[] { Integer.toString(mediaId) },
                null, // group by
                null, // having
                KEY_ID, // order by,
                null);

        } catch (Exception e) {
            e.printStackTrace();

            // A failed query yields an empty list instead of an exception.
            return manifestItems;
        }

        if (cursor == null)
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            return manifestItems;
        }

        try
        {
            // 2. go over each row, build manifest item and add it to list
            DBAudioManifestItem manifestItem = null;
            // moveToFirst is false for an empty result, leaving the list empty; for a media id
            // with chapters 4, 7 and 9, the list holds them in that id order.
            if (cursor.moveToFirst()) {
                do {
                    manifestItem = new DBAudioManifestItem();
                    manifestItem.getValues(cursor);
                    manifestItems.add(manifestItem);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            // An error partway through keeps the rows already added, so the caller gets a partial
            // list.
            ex.printStackTrace();
        }
        finally {
            // Runs on every path after a successful query, closing the cursor whether the loop
            // finished or failed.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return manifestItems;
    }

    /**
     * Method used to find manifest item by its id
     * and if no item found return null
     * @param itemId
     * @return
     */
    public static DBAudioManifestItem findManifestItemByID(int itemId) {

        SQLiteCursor cursor = null;
        try
        {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // 1. build the query
            cursor = (SQLiteCursor)db.query(
                TABLE_AUDIO_MANIFEST_ITEMS,
                COLUMNS,
                " id = ?",
                new String[] { String.valueOf(itemId) },
                null, // group by
                null, // having
                KEY_ID, // order by,
                null);

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        // 2. build manifest item object
        DBAudioManifestItem manifestItem = null;
        if (cursor == null)
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            return null;
        }

        try
        {
            // Returning inside the try still runs the finally block, so the cursor is closed on
            // the not-found path too.
            if (cursor.getCount() == 0)
            {
                return null;
            }
            cursor.moveToFirst();

            manifestItem = new DBAudioManifestItem();
            manifestItem.getValues(cursor);
            return manifestItem;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        // Reached only when reading the row threw, so an error looks the same to the caller as a
        // missing row.
        return null;
    }

    /**
     * Method used to find manifest item by mediaId and name
     * and if no item found return null
     * @param mediaId
     * @param name
     * @return
     */
    public static DBAudioManifestItem findManifestItemByNameAndMediaId(int mediaId, String name) {

        SQLiteCursor cursor = null;
        try
        {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // 1. build the query
            cursor = (SQLiteCursor)db.query(
                TABLE_AUDIO_MANIFEST_ITEMS,
                COLUMNS,
                " mediaId=? and name=?",
                new String[] { String.valueOf(mediaId), String.valueOf(name) },
                null, // group by
                null, // having
                null, // order by,
                null);

        } catch (Exception e) {
            e.printStackTrace();
            // returning null on query error
            return null;
        }

        // 2. build manifest item object
        DBAudioManifestItem manifestItem = null;
        if (cursor == null)
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            return null;
        }

        try
        {
            // With no order by, if several rows share the media id and name, which one comes first
            // is not fixed.
            if (cursor.getCount() == 0)
            {
                return null;
            }

            cursor.moveToFirst();

            manifestItem = new DBAudioManifestItem();
            manifestItem.getValues(cursor);
            return manifestItem;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Method used to remove manifest audio files
     * from local disk if exists
     *
     * @param keepRecords    if true => file records in db will not be deleted, only their local file name cleared
     * @param postEvent      if true => the chapter deleted event is posted
     */
    public void removeManifestData(boolean keepRecords, boolean postEvent) {
        try {
            // The files are looked up by this chapter's id, so the object should be a stored row.
            List<DBAudioFiles> audioFiles = DBAudioFiles.getAllFilesForManifest(this.getId());

            File folder = null;
            for (DBAudioFiles audioFile : audioFiles) {
                // Records with no local file name skip the disk step but are still deleted or
                // cleared below.
                if (audioFile.getLocalFileName() != null) {
                    File file2Delete = new File(audioFile.getLocalFileName());
                    // This holds the file's own path, so its parent is the directory that
                    // contained the file; only the last file with a local name decides which
                    // directory is checked afterward.
                    folder = new File(file2Delete.getAbsolutePath());
                    if (file2Delete.exists() && !file2Delete.delete()) {
                        Log.e(getClass().getSimpleName(), "can not remove audio file !");
                    }
                }
                // When keepRecords is true, the record stays but its local file name is cleared
                // and saved, marking it as no longer on disk.
                if (!keepRecords) {
                    audioFile.delete();
                } else {
                    audioFile.setLocalFileName(null);
                    audioFile.update();
                }
            }
            // removing folder if not for another audio record (multiple audio)
            if (folder != null && folder.getParentFile().exists() && folder.getParentFile() != null && folder.getParentFile().isDirectory() &&
                    (folder.getParentFile().getAbsolutePath().contains(AppSettings.getInstance().getEmail()) && BookshelfApp.isFolderEmpty(folder.getParentFile()))) {
                // remove only empty folders whose path contains the user's email
                folder.getParentFile().delete();
            }
            // Posted even when some files could not be removed, because those failures are only
            // logged.
            if (postEvent) {
                EventBus.getDefault().post(new EvtChapterDeleted(this.getId()));
            }
        } catch (Exception ex) {
            // Any exception, for example from a record update, stops the loop, so later files stay
            // untouched and no event is posted.
            ex.printStackTrace();
        }
    }

    /**
     * Method used for checking if exists any chapter for selected book
     *
     * @param mediaId
     * @return
     */
    public static boolean hasManifestItem(int mediaId) {

        SQLiteCursor cursor = null;
        try
        {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // 1. build the query
            cursor = (SQLiteCursor)db.query(
                TABLE_AUDIO_MANIFEST_ITEMS,
                COLUMNS,
                " mediaId = ?",
                new String[] { String.valueOf(mediaId) },
                null, // group by
                null, // having
                KEY_ID, // order by,
                null);

        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
        // 2. check for any row
        if (cursor == null)
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            return false;
        }

        boolean has = false;
        try
        {
            // Every matching row is counted, although only whether there is at least one affects
            // the result.
            if (cursor.getCount() != 0)
            {
                has = true;
            }
            return has;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        // Reached only when getCount threw before any value was returned, so has is still false
        // here.
        return has;
    }

    public static String getTableName() {
        return TABLE_AUDIO_MANIFEST_ITEMS;
    }
}
