/*
 * Stores catalog entries (title, description, cover image URLs, browse image, book and media ids)
 * in the SQLite table Media and converts them to and from JSON. Each instance mirrors one row: the
 * static finders and list queries fill instances through getValues, and update writes an instance
 * back through setValues, inserting when id is 0 and updating otherwise. Static schema methods
 * create the table with an index and one seeded row, rebuild it from scratch, or patch it for
 * database version upgrades. newFromMediaJson and updateValues read a JSON object, and
 * generateMediaJSON builds that shape back, adding authors, topics, categories and an ebook or
 * audiobook section from related tables.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the Media table held in memory; every database call reaches the shared DBSQLiteHelper
 * instance, so callers need no connection of their own.
 */
public class DBMedia {

    /**
     * Media id of the row seeded by createTable; updateToVersionSeven and updateToVersionEight
     * find that row by this value.
     */
    public static final int SCRIPTURES_ID_EN = 78586;

    /**
     * Column names; they match the DDL in createTable, the projection COLUMNS and the keys used by
     * setValues and getValues, so renaming one means changing all of them together.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_BOOK_ID = "bookId";
    private static final String KEY_COVER_GRID_URL = "coverGridURL";
    private static final String KEY_COVER_LIST_URL = "coverListURL";
    private static final String KEY_COVER_THUMBNAIL_URL = "coverThumbnailURL";
    private static final String KEY_COVER_URL = "coverURL";
    private static final String KEY_MEDIA_DESCRIPTION = "mediaDescription";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_TITLE = "title";
    private static final String KEY_BROWSE_URL = "browseUrl";

    /**
     * Projection used by every single-table query, so getValues can find each column it reads.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_BOOK_ID, KEY_COVER_GRID_URL, KEY_COVER_LIST_URL, KEY_COVER_THUMBNAIL_URL, KEY_COVER_URL, KEY_MEDIA_DESCRIPTION, KEY_MEDIA_ID, KEY_TITLE, KEY_BROWSE_URL};

    /**
     * Table name; the index is named from it by appending NDX1, which updateTable relies on to
     * drop that index.
     */
    private static final String TABLE_MEDIA = "Media";



    /**
     * Local autoincrement row key; 0 means the instance has never been stored, which update uses
     * to choose insert over update.
     */
    private int id;
    private int bookId;
    private String coverGridURL;
    private String coverListURL;
    private String coverThumbnailURL;
    private String coverURL;
    private String mediaDescription;
    /**
     * Catalog media id, distinct from the local row key id; findMediaById and the category and
     * favorite lookups match on this column.
     */
    private int mediaId;
    private String title;

    /**
     * Optional browse image URL; getBrowseImage falls back to the grid cover when this is null,
     * empty or the text null.
     */
    private String browseUrl;

    /**
     * Held in memory only: setValues never writes it, getValues never reads it and addNew does not
     * reset it, so it is false on every instance loaded from the database.
     */
    private boolean mediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard = false;

    /**
     * Starts as an unsaved row: all ids 0 and all strings null, so a later update inserts it.
     */
    public DBMedia() {
        addNew();
    }

    /**
     * Joins COLUMNS with ", " and no trailing separator, giving "id, bookId, coverGridURL, ...,
     * browseUrl" for the SELECT lists in the word searches.
     */
    public static String allTableColumns(){
        StringBuilder columns = new StringBuilder();
        for(int i=0; i<COLUMNS.length; i++){
            if(i == COLUMNS.length-1){
                columns.append(COLUMNS[i]);
            }else{
                columns.append(COLUMNS[i]);
                columns.append(", ");
            }
        }
        return columns.toString();
    }

    /**
     * Creates the Media table and its mediaId index, then inserts one seeded row; it runs inside
     * whatever transaction the caller holds and throws on SQL errors.
     */
    public static void createTable(SQLiteDatabase db) {
        String CREATE_TABLE_MEDIA = "CREATE TABLE " + TABLE_MEDIA + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_BOOK_ID + " INTEGER, " + KEY_COVER_GRID_URL + " TEXT, " + KEY_COVER_LIST_URL + " TEXT, " + KEY_COVER_THUMBNAIL_URL + " TEXT, " + KEY_COVER_URL + " TEXT, " + KEY_MEDIA_DESCRIPTION + " TEXT, " + KEY_MEDIA_ID + " INTEGER, " + KEY_TITLE + " TEXT, " + KEY_BROWSE_URL + " TEXT)";
        // Uses IF NOT EXISTS while the table DDL does not, so this method fails if Media already
        // exists; updateTable drops it first for that reason.
        String CREATE_INDEX_MEDIA = "CREATE INDEX IF NOT EXISTS " + TABLE_MEDIA + "NDX1 ON " + TABLE_MEDIA + " (" + KEY_MEDIA_ID + " ASC)";

        db.execSQL(CREATE_TABLE_MEDIA);
        db.execSQL(CREATE_INDEX_MEDIA);

        // The seeded row sets only mediaId, bookId, cover URL, description and title; grid, list
        // and thumbnail covers and browseUrl stay NULL, so getBrowseImage returns null for it
        // until updateToVersionEight fills the grid cover.
        ContentValues values = new ContentValues();
        values.put(KEY_MEDIA_ID, SCRIPTURES_ID_EN);
        values.put(KEY_COVER_URL, "http://media-host.example/covers/2934/full_StandardWorks_small.jpg?1386781305");
        values.put(KEY_BOOK_ID, DBBook.SCRIPTURES_ID_EN);
        values.put(KEY_MEDIA_DESCRIPTION, "<p>Published by The Church of Jesus Christ of Latter-day Saints</p><p>Salt Lake City, Utah, USA</p><p>&copy; 1981 by Intellectual Reserve, Inc. All rights reserved</p> ");
        values.put(KEY_TITLE, "The Standard Works");
        db.insert(TABLE_MEDIA, null, values);
    }

    /**
     * Drops and recreates the table, so every stored row is lost and only the seeded row comes
     * back.
     */
    public static void updateTable(SQLiteDatabase db) {
        String DROP_TABLE_MEDIA = "DROP TABLE IF EXISTS " + TABLE_MEDIA;
        String DROP_INDEX_MEDIA = "DROP INDEX IF EXISTS " + TABLE_MEDIA + "NDX1";

        // Dropping the table in SQLite also drops its indexes, so the following DROP INDEX IF
        // EXISTS finds nothing left and does not fail.
        db.execSQL(DROP_TABLE_MEDIA);
        db.execSQL(DROP_INDEX_MEDIA);

        createTable(db);
    }

    public static String getTableName() {
        return TABLE_MEDIA;
    }

    /**
     * Writes this instance inside a transaction; synchronized serializes concurrent saves of the
     * same object so two calls cannot both see id 0 and insert twice.
     */
    public synchronized void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try {
            // Non-exclusive (immediate) mode reserves the write lock while still letting other
            // connections read in WAL mode.
            db.beginTransactionNonExclusive();

            ContentValues values = setValues();

            // id 0 means not yet stored; the new row id returned by insert becomes the key for
            // later updates.
            if (id == 0) {
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the cast
                // stores that -1 in id, so a later update would target row -1.
                id = (int) db.insert(getTableName(), null, values);
            } else {
                db.update(getTableName(), values, KEY_ID + " = ?", new String[]{ String.valueOf(id)});
            }

            // Only a successful pass marks the transaction; on an exception endTransaction in
            // finally rolls it back before the exception is rethrown to the caller.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the first Media row with the given bookId, or null when none matches or the query
     * throws; the cursor is always closed in finally.
     */
    public static DBMedia findMediaByBookId(int bookId) {
        String query = " " + KEY_BOOK_ID + " = ?";
        String[] selectionArgs = {Integer.toString(bookId)};

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Ordering by the same column it filters on leaves equal keys in an unspecified order,
            // so with several rows sharing a bookId which one is returned is not fixed.
            cursor = db.query(getTableName(), COLUMNS, query, selectionArgs, null, null, KEY_BOOK_ID, null);

            if (cursor == null)
                return null;

            if (cursor.getCount() == 0)
                return null;

            // getValues reads the current row, so the cursor must be moved off its starting
            // position at -1 before reading.
            cursor.moveToFirst();

            DBMedia media = new DBMedia();
            media.getValues(cursor);

            return media;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Same lookup as findMediaByBookId but on mediaId, served by the MediaNDX1 index; returns null
     * when no row matches or on error.
     */
    public static DBMedia findMediaById(int mediaId) {
        String query = " " + KEY_MEDIA_ID + " = ?";
        String[] selectionArgs = {Integer.toString(mediaId)};

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = db.query(getTableName(), COLUMNS, query, selectionArgs, null, null, KEY_MEDIA_ID, null);

            if (cursor == null) {
                return null;
            }

            if (cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();

            DBMedia media = new DBMedia();
            media.getValues(cursor);

            return media;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Upgrade step that rewrites the seeded row's cover URL; errors are only printed, so the
     * upgrade continues even if the table is missing.
     */
    static void updateToVersionSeven(SQLiteDatabase db) {
        try {
            db.execSQL("UPDATE " + TABLE_MEDIA + " SET " + KEY_COVER_URL + " = 'http://s3.amazonaws.com/example-bucket/covers/2934/full_StandardWorks_small.jpg?1386781305' " + "WHERE " + KEY_MEDIA_ID + " = " + SCRIPTURES_ID_EN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upgrade step that sets the grid cover URL of the seeded row, which getBrowseImage then uses
     * as its fallback; errors are only printed.
     */
    static void updateToVersionEight(SQLiteDatabase db) {
        try {
            db.execSQL("UPDATE " + TABLE_MEDIA + " SET " + KEY_COVER_GRID_URL + " = 'http://s3.amazonaws.com/example-bucket/covers/2934/detail_StandardWorks_small.jpg?1386781305' " + "WHERE " + KEY_MEDIA_ID + " = " + SCRIPTURES_ID_EN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the browseUrl column only when it is missing, so running this step on an already
     * upgraded table does nothing.
     */
    public static void updateToVersionTwentySeven(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Selecting every column yields a cursor whose column names reflect the current
            // schema, even on an empty table.
            final String sql = "SELECT * FROM "+TABLE_MEDIA;
            cursor = db.rawQuery(sql,null);

            // Cursor.getColumnIndex returns -1 for an unknown column, which is the test for a
            // missing browseUrl.
            int colIndex = cursor.getColumnIndex(KEY_BROWSE_URL);

            if(colIndex<0){
                // Existing rows get an empty string rather than NULL; getBrowseImage treats both
                // as absent.
                final String sql2 = "ALTER TABLE "+TABLE_MEDIA+" ADD COLUMN "+KEY_BROWSE_URL+" TEXT DEFAULT ''";
                db.execSQL(sql2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if((cursor != null) && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

    public int getId() {
        return id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getCoverGridURL() {
        return coverGridURL;
    }

    public void setCoverGridURL(String coverGridURL) {
        this.coverGridURL = coverGridURL;
    }

    public String getCoverListURL() {
        return coverListURL;
    }

    public void setCoverListURL(String coverListURL) {
        this.coverListURL = coverListURL;
    }

    public String getCoverThumbnailURL() {
        return coverThumbnailURL;
    }

    public void setCoverThumbnailURL(String coverThumbnailURL) {
        this.coverThumbnailURL = coverThumbnailURL;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public String getMediaDescription() {
        return mediaDescription;
    }

    public void setMediaDescription(String mediaDescription) {
        this.mediaDescription = mediaDescription;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard() {
        return mediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard;
    }

    public void setMediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard(boolean mediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard) {
        this.mediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard = mediaSettingForSDCardHasPriorityOverGlobalSettingForSDCard;
    }
    /**
     * Private, yet generateMediaJSON reads it to write browse_image; JSONObject.put with a null
     * value removes the key, so a null browseUrl leaves browse_image out of the JSON.
     */
    private String getBrowseUrl(){
        return browseUrl;
    }
    private void setBrowseUrl(String url){
        browseUrl = url;
    }
    /**
     * Image for browse views: browseUrl when it holds text, else the grid cover, which may itself
     * be null.
     */
    public String getBrowseImage(){
        // The text null is checked because optString turns a JSON null into the four-letter string
        // "null" rather than a Java null.
        if(browseUrl==null || browseUrl.length()==0 || "null".equalsIgnoreCase(browseUrl))
            return getCoverGridURL();
        else{
            return browseUrl;
        }
    }

    /**
     * Resets every persisted field to its empty state; id 0 is what later makes update insert
     * instead of update.
     */
    private void addNew() {
        id = 0;
        bookId = 0;
        coverGridURL = null;
        coverListURL = null;
        coverThumbnailURL = null;
        coverURL = null;
        mediaDescription = null;
        mediaId = 0;
        title = null;
        browseUrl = null;
    }

    /**
     * Builds the column values for update; id is left out so the database assigns it on insert and
     * the WHERE clause targets it on update.
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        values.put(KEY_BOOK_ID, bookId);

        // Java nulls are written as SQL NULL explicitly so an update clears a column instead of
        // keeping its previous value.
        if (coverGridURL == null)
            values.putNull(KEY_COVER_GRID_URL);
        else
            values.put(KEY_COVER_GRID_URL, coverGridURL);

        if (coverListURL == null)
            values.putNull(KEY_COVER_LIST_URL);
        else
            values.put(KEY_COVER_LIST_URL, coverListURL);

        if (coverThumbnailURL == null)
            values.putNull(KEY_COVER_THUMBNAIL_URL);
        else
            values.put(KEY_COVER_THUMBNAIL_URL, coverThumbnailURL);

        if (coverURL == null)
            values.putNull(KEY_COVER_URL);
        else
            values.put(KEY_COVER_URL, coverURL);

        if (mediaDescription == null)
            values.putNull(KEY_MEDIA_DESCRIPTION);
        else
            values.put(KEY_MEDIA_DESCRIPTION, mediaDescription);

        // Integer ids are always written, so a media never given ids stores 0 for mediaId and
        // bookId.
        values.put(KEY_MEDIA_ID, mediaId);

        if (title == null)
            values.putNull(KEY_TITLE);
        else
            values.put(KEY_TITLE, title);

        if (browseUrl == null)
            values.putNull(KEY_BROWSE_URL);
        else
            values.put(KEY_BROWSE_URL, browseUrl);

        return values;
    }

    /**
     * Copies the cursor's current row into the fields; the cursor must contain every column in
     * COLUMNS under those names.
     */
    private void getValues(Cursor cursor) {
        try {
            // A column missing from the cursor gives index -1 and the read throws; the catch only
            // prints, leaving that field and all fields after it at their earlier values.
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID));
            coverGridURL = cursor.getString(cursor.getColumnIndex(KEY_COVER_GRID_URL));
            coverListURL = cursor.getString(cursor.getColumnIndex(KEY_COVER_LIST_URL));
            coverThumbnailURL = cursor.getString(cursor.getColumnIndex(KEY_COVER_THUMBNAIL_URL));
            coverURL = cursor.getString(cursor.getColumnIndex(KEY_COVER_URL));
            mediaDescription = cursor.getString(cursor.getColumnIndex(KEY_MEDIA_DESCRIPTION));
            mediaId = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ID));
            title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
            browseUrl = cursor.getString(cursor.getColumnIndex(KEY_BROWSE_URL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an unsaved instance (id 0) from a JSON object; calling update afterwards inserts it
     * as a new row.
     */
    public static DBMedia newFromMediaJson(JSONObject json) {
        DBMedia media = new DBMedia();
        media.setMediaId(json.optInt("media_id"));
        media.setBookId(json.optInt("book_id"));
        // optString without a fallback returns "" for a missing key, so title and description
        // become empty strings rather than null.
        media.setTitle(json.optString("title"));
        media.setMediaDescription(json.optString("description"));

        // optJSONObject returns null when cover is missing or not an object, and the next line
        // then throws NullPointerException, so the JSON must carry a cover object.
        JSONObject coverSet = json.optJSONObject("cover");

        media.setCoverURL(coverSet.optString("full_url"));
        media.setCoverThumbnailURL(coverSet.optString("thumbnail_url"));
        media.setCoverListURL(coverSet.optString("listing_url"));
        media.setCoverGridURL(coverSet.optString("detail_url"));
        // Unlike the other strings, a missing browse_image stays null thanks to the explicit
        // fallback; a JSON null still arrives as the text "null".
        media.setBrowseUrl(json.optString("browse_image",null));

        return media;
    }

    /**
     * Overwrites this instance's fields from JSON using the same keys and rules as
     * newFromMediaJson but keeps id, so a following update rewrites the existing row.
     */
    public void updateValues(JSONObject json) {
        setMediaId(json.optInt("media_id"));
        setBookId(json.optInt("book_id"));
        setTitle(json.optString("title"));
        setMediaDescription(json.optString("description"));

        JSONObject coverSet = json.optJSONObject("cover");

        setCoverURL(coverSet.optString("full_url"));
        setCoverThumbnailURL(coverSet.optString("thumbnail_url"));
        setCoverListURL(coverSet.optString("listing_url"));
        setCoverGridURL(coverSet.optString("detail_url"));
        setBrowseUrl(json.optString("browse_image",null));
    }

    /**
     * Returns the media in a category; the list is empty, not null, when nothing matches or an
     * error occurs, and rows are in table order for the two fixed categories.
     */
    public static List<DBMedia> getMediaByCategory(DBCategory category) {
        List<DBMedia> mediaList = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            String query = null;

            // 1000 lists all media, 1001 the favorites; other categories are looked up by media id
            switch (category.getId()) {
                case DBCategory.ALL_BOOKS_CATEGORY_ID:
                    // An empty selection string adds no WHERE clause, so every Media row is
                    // returned.
                    query = "";
                    break;
                case DBCategory.FAVORITE_CATEGORY_ID:
                    // Media has no favorite column: a title is a favorite when its e-book or audiobook is.
                    query = KEY_MEDIA_ID + " IN (SELECT mediaId FROM books WHERE favorite = 1 UNION SELECT mediaId FROM AudioBook WHERE favorite = 1)";
                    break;
            }

            // query stays null only for categories outside the two fixed ids; those take the else
            // branch.
            if (query != null) {
                cursor = (SQLiteCursor) db.query(getTableName(), COLUMNS, query, null, null, null, null,null);

                if (cursor == null) return mediaList;

                if (cursor.moveToFirst()) {
                    do {
                        DBMedia media = new DBMedia();
                        media.getValues(cursor);
                        mediaList.add(media);
                    } while (cursor.moveToNext());
                }
            } else {
                // One findMediaById call per id the category holds, so the list keeps that order
                // and an entry is null wherever no Media row has the id.
                List<DBCategory> mediaCategoryList = category.getAllMediaIdsForCategory();

                for (DBCategory mediaCategory : mediaCategoryList) {

                    DBMedia media = findMediaById(mediaCategory.getMediaId());
                    mediaList.add(media);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * Lists media whose book has a live audio bookmark and which also has audio manifest items,
     * sorted by title.
     */
    public static List<DBMedia> getDownloadedMediaWithAudioBookmarks() {
        List<DBMedia> mediaList = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // DISTINCT collapses the duplicates produced when one media has several bookmarks or
            // manifest items; all ten COLUMNS are selected so getValues finds each field by its
            // plain column name.
            final String sql = "select distinct " + TABLE_MEDIA + "." + KEY_BOOK_ID + ", " + TABLE_MEDIA + "." + KEY_ID + ", " + TABLE_MEDIA + "." + KEY_COVER_GRID_URL + ", " + TABLE_MEDIA + "." + KEY_COVER_LIST_URL + ", " + TABLE_MEDIA + "." + KEY_COVER_THUMBNAIL_URL + ", " + TABLE_MEDIA + "." + KEY_TITLE + ", " + TABLE_MEDIA + "." + KEY_COVER_URL + ", " + TABLE_MEDIA + "." + KEY_MEDIA_ID + ", " + TABLE_MEDIA + "." + KEY_MEDIA_DESCRIPTION + ", " + TABLE_MEDIA + "." + KEY_BROWSE_URL + " from " + TABLE_MEDIA + " " +
                                    "inner join AudioBookmark on " + TABLE_MEDIA + "." + KEY_BOOK_ID + " = AudioBookmark.audioBook and AudioBookmark.metadataUpdated != " + GenericSyncStatusCode.DELETE.getValue() + " " +
                                    "inner join AudioManifestItems on AudioManifestItems.mediaId = " + TABLE_MEDIA + "." + KEY_MEDIA_ID  + " " +
                                    "order by " + TABLE_MEDIA + "." + KEY_TITLE;

            cursor = (SQLiteCursor) db.rawQuery(sql, null);

            if (cursor == null) return mediaList;

            // Rows whose bookmark is marked with the DELETE sync code are excluded in the join
            // condition, so media with only deleted bookmarks do not appear.
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        DBMedia media = new DBMedia();
                        media.getValues(cursor);
                        mediaList.add(media);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if((cursor != null) && !cursor.isClosed())
                cursor.close();
        }

        return mediaList;
    }

    /**
     * Same bookmark join as getDownloadedMediaWithAudioBookmarks but without requiring
     * AudioManifestItems and without ordering, so results come back in the order SQLite produces.
     */
    public static List<DBMedia> getAllMediaWithAudioBookmarks() {
        List<DBMedia> mediaList = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // The bookmark join compares Media.bookId with AudioBookmark.audioBook, so a media is
            // matched through its book id, not its media id.
            final String sql = "select distinct " + TABLE_MEDIA + "." + KEY_BOOK_ID + ", " + TABLE_MEDIA + "." + KEY_ID + ", " + TABLE_MEDIA + "." + KEY_COVER_GRID_URL + ", " + TABLE_MEDIA + "." + KEY_COVER_LIST_URL + ", " + TABLE_MEDIA + "." + KEY_COVER_THUMBNAIL_URL + ", " + TABLE_MEDIA + "." + KEY_TITLE + ", " + TABLE_MEDIA + "." + KEY_COVER_URL + ", " + TABLE_MEDIA + "." + KEY_MEDIA_ID + ", " + TABLE_MEDIA + "." + KEY_MEDIA_DESCRIPTION + ", " + TABLE_MEDIA + "." + KEY_BROWSE_URL + " from " + TABLE_MEDIA + " " +
                    "inner join AudioBookmark on " + TABLE_MEDIA + "." + KEY_BOOK_ID + " = AudioBookmark.audioBook and AudioBookmark.metadataUpdated != " + GenericSyncStatusCode.DELETE.getValue() + " ";

            cursor = (SQLiteCursor) db.rawQuery(sql, null);

            if (cursor == null) return mediaList;

            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        DBMedia media = new DBMedia();
                        media.getValues(cursor);
                        mediaList.add(media);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * Substring search on title; returns an empty list when nothing matches and null when the
     * query throws, so callers must handle both.
     */
    public static List<DBMedia> findBookListByTitle(String title) {
        List<DBMedia> mediaList = new ArrayList<>();
        Cursor cursor = null;
        String query = KEY_TITLE + " LIKE ?";
        // The title is bound, not concatenated; still, any % or _ it contains acts as a LIKE
        // wildcard. SQLite LIKE ignores case for ASCII letters, so "psalm" finds "Psalms".
        String[] selectionArgs = {"%" + title + "%"};

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor) db.query(getTableName(), COLUMNS, query, selectionArgs, null, null, null,null);

            if (cursor == null) return mediaList;

            if (cursor.getCount() == 0) return mediaList;

            if (cursor.moveToFirst()) {
                do {
                    DBMedia media = new DBMedia();
                    media.getValues(cursor);
                    mediaList.add(media);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The only list query in this class that reports a failure as null rather than an
            // empty list.
            return null;
        } finally {
            if((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

    return mediaList;
    }

    /**
     * Returns media whose title contains every word; searchWords must hold at least one element,
     * since index 0 is read outside the try block and an empty array throws.
     */
    public static List<DBMedia> getMediaByMultipleWords(String[] searchWords) {
        List<DBMedia> mediaList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        // One bound argument per word: ["old", "test"] gives "WHERE title LIKE ? AND title LIKE ?"
        // with "%old%" and "%test%".
        String[] selectionArgs = new String[searchWords.length];
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT distinct ").append(allTableColumns()).append(" FROM " + TABLE_MEDIA + " WHERE title LIKE ?");
        selectionArgs[0] = "%" + searchWords[0] + "%";

        // Starting at 1 because the first LIKE was already appended with the WHERE keyword.
        for(int i=1; i<searchWords.length; i++){
            sql.append(" AND title LIKE ?");
            selectionArgs[i] = "%" + searchWords[i] + "%";
        }

        sql.append(";");

        Log.e("SQL", sql.toString());

        try {
            cursor = db.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBMedia media = new DBMedia();
                        media.getValues(cursor);
                        mediaList.add(media);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Closed whenever it exists; on an exception the list holds the rows read before the
            // failure.
            if( cursor != null){
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * Returns media whose title contains at least one of the words; the same non-empty
     * precondition as getMediaByMultipleWords applies.
     */
    public static List<DBMedia> getMediaByAnyWord(String[] searchWords) {
        List<DBMedia> mediaList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        String[] selectionArgs = new String[searchWords.length];
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT distinct ").append(allTableColumns()).append(" FROM " + TABLE_MEDIA + " WHERE title LIKE ?");
        selectionArgs[0] = "%" + searchWords[0] + "%";

        // OR between terms: ["old", "test"] gives "WHERE title LIKE ? OR title LIKE ?", and
        // DISTINCT keeps a title matching both words from being listed twice.
        for(int i=1; i<searchWords.length; i++){
            sql.append(" OR title LIKE ?");
            selectionArgs[i] = "%" + searchWords[i] + "%";
        }

        sql.append(";");

        Log.e("SQL", sql.toString());

        try {
            cursor = db.rawQuery(sql.toString(), selectionArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBMedia media = new DBMedia();
                        media.getValues(cursor);
                        mediaList.add(media);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            if( cursor != null){
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * Builds the JSON object newFromMediaJson reads (media_id, book_id, title, description, cover,
     * browse_image) plus authors, topics, categories and either an audiobook or an ebook section;
     * a JSONException is printed and the partly filled object is still returned.
     */
    public static JSONObject generateMediaJSON(LibraryItem item, boolean isAudioBook, List<DBGenre> genreList, List<DBCategory> categories) {
        JSONObject jsonObject = new JSONObject();
        JSONObject bookObject = new JSONObject();
        JSONObject audiobookObject = new JSONObject();
        JSONArray authorsArray = new JSONArray();
        JSONArray topicsArray = new JSONArray();
        JSONArray categoriesArray = new JSONArray();
        JSONObject userInfoObject = new JSONObject();
        JSONObject coverObject = new JSONObject();

        try {
            jsonObject.put("media_id", item.getMedia().getMediaId());
            jsonObject.put("book_id", item.getMedia().getBookId());
            jsonObject.put("title", item.getMedia().getTitle());
            jsonObject.put("description", item.getMedia().getMediaDescription());
            // Reaches the private getter because it is in the same class; a null here removes the
            // key instead of storing a JSON null.
            jsonObject.put("browse_image", item.getMedia().getBrowseUrl());

            List<DBMediaAuthors> authorsList = DBMediaAuthors.findAuthorsByMediaId(item.getMedia().getMediaId());
            for (DBMediaAuthors authors : authorsList) {
                JSONObject authorObject = new JSONObject();
                authorObject.put("first_name", authors.getFirstName());
                authorObject.put("last_name", authors.getLastName());
                authorsArray.put(authorObject);
            }

            jsonObject.put("authors", authorsArray);

            coverObject.put("full_url", item.getMedia().getCoverURL());
            coverObject.put("thumbnail_url", item.getMedia().getCoverThumbnailURL());
            coverObject.put("listing_url", item.getMedia().getCoverListURL());
            coverObject.put("detail_url", item.getMedia().getCoverGridURL());
            jsonObject.put("cover", coverObject);

            // Only null triggers the database lookup; an empty list passed in produces an empty
            // topics array without a query.
            if (genreList == null) {
                genreList = DBGenre.getAllGenresForMedia(item.getMedia().getMediaId());
            }

            if (genreList != null) {

                for (DBGenre genre : genreList) {
                    JSONObject genreObject = new JSONObject();
                    genreObject.put("id", genre.getServerID());
                    genreObject.put("name", genre.getName());
                    genreObject.put("description", genre.getDescription());
                    topicsArray.put(genreObject);
                }
            }

            jsonObject.put("topics", topicsArray);

            // Same rule as genres: null loads the categories of this media id, an empty list skips
            // the lookup.
            if (categories == null) {
                categories = DBCategory.findCategoryByMediaId(item.getMedia().getMediaId());
            }

            if (categories != null) {
                for (DBCategory category : categories) {
                    JSONObject categoryObject = new JSONObject();
                    categoryObject.put("id", category.getCategoryId());
                    categoryObject.put("name", category.getName());
                    categoryObject.put("description", category.getCategoryDescription());
                    categoriesArray.put(categoryObject);
                }
            }

            jsonObject.put("categories", categoriesArray);

            // Timestamps carry milliseconds and a numeric zone offset such as +0000; the US locale
            // keeps the digits ASCII whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            if (isAudioBook) {
                // The holder must match isAudioBook; passing the wrong flag throws
                // ClassCastException, which the JSONException handler does not catch.
                DBAudioBook audioBook = (DBAudioBook) item.getMediaHolder();

                String created_at = "";
                if (audioBook.getCreatedDate() != null) {
                    created_at = sdf.format(audioBook.getCreatedDate());
                }

                String updated_at = "";
                if (audioBook.getUpdatedDate() != null) {
                    updated_at = sdf.format(audioBook.getUpdatedDate());
                }

                audiobookObject.put("book_id", audioBook.getBookId());
                audiobookObject.put("sku", audioBook.getSku());
                audiobookObject.put("media_id", audioBook.getMediaId());
                audiobookObject.put("created_at", created_at);
                audiobookObject.put("updated_at", updated_at);
                audiobookObject.put("sample", audioBook.isSample());
                audiobookObject.put("favorite", audioBook.isFavorite());
                audiobookObject.put("last_position", audioBook.getLastPosition());
                audiobookObject.put("version", audioBook.getVersion());
                audiobookObject.put("price", audioBook.getPrice());
                // The price's string form gets a dollar sign prefixed, with no currency formatting
                // or rounding: a price of 4.99 gives "$4.99".
                audiobookObject.put("pretty_price", "$" + audioBook.getPrice());
                audiobookObject.put("sample_available", audioBook.isSampleAvailable());
                audiobookObject.put("product_url", audioBook.getProductURL());
                audiobookObject.put("manifest_url", audioBook.getManifestURL());
                audiobookObject.put("subscription_plan_ids", audioBook.getSubscriptionIds());

                userInfoObject.put("in_library", audioBook.isInLibrary());
                userInfoObject.put("purchased", audioBook.isPurchased());
                userInfoObject.put("subscribed", audioBook.isSubscribed());
                userInfoObject.put("subscribable", audioBook.isSubscribable());
                // Both user_info timestamps take the member-since setting, not the item's own
                // dates.
                userInfoObject.put("created_at", AppSettings.getInstance().getmMemberSince());
                userInfoObject.put("updated_at", AppSettings.getInstance().getmMemberSince());
                userInfoObject.put("sample", audioBook.isSample());
                userInfoObject.put("last_position", audioBook.getLastPosition());
                userInfoObject.put("favorite", audioBook.isFavorite());

                audiobookObject.put("user_info", userInfoObject);
                jsonObject.put("audiobook", audiobookObject);
            } else {
                DBBook book = (DBBook) item.getMediaHolder();

                String created_at = "";
                if (book.getCreated() != null) {
                    created_at = sdf.format(book.getCreated());
                }

                String updated_at = "";
                if (book.getUpdatedAt() != null) {
                    updated_at = sdf.format(book.getUpdatedAt());
                }

                bookObject.put("book_id", book.getBookID());
                bookObject.put("sku", book.getSku());
                bookObject.put("media_id", book.getMediaId());
                bookObject.put("created_at", created_at);
                bookObject.put("updated_at", updated_at);
                bookObject.put("scriptures", book.isScriptures());
                bookObject.put("sample", book.isSample());
                bookObject.put("favorite", book.isFavorite());
                bookObject.put("last_position", book.getLastReadBLR());
                bookObject.put("version", book.getVersion());
                bookObject.put("price", book.getPrice());
                bookObject.put("pretty_price", "$" + book.getPrice());
                bookObject.put("sample_available", book.isSampleAvailable());
                bookObject.put("product_url", book.getProductURL());
                bookObject.put("file_name", book.getLocalFileName());
                bookObject.put("file_url", book.getUrl());
                // Scripture books are marked for scrolling and every other book for pagination.
                bookObject.put("view_mode", book.isScriptures() ? "scroll" : "paginate");
                bookObject.put("subscription_plan_ids", book.getSubscriptionIds());

                userInfoObject.put("in_library", book.isInLibrary());
                userInfoObject.put("purchased", book.isPurchased());
                userInfoObject.put("subscribed", book.isSubscribed());
                userInfoObject.put("subscribable", book.isSubscribable());
                userInfoObject.put("created_at", AppSettings.getInstance().getmMemberSince());
                userInfoObject.put("updated_at", AppSettings.getInstance().getmMemberSince());
                userInfoObject.put("sample", book.isSample());
                userInfoObject.put("last_position", book.getLastReadBLR());
                userInfoObject.put("favorite", book.isFavorite());

                bookObject.put("user_info", userInfoObject);
                jsonObject.put("ebook", bookObject);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
