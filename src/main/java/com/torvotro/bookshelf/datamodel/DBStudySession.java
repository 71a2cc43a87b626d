/*
 * Persists one reading "study session" (display, search and sync settings) as a row of an SQLite
 * table and builds or applies the JSON used to sync sessions with a server. Each instance starts
 * with defaults and a new random UUID. A static query then overwrites every field from a cursor
 * row, or the caller sets fields and calls update(), which inserts the row when id is 0 and
 * otherwise updates it. Sync rows are chosen by genericSyncStatusCode. Outgoing JSON gathers the
 * session's opened documents through uniqueSessionId, and an incoming response overwrites the
 * fields, saves them, then rebuilds those documents.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torvotro.bookshelf.documents.AbstractOpenedDocumentFactory;
import com.torvotro.bookshelf.settings.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GenericSyncInterface so the generic sync code can ask each session for its outgoing
 * JSON and hand it the server's reply.
 */
public class DBStudySession implements GenericSyncInterface
{
	/**
	 * Table name shared by every query, the schema methods and the upgrade steps below.
	 */
	private static final String TABLE_STUDY_SESSION = "studySession";

	/**
	 * Public copy of the name column key; setValues and getValues use it for that column.
	 */
	public static final String NAME = "name";

	private static final String KEY_ID = "id";
	private static final String KEY_AUTO_UPDATE = "autoUpdate";
	private static final String KEY_DATE_CREATED = "dateCreated";
	private static final String KEY_DATE_UPDATED = "dateUpdated";
	private static final String KEY_FONT_FACE = "fontFace";
	private static final String KEY_FONT_SIZE = "fontSize";
	private static final String KEY_HIGHLIGHT_INTENSITY = "highlightIntensity";
	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_JUSTIFICATION = "justification";
	private static final String KEY_LINE_SPACING = "lineSpacing";
	private static final String KEY_NAME = "name";
	private static final String KEY_READ_MODE = "readMode";
	private static final String KEY_SEARCH_MODE = "searchMode";
	private static final String KEY_SEARCH_PHRASE = "searchPhrase";
	private static final String KEY_STUDY_TOOL = "studyTool";
	private static final String KEY_THEME = "theme";
	private static final String KEY_IS_DOCKED = "isDocked";
	private static final String KEY_SCREEN_BRIGHTNESS = "screenBrightness";
	private static final String KEY_BOOK_TYPE_FILTER = "bookTypeFilter";
	/**
	 * Holds one JSON text carrying the quote search phrase, the comma-joined recent searches, the
	 * library search phrase and the navigation flag, which have no columns of their own.
	 */
	private static final String KEY_ADDITIONAL_SETTINGS = "additionalSettings"; //For quotes that is in JSON format
	private static final String KEY_UNIQUE_SESSION_ID = "uniqueSessionId";
	/**
	 * The iOS object from a sync response, stored as JSON text and sent back unchanged.
	 */
	private static final String KEY_IOS_DATA = "iOSData";
	private static final String KEY_GENERIC_SYNC_STATUS_CODE = "genericSyncStatusCode";

    /**
     * Kept in additionalSettings joined with "," and sent to sync joined with "::", so the same
     * set has two text forms.
     */
    private HashSet<String> recentSearches;

    /**
     * Tag the sync layer reads from getJSONTagName.
     */
    public static final String SYNC_JSON_TAG = "Workspace";

    /**
     * Keys inside the additionalSettings JSON, not column names.
     */
    private static final String KEY_JSON_QUOTE_SEARCH_PHRASE = "QuoteSearchPhrase";
    private static final String KEY_JSON_RECENT_SEARCHES     = "RecentSearches";
    private static final String KEY_JSON_LIBRARY_SEARCH_PHRASE = "LibrarySearchPhrase";
	private static final String KEY_JSON_IS_SHOWING_NAVIGATION = "isShowingNavigation";

	/**
	 * One pattern for stored dates and sync dates, so a date read from either place parses the
	 * same way.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Column list for every query; getValues reads each column by name, so the order here does not
	 * matter, but a column missing here makes getColumnIndex return -1 in getValues.
	 */
	private final static String[] COLUMNS = {KEY_ID, KEY_AUTO_UPDATE, KEY_DATE_CREATED, KEY_DATE_UPDATED, KEY_IS_DOCKED,
			KEY_FONT_FACE, KEY_FONT_SIZE, KEY_HIGHLIGHT_INTENSITY, KEY_IDENTIFIER, KEY_JUSTIFICATION,
			KEY_LINE_SPACING, KEY_NAME, KEY_READ_MODE, KEY_SCREEN_BRIGHTNESS, KEY_SEARCH_MODE,
			KEY_SEARCH_PHRASE, KEY_STUDY_TOOL, KEY_THEME, KEY_BOOK_TYPE_FILTER, KEY_ADDITIONAL_SETTINGS, KEY_UNIQUE_SESSION_ID, KEY_IOS_DATA, KEY_GENERIC_SYNC_STATUS_CODE};

    /**
     * Row id; 0 means the session has no row yet, which is how update() picks insert over update.
     */
    private int id;
	private boolean autoUpdate;
	private Date dateCreated;
	private Date dateUpdated;
	private String fontFace;
	private int fontSize;
	private int highlightIntensity;
	private String identifier;
	private int justification;
	private float lineSpacing;
	private String name;
	private int readMode;
	private int searchMode;
	private String searchPhrase;
	private int studyTool;
	private String theme;
	private int bookTypeFilter;
	private String quotesSearchPhrase;
	private String librarySearchPhrase;
	private boolean isShowingNavigation;

	/**
	 * Identifier sent to the server and the key that links opened documents to this session; it
	 * outlives the local row id.
	 */
	private String uniqueSessionId;
	private JSONObject iosData;
	/**
	 * NONE rows are left out of sync; DELETE rows are sent with only an identifier; any other
	 * value is sent as an EDIT with full data.
	 */
	private GenericSyncStatusCode genericSyncStatusCode;

	/**
	 * Every instance starts from defaults, including a new UUID; rows read from the table
	 * overwrite it with the stored one.
	 */
	public DBStudySession()
	{
		addNew();
	}

	public static void createTable(SQLiteDatabase db){
		// id is AUTOINCREMENT, so ids of deleted rows are not reused by SQLite.
		db.execSQL("CREATE TABLE " + TABLE_STUDY_SESSION + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_AUTO_UPDATE + " TINYINT, " + KEY_DATE_CREATED + " DATETIME, " + KEY_DATE_UPDATED + " DATETIME, "
				+ KEY_IS_DOCKED + " TINYINT, " + KEY_FONT_FACE + " VARCHAR(255), " + KEY_FONT_SIZE + " INTEGER, "
				+ KEY_HIGHLIGHT_INTENSITY + " INTEGER, " + KEY_IDENTIFIER + " TEXT, " + KEY_JUSTIFICATION
				+ " INTEGER, " + KEY_LINE_SPACING + " REAL, " + KEY_NAME + " TEXT, " + KEY_READ_MODE
				+ " TINYINT, " + KEY_SCREEN_BRIGHTNESS + " INTEGER, " + KEY_SEARCH_MODE + " INTEGER, "
				+ KEY_SEARCH_PHRASE + " VARCHAR(255), " + KEY_STUDY_TOOL + " INTEGER, " + KEY_THEME + " TEXT, "
                + KEY_BOOK_TYPE_FILTER + " INTEGER, " + KEY_ADDITIONAL_SETTINGS + " TEXT, "+ KEY_UNIQUE_SESSION_ID + " TEXT, "
				+ KEY_IOS_DATA + " TEXT, " + KEY_GENERIC_SYNC_STATUS_CODE + " INTEGER)");
		// The id is already the primary key; this index adds another unique index on the same
		// column.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS StudySessionNDX1 ON " + TABLE_STUDY_SESSION + " (" + KEY_ID + ")");
	}// createTable()


	public static String getTableName() {
		return TABLE_STUDY_SESSION;
	}

	/**
	 * Drops the table and recreates it empty, so every stored session is lost.
	 */
	public static void updateTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_STUDY_SESSION);
		db.execSQL("DROP INDEX IF EXISTS StudySessionNDX1");
		createTable(db);
	}

	/**
	 * Synchronized on the instance so two threads saving the same session do not both see id 0 and
	 * insert twice. Exceptions are printed and rethrown, so callers must handle failure.
	 */
	public synchronized void update() throws Exception
    {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

        try
        {
            // Work runs in a transaction; the endTransaction in finally commits only if
            // setTransactionSuccessful was reached and rolls back otherwise.
            db.beginTransactionNonExclusive();

            // Create the content values
            ContentValues values = setValues();

            // Check if the session needs to be added or updated
            if (id == 0)
            {
				// insert returns the new row id, or -1 on error, narrowed to int; storing it means
				// the next update() call takes the update branch.
				this.id = (int) db.insert(TABLE_STUDY_SESSION, null, values);
            }
            else
            {
				// Matches on id only; if no row has this id, nothing changes and no error is
				// raised.
				db.update(TABLE_STUDY_SESSION, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            db.endTransaction();
        }
	}// update()


	/**
	 * Returns all sessions ordered by dateCreated ascending. With no helper, a null cursor or an
	 * error it returns an empty list, or the rows read before the error.
	 */
	public static List<DBStudySession> getStudySessionsList()
	{
		List<DBStudySession> sessions = new ArrayList<>();

		SQLiteCursor cursor = null;

		try
		{
			// Check for DB Helper
			if (DBSQLiteHelper.getInstance() == null)
			{
				return sessions;
			}

			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

			// The query only needs reading but asks for the writable database.
			cursor = (SQLiteCursor) db.query(TABLE_STUDY_SESSION, COLUMNS, null, null, null, null, KEY_DATE_CREATED, null);

			if (cursor == null)
			{
				return sessions;
			}

			if (cursor.moveToFirst())
			{
				do
				{
					// A new object per row; getValues overwrites the defaults and the UUID the
					// constructor set.
					DBStudySession session = new DBStudySession();
					session.getValues(cursor);
					sessions.add(session);
				}
				while (cursor.moveToNext());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// Closed in finally so early returns and exceptions do not leak the cursor.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return sessions;
	}// getStudySessionsList()


	/**
	 * Deletes the row whose id matches; with id 0 no row can match, since SQLite AUTOINCREMENT ids
	 * start at 1. Opened documents of the session are not touched here.
	 */
	public void delete() throws SQLiteException
	{
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

			// args:  WHERE clause,  the ids of DBStudySessions to delete
			db.delete(TABLE_STUDY_SESSION, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			throw e;
		}
	}// delete()

	/**
	 * Schema step: reads one query just to inspect its columns; getColumnIndex returns -1 for a
	 * missing column, so the ALTER runs only once and the step can be repeated safely.
	 */
	public static void upgradeToVersionFour(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_STUDY_SESSION, null);
			if(c.getColumnIndex(KEY_BOOK_TYPE_FILTER) < 0){
				//Add the new column
				db.execSQL("ALTER TABLE "+ TABLE_STUDY_SESSION +" ADD COLUMN "+KEY_BOOK_TYPE_FILTER+" INTEGER DEFAULT 0");
			}
		} catch (Exception e) {
			//Table does not exist or other exception
			e.printStackTrace();
		}finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}

	}
	
	/**
	 * Adds the additionalSettings column with an empty JSON object as default, so getValues can
	 * parse old rows.
	 */
	public static void upgradeToVersionFive(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_STUDY_SESSION, null);
			if(c.getColumnIndex(KEY_ADDITIONAL_SETTINGS) < 0){
				//Add the new column
				db.execSQL("ALTER TABLE "+ TABLE_STUDY_SESSION +" ADD COLUMN "+ KEY_ADDITIONAL_SETTINGS +" TEXT DEFAULT '{}'");
			}
		} catch (Exception e) {
			//Table does not exist or other exception
			e.printStackTrace();
		}finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Adds the three sync columns independently, so a table that already has some of them only
	 * gets the rest.
	 */
	public static void upgradeToVersionSix(SQLiteDatabase db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_STUDY_SESSION, null);

			if(c.getColumnIndex(KEY_UNIQUE_SESSION_ID) < 0){
				//Add the new column
				db.execSQL("ALTER TABLE "+ TABLE_STUDY_SESSION +" ADD COLUMN "+ KEY_UNIQUE_SESSION_ID +" TEXT DEFAULT ''");
			}

			if(c.getColumnIndex(KEY_IOS_DATA) < 0){
				//Add the new column
				db.execSQL("ALTER TABLE "+ TABLE_STUDY_SESSION +" ADD COLUMN "+ KEY_IOS_DATA +" TEXT DEFAULT '{}'");
			}

			if(c.getColumnIndex(KEY_GENERIC_SYNC_STATUS_CODE) < 0){
				//Add the new column
				db.execSQL("ALTER TABLE "+ TABLE_STUDY_SESSION +" ADD COLUMN "+ KEY_GENERIC_SYNC_STATUS_CODE +" INTEGER DEFAULT '-1'");
			}
		} catch (Exception e) {
			//Table does not exist or other exception
			e.printStackTrace();
		}finally {
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}
	}
	//--------------------------------
	// PRIVATE
	//--------------------------------
	
	private void addNew()
	{
		// id 0 marks the object as not yet stored.
		this.id = 0;
		this.autoUpdate = false;
		// Dates stay null on a new session; setValues then writes NULL, and getValues turns NULL
		// into the current time.
		this.dateCreated = null;
		this.dateUpdated = null;
		this.fontFace = "";
		this.fontSize = 0;
		this.highlightIntensity = 0;
		this.identifier = "";
		this.justification = 0;
		this.lineSpacing = 0.0f;
		this.name = "";
		this.readMode = 0;
		this.searchMode = 0;
		this.searchPhrase = "";
		this.studyTool = 0;
		this.theme = "";
		this.bookTypeFilter = 0;

		this.quotesSearchPhrase = "";
        this.recentSearches = new HashSet<>();

		this.librarySearchPhrase = "";

		// A random UUID gives each new session its own sync identifier before its first save.
		this.uniqueSessionId = UUID.randomUUID().toString();
		this.iosData = new JSONObject();
		this.genericSyncStatusCode = GenericSyncStatusCode.NONE;
		// Navigation starts shown; getValues and the sync reply also fall back to true or the
		// current value when the key is missing.
		this.isShowingNavigation = true;
	}// addNew()
	
	/**
	 * Builds the row values for insert and update. id is left out so SQLite assigns it on insert;
	 * isDocked and screenBrightness are not put, so an insert leaves them NULL and an update
	 * leaves them as they were.
	 */
	private ContentValues setValues(){
		// A fresh formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
		// digits and text the same on every device.
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// Create the content values
		ContentValues values = new ContentValues();
		// ContentValues stores the boolean, which SQLite keeps as 1 or 0 in the TINYINT column.
		values.put(KEY_AUTO_UPDATE, autoUpdate);
		if (dateCreated == null) {
			values.putNull(KEY_DATE_CREATED);
		} else {
			values.put(KEY_DATE_CREATED, formatter.format(dateCreated));
		}
		if (dateUpdated == null) {
			values.putNull(KEY_DATE_UPDATED);
		} else {
			values.put(KEY_DATE_UPDATED, formatter.format(dateUpdated));
		}
		values.put(KEY_FONT_SIZE, fontSize);
		// Null strings are written as SQL NULL explicitly for each text column.
		if(fontFace == null){
			values.putNull(KEY_FONT_FACE);
		}else {
			values.put(KEY_FONT_FACE, fontFace);
		}
		values.put(KEY_HIGHLIGHT_INTENSITY, highlightIntensity);

		if(identifier == null){
			values.putNull(KEY_IDENTIFIER);
		} else {
			values.put(KEY_IDENTIFIER, identifier);
		}

		values.put(KEY_JUSTIFICATION, justification);
		values.put(KEY_LINE_SPACING, lineSpacing);
		if(name == null){
			values.putNull(NAME);
		}else{
			values.put(NAME, name);
		}
		values.put(KEY_READ_MODE, readMode);
		values.put(KEY_SEARCH_MODE, searchMode);

		if(searchPhrase == null){
			values.putNull(KEY_SEARCH_PHRASE);
		}else{
			values.put(KEY_SEARCH_PHRASE, searchPhrase);
		}
		values.put(KEY_STUDY_TOOL, studyTool);

		if(theme == null){
			values.putNull(KEY_THEME);
		}else {
			values.put(KEY_THEME, theme);
		}

		values.put(KEY_BOOK_TYPE_FILTER, bookTypeFilter);

         // These four values live in one JSON text column; a JSON failure is printed, and whatever
         // was put so far is still saved.
         JSONObject jsonData = new JSONObject();

		try
		{
			jsonData.put(KEY_JSON_QUOTE_SEARCH_PHRASE, quotesSearchPhrase);
            // Joined with ","; for example the set {"love","grace"} becomes "love,grace" or
            // "grace,love", following HashSet order.
            jsonData.put(KEY_JSON_RECENT_SEARCHES, hashsetToString(recentSearches));
			jsonData.put(KEY_JSON_LIBRARY_SEARCH_PHRASE, librarySearchPhrase);
			jsonData.put(KEY_JSON_IS_SHOWING_NAVIGATION, isShowingNavigation);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		values.put(KEY_ADDITIONAL_SETTINGS, jsonData.toString());

		if(uniqueSessionId == null){
			values.putNull(KEY_UNIQUE_SESSION_ID);
		}else{
			values.put(KEY_UNIQUE_SESSION_ID, uniqueSessionId);
		}

		if(iosData == null){
			// A null iosData is replaced on the object itself, not only in the values, so later
			// reads see an empty object.
			iosData = new JSONObject();
		}
		values.put(KEY_IOS_DATA, iosData.toString());
		// Stores the enum's int code; genericSyncStatusCode must not be null or this line throws.
		values.put(KEY_GENERIC_SYNC_STATUS_CODE, genericSyncStatusCode.getValue());
		
		return values;
	}// setValues()

	/**
	 * Fills every field from the cursor's current row. Any exception is printed and stops the
	 * read, so fields after the failing one keep the constructor defaults.
	 */
	private void getValues(Cursor cursor){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			autoUpdate = cursor.getInt(cursor.getColumnIndex(KEY_AUTO_UPDATE)) > 0;
			// A NULL date comes back as the time of reading, so a read session never has null
			// dates.
			if (cursor.getString(cursor.getColumnIndex(KEY_DATE_CREATED)) != null) {
				dateCreated = formatter.parse(cursor.getString(cursor.getColumnIndex(KEY_DATE_CREATED)));
			}else {
				dateCreated = Calendar.getInstance().getTime();
			}

			if (cursor.getString(cursor.getColumnIndex(KEY_DATE_UPDATED)) != null) {
				dateUpdated = formatter.parse(cursor.getString(cursor.getColumnIndex(KEY_DATE_UPDATED)));
			}else {
				dateUpdated = Calendar.getInstance().getTime();
			}
			fontFace = cursor.getString(cursor.getColumnIndex(KEY_FONT_FACE));
			// NULL or empty font faces fall back to "Roboto Regular".
			if(fontFace == null || fontFace.length() == 0){
				fontFace = "Roboto Regular";
			}

			fontSize = cursor.getInt(cursor.getColumnIndex(KEY_FONT_SIZE));
			highlightIntensity = cursor.getInt(cursor.getColumnIndex(KEY_HIGHLIGHT_INTENSITY));
			identifier = cursor.getString(cursor.getColumnIndex(KEY_IDENTIFIER));
			justification = cursor.getInt(cursor.getColumnIndex(KEY_JUSTIFICATION));
			lineSpacing = cursor.getFloat(cursor.getColumnIndex(KEY_LINE_SPACING));
			name = cursor.getString(cursor.getColumnIndex(NAME));
			readMode = cursor.getInt(cursor.getColumnIndex(KEY_READ_MODE));
			searchMode = cursor.getInt(cursor.getColumnIndex(KEY_SEARCH_MODE));
			searchPhrase = cursor.getString(cursor.getColumnIndex(KEY_SEARCH_PHRASE));
			studyTool = cursor.getInt(cursor.getColumnIndex(KEY_STUDY_TOOL));
			theme = cursor.getString(cursor.getColumnIndex(KEY_THEME));
			bookTypeFilter = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_TYPE_FILTER));

			// A row whose additionalSettings is NULL or not valid JSON throws here and leaves the
			// JSON-backed fields and sync fields at defaults.
			JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_ADDITIONAL_SETTINGS)));
			quotesSearchPhrase = jsonData.optString(KEY_JSON_QUOTE_SEARCH_PHRASE);
            // optString returns "" for a missing key, which stringToHashSet turns into an empty
            // set.
            recentSearches = stringToHashSet(jsonData.optString(KEY_JSON_RECENT_SEARCHES));
			librarySearchPhrase = jsonData.optString(KEY_JSON_LIBRARY_SEARCH_PHRASE);
			// A missing key means navigation shown.
			isShowingNavigation = jsonData.optBoolean(KEY_JSON_IS_SHOWING_NAVIGATION, true);

			uniqueSessionId = cursor.getString(cursor.getColumnIndex(KEY_UNIQUE_SESSION_ID));
			iosData = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_IOS_DATA)));
			// fromInt maps the stored code back to the enum; the NONE code is the one
			// getSessionsForSync leaves out.
			genericSyncStatusCode = GenericSyncStatusCode.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_GENERIC_SYNC_STATUS_CODE)));

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}// getValues()

    /**
     * Joins with "," and no trailing separator: {"a"} gives "a", an empty set gives "".
     */
    private String hashsetToString(HashSet<String> searches)
    {
        StringBuilder searchString = new StringBuilder();


        for(String s : searches)
        {
            if(searchString.length() > 0)
            {
                searchString.append(",");
            }

            searchString.append(s);
        }

        return searchString.toString();
    }// hashsetToString()


    /**
     * Reverses hashsetToString; null or "" gives an empty set, and duplicate parts merge because
     * the result is a set.
     */
    private HashSet<String> stringToHashSet(String searchString)
    {
        HashSet<String> searches = new HashSet<>();

        if(searchString != null && searchString.length() > 0)
        {
            // String.split drops trailing empty strings, so "a," gives only {"a"}.
            String [] split = searchString.split(",");

            for(String s : split)
            {
                searches.add(s);
            }
        }// if

        return searches;
    }// stringToHashSet()

    //Different separator than the generic format
    private String hashsetToSyncString(HashSet<String> searches)
    {
        StringBuilder searchString = new StringBuilder();


        for(String s : searches)
        {
            if(searchString.length() > 0)
            {
                searchString.append("::");
            }

            searchString.append(s);
        }

        return searchString.toString();
    }// hashsetToSyncString()


    /**
     * Parses the sync "searchPhrase" text; "a::b" gives {"a","b"}, and null or "" gives an empty
     * set.
     */
    private HashSet<String> syncStringToHashSet(String searchString)
    {
        HashSet<String> searches = new HashSet<>();

        if(searchString != null && searchString.length() > 0)
        {
            String [] split = searchString.split("::");

            for(String s : split)
            {
                searches.add(s);
            }
        }// if

        return searches;
    }// syncStringToHashSet()

	//GETS & SETS
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	public String getFontFace() {
		return fontFace;
	}

	public void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getHighlightIntensity() {
		return highlightIntensity;
	}

	public void setHighlightIntensity(int highlightIntensity) {
		this.highlightIntensity = highlightIntensity;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getJustification() {
		return justification;
	}

	public void setJustification(int justification) {
		this.justification = justification;
	}

	public float getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getReadMode() {
		return readMode;
	}

	public void setReadMode(int readMode) {
		this.readMode = readMode;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public int getStudyTool() {
		return studyTool;
	}

	public void setStudyTool(int studyTool){
		this.studyTool = studyTool;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public int getBookTypeFilter() {
		return bookTypeFilter;
	}

	public void setBookTypeFilter(int bookTypeFilter) {
		this.bookTypeFilter = bookTypeFilter;
	}

	public String getQuotesSearchPhrase() {
		return quotesSearchPhrase;
	}

	public void setQuotesSearchPhrase(String quotesSearchPhrase) {
		this.quotesSearchPhrase = quotesSearchPhrase;
	}

    /**
     * Returns the live set, so changes made through it are saved on the next update().
     */
    public HashSet<String> getRecentSearches()
    {
        return recentSearches;
    }

    public void setRecentSearches(HashSet<String> recentSearches)
    {
        this.recentSearches = recentSearches;

    }


	public void setLibrarySearchPhrase(String librarySearchPhrase)
	{ this.librarySearchPhrase = librarySearchPhrase; }

	public String getLibrarySearchPhrase()
	{
		return this.librarySearchPhrase;
	}

	public String getUniqueSessionId(){
		return uniqueSessionId;
	}

	public void setUniqueSessionId(String uniqueSessionId) {
		this.uniqueSessionId = uniqueSessionId;
	}

	public void setIsShowingNavigation(boolean bVal) {this.isShowingNavigation = bVal;}

	public boolean isShowingNavigation() {return this.isShowingNavigation;}

	/**************************** GENERIC SYNC *******************************************/
	/*
	*   FORMAT TO SEND DATA
	*  {
	* 	"last_sync_id": <defined>,
	* 	"objects": [
	* 	{
	* 		"identifier": "<defined>", //The unique session id
	* 		"sync_code": <defined>, //EDIT, or DELETE without data
	* 		"data": {
	* 			"name": "<defined>", //Name of Study Session
	* 			"activeTab": <defined>, //Index of the current document
	* 			"dateUpdated": "<defined>",
	* 			"fontSize": <defined>,
	* 			"highlightBrightness": <defined>, //Highlight intensity divided by 255
	* 			"justification": <defined>,
	* 			"lineSpacing": <defined>,
	* 			"readingMode": <defined>,
	* 			"searchPhrase": <defined>", //Recent searches joined with "::"
	* 			"studyTool": <defined>,
	* 			"theme": <defined>,
	* 			"isShowingNavigation": "<defined>",
	* 			"documents": <defined>, //Sync info of the opened documents
	* 			"Android" : {
	* 				"fontFace": <defined>
	* 			},
	* 			"iOS" : <defined> //Stored as received
	* 		}
	* 	}
	* 	]
	* }
	* */
	public JSONObject getJSONToSync()
	{
		// Wraps this one session's object in the upload envelope with the stored last sync id.
		JSONObject jSession = new JSONObject();
		try
		{
			jSession.put("last_sync_id", AppSettings.getInstance().getSessionsLastSyncId());
			JSONObject jObjects = getObjectsJSON();
			JSONArray arrObjects = new JSONArray();
			// The envelope always has an array, even though here it holds a single session.
			arrObjects.put(jObjects);
			jSession.put("objects", arrObjects);
		}
		catch (JSONException jE)
		{
			// A JSON error is printed and the envelope is returned as far as it was built.
			jE.printStackTrace();
		}

		return jSession;
	}

	/**
	 * Builds one sync object: DELETE sessions carry only sync_code and identifier, every other
	 * status sends sync_code EDIT with the full data block. Any failure returns an empty object.
	 */
	public JSONObject getObjectsJSON()
	{
		JSONObject jObjects = new JSONObject();

		if(!GenericSyncStatusCode.DELETE.equals(genericSyncStatusCode)) {
			// Locale.US keeps the sync date text the same whatever the device locale. Local
			// storage uses it too.
			SimpleDateFormat sdfDateTime = new SimpleDateFormat(DATE_FORMAT, Locale.US);

			try {
				JSONObject jData = new JSONObject();

				jData.put("name", name);

				if (dateUpdated != null) {
					jData.put("dateUpdated", sdfDateTime.format(dateUpdated));
				} else {
					// An empty string stands for a missing date; onMultipleItemsSyncFinished reads
					// an empty date as the current time.
					jData.put("dateUpdated","");
				}

				jData.put("fontSize", fontSize);

				// Scales the stored intensity to a fraction for sync: 255 is sent as 1.0, 0 as
				// 0.0; the reply path multiplies by 255 again.
				double dHighlightBrightness = highlightIntensity / 255.0;
				jData.put("highlightBrightness", dHighlightBrightness);

				jData.put("justification", justification);

				jData.put("lineSpacing", lineSpacing);

				jData.put("readingMode", readMode);
				jData.put("studyTool", studyTool);
				jData.put("theme", theme);

				// Sync uses "::" here, while local storage uses ",".
				jData.put("searchPhrase", hashsetToSyncString(recentSearches));

				jData.put("isShowingNavigation", isShowingNavigation);

				JSONObject jAndroid = new JSONObject();
				jAndroid.put("fontFace", fontFace);

				jData.put("Android", jAndroid);

				// Opened documents are looked up by uniqueSessionId, not by the row id.
				List<DBOpenedDocuments_v2> docs = DBOpenedDocuments_v2.getOpenedDocumentsListByUniqueSessionId(this.uniqueSessionId);
				JSONArray jDocList = new JSONArray();
				int nActiveDocument = 0;

				// A document that fails to serialize is skipped, but later documents still get
				// their list position as index.
				for(int index = 0; index < docs.size(); index++) {
					try {
						DBOpenedDocuments_v2 openedDocument = docs.get(index);
						JSONObject jDoc = AbstractOpenedDocumentFactory.getDocumentsSyncInfo(openedDocument, index);
						jDocList.put(jDoc);

						// activeTab is the index of the last document marked current, or 0 when
						// none is.
						if (openedDocument.isCurrent()) {
							nActiveDocument = index;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}// Try/Catch
				}// for DBOpenedDocument_v2

				jData.put("activeTab", nActiveDocument);
				jData.put("documents", jDocList);

				// iOS data goes back exactly as it was received.
				jData.put("iOS", iosData);

				jObjects.put("sync_code", GenericSyncStatusCode.EDIT.getValue());
				jObjects.put("identifier", uniqueSessionId);
				jObjects.put("data", jData);
			} catch (Exception e) {
				e.printStackTrace();
				// Replaced so the caller never gets a half-built object.
				jObjects = new JSONObject();
			}
		}else{
			try {
				jObjects.put("sync_code", GenericSyncStatusCode.DELETE.getValue());
				jObjects.put("identifier", uniqueSessionId);
			} catch (Exception e) {
				e.printStackTrace();
				jObjects = new JSONObject();
			}
		}

		return jObjects;
	}

	public void saveSyncData(JSONObject jDataToSync)
	{

	}

	public void onSingleItemSyncFinished(JSONObject jDataResponse)
	{

	}

	/**
	 * Applies a sync reply to this session: overwrites settings, saves the row, then replaces all
	 * its opened documents. A null reply does nothing; errors are printed. The session name is not
	 * read from the reply.
	 */
	public void onMultipleItemsSyncFinished(JSONObject jDataResponse)
	{
		if(jDataResponse != null) {
			try {
				SimpleDateFormat sdfDateTime = new SimpleDateFormat(DATE_FORMAT, Locale.US);
				try {
					String strDateUpdated = jDataResponse.optString("dateUpdated");

					if(strDateUpdated != null && strDateUpdated.length() > 0) {
						// A reply date in DATE_FORMAT is kept; a missing or empty one becomes now.
						// A parse error is printed and leaves dateUpdated as it was.
						this.dateUpdated = sdfDateTime.parse(strDateUpdated);
					}else{
						dateUpdated = Calendar.getInstance().getTime();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// optInt yields 0 for missing keys, so absent values reset to 0.
				this.fontSize = jDataResponse.optInt("fontSize");
				// The cast truncates: a brightness of 0.5 gives 127.5 and stores 127. A missing
				// key makes optDouble return NaN, which the cast turns into 0.
				this.highlightIntensity = (int)(jDataResponse.optDouble("highlightBrightness") * 255.0);

				this.justification = jDataResponse.optInt("justification");
				this.lineSpacing = (float)jDataResponse.optDouble("lineSpacing", 0.0);
				this.readMode = jDataResponse.optInt("readingMode");
				this.studyTool = jDataResponse.optInt("studyTool");
				// Keeps the current value when the reply has no such key.
				this.isShowingNavigation = jDataResponse.optBoolean("isShowingNavigation",isShowingNavigation);

				this.theme = jDataResponse.optString("theme");

				// optString returns "" for a missing theme, which falls back to the white theme.
				if(theme.length() == 0) {
					theme = AppSettings.AppThemes.THEME_WHITE.getValue();
				}

				// Reads the "::" joined list; a missing key gives an empty set and clears the
				// recent searches.
				this.recentSearches = syncStringToHashSet(jDataResponse.optString("searchPhrase"));

				JSONObject jAndroid;

				try {
					// optString turns the nested object into text, which is parsed back; a missing
					// key gives "" and the parse failure leads to an empty object.
					jAndroid = new JSONObject(jDataResponse.optString("Android"));
				} catch (Exception ex) {
					jAndroid = new JSONObject();
				}

				this.fontFace = jAndroid.optString("fontFace");

				if (this.fontFace.length() == 0) {
					this.fontFace = "Roboto Regular";
				}

				try {
					// Same re-parse as above; a missing iOS block stores an empty object.
					this.iosData = new JSONObject(jDataResponse.optString("iOS"));
				} catch (Exception ex) {
					iosData = new JSONObject();
				}

				// Saving first sets id for a session that had no row, and that id is passed to
				// each rebuilt document below; if saving throws, documents are left untouched.
				update();

				int nActiveTab = jDataResponse.optInt("activeTab");
				String strDocuments = jDataResponse.optString("documents");

				List<DBOpenedDocuments_v2> docs = DBOpenedDocuments_v2.getOpenedDocumentsListByUniqueSessionId(uniqueSessionId);

				// Every opened document of this session is deleted before rebuilding, so the local
				// list ends up matching the reply.
				for(DBOpenedDocuments_v2 doc : docs) {
					doc.delete();
				}

				// optString gives "" for a missing key and "null" for a JSON null; both mean no
				// documents, leaving the session with none.
				if (strDocuments != null && strDocuments.length() > 0 && !"null".equals(strDocuments)){
					JSONArray jDocuments = new JSONArray(strDocuments);

					for(int index = 0; index < jDocuments.length(); index++){
						// Each entry becomes an opened document at its list position; only the
						// entry whose index equals activeTab is marked current.
						AbstractOpenedDocumentFactory.generateOpenedDocument(jDocuments.optJSONObject(index), index == nActiveTab, index, id, this.uniqueSessionId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getJSONTagName() {
		return SYNC_JSON_TAG;
	}

	/**
	 * Builds one upload envelope holding every session whose status is not NONE, each built by
	 * getObjectsJSON.
	 */
	public static JSONObject getSessionsSyncInfo()
	{
		JSONObject jSessions = new JSONObject();

		try {
			// A failure here still lets the objects array be added.
			jSessions.put("last_sync_id", AppSettings.getInstance().getSessionsLastSyncId());
		} catch (JSONException jE) {
			jE.printStackTrace();
		}

		List<DBStudySession> sessions = getSessionsForSync();

		try {
			JSONArray arrSessions = new JSONArray();

			for(DBStudySession session : sessions) {
				arrSessions.put(session.getObjectsJSON());
			}

			jSessions.put("objects", arrSessions);
		}catch(JSONException jE){
			jE.printStackTrace();
		}

		return jSessions;
	}


	/**
	 * Reads all rows whose sync status is not NONE, in no set order. On any error it returns the
	 * sessions read so far, or an empty list.
	 */
	private static List<DBStudySession> getSessionsForSync(){

		List<DBStudySession> sessionsToSync = new ArrayList<>();

		SQLiteCursor cursor = null;
		try {
			// Get a readable database
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			String sqlSelection = " " + KEY_GENERIC_SYNC_STATUS_CODE + " != ?";    // WHERE clause
			// The code goes in as text; SQLite compares it against the integer column using the
			// column's affinity.
			String[] sqlSelectionArgs = {String.valueOf(GenericSyncStatusCode.NONE.getValue())};    // WHERE clause args

			// Perform the query
			cursor = (SQLiteCursor) db.query(TABLE_STUDY_SESSION,
					COLUMNS,
					sqlSelection,
					sqlSelectionArgs,
					null,
					null,
					null,
					null);

			DBStudySession session;

			if (cursor == null) {
				return sessionsToSync;
			}

			try {
				if (cursor.moveToFirst()) {
					do {
						session = new DBStudySession();

						session.getValues(cursor);

						sessionsToSync.add(session);
					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The inner finally closes the cursor however the loop ends.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return sessionsToSync;
	}

	/**
	 * Returns the first row whose uniqueSessionId matches, or null when none matches or any error
	 * occurs.
	 */
	public static DBStudySession findSessionByUniqueSessionId(String uniqueSessionId) {

		SQLiteCursor cursor = null;
		try {
			// Get a readable database
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			String sqlSelection = " " + KEY_UNIQUE_SESSION_ID + " = ?";    // WHERE clause
			String[] sqlSelectionArgs = {uniqueSessionId};    // WHERE clause args

			// Perform the query
			cursor = (SQLiteCursor) db.query(TABLE_STUDY_SESSION,
					COLUMNS,
					sqlSelection,
					sqlSelectionArgs,
					null,
					null,
					null,
					null);

			DBStudySession session = null;

			if (cursor == null) {
				return null;
			}

			try {
				// Only the first matching row is read, even if several match.
				if(cursor.getCount() != 0) {
					cursor.moveToFirst();
					session = new DBStudySession();
					session.getValues(cursor);
				}else{
					if(!cursor.isClosed()) {
						cursor.close();
					}

					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			return session;
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	public JSONObject getIosData() {
		return iosData;
	}

	public void setIosData(JSONObject iosData) {
		this.iosData = iosData;
	}

	public GenericSyncStatusCode getGenericSyncStatusCode() {
		return genericSyncStatusCode;
	}

	public void setGenericSyncStatusCode(GenericSyncStatusCode genericSyncStatusCode) {
		this.genericSyncStatusCode = genericSyncStatusCode;
	}

	/**
	 * Returns sessions whose status is not DELETE, newest dateUpdated first. Unlike
	 * getStudySessionsList, it returns null when there is no helper, no cursor, or the query
	 * itself throws.
	 */
	public static List<DBStudySession> getStudySessionsWithoutDeletedList()
	{
		List<DBStudySession> sessions = null;

		SQLiteCursor cursor = null;

		try
		{
			// Check for DB Helper
			if (DBSQLiteHelper.getInstance() == null)
			{
				return sessions;
			}

			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_STUDY_SESSION, COLUMNS, " " + KEY_GENERIC_SYNC_STATUS_CODE + " != ?", new String [] {String.valueOf(GenericSyncStatusCode.DELETE.getValue())}, null, null, KEY_DATE_UPDATED + " DESC", null);

			if (cursor == null)
			{
				return sessions;
			}

			// Created only after the query succeeds, so a caller can tell "no rows" (empty list)
			// from "could not query" (null).
			sessions = new ArrayList<>();

			if (cursor.moveToFirst())
			{
				do
				{
					DBStudySession session = new DBStudySession();
					session.getValues(cursor);
					sessions.add(session);
				}
				while (cursor.moveToNext());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return sessions;
	}// getStudySessionsWithoutDeletedList()

	/**
	 * Names are not unique in the schema; this returns the first matching row only, or null when
	 * none matches or an error occurs.
	 */
	public static DBStudySession findSessionByName(String name) {

		SQLiteCursor cursor = null;
		try {
			// Get a readable database
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			String sqlSelection = " " + KEY_NAME + " = ?";    // WHERE clause
			String[] sqlSelectionArgs = {name};    // WHERE clause args

			// Perform the query
			cursor = (SQLiteCursor) db.query(TABLE_STUDY_SESSION,
					COLUMNS,
					sqlSelection,
					sqlSelectionArgs,
					null,
					null,
					null,
					null);

			DBStudySession session = null;

			if (cursor == null) {
				return null;
			}

			try {
				if(cursor.getCount() != 0) {
					cursor.moveToFirst();
					session = new DBStudySession();
					session.getValues(cursor);
				}else{
					if(!cursor.isClosed()) {
						cursor.close();
					}
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return session;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds an envelope that asks the server to delete each given identifier, with no data block;
	 * an empty list gives an empty objects array.
	 */
	public static JSONObject getOldIOSSessionsInfo(List<String> lstSessionIdentifiers){
		JSONObject jSessions = new JSONObject();

		try {
			JSONArray arrObjects = new JSONArray();

			for(String strIdentifier : lstSessionIdentifiers) {
				JSONObject jObject = new JSONObject();
				jObject.put("sync_code", GenericSyncStatusCode.DELETE.getValue());
				jObject.put("identifier", strIdentifier);

				arrObjects.put(jObject);
			}

			// Added after the loop, so a JSON error inside the loop also leaves out last_sync_id
			// and objects.
			jSessions.put("last_sync_id", AppSettings.getInstance().getSessionsLastSyncId());
			jSessions.put("objects", arrObjects);
		}catch(JSONException jE){
			jE.printStackTrace();
		}

		return jSessions;
	}
}// DBStudySession Class
