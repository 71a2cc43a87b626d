/*
 * Maps the quoteAuthor SQLite table to objects: one DBQuoteAuthor holds one row, static methods
 * build or rebuild the table and look rows up, and update() saves a row. Rows are read through
 * getValues and written through setValues, so both must stay in step with the column constants and
 * the CREATE statement. Lookups and update() use the DBSQLiteHelper singleton's database, while
 * createTable, updateTable and insertAuthors use the database passed in. An id of 0 marks an
 * object that has not been stored yet.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBQuoteAuthor
{
	
	private static final String TABLE_QUOTE_AUTHOR = "quoteAuthor";
	private static final String KEY_ID = "id";
	private static final String KEY_AUTHOR_ID = "authorId";
	private static final String KEY_FIRST_NAME = "firstName";
	private static final String KEY_LAST_NAME = "lastName";
	private static final String KEY_LOCAL_ID = "localID";
	private static final String KEY_USER_ADDED = "userAdded";
	
	/**
	 * getValues finds columns by name, so the order here does not matter, but every column
	 * getValues reads must be listed.
	 */
	private static final String[] COLUMNS = {KEY_ID, KEY_AUTHOR_ID, KEY_FIRST_NAME,
		KEY_LAST_NAME, KEY_LOCAL_ID, KEY_USER_ADDED};

	/**
	 * AUTOINCREMENT row key; it stays 0 until update() inserts the row.
	 */
	private int id;
	private int authorId;
	private String firstName;
	private String lastName;
	private String localID;
	private boolean userAdded;
	
	public DBQuoteAuthor()
	{
		addNew();
	}

	public static void createTable(SQLiteDatabase database)
	{
		String CREATE_QUOTE_AUTHOR_TABLE =
			"CREATE TABLE " + TABLE_QUOTE_AUTHOR + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "authorId INTEGER, "
				+ "firstName TEXT, "
				+ "lastName TEXT, "
				+ "localID TEXT, "
				+ "userAdded TINYINT)";

		database.execSQL(CREATE_QUOTE_AUTHOR_TABLE);

		String indexSql = "CREATE INDEX IF NOT EXISTS QuoteAuthors_ndx1 ON "+ TABLE_QUOTE_AUTHOR +" (authorId ASC)";
		database.execSQL(indexSql);

		indexSql = "CREATE INDEX IF NOT EXISTS QuoteAuthors_ndx2 ON "+ TABLE_QUOTE_AUTHOR +" (lastName ASC, firstName ASC)";
		database.execSQL(indexSql);
	}

	/**
	 * Rebuilds from scratch, so every stored author is lost.
	 */
	public static void updateTable(SQLiteDatabase database)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_QUOTE_AUTHOR);
		database.execSQL("DROP INDEX IF EXISTS QuoteAuthors_ndx1");
		database.execSQL("DROP INDEX IF EXISTS QuoteAuthors_ndx2");
		createTable(database);
	}

	/**
	 * Returns one id per input author, in input order. Each author is first looked up by name
	 * through findAuthorByName, which reads through the singleton helper and not through db. A
	 * match reuses that row's id and writes nothing. Otherwise the author is inserted, and a
	 * failed insert's -1 goes into the list as is. Example: [Mark Twain stored as id 4, a new
	 * author] gives [4, new row id].
	 */
	public static List<Integer> insertAuthors(List<DBQuoteAuthor> dbQuoteAuthors, SQLiteDatabase db)
	{
		DBQuoteAuthor author;
		long authorID;
		List<Integer> ids = new ArrayList();

		for (int i=0; i<dbQuoteAuthors.size(); i++) {
			author = findAuthorByName(dbQuoteAuthors.get(i).getFirstName(), dbQuoteAuthors.get(i).getLastName());
			if (author != null) {
				ids.add(author.getId());
			} else {
				authorID = db.insertWithOnConflict(TABLE_QUOTE_AUTHOR, null, dbQuoteAuthors.get(i).setValues(), SQLiteDatabase.CONFLICT_REPLACE);
				ids.add((int) authorID);
			}
		}
		return ids;
	}

	/**
	 * endTransaction commits only if setTransactionSuccessful was reached. On an exception the
	 * insert or update is rolled back and the exception goes to the caller.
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
				id = (int)database.insert(TABLE_QUOTE_AUTHOR, null, values);
			} else {
				database.update(TABLE_QUOTE_AUTHOR, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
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
	 * Returns the first matching row, or null when nothing matches or an error is caught. An empty
	 * name matches both NULL and '' in that column, so ("", "Twain") finds a Twain row whose first
	 * name is NULL. With both names empty, only the first branch runs. A null argument throws at
	 * isEmpty, which is caught and gives null.
	 */
	public static DBQuoteAuthor findAuthorByName(String firstName, String lastName)
	{
		Cursor cursor = null;
		String sql = "";
		DBQuoteAuthor post = null;

		try {
			final SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();
			if (firstName.isEmpty()) {
				sql = "SELECT * FROM " + TABLE_QUOTE_AUTHOR + " WHERE (" + KEY_FIRST_NAME + " is null or " +
						KEY_FIRST_NAME + " = '') " + " AND " + KEY_LAST_NAME + "=?";
				cursor = database.rawQuery(sql, new String[]{lastName});
			} else if (lastName.isEmpty()) {
				sql = "SELECT * FROM " + TABLE_QUOTE_AUTHOR + " WHERE " + KEY_FIRST_NAME + "=? AND (" +
						KEY_LAST_NAME + " is null or " + KEY_LAST_NAME + " = " + "'') ";
				cursor = database.rawQuery(sql, new String[]{firstName});
			} else {
				sql = "SELECT * FROM " + TABLE_QUOTE_AUTHOR + " WHERE " + KEY_FIRST_NAME + "=? AND " +
						KEY_LAST_NAME + "=?";
				cursor = database.rawQuery(sql, new String[]{firstName, lastName});
			}

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					post = new DBQuoteAuthor();
					post.getValues(cursor);
				}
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
	 * Sorted by last name. It returns an empty list when there is no helper or cursor. Errors are
	 * printed and swallowed, so a failure partway returns the rows read so far.
	 */
	public static List<DBQuoteAuthor> getQuoteAuthorsList()
	{
		SQLiteCursor cursor = null;
		List<DBQuoteAuthor> posts = new ArrayList();

		try {
			if (DBSQLiteHelper.getInstance() != null) {
				final SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();
				cursor = (SQLiteCursor) database.query(true, TABLE_QUOTE_AUTHOR, COLUMNS, null, null, KEY_ID,
						null, KEY_LAST_NAME, null);
			} else {
				return posts;
			}

			if (cursor == null) {
				return posts;
			}

			posts = new ArrayList<>();

			if (cursor.moveToFirst()) {
				do {
					DBQuoteAuthor post = new DBQuoteAuthor();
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

	/**
	 * id is the primary key, so the loop reads at most one row. The method returns null when there
	 * is no such row.
	 */
	public static DBQuoteAuthor findAuthorByPrimaryId(int id)
	{
		SQLiteCursor cursor = null;
		DBQuoteAuthor post = null;

		try {
			final SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor)database.query(TABLE_QUOTE_AUTHOR, COLUMNS,	" " + KEY_ID  + " = ?",
					new String[] {String.valueOf(id) }, null,	null, KEY_ID, null);

			if (cursor == null) {
				return null;
			}

			if (cursor.getCount() == 0) {
				return null;
			}

			if (cursor.moveToFirst()) {
				do {
					post = new DBQuoteAuthor();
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
	 * Always joins with a space, so an empty first name gives " Twain".
	 */
	public String getFullName() {
		return this.firstName + " " + this.lastName;
	}

	/**
	 * Mark Twain gives "Twain, Mark". When one name is empty, only the other name is returned,
	 * without a comma. Both names must be non-null.
	 */
	public String getFullReverseName() {
		String fullReverseName = "";
		if (this.firstName.isEmpty()) {
			fullReverseName = this.lastName;
		} else if (this.lastName.isEmpty()) {
			fullReverseName = this.firstName;
		} else {
			fullReverseName = this.lastName + ", " + this.firstName;
		}
		return fullReverseName;
	}

	public int getId() {
		return id;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	private void addNew()
	{
		id = 0;
		authorId = 0;
		firstName = "";
		lastName = "";
		localID = "";
		userAdded = false;
	}

	/**
	 * The cursor must already sit on a row. userAdded is true only for a stored 1. An exception is
	 * printed and swallowed, and the fields not yet read keep their old values.
	 */
	private void getValues(Cursor cursor)
	{
		try {
			id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			authorId = cursor.getInt(cursor.getColumnIndex(KEY_AUTHOR_ID));
			firstName = cursor.getString(cursor.getColumnIndex(KEY_FIRST_NAME));
			lastName = cursor.getString(cursor.getColumnIndex(KEY_LAST_NAME));
			localID = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_ID));
			userAdded = cursor.getInt(cursor.getColumnIndex(KEY_USER_ADDED)) == 1;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * id is left out, so an insert gets a fresh key and an update never changes it. Null strings
	 * become SQL NULL, and userAdded becomes 1 or 0, which getValues reads back.
	 */
	private ContentValues setValues()
	{
		ContentValues values = new ContentValues();

		values.put(KEY_AUTHOR_ID, authorId);
		if (firstName == null) {
			values.putNull(KEY_FIRST_NAME);
		} else {
			values.put(KEY_FIRST_NAME, firstName);
		}
		if (lastName == null) {
			values.putNull(KEY_LAST_NAME);
		} else {
			values.put(KEY_LAST_NAME, lastName);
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
		return TABLE_QUOTE_AUTHOR;
	}
}
