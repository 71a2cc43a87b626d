/*
 * Keeps a local log of tag changes waiting to be sent to the server: the tag's server ID, a
 * timestamp and a code for add, edit or delete. updateSyncLogWithCode is the usual entry point. It
 * looks up a row for the tag server ID and overwrites it, or inserts a new row if none is found.
 * allSyncItems returns the pending rows oldest first, and removeAllSyncLogEntries empties the
 * table. Dates are kept as "yyyy-MM-dd HH:mm:ss" text, so milliseconds are dropped on a round
 * trip.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DBTagSyncLog {

	//Table name
	private static final String TABLE_NAME = "tagsynclog";
	
	//Indexes
	private static final String TAG_INDEX1 = "tagsynclogNDX1";
	private static final String TAG_INDEX2 = "tagsynclogNDX2";

	//Column names 
	private static final String KEY_ID = "id";
	private static final String KEY_TAGSERVERID = "tagServerID";
	private static final String KEY_DATECREATED = "dateCreated";
	private static final String KEY_SYNCCODE = "syncCode";
	
	//Array for all columns in taglogsync table
	private static final String[] COLUMNS = {
		KEY_ID, KEY_TAGSERVERID, KEY_DATECREATED, KEY_SYNCCODE
	};
	
	//codes for syncing items
	public static final int SYNCCODE_ADD	= 0;
	public static final int SYNCCODE_EDIT	= 1;
	public static final int SYNCCODE_DELETE	= 2;
	
	//create tag synclog table
	public static void createTable(SQLiteDatabase db)
	{
        // Creates the table and two indexes: one on tagServerID for lookups and one on dateCreated
        // for the ordering in allSyncItems. IF NOT EXISTS lets this run against an existing schema
        // without error. A SQLiteException is printed and not passed on.
        try
        {
            //Table
            String taglogsync = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            					KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +	//0
            					KEY_TAGSERVERID + " TEXT NOT NULL, " +				//1
            					KEY_DATECREATED + " DATETIME NOT NULL, " +			//2
            					KEY_SYNCCODE + " TINYINT NOT NULL)";				//3
            
            //Index
            String taglogsync2 = "CREATE INDEX IF NOT EXISTS " + TAG_INDEX1 + " ON " + TABLE_NAME + " (" +
                    			 KEY_TAGSERVERID + ")";
            
            String logsync3 = "CREATE INDEX IF NOT EXISTS " + TAG_INDEX2 + " ON " + TABLE_NAME + " (" +
           		 				KEY_DATECREATED + ")";

            //execute create
            db.execSQL(taglogsync);
            db.execSQL(taglogsync2);
            db.execSQL(logsync3);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Drops and recreates the table, discarding every pending sync entry. Dropping a table in
	 * SQLite also drops its indexes, so the two index drops that follow find nothing, and IF
	 * EXISTS keeps them from failing.
	 */
	public static void updateTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP INDEX IF EXISTS " + TAG_INDEX1);
		db.execSQL("DROP INDEX IF EXISTS " + TAG_INDEX2);
		
		createTable(db);
	}
	
	//Properties
	private int id;
	private String tagServerID;
	private Date dateCreated;
	private int syncCode;
	
	//Constructor
	public DBTagSyncLog() 
	{
		this.addNew();
	}

	//Getters & Setters
	public int getId() 
	{
		return id;
	}

	public void setId(int id) 
	{
		this.id = id;
	}

	public String getTagServerID() 
	{
		return tagServerID;
	}

	public void setTagServerID(String tagServerID) 
	{
		this.tagServerID = tagServerID;
	}

	public Date getDateCreated() 
	{
		return dateCreated;
	}
	
	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public int getSyncCode() 
	{
		return syncCode;
	}

	public void setSyncCode(int syncCode) 
	{
		this.syncCode = syncCode;
	}

	/**
	 * Builds the row to write, leaving out the id column so the database assigns it on insert. A
	 * null tagServerID or date is written as NULL, which the NOT NULL columns refuse.
	 */
	private ContentValues setValues()
	{
		ContentValues values = new ContentValues();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		if (null == tagServerID)
			values.putNull(KEY_TAGSERVERID);
		else
			values.put(KEY_TAGSERVERID, this.tagServerID);
		
		if (null == dateCreated)
			values.putNull(KEY_DATECREATED);
		else
			values.put(KEY_DATECREATED, dateFormat.format(this.dateCreated));
		
		values.put(KEY_SYNCCODE, this.syncCode);
		
		return values;
	}
	
	/**
	 * Fills the fields from the current cursor row by column name. A missing or unparsable date
	 * makes parse throw, which is printed; syncCode then keeps its prior value.
	 */
	private void getValues(Cursor c)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		try
		{
			this.id = c.getInt(c.getColumnIndex(KEY_ID));
			this.tagServerID = c.getString(c.getColumnIndex(KEY_TAGSERVERID));
			this.dateCreated = dateFormat.parse(c.getString(c.getColumnIndex(KEY_DATECREATED)));
			this.syncCode = c.getInt(c.getColumnIndex(KEY_SYNCCODE));
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets to an unsaved entry: id 0, no server ID, the current time, and SYNCCODE_ADD.
	 */
	public void addNew()
	{
		this.id		= 0;
		this.tagServerID		= null;
		this.dateCreated	= new Date();
		this.syncCode		= SYNCCODE_ADD;
	}

	/**
	 * When id is 0 it inserts and stores the new row id, so a second call updates that row instead
	 * of inserting again. Otherwise it updates the row with this id. Failures are printed and
	 * rethrown.
	 */
	public void update() throws Exception
	{
		try 
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			ContentValues values = this.setValues();
		
			if (0 == this.id)
			{
				this.id = (int) db.insertOrThrow(TABLE_NAME, null, values);
			}
			else
			{
				db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(this.id) });
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();

			throw e;
		}
	}

	/**
	 * Returns the first row for the tag server ID, or null when there is none or the query throws.
	 * The object is created before the query, and a found row overwrites the defaults from addNew.
	 */
	public static DBTagSyncLog findTagSyncLogByTagServerID(String tagServerID) 
	{
		DBTagSyncLog log = null;
		SQLiteCursor cursor = null;

		try
		{
			log = new DBTagSyncLog();

			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor)db.query(TABLE_NAME, COLUMNS, " tagServerID = ? ", new String[] { tagServerID }, null, null, KEY_TAGSERVERID, null);
			if (null == cursor)
			{
				return null;
			}

			if (cursor.getCount() == 0)
			{
				return null;
			}
			else
			{
				cursor.moveToFirst();

				log.getValues(cursor);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();

			return null;
		}
		finally
		{
			if (null != cursor && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return log;
	}

	//used for syncing tags with the server
	public static List<DBTagSyncLog> allSyncItems()
	{
		List<DBTagSyncLog> results = new ArrayList<>();
		Cursor cursor = null;

		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			// Sorting the fixed-width "yyyy-MM-dd HH:mm:ss" text gives the same order as sorting
			// the times, so the oldest entries come first.
			cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, KEY_DATECREATED, null);

			if (cursor == null)
				return results;

			if (cursor.moveToFirst())
			{
				do
				{
					DBTagSyncLog item = new DBTagSyncLog();
					item.getValues(cursor);

					results.add(item);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		return results;
	}

	//delete all sync entries
	public static void removeAllSyncLogEntries()
	{
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_NAME);
	}
	
	//add tag to sync log and specify what type of sync this is (add, edit, delete)
	public static void updateSyncLogWithCode(String tagServerID, int syncCode) throws Exception
	{
		// A null result, from no row or a failed lookup, leads to a new entry. Otherwise the
		// existing row's date and code are replaced, so a tag keeps a single row holding its
		// latest change; e.g. an add followed by an edit leaves one row with SYNCCODE_EDIT.
		DBTagSyncLog tsl = DBTagSyncLog.findTagSyncLogByTagServerID(tagServerID);
		
		//create new entry if it does not exist, otherwise, just update existing
		if (tsl == null)
			tsl = new DBTagSyncLog();
		
		//add or change the sync code
		tsl.setTagServerID(tagServerID);
		tsl.setDateCreated(new Date());
		tsl.setSyncCode(syncCode);
		// Inserts a new entry (id 0) or updates the found row in place; any exception from update
		// reaches the caller.
		tsl.update();
	}
	
	//get name of table
	public static String getTableName()
	{
		return TABLE_NAME;
	}
}
