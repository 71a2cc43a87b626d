/*
 * Maps rows of the SQLite table studyPlanLog to mutable objects and moves entries between that
 * table and sync JSON. A new instance starts from the defaults in addNew, and update either
 * inserts it or rewrites its row; the finders rebuild instances through getValues. Dates are
 * stored locally as text with time of day, but sync JSON carries only the day, so the time is lost
 * on a sync round trip. createNewFromSync builds and saves an entry from JSON, and getSyncJSON
 * does the reverse for a stored id. Only rows whose metadataUpdated equals
 * GenericSyncStatusCode.NONE count as active.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DBStudyPlanLog {
	
	private static final String TABLE_STUDY_PLAN_LOG			= "studyPlanLog";
	
	private static final String KEY_ID				= "id";
	private static final String KEY_BLR				= "blr";
	private static final String KEY_DATE_COMPLETED  = "dateCompleted";
	private static final String KEY_DURATION 		= "duration";
	private static final String KEY_LOG_DATE	 	= "logDate";
	private static final String KEY_LOG_OFFSET	 	= "logOffset";
	private static final String KEY_DOCUMENT_ID 	= "documentId";
	private static final String KEY_BOOK_ID 		= "bookId";
	private static final String KEY_CHAPTER_DESC 	= "chapterDesc";
	private static final String KEY_METADATA_UPDATED = "metadataUpdated";
	
	/**
	 * Projection shared by both finders; getValues looks each column up by name, so a column added
	 * to createTable must also be listed here or its lookup fails inside getValues.
	 */
	private static final String[] COLUMNS = { KEY_ID, KEY_BLR, KEY_DATE_COMPLETED, KEY_DURATION, KEY_LOG_DATE, KEY_LOG_OFFSET, KEY_DOCUMENT_ID, KEY_BOOK_ID, KEY_CHAPTER_DESC, KEY_METADATA_UPDATED };

	/**
	 * Local storage format; sorts as text in time order, which the logDate index relies on.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Day-only format used for the logDate and dateCompleted values exchanged in sync JSON.
	 */
	private static final String SYNC_DATE_FORMAT = "yyyy-MM-dd";

	
	/**
	 * Stays 0 until the first insert; update uses 0 to choose insert over update.
	 */
	private int id;					// PK
	private String blr;
	private Date dateCompleted;
	private int duration; 			// in seconds
	private Date logDate;
	private int logOffset;
	private String documentId;		// taken from blr
	private int bookId;
	private String chapterDesc;
	/**
	 * Holds a GenericSyncStatusCode value; the finders and isActive treat only the NONE value as a
	 * live entry.
	 */
	private int metadataUpdated;
	
	public DBStudyPlanLog() {
		addNew();
	}

	/**
	 * The CREATE TABLE has no IF NOT EXISTS, so this fails on an existing table; updateTable drops
	 * it first.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "+ TABLE_STUDY_PLAN_LOG +" ("+KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+KEY_BLR+" VARCHAR(255), "+KEY_DATE_COMPLETED+" DATETIME, "+KEY_DURATION+" INTEGER, "+KEY_LOG_DATE+" DATETIME, "+KEY_LOG_OFFSET+" INTEGER, "+KEY_DOCUMENT_ID+" VARCHAR(255), "+KEY_BOOK_ID+" INTEGER, "+KEY_CHAPTER_DESC+" TEXT, "+KEY_METADATA_UPDATED+" INTEGER) ");

		// create indexes
		db.execSQL("CREATE INDEX IF NOT EXISTS StudyPlanLogNDX1 ON " +TABLE_STUDY_PLAN_LOG +" ("+ KEY_LOG_DATE +")");
		db.execSQL("CREATE INDEX IF NOT EXISTS StudyPlanLogNDX2 ON " +TABLE_STUDY_PLAN_LOG +" ("+ KEY_LOG_OFFSET +")");
		db.execSQL("CREATE INDEX IF NOT EXISTS StudyPlanLogNDX3 ON " +TABLE_STUDY_PLAN_LOG +" ("+ KEY_BOOK_ID +")");
		db.execSQL("CREATE INDEX IF NOT EXISTS StudyPlanLogNDX4 ON " +TABLE_STUDY_PLAN_LOG +" ("+ KEY_DOCUMENT_ID +")");
	}

	/**
	 * Drops every stored log row before recreating the schema, so no data survives this call.
	 */
	public static void updateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+ TABLE_STUDY_PLAN_LOG);
		db.execSQL("DROP INDEX IF EXISTS StudyPlanLogNDX1");
		db.execSQL("DROP INDEX IF EXISTS StudyPlanLogNDX2");
		db.execSQL("DROP INDEX IF EXISTS StudyPlanLogNDX3");
		db.execSQL("DROP INDEX IF EXISTS StudyPlanLogNDX4");
		
		createTable(db);
	}
	
	/**
	 * bookId -1 marks an entry not yet tied to a book, and logDate defaults to the moment of
	 * construction.
	 */
	private void addNew() {
		id = 0;
		blr = null;
		// for new entries, always use default value of 1800 seconds
		duration = DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS;
		logOffset = 0;
		dateCompleted = null;
		logDate = new Date();
		
		documentId = null;
		bookId = -1;
		chapterDesc = null;

		this.metadataUpdated = GenericSyncStatusCode.NONE.getValue();
	}
	
	/**
	 * Inserts when id is 0 and keeps the new row id, otherwise rewrites the row with this id;
	 * synchronized only guards this one instance, not other instances writing the same row.
	 */
	public synchronized void update() throws Exception {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
		try {	
			db.beginTransactionNonExclusive();
			ContentValues values = setValues();
			if(this.id == 0) {
				this.id = (int)db.insert(TABLE_STUDY_PLAN_LOG, null, values);
			} else {
				db.update(TABLE_STUDY_PLAN_LOG, 
						values, 
						KEY_ID + " = ?",
						new String[]{ String.valueOf(this.id) });
			}
			// Without this mark, endTransaction in the finally block rolls the insert or update
			// back.
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Deletes by the current id; an entry never saved has id 0, which no autoincrement row uses,
	 * so nothing is removed.
	 */
	public void delete() throws Exception	{
		try	{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_STUDY_PLAN_LOG, KEY_ID + " = ?", new String[]{ String.valueOf(this.id) });
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * Returns null when no row matches and also when any exception occurs, so callers cannot tell
	 * the two apart.
	 */
	public static DBStudyPlanLog findStudyPlanLogEntryById(int id)
	{
		DBStudyPlanLog res = null;
		SQLiteCursor c = null;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
        
 	        c = (SQLiteCursor)db.query(TABLE_STUDY_PLAN_LOG,
	    	        					COLUMNS, 
	    	        					" " + KEY_ID + " = ?", 
	    	        					new String[] { String.valueOf(id) }, 
	    	        					null, 
	    	        					null, 
	    	        					null, 
	    	        					null);

	        if(c == null)
				return null;

			if(c.getCount() == 0)
 		    {
				if(!c.isClosed())
 		    	   c.close();

					return null;
 		    }
 		    
 	        c.moveToFirst();
 		        
	   	    res = new DBStudyPlanLog();
	   	    res.getValues(c);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
 	      // The early return above already closed the cursor, so the isClosed check keeps it from
 	      // being closed twice.
 	      if(c != null && !c.isClosed())
 	    	 c.close();
 	   }

		return res;
	}


	/**
	 * Returns active entries for one book that have a blr, ordered by logOffset ascending;
	 * documentId "all" in any case drops the document filter. A null documentId, no matching rows
	 * or an error all yield null, never an empty list.
	 */
	public static ArrayList<DBStudyPlanLog> findStudyPlanLogEntriesForOverallStudyPlanByBookIdAndDocumentId (int bookId, String documentId) {
		ArrayList<DBStudyPlanLog> res = null;
		SQLiteCursor c = null;

		if ( documentId == null) {
			return null;
		}

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			if (documentId.equalsIgnoreCase("all")) {
				c = (SQLiteCursor) db.query(TABLE_STUDY_PLAN_LOG,
										COLUMNS,
										" " + KEY_BLR + " NOT NULL AND " + KEY_BOOK_ID + " = ?  AND " + KEY_METADATA_UPDATED + " = ?",
										new String[]{String.valueOf(bookId), String.valueOf(GenericSyncStatusCode.NONE.getValue())},
										null,
										null,
										KEY_LOG_OFFSET,
										null);
			} else {
				c = (SQLiteCursor) db.query(TABLE_STUDY_PLAN_LOG,
										COLUMNS,
										" " + KEY_BLR + " NOT NULL AND " + KEY_BOOK_ID + " = ? AND " + KEY_DOCUMENT_ID + " = ?  AND " + KEY_METADATA_UPDATED + " = ? ",
										new String[]{String.valueOf(bookId), String.valueOf(documentId), String.valueOf(GenericSyncStatusCode.NONE.getValue())},
										null,
										null,
										KEY_LOG_OFFSET,
										null);
			}

			if(c == null)
				return null;

			if(c.getCount() == 0)
			{
				if(!c.isClosed())
					c.close();

				return null;
			}

			// Each row becomes a fresh instance whose defaults are then overwritten by getValues.
			if (c.moveToFirst()) {
				res = new ArrayList<>();
				do {
					DBStudyPlanLog studyLogEntry = new DBStudyPlanLog();
					studyLogEntry.getValues(c);
					res.add(studyLogEntry);
				} while (c.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(c != null && !c.isClosed())
				c.close();
		}

		return res;
	}

	
	/**
	 * id is left out so that insert lets SQLite assign the key and update never changes it; null
	 * fields are written as explicit SQL NULLs.
	 */
	private ContentValues setValues() {
  		// Locale.US keeps digits ASCII so getValues can parse the text back with the same pattern.
  		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		ContentValues values = new ContentValues();

		values.put(KEY_DURATION, duration);
		values.put(KEY_LOG_OFFSET, logOffset);
		values.put(KEY_BOOK_ID, bookId);
		values.put(KEY_METADATA_UPDATED, metadataUpdated);
		
		if(this.blr == null)
			values.putNull(KEY_BLR);
		else
			values.put(KEY_BLR, this.blr);
		
		if(this.dateCompleted == null)
			values.putNull(KEY_DATE_COMPLETED);
		else
			values.put(KEY_DATE_COMPLETED, sdf.format(this.dateCompleted));
		
		if(this.logDate == null)
			values.putNull(KEY_LOG_DATE);
		else
			values.put(KEY_LOG_DATE, sdf.format(this.logDate));

		if(this.documentId == null)
			values.putNull(KEY_DOCUMENT_ID);
		else
			values.put(KEY_DOCUMENT_ID, this.documentId);

		if(this.chapterDesc == null)
			values.putNull(KEY_CHAPTER_DESC);
		else
			values.put(KEY_CHAPTER_DESC, this.chapterDesc);

		return values;
	}
	
	/**
	 * Any failure is only printed; fields read before it keep their row values and later ones keep
	 * the constructor defaults.
	 */
	private void getValues(Cursor c)
	{

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		String dateString = null;
		
		try {
			this.id = c.getInt(c.getColumnIndex(KEY_ID));
			this.blr = c.getString(c.getColumnIndex(KEY_BLR));
			this.duration = c.getInt(c.getColumnIndex(KEY_DURATION));
			this.logOffset = c.getInt(c.getColumnIndex(KEY_LOG_OFFSET));
			this.documentId = c.getString(c.getColumnIndex(KEY_DOCUMENT_ID));
			this.chapterDesc = c.getString(c.getColumnIndex(KEY_CHAPTER_DESC));
			this.bookId = c.getInt(c.getColumnIndex(KEY_BOOK_ID));
			this.metadataUpdated = c.getInt(c.getColumnIndex(KEY_METADATA_UPDATED));

			dateString = c.getString(c.getColumnIndex(KEY_DATE_COMPLETED));
			if (dateString != null) {
				this.dateCompleted = sdf.parse(dateString);
			} else {
				this.dateCompleted = null;
			}

			dateString = c.getString(c.getColumnIndex(KEY_LOG_DATE));
			if (dateString != null) {
				this.logDate = sdf.parse(dateString);
			} else {
				// A row without a logDate is given the current time, so getLogDate does not return
				// null for rows loaded here.
				this.logDate = Calendar.getInstance().getTime();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 or 1 because id is the primary key.
	 */
	public static int deleteStudyPlanLog(int id) {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        if(db != null)
        	return db.delete(TABLE_STUDY_PLAN_LOG, KEY_ID + "=?", new String[] { String.valueOf(id) });

		return 0;
	}

	public String getBlr() {
		return blr;
	}
	
	public void setBlr(String blr) {
		this.blr = blr;
	}
	
	public Date getDateCompleted() {
		return dateCompleted;
	}
	
	public void setDateCompleted(Date dateCompleted) {
		this.dateCompleted = dateCompleted;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public Date getLogDate() {
		return logDate;
	}
	
	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}

	public int getId() {
		return id;
	}

	public int getLogOffset() {
		return logOffset;
	}

	public void setLogOffset(int logOffset) {
		this.logOffset = logOffset;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getChapterDesc() {
		return chapterDesc;
	}

	public void setChapterDesc(String chapterDesc) {
		this.chapterDesc = chapterDesc;
	}

	public int getMetadataUpdated() {
		return metadataUpdated;
	}

	public void setMetadataUpdated(int metadataUpdated) {
		this.metadataUpdated = metadataUpdated;
	}

	/**
	 * True only when metadataUpdated equals the NONE code, the same test the finder applies in
	 * SQL.
	 */
	public boolean isActive() {
		return (this.getMetadataUpdated() == GenericSyncStatusCode.NONE.getValue());
	}

	public static final int DEFAULT_WEEKLY_STUDY_PLAN_DURATION_IN_SECONDS = 1800;
	
	/**
	 * Builds an entry from one sync JSON object, fills it and inserts it as a new row, then
	 * returns it even when the insert threw. Missing duration or logOffset become 0 through
	 * optInt, not the 1800-second default set by the constructor.
	 */
	static DBStudyPlanLog createNewFromSync(JSONObject studyPlanLogEntry, int bookId) {
		DBStudyPlanLog studyPlanEntry = new DBStudyPlanLog();

		String blr = studyPlanLogEntry.optString("blr", null);
		studyPlanEntry.setBlr(blr);
		// For this book the blr and the entry are passed to
		// DBDocument.translateIndexBlrToAndroidVersion instead of being split here.
		if (bookId == DBBook.SCRIPTURES_ID_EN) { // this book's blr is translated between platform versions
			DBDocument.translateIndexBlrToAndroidVersion(blr, studyPlanEntry);
		} else if (blr != null) {
			// Splits on a literal pipe; for example "a|b|c" gives three parts and documentId "b",
			// while "a|b" has only two parts and leaves documentId null.
			String blrValues[] = blr.split("\\|");
			if (blrValues.length > 2) {
				studyPlanEntry.setDocumentId(blrValues[1]);
			}
		}
		studyPlanEntry.setBookId(bookId);
		studyPlanEntry.setDuration(studyPlanLogEntry.optInt("duration"));

		SimpleDateFormat sdf = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
 		// optString returns an empty string when logDate is absent, which fails to parse and falls
 		// back to the current time below.
 		String dateString = studyPlanLogEntry.optString("logDate");
		try {
			studyPlanEntry.setLogDate(sdf.parse(dateString));
		} catch (ParseException noDate) {
			noDate.printStackTrace();
			studyPlanEntry.setLogDate(new Date());
		}

		// An absent or unparsable dateCompleted leaves the entry not completed (null).
		dateString = studyPlanLogEntry.optString("dateCompleted", null);
		if (dateString != null) {
			try {
				studyPlanEntry.setDateCompleted(sdf.parse(dateString));
			} catch (Exception noDate) {
				noDate.printStackTrace();
				studyPlanEntry.setDateCompleted(null);
			}
		} else {
			studyPlanEntry.setDateCompleted(null);
		}
		
		studyPlanEntry.setLogOffset(studyPlanLogEntry.optInt("logOffset"));

		try {
			studyPlanEntry.update();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return studyPlanEntry;
	}
	
	/**
	 * Returns null when the id has no row or building the JSON throws; otherwise the object holds
	 * blr when non-empty, duration, logDate, logOffset and dateCompleted when set.
	 */
	static JSONObject getSyncJSON (int id) {
		JSONObject studyPlanLogEntryElements = null;
		DBStudyPlanLog eventLogEntry = DBStudyPlanLog.findStudyPlanLogEntryById(id);

		if (eventLogEntry != null) {
			try {
				JSONObject elements = new JSONObject();

				boolean isBlrPresent = (eventLogEntry.getBlr() != null && eventLogEntry.getBlr().length() > 0);
				if (isBlrPresent) {
					elements.put("blr", eventLogEntry.getBlr());
					// For this book the blr is replaced by its translated form, but the stored
					// value is kept if translation returns null.
					if (eventLogEntry.getBookId() == DBBook.SCRIPTURES_ID_EN) {
						String blr = DBDocument.translateIndexBlrToIOSVersion(eventLogEntry.getBlr());
						if (blr != null) elements.put("blr", blr);
					}
				}
				elements.put("duration", eventLogEntry.getDuration());
				SimpleDateFormat sdf = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
				// Only the day is sent; the time part stored locally is dropped here.
				elements.put("logDate", sdf.format(eventLogEntry.getLogDate()));
				elements.put("logOffset", eventLogEntry.getLogOffset());

				//TODO should I send a "dateCompleted" attribute in syncJSON if the Date is Null?
				if (eventLogEntry.getDateCompleted() != null) {
					elements.put("dateCompleted", sdf.format(eventLogEntry.getDateCompleted()));
				}

				studyPlanLogEntryElements = elements;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return studyPlanLogEntryElements;
	}

    public static String getTableName() { return TABLE_STUDY_PLAN_LOG; }
}
