package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Working with QuoteAuthor through ONLY this 
 * (NO!!!!!) Work NO WHERE ELSE
 * 
 */
public class  DBLinkAuthorToQuote {
	
	//default table information
	private static final String TABLE_LINK_AUTHOR_TO_QUOTE = "linkAuthorToQuote";  //the name of table
	private static final String KEY_ID = "id";
	private static final String KEY_AUTHOR_ID = "authorId";
	private static final String KEY_QUOTE_ID = "quoteId";
	private static final String[] COLUMNS = {KEY_ID, KEY_AUTHOR_ID, KEY_QUOTE_ID};

	
	private int id;
	private int quoteId;
	private int authorId;
	
	/*
	 * constructor
	 */
	public DBLinkAuthorToQuote() {
		// Leaves id at 0, so update() will insert rather than update.
		addNew();
	}
	
	/**
	 * Create Table and index columns
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		// There is no IF NOT EXISTS here, so calling this on a database that already has the table
		// throws. Nothing here catches it. updateTable drops the table first for that reason.
		db.execSQL("CREATE TABLE " + TABLE_LINK_AUTHOR_TO_QUOTE + " (" +
				KEY_ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_AUTHOR_ID		+ " INTEGER, " +
				KEY_QUOTE_ID 	+ " INTEGER)");
		
		//TODO  Are the indexes COMPOSITE?  Doesn't look like it...?
		db.execSQL("CREATE INDEX IF NOT EXISTS QuoteAuthors_fk1_idx ON linkAuthorToQuote (quoteId ASC)");		
		// These are two separate single-column indexes, one for each lookup column.
		db.execSQL("CREATE INDEX IF NOT EXISTS QuoteAuthors_fk2_idx ON linkAuthorToQuote (authorId ASC)");
	}

	/**
	 * Drop table and indexes, then recreate them
	 * @param db
	 */
	public static void updateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINK_AUTHOR_TO_QUOTE);
		db.execSQL("DROP INDEX IF EXISTS QuoteAuthors_fk1_idx");
		db.execSQL("DROP INDEX IF EXISTS QuoteAuthors_fk2_idx");
		
		createTable(db);
	}
	
	/* Insert */
	public static void insertLink(DBLinkAuthorToQuote quoteAuthor, SQLiteDatabase db) {
		// Writes through the caller's db and does not store the new row id back into the object,
		// unlike update().
		db.insert(TABLE_LINK_AUTHOR_TO_QUOTE, null, quoteAuthor.setValues()); 
	}
	
	/* Find */
	public static DBLinkAuthorToQuote findLinkByAuthorAndQuoteID(int authorId, int quoteId) {
		SQLiteCursor cursor = null;
		DBLinkAuthorToQuote qaq = null;
		 try { 
			 // Both ids are ints, so the clause is always a numeric comparison. The quoted
			 // quoteId, e.g. '7', is converted to the column's INTEGER affinity and still matches
			 // 7.
			 String sql = KEY_AUTHOR_ID + " = " + authorId + " AND " + KEY_QUOTE_ID + " = " + "'"+quoteId+"'";
			 cursor = (SQLiteCursor)DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_AUTHOR_TO_QUOTE, 
					 COLUMNS, 
					 sql,
					  null, 
					  null, 
					  null, 
					  KEY_AUTHOR_ID);
			 if (cursor != null) {
				 if(cursor.getCount() != 0)  {
					 if (cursor.moveToFirst()) {
						 // Each pass replaces qaq, so only the last matching row is returned. null
						 // means no match.
						 do {
						 	qaq = new DBLinkAuthorToQuote();
						 	qaq.getValues(cursor);
						 } while (cursor.moveToNext());
					 }
				 }
			 }
		 } catch(Exception e) {
			 e.printStackTrace();
		 } finally {
			  if (cursor != null) {
				  if (!cursor.isClosed()) {
					  cursor.close();
				 }
			  }
		 }
		 return qaq;
	}
	
	/* Update */
	public synchronized void update() throws Exception {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
		try {
			db.beginTransactionNonExclusive();
			ContentValues values = setValues();
			if (id == 0) {
				id = (int)db.insert(TABLE_LINK_AUTHOR_TO_QUOTE, null, values);
			} else {
				db.update(TABLE_LINK_AUTHOR_TO_QUOTE, values, KEY_ID+ " = ?", new String[] {String.valueOf(id)});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Build list of links for passed in authorId
	 * @param authorId
	 * @return list of links for the author
	 */
	public static List<DBLinkAuthorToQuote> getQuoteAuthorsListById(int authorId){
		// Every row shares this authorId, so ordering by it leaves the order among the results up
		// to SQLite.
		List<DBLinkAuthorToQuote> qaq = new ArrayList<DBLinkAuthorToQuote>();
		SQLiteCursor cursor = null;
		 try {
			 String sql = " authorId = ?";
	    	  
			  cursor = (SQLiteCursor)DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_AUTHOR_TO_QUOTE, 
					  COLUMNS, 
					  sql, 
					  new String[]{String.valueOf(authorId)},
					  null, 
					  null, 
					  KEY_AUTHOR_ID, 
					  null);
			  if (cursor != null) {
				  if(cursor.getCount() != 0)  {// check Rows count
					  if (cursor.moveToFirst()) {
						  do {
							  DBLinkAuthorToQuote author = new DBLinkAuthorToQuote();
							  author.getValues(cursor); // set all row values in the object
							  qaq.add(author);
						  } while (cursor.moveToNext());
					  }
				  }
			  }
		  } 
		  catch(Exception e) {
			  e.printStackTrace();
		  }
		finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return qaq;
	}
	
	
	/**
	 * Build qaq list of QuoteAuthor objects for author of passed in quoteId
	 * @param quoteId
	 * @return qaq list of QuoteAuthor object
	 */
	public static List<DBQuoteAuthor> getQuoteAuthorByQuoteId(int quoteId){
		// Returns null, not an empty list, when there are no rows. An exception partway returns
		// the authors gathered so far. The finally block still closes the cursor on the early
		// returns.
		List<DBQuoteAuthor> qa = new ArrayList<DBQuoteAuthor>();
		SQLiteCursor cursor =null;
		DBLinkAuthorToQuote lAtQ = null;
		try {
			 String sql = " quoteId = ?";
			  cursor = (SQLiteCursor)DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_AUTHOR_TO_QUOTE, 
					  COLUMNS, 
					  sql, 
					  new String[]{String.valueOf(quoteId)},
					  null, 
					  null, 
					  KEY_QUOTE_ID, 
					  null);
			  if (cursor != null) {
					  if(cursor.getCount() != 0) { // check Rows count
						  if (cursor.moveToFirst()) {
							  do {
								  lAtQ = new DBLinkAuthorToQuote();
								  lAtQ.getValues(cursor); // set all row values in the object
								  DBQuoteAuthor db =  DBQuoteAuthor.findAuthorByPrimaryId(lAtQ.getAuthorId());
								  	 qa.add(db);
							  } while (cursor.moveToNext());
						  }
					  }else
						  return null;
			  }else
					  return null;
		  } 
		  catch(Exception e) {
			  e.printStackTrace();
		  }
		finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return qa;
	}
	
	/**
	 * Removes author links for passed in quoteId
	 * @param quoteId
	 */
	public static void removeAuthorsForQuote(int quoteId){
		// Failures are only printed, so the caller cannot tell whether any rows were removed.
		try {
			DBSQLiteHelper.getInstance().getWritableDatabase().delete(TABLE_LINK_AUTHOR_TO_QUOTE, KEY_QUOTE_ID + " = ? ", new String[]{String.valueOf(quoteId)});
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public int getQuoteId() {
		return quoteId;
	}

	public void setQuoteId(int quoteId) {
		this.quoteId = quoteId;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}
	
	private void addNew(){
		id = 0;
		quoteId = 0;
		authorId = 0;
	}
	/**
	 * Get value from cursor and assign to set class variables
	 * @param cursor
	 */
	private void getValues(SQLiteCursor cursor) {
		// If reading fails partway, the remaining fields keep their earlier values.
		try {
			id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			quoteId = cursor.getInt(cursor.getColumnIndex(KEY_QUOTE_ID));
			authorId = cursor.getInt((cursor.getColumnIndex(KEY_AUTHOR_ID)));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Build content values from class variables
	 * @return content values of class variables
	 */
	private ContentValues setValues() {
		// id is left out, so inserts get an autoincrement key and updates never change it.
		ContentValues values = new ContentValues();
		
		values.put(KEY_AUTHOR_ID, this.authorId);
		values.put(KEY_QUOTE_ID, this.quoteId);
		return values;	  
	}
	
	public static String getTableName() {
		return TABLE_LINK_AUTHOR_TO_QUOTE;
	}
}
