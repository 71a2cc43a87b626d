/*
 * Maps the quoteSource SQLite table to objects in the same way, with one DBQuoteSource per row
 * keyed by an AUTOINCREMENT id, where 0 means not yet stored. getValues and setValues are the only
 * places that convert between fields and columns. Lookups go through the DBSQLiteHelper singleton,
 * while insertSource writes to the database passed in.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBQuoteSource
{

	/**
	 * Public, unlike the other column and table constants.
	 */
	public static final String TABLE_QUOTE_SOURCE = "quoteSource";
	private static final String KEY_ID = "id";
	private static final String KEY_SOURCE_ID = "sourceId";
	private static final String KEY_SOURCE_BOOK_ID = "sourceBookId";
	private static final String KEY_NAME = "name";
	private static final String KEY_LOCAL_ID = "localID";
	private static final String KEY_USER_ADDED = "userAdded";
	
	/**
	 * getValues looks columns up by name, so the order here does not matter.
	 */
	private static final String[] COLUMNS = {KEY_ID, KEY_SOURCE_ID, KEY_SOURCE_BOOK_ID,
		KEY_NAME, KEY_LOCAL_ID, KEY_USER_ADDED};

	private int id;
	private int sourceId;
	private int sourceBookId;
	private String name;
	private String localID;
	private boolean userAdded;
	
	public DBQuoteSource()
	{
		addNew();
	}

	public static void createTable(SQLiteDatabase database)
	{
		String CREATE_QUOTE_SOURCE_TABLE =
			"CREATE TABLE " + TABLE_QUOTE_SOURCE + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sourceId INTEGER, "
				+ "sourceBookId INTEGER, "
				+ "name TEXT, "
				+ "localID TEXT, "
				+ "userAdded TINYINT)";

		database.execSQL(CREATE_QUOTE_SOURCE_TABLE);

		String indexSql = "CREATE INDEX IF NOT EXISTS QuoteSources_ndx1 ON "+ TABLE_QUOTE_SOURCE +" (sourceId ASC)";
		database.execSQL(indexSql);

		indexSql = "CREATE INDEX IF NOT EXISTS QuoteSources_ndx2 ON "+ TABLE_QUOTE_SOURCE +" (name ASC)";
		database.execSQL(indexSql);
	}

	/**
	 * Drops and recreates the table and its indexes, so every stored source is lost.
	 */
	public static void updateTable(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_QUOTE_SOURCE);
		database.execSQL("DROP INDEX IF EXISTS QuoteSources_ndx1");
		database.execSQL("DROP INDEX IF EXISTS QuoteSources_ndx2");
		createTable(database);
	}

	/**
	 * A source with the same name is reused, and its row id is returned without writing anything.
	 * Otherwise the row is inserted with a plain insert, and a failure's -1 is returned as is.
	 * findSourceByName uses the singleton helper's database, not db.
	 */
	public static Integer insertSource(DBQuoteSource dbQuoteSource, SQLiteDatabase db)
	{
		DBQuoteSource source;
		long sourceId;

		source = findSourceByName(dbQuoteSource.getName());
		if (source != null) {
			sourceId = source.getId();
		} else {
			sourceId = db.insert(TABLE_QUOTE_SOURCE, null, dbQuoteSource.setValues());
		}
		return (int) sourceId;
	}

	/**
	 * Inserts when id is 0 and keeps the new row id. Otherwise it rewrites the row with this id.
	 * Without setTransactionSuccessful, endTransaction rolls the change back, which is what
	 * happens when an exception is rethrown.
	 */
	public synchronized void update() throws Exception
	{
		SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();

		try {
			database.beginTransactionNonExclusive();

			//setup the content values
			ContentValues values = setValues();

			//if this object has an id, it already exists so update it, otherwise insert it new
			if (id == 0) {
				id = (int)database.insert(TABLE_QUOTE_SOURCE, null, values);
			} else {
				database.update(TABLE_QUOTE_SOURCE, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
			}

			//set the transactionSuccessful flag which allows the transaction to be committed
			database.setTransactionSuccessful();

		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex; //rethrow the exception to be handled elsewhere
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Matches the name exactly. If several rows share it, the loop overwrites post each time and
	 * returns the last row read. It returns null when nothing matches or an error is caught.
	 */
	public static DBQuoteSource findSourceByName(String name)
	{
		SQLiteCursor cursor = null;
		DBQuoteSource post = null;

		try {
			final SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor)database.query(TABLE_QUOTE_SOURCE, COLUMNS,	" " + KEY_NAME  + " = ?",
					new String[] {name }, null,	null, KEY_NAME, null);

			if (cursor == null) {
				return null;
			}

			if (cursor.getCount() == 0) {
				return null;
			}

			if (cursor.moveToFirst()) {
				do {
					post = new DBQuoteSource();
					post.getValues(cursor);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return post;
	}

	/**
	 * The key is unique, so at most one row is read. The method returns null when the id is
	 * absent.
	 */
	public static DBQuoteSource findSourceByPrimaryId(int id)
	{
		SQLiteCursor cursor = null;
		DBQuoteSource post = null;

		try {
			final SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor)database.query(TABLE_QUOTE_SOURCE, COLUMNS,	" " + KEY_ID  + " = ?",
					new String[] {String.valueOf(id) }, null,	null, KEY_ID, null);

			if (cursor == null) {
				return null;
			}

			if (cursor.getCount() == 0) {
				return null;
			}

			if (cursor.moveToFirst()) {
				do {
					post = new DBQuoteSource();
					post.getValues(cursor);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return post;
	}

	/**
	 * Sorted by name. It returns an empty list when there is no helper or cursor. A caught error
	 * returns the rows built so far.
	 */
	public static List<DBQuoteSource> getQuoteSourcesList()
	{
		SQLiteCursor cursor = null;
		List<DBQuoteSource> posts = new ArrayList();

		try {
			if (DBSQLiteHelper.getInstance() != null) {
				final SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();
				cursor = (SQLiteCursor) database.query(true, TABLE_QUOTE_SOURCE, COLUMNS, null, null, KEY_ID,
						null, KEY_NAME, null);
			} else {
				return posts;
			}

			if (cursor == null) {
				return posts;
			}

			if (cursor.moveToFirst()) {
				do {
					DBQuoteSource post = new DBQuoteSource();
					post.getValues(cursor);
					posts.add(post);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return posts;
	}

	public int getId() {
		return id;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public int getSourceBookId() {
		return sourceBookId;
	}

	public void setSourceBookId(int sourceBookId) {
		this.sourceBookId = sourceBookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocalID() {
		return localID;
	}

	public void setLocalID(String localID) {
		this.localID = localID;
	}

	public boolean isUserAdded() {
		return userAdded;
	}

	public void setUserAdded(boolean userAdded) {
		this.userAdded = userAdded;
	}

	/**
	 * Defaults for a new object; id 0 is what update() treats as unsaved.
	 */
	private void addNew()
	{
		id = 0;
		sourceId = 0;
		sourceBookId = 0;
		name = "";
		localID = "";
		userAdded = false;
	}

	/**
	 * The cursor must already be on a row. userAdded is true only for a stored 1. Errors are
	 * printed and swallowed, leaving the fields not yet read unchanged.
	 */
	private void getValues(Cursor cursor)
	{
		try {
			id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			sourceId = cursor.getInt(cursor.getColumnIndex(KEY_SOURCE_ID));
			sourceBookId = cursor.getInt(cursor.getColumnIndex(KEY_SOURCE_BOOK_ID));
			name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
			localID = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_ID));
			userAdded = cursor.getInt(cursor.getColumnIndex(KEY_USER_ADDED)) == 1;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * id is left out, so inserts get a new key and updates keep theirs. Null strings become SQL
	 * NULL, and userAdded becomes 1 or 0 to match getValues.
	 */
	private ContentValues setValues()
	{
		ContentValues values = new ContentValues();

		values.put(KEY_SOURCE_ID, sourceId);
		values.put(KEY_SOURCE_BOOK_ID, sourceBookId);
		if (name == null) {
			values.putNull(KEY_NAME);
		} else {
			values.put(KEY_NAME, name);
		}
		if (localID == null) {
			values.putNull(KEY_LOCAL_ID);
		} else {
			values.put(KEY_LOCAL_ID, localID);
		}
		values.put(KEY_USER_ADDED, userAdded ? 1 : 0);

		return values;
	}

	public static String getTableName() {
		return TABLE_QUOTE_SOURCE;
	}
}
