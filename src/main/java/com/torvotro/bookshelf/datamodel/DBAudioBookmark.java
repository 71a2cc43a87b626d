/*
 * Keeps audio bookmarks in an SQLite table and converts them to and from the JSON exchanged with a
 * sync server. An instance mirrors one row: update() inserts it while id is still 0 and otherwise
 * rewrites the row with that id, and the static finders fill fresh instances from query cursors
 * through getValues. For sync, getAudioBookmarksSyncInfo gathers every row whose status is not
 * NONE and getJSONToSync wraps this one instance, both with the last sync id kept in AppSettings.
 * onSyncSent settles rows after the server answers, and saveSyncData and its twin write server
 * data back as NONE. Every finder except findBookmarkById skips rows marked DELETE, so such a row
 * stays hidden until onSyncSent removes it.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torvotro.bookshelf.settings.AppSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the AudioBookmark table, plus its conversion to and from the sync JSON.
 * metadataUpdated records what the next sync must send for this row: ADD, DELETE, or NONE once the
 * server has answered the sync that sent it.
 */
public class DBAudioBookmark implements GenericSyncInterface {
    /**
     * Also the prefix of the index name, which becomes AudioBookmarkNDX1 in createTable and
     * updateTable.
     */
    private static final String  TABLE_AUDIO_BOOKMARK   = "AudioBookmark";
    
    private static final String KEY_ID                 = "id";
    private static final String KEY_BOOKMARK_ID       	= "audioBookmarkId";
    private static final String KEY_LOCATION          	= "bookmarkLocation";
    private static final String KEY_DATE_CHANGED       = "changed";
    private static final String KEY_DATE_CREATED       = "created";
    private static final String KEY_TOC_INDEX          = "tocindex";
    private static final String KEY_AUDIO_BOOK 		   = "audioBook";
    private static final String KEY_METADATA_UPDATED   = "metadataUpdated";

    /**
     * Column list passed to every query; getValues looks columns up by name, so their order here
     * does not matter.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_BOOKMARK_ID, KEY_LOCATION, KEY_DATE_CHANGED, KEY_DATE_CREATED, KEY_TOC_INDEX, KEY_AUDIO_BOOK, KEY_METADATA_UPDATED};
    
    /**
     * Format used only in the sync JSON; it adds the zone offset, e.g. a time of 14:05:09 at
     * offset +0200 ends in "14:05:09 +0200". The database columns use the same pattern without Z,
     * so stored times are local wall-clock text.
     */
    private static final String SYNC_DATE_FORMAT       = "yyyy-MM-dd HH:mm:ss Z";
    
    
    /**
     * Used both as the "type" of each outgoing object and as the key under which
     * onSingleItemSyncFinished looks for the server's answer.
     */
    public static final String SYNC_JSON_TAG            = "audioBookmarks";


    /**
     * 0 means the row has not been inserted yet; update() uses this to choose between insert and
     * update.
     */
    private int id;
    private String audioBookmarkId;
    private Integer bookmarkLocation; // current position for resume
    private Date changed;
    private Date created;
    private Integer tocindex;         // index of tocItem
    private Integer audioBook;
    /**
     * Must not be null when setValues or getObjectsJSON runs, since both call getValue() on it.
     */
    private GenericSyncStatusCode metadataUpdated;

    /**
     * @return the audioBookmarkId
     */
    public String getAudioBookmarkId() {
        return audioBookmarkId;
    }

    /**
     * @param audioBookmarkId the audioBookmarkId to set
     */
    public void setAudioBookmarkId(String audioBookmarkId) {
        this.audioBookmarkId = audioBookmarkId;
    }

    /**
     * @return the bookmarkLocation
     */
    public Integer getBookmarkLocation() {
        return bookmarkLocation;
    }

    /**
     * @param bookmarkLocation the bookmarkLocation to set
     */
    public void setBookmarkLocation(Integer bookmarkLocation) {
        this.bookmarkLocation = bookmarkLocation;
    }

    /**
     * @return the changed
     */
    public Date getChanged() {
        return changed;
    }

    /**
     * @param changed the changed to set
     */
    public void setChanged(Date changed) {
        this.changed = changed;
    }

    /**
     * @return the created
     */
    public Date getCreated() {
        return created;
    }

    /**
     * @param created the created to set
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * @return the tocindex
     */
    public Integer getTocindex() {
        return tocindex;
    }

    /**
     * @param tocindex the tocindex to set
     */
    public void setTocindex(Integer tocindex) {
        this.tocindex = tocindex;
    }

    
    /**
     * @return int id - record id
     */
    public int getId() {
        return id;
    }

    
    /**
     * @return GenericSyncStatusCode metadataUpdated - sync status
     */
    public GenericSyncStatusCode getMetadataUpdated() {
        return metadataUpdated;
    }

    /**
     * @param metadataUpdated the metadataUpdated to set
     */
    public void setMetadataUpdated(GenericSyncStatusCode metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
    }


    /**
     * Creates table
     *
     * @param database - database object
     */
    public static void createTable(SQLiteDatabase database) {
        try {
            // Any SQLiteException is printed and not rethrown. The table statement has no IF NOT
            // EXISTS, so if it throws, the index statement after it is not run.
            database.execSQL("CREATE TABLE " + TABLE_AUDIO_BOOKMARK + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_BOOKMARK_ID + " TEXT, "
                    + KEY_LOCATION + " INTEGER, "
                    + KEY_DATE_CREATED + " DATETIME, "
                    + KEY_DATE_CHANGED + " DATETIME, "
                    + KEY_TOC_INDEX + " INTEGER, "
                    + KEY_AUDIO_BOOK +    " INTEGER, "
                    + KEY_METADATA_UPDATED + " INTEGER)");
           
            // Index on the bookmark id, the column findBookmarkById filters on.
            database.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_AUDIO_BOOKMARK + "NDX1 ON " + TABLE_AUDIO_BOOKMARK + " (audioBookmarkId ASC)");
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Drops table, indexes and reruns create statements to update table structure.
     *
     * @param database - database object
     */
    public static void updateTable(SQLiteDatabase database) {
        // Drops every stored bookmark, including rows not yet synced; the table is then rebuilt
        // empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_BOOKMARK);
        database.execSQL("DROP INDEX IF EXISTS " + TABLE_AUDIO_BOOKMARK + "NDX1");
      
        DBAudioBookmark.createTable(database);
    }

    /**
     * Creates blank record
     */
    public DBAudioBookmark() {
        // A new instance is a blank record with id 0, so its first update() inserts a row.
        this.addNew();
    }

    /**
     * Inititalizes blank record with default values
     */
    private void addNew() {
        this.id                 = 0;
        this.audioBookmarkId    = "";
        this.bookmarkLocation   = 0;         // current position for resume
        // Both timestamps take the current time. getValues or a sync load replaces them when a
        // stored or received record is read.
        this.changed            = new Date();
        this.created            = new Date();
        this.tocindex           = 0;     // index of tocItem
        this.audioBook 			= 0;
        // New records start as ADD so the next getAudioBookmarksSyncInfo picks them up.
        this.metadataUpdated    = GenericSyncStatusCode.ADD;
    }


    /**
     * Updates record if record already exists or inserts it if it doesn't.
     *
     * @throws Exception - database write raised exception
     */
    public synchronized void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {
            // Non-exclusive transaction: if anything below throws, endTransaction in finally rolls
            // the write back because setTransactionSuccessful was not reached.
            db.beginTransactionNonExclusive();

            ContentValues values = this.setValues();

            if (this.id == 0) {
                // insert returns the new row id, or -1 if the insert fails; either value is stored
                // in id.
                this.id = (int) db.insert(TABLE_AUDIO_BOOKMARK, null, values);
            }
            else {
                // Rewrites every column except id, matching on the primary key.
                db.update(TABLE_AUDIO_BOOKMARK, values, KEY_ID + " = ?", new String[]{String.valueOf(this.id)});
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rethrown after printing so callers such as onSyncSent see the failure.
            throw e;
        }

        finally {
            db.endTransaction();
        }
    }


    /**
     * Deletes current record.
     *
     * @throws Exception - database delete raised exception
     */
    public synchronized void delete() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {
            // Removes the row with this id but leaves the id field unchanged. With id 0 no row
            // matches, since AUTOINCREMENT ids start at 1.
            db.delete(TABLE_AUDIO_BOOKMARK, KEY_ID + " = ?", new String[]{String.valueOf(this.id)});
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Create content values to insert/update data in database 
     *
     * @return ContentValues - cache object
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();

        // Stored dates carry no zone, so they are read back by getValues in the device's default
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        values.put(KEY_BOOKMARK_ID, this.audioBookmarkId);
        values.put(KEY_LOCATION, this.bookmarkLocation);
        values.put(KEY_DATE_CREATED, sdf.format(this.created));
        values.put(KEY_DATE_CHANGED, sdf.format(this.changed));
        values.put(KEY_TOC_INDEX, this.tocindex);
        values.put(KEY_AUDIO_BOOK, this.audioBook);

       
        // The status is stored as its integer code; getValues maps it back with fromInt.
        values.put(KEY_METADATA_UPDATED, this.metadataUpdated.getValue());

        return values;
    }


    /**
     * Reads cursor and populates values
     *
     * @param cursor - database cursor
     */
    private void getValues(Cursor cursor) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // All reads share one try. If a date cannot be parsed, e.g. an empty created column, the
        // fields after it keep the constructor defaults, including status ADD.
        try {
        	this.id                  = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        	this.audioBookmarkId     = cursor.getString(cursor.getColumnIndex(KEY_BOOKMARK_ID));
        	this.bookmarkLocation    = cursor.getInt(cursor.getColumnIndex(KEY_LOCATION));
        	this.created             = sdf.parse(cursor.getString(cursor.getColumnIndex(KEY_DATE_CREATED)));
        	this.changed             = sdf.parse(cursor.getString(cursor.getColumnIndex(KEY_DATE_CHANGED)));
        	this.tocindex            = cursor.getInt(cursor.getColumnIndex(KEY_TOC_INDEX));
            this.audioBook           = cursor.getInt(cursor.getColumnIndex(KEY_AUDIO_BOOK));
            this.metadataUpdated     = GenericSyncStatusCode.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_METADATA_UPDATED)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets audio bookmark by its bookmark id
     * @return audio bookmark, blank if not found
     */
    public static DBAudioBookmark findBookmarkById(String audioBookmarkId) {
    	// Returns a blank instance with id 0 when nothing matches or the query throws, so callers
    	// test getId() == 0 rather than null. Unlike the other finders it also returns rows marked
    	// DELETE, which onSyncSent needs.
    	DBAudioBookmark audioBookmark = new DBAudioBookmark();

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // String.valueOf on a null id yields the text "null", which is then matched literally.
            // If several rows share the id, the ORDER BY decides which one is taken first.
            cursor = (SQLiteCursor) db.query(TABLE_AUDIO_BOOKMARK, COLUMNS, KEY_BOOKMARK_ID + " = ?", new String[] { String.valueOf(audioBookmarkId) }, null, null, KEY_TOC_INDEX + ", " + KEY_LOCATION + ", " + KEY_METADATA_UPDATED , null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    // Take first record
                    cursor.moveToFirst();
                    audioBookmark.getValues(cursor);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return audioBookmark;
    }
    
    
    /**
     * Gets audio bookmark by location and toc item
     * @return audio bookmark, or null if none found
     */
    public static DBAudioBookmark findBookmarkByLocationAndChapter(int location, int tocIndex,int audioBook) {
    	// Starts from a blank instance: it becomes null when the query finds no row, but if the
    	// query throws, the blank instance with id 0 is returned instead.
    	DBAudioBookmark audioBookmark = new DBAudioBookmark();

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Rows marked DELETE are excluded, so a bookmark waiting for its deletion to sync
            // counts as absent here.
            cursor = (SQLiteCursor) db.query(TABLE_AUDIO_BOOKMARK, COLUMNS, KEY_LOCATION + " = ? AND " + KEY_TOC_INDEX + "=? AND " + KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.DELETE.getValue() + " AND "+ KEY_AUDIO_BOOK + "=? " , new String[] { String.valueOf(location), String.valueOf(tocIndex) , String.valueOf(audioBook) }, null, null, KEY_TOC_INDEX + ", " + KEY_LOCATION + ", " + KEY_METADATA_UPDATED , null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    // Take first record
                    cursor.moveToFirst();
                    audioBookmark.getValues(cursor);
                }
                else {
                	audioBookmark = null;
                }
            }
            else {
                audioBookmark = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return audioBookmark;
    }

    /**
     * Gets audio bookmarks for a toc
     * @return List of audio bookmarks, or null if none found
     */
    public static List<DBAudioBookmark> findBookmarksByChapterAndBookId(int currentAudioBookId, int tocIndex) {
    	// Returns null when no row matches, but a list (empty or partly filled) if an exception is
    	// thrown during the read.
    	List<DBAudioBookmark> highlights = new ArrayList<DBAudioBookmark>();

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(TABLE_AUDIO_BOOKMARK, COLUMNS, KEY_AUDIO_BOOK + "=? AND " + KEY_TOC_INDEX + "=?  AND " + KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.DELETE.getValue() , new String[] { String.valueOf(currentAudioBookId), String.valueOf(tocIndex) }, null, null, KEY_TOC_INDEX + ", " + KEY_LOCATION + ", " + KEY_METADATA_UPDATED , null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                	// Each row gets its own instance; reusing one would make every list entry the
                	// same object.
                	if (cursor.moveToFirst()) {
                		do {
                			DBAudioBookmark audioBookmark = new DBAudioBookmark();
                			audioBookmark.getValues(cursor);
                			highlights.add(audioBookmark);                        	
                        } while (cursor.moveToNext());
                    }
                }
                else {
                	highlights = null;
                }
            }
            else {
                highlights = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return highlights;
    }  


    /**
     * Gets audio bookmarks for a book
     * @return List of audio bookmarks
     */
    public static List<DBAudioBookmark> findBookmarksByBookId(int currentAudioBookId) {
    	// Unlike findBookmarksByChapterAndBookId, this returns an empty list when nothing matches,
    	// never null.
    	List<DBAudioBookmark> highlights = new ArrayList<DBAudioBookmark>();

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Results are ordered by chapter index, then location, then status.
            cursor = (SQLiteCursor) db.query(TABLE_AUDIO_BOOKMARK, COLUMNS, KEY_AUDIO_BOOK + "=? AND " + KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.DELETE.getValue(), new String[] { String.valueOf(currentAudioBookId) }, null, null, KEY_TOC_INDEX + ", " + KEY_LOCATION + ", " + KEY_METADATA_UPDATED , null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                	if (cursor.moveToFirst()) {
                		do {
                			DBAudioBookmark audioBookmark = new DBAudioBookmark();
                			audioBookmark.getValues(cursor);
                			highlights.add(audioBookmark);                        	
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return highlights;
    }  


    
    //************************************************************************************************
    public static JSONObject getAudioBookmarksSyncInfo() {
        JSONObject obj = new JSONObject();
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            List<DBAudioBookmark> notes = new ArrayList<>();

            // No ORDER BY here, so objects come in whatever order SQLite returns.
            cursor = (SQLiteCursor) db.query(TABLE_AUDIO_BOOKMARK, COLUMNS, KEY_METADATA_UPDATED + " != " + GenericSyncStatusCode.NONE.getValue(), null, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                    	DBAudioBookmark audioBookmark = new DBAudioBookmark();
                        audioBookmark.getValues(cursor);
                        notes.add(audioBookmark);
                    } while (cursor.moveToNext());
                }

                JSONArray arr = new JSONArray();

                try {
                    // The id saved by onSingleItemSyncFinished, sent back so the server can tell
                    // what this device last received.
                    obj.put("last_sync_id", AppSettings.getInstance().getAudioBookmarksLastSyncId());

                    for (DBAudioBookmark audioBookmark : notes) {
                        arr.put(audioBookmark.getObjectsJSON());
                    }

                    obj.put("objects", arr);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    obj.put("last_sync_id", AppSettings.getInstance().getAudioBookmarksLastSyncId());
                    // A null cursor still yields a well-formed payload with an empty objects
                    // array.
                    obj.put("objects", new JSONArray());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return obj;
    }


    /**
     * Called once the server has answered the sync that carried this payload: each bookmark in it
     * is deleted if it was sent as DELETE, or marked NONE. One whose status changed since is left
     * for the next sync.
     */
    public static void onSyncSent(JSONObject payload) {
        // Expects the payload built by getAudioBookmarksSyncInfo or getJSONToSync. A missing
        // objects array makes the loop do nothing.
        JSONArray arr = payload.optJSONArray("objects");

        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject sent = arr.optJSONObject(i);
            // identifier holds the audioBookmarkId, so rows are found by bookmark id, not row id.
            DBAudioBookmark audioBookmark = findBookmarkById(sent.optString("identifier"));
            try {
                // Skips rows that are gone or whose status changed after sending. For example, a
                // row sent as ADD and then marked DELETE keeps DELETE, so the deletion goes out
                // next sync.
                if (audioBookmark.getId() == 0 || audioBookmark.getMetadataUpdated().getValue() != sent.optInt("sync_code")) {
                    continue;
                }
                if (audioBookmark.getMetadataUpdated() == GenericSyncStatusCode.DELETE) {
                    // The row is removed only now, once the server has received its DELETE.
                    audioBookmark.delete();
                }
                else {
                    audioBookmark.setMetadataUpdated(GenericSyncStatusCode.NONE);
                    audioBookmark.update();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //************************************************************************************************
    //GenericSyncInterface	
    @Override
    public JSONObject getJSONToSync() {
        // Same shape as the batch payload, but holding only this instance regardless of its
        // status.
        JSONObject objResult = new JSONObject();

        try {
            objResult.put("last_sync_id", AppSettings.getInstance().getAudioBookmarksLastSyncId());
            JSONObject objJSON = this.getObjectsJSON();
            JSONArray arr = new JSONArray();
            arr.put(objJSON);
            objResult.put("objects", arr);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return objResult;
    }


    @Override
    public JSONObject getObjectsJSON() {
        JSONObject result;

        // A new formatter per call; the pattern includes the zone offset, unlike the stored text.
        SimpleDateFormat sdf = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
        result = new JSONObject();

        try {
            JSONObject bookProps = new JSONObject();
            bookProps.put("changed", sdf.format(this.changed));
            bookProps.put("created", sdf.format(this.created));
            bookProps.put("audioBookmarkID", this.audioBookmarkId);
            // Sent as a long; the loaders read it back with optLong and cast it to int.
            bookProps.put("bookmarkLocation", this.bookmarkLocation.longValue());
            bookProps.put("tocItem", this.tocindex);
            bookProps.put("audioBook",   audioBook);
           
	        result.put("sync_code", this.metadataUpdated.getValue());
	        // Concatenation turns a null bookmark id into the text "null"; onSyncSent looks rows
	        // up by this value.
	        result.put("identifier", "" + this.audioBookmarkId);
	        result.put("type", SYNC_JSON_TAG);
	        result.put("data", bookProps);
        }
        catch (Exception e) {
            // If a step throws, the object is returned as far as filled. For example, a null
            // bookmarkLocation stops at the data map, leaving result empty.
            e.printStackTrace();
        }

        return result;
    }



    @Override
    public void onSingleItemSyncFinished(JSONObject obj) {
        if (obj != null) {
            // The server's answer is nested under the "audioBookmarks" key.
            JSONObject objResponse = obj.optJSONObject(SYNC_JSON_TAG);

            if (objResponse != null) {
                // optLong returns 0 when the key is absent, and that 0 is then stored as the last
                // sync id.
                long last_sync_id = objResponse.optLong("last_sync_id");

                AppSettings.getInstance().setAudioBookmarksLastSyncId(last_sync_id);

                JSONArray arrRemoteItems = objResponse.optJSONArray("objects");

                if (arrRemoteItems != null && arrRemoteItems.length() > 0) {
                    // Only the first returned object is applied, and its data map is written into
                    // this instance through saveSyncData.
                    JSONObject objData = arrRemoteItems.optJSONObject(0).optJSONObject("data");
                    saveSyncData(objData);
                }
            }
        }
    }

    @Override
    public void onMultipleItemsSyncFinished(JSONObject obj) {
         if (obj != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);

            try {
                // obj is a data map shaped like getObjectsJSON's "data". A missing date gives ""
                // from optString and fails to parse; since both share one try, a bad changed also
                // leaves created unchanged.
                this.changed = sdf.parse(obj.optString("changed"));
                this.created = sdf.parse(obj.optString("created"));
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            this.audioBookmarkId = obj.optString("audioBookmarkID");
            // The long is narrowed to int, so out-of-range values wrap: 4294967297 becomes 1.
            this.bookmarkLocation = (int) obj.optLong("bookmarkLocation");
            this.tocindex  = obj.optInt("tocItem");
            this.audioBook = obj.optInt("audioBook");
            // Marked NONE because this data came from the server and must not be sent back.
            this.metadataUpdated = GenericSyncStatusCode.NONE;

            try {
                // Insert or overwrite depends only on id. On a fresh instance this adds a new row
                // even if one with the same audioBookmarkId exists.
                this.update();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void saveSyncData(JSONObject obj) {
        if (obj != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);

            try {
                // Same steps as onMultipleItemsSyncFinished: parse both dates, copy the fields,
                // mark NONE, then write through update().
                this.changed = sdf.parse(obj.optString("changed"));
                this.created = sdf.parse(obj.optString("created"));
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            this.audioBookmarkId = obj.optString("audioBookmarkID");
            this.bookmarkLocation = (int) obj.optLong("bookmarkLocation");
            this.tocindex = obj.optInt("tocItem");
            this.audioBook = obj.optInt("audioBook");
            // NONE keeps this record out of getAudioBookmarksSyncInfo until it is changed and
            // marked again.
            this.metadataUpdated = GenericSyncStatusCode.NONE;

            try {
                this.update();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getJSONTagName() {
        // Same constant as the "type" in each outgoing object.
        return SYNC_JSON_TAG;
    }
//************************************************************************************************
 
	public static String getTableName() {
	    // Lets other classes refer to the table without seeing its private name.
	    return TABLE_AUDIO_BOOKMARK;
	}

    public Integer getAudioBook() {
		return audioBook;
	}

	public void setAudioBook(Integer audioBook) {
		// The book id that findBookmarksByBookId and the chapter finders filter on; stored on the
		// next update().
		this.audioBook = audioBook;
	}

	
}
