/*
 * Maps rows of the TipsAndQuestions SQLite table to objects and back. An instance is built empty
 * or from a JSON object and saved with update(), which inserts when id is 0 and updates otherwise.
 * The static readers query through DBSQLiteHelper.getInstance() and fill fresh objects with
 * getValues. Dates are stored as text in one US-locale pattern, which setValues writes and
 * getValues and the JSON constructor parse. createTable must run before any query, and updateTable
 * drops and recreates the table and its index, losing every row.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DBTipsAndQuestions {
	private static final String TABLE_TIPS_AND_QUESTIONS 	= "TipsAndQuestions";

	// Table columns
	private static final String KEY_ID 						= "id";
	/**
	 * Separate from id: id is the local autoincrement key, while questionId comes from the JSON
	 * "ID" field and is the value findQuestionById searches on.
	 */
	private static final String KEY_QUESTION_ID 			= "questionId";
	private static final String KEY_QUESTION 				= "question";	
	private static final String KEY_ANSWER 					= "answer";
	private static final String KEY_CREATE_DATE 			= "createDate";

	private static final String[] COLUMNS =
		{
			KEY_ID,
			KEY_QUESTION_ID,
			KEY_QUESTION,			
			KEY_ANSWER,
			KEY_CREATE_DATE
		};
	
	// Index names
	private static final String INDEX_NAME1 = "TipsAndQuestionsNDX1";

	// Date format
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A value of 0 marks an object not yet stored, and update() relies on it to choose insert over
	 * update.
	 */
	private int id;

	private int questionId;

	private String question;

	private String answer;

	private Date createDate;

	public DBTipsAndQuestions(){
		this.id 			= 0;
		this.questionId 	= 0;
		this.question 		= "";
		this.answer 		= "";
		this.createDate 	= null;
	}
	
	public DBTipsAndQuestions(JSONObject questionAnswer){
		// A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
		// between threads.
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		// Kept at 0 so a later update() inserts a new row instead of overwriting an existing one.
		this.id 			= 0;
		// optInt gives 0 and optString gives "" when a key is missing, so absent fields never
		// throw here.
		this.questionId 	= questionAnswer.optInt("ID");
		this.question 		= questionAnswer.optString("question");
		this.answer 		= questionAnswer.optString("answer");
		try {
			// A missing "dateCreated" yields "", which parse rejects; the exception is caught and
			// createDate stays null.
			this.createDate 	= df.parse(questionAnswer.optString("dateCreated"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_TIPS_AND_QUESTIONS 	+ " (" + 
				KEY_ID 						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				KEY_QUESTION_ID 			+ " INTEGER, " +
				KEY_QUESTION 				+ " TEXT, " +
				KEY_ANSWER 					+ " TEXT, " +
				KEY_CREATE_DATE 			+ " DATETIME)";				
		db.execSQL(sql);
		
		// This index on questionId backs the lookup in findQuestionById.
		sql = "CREATE INDEX IF NOT EXISTS " + INDEX_NAME1 + " ON " + TABLE_TIPS_AND_QUESTIONS + " (" + KEY_QUESTION_ID + " ASC)";
		db.execSQL(sql);
	}
	
	public static void updateTable(SQLiteDatabase db) {
		// All stored rows are lost, so the data has to be loaded again afterwards.
		String sql = "DROP TABLE IF EXISTS " + TABLE_TIPS_AND_QUESTIONS;
		db.execSQL(sql);
		
		// SQLite already drops a table's indexes with the table, and IF EXISTS keeps this step
		// from failing.
		sql = "DROP INDEX IF EXISTS " + INDEX_NAME1;
		db.execSQL(sql);
		
		createTable(db);
	}
	
	public static DBTipsAndQuestions findQuestionById(int questionId) {
		SQLiteCursor cursor = null;
		DBTipsAndQuestions tipOrQuestion = null;
		try{

			DBSQLiteHelper dbSQLiteHelper = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbSQLiteHelper.getReadableDatabase();

			cursor = (SQLiteCursor) db.query(
					TABLE_TIPS_AND_QUESTIONS, // a. table
					COLUMNS, // b. column names
					" questionId = ?", // c. selections
					new String[] { String.valueOf(questionId) }, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by 
					null); // h. limit 

			// Take the first matching row, if any; otherwise null is returned.
			if(cursor != null && cursor.getCount()>0){
				// Only the first row is used when several share a questionId, since nothing here
				// makes questionId unique.
				cursor.moveToFirst();
				tipOrQuestion = new DBTipsAndQuestions();
				tipOrQuestion.getValues(cursor);
			}

		}catch(Exception ex){
			// Errors are only printed, so the caller gets null exactly as for no match.
			ex.printStackTrace();
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return tipOrQuestion;
	}

	public static List<DBTipsAndQuestions> getAllTips() {
		List<DBTipsAndQuestions> tipsAndQuestions = new ArrayList<DBTipsAndQuestions>();

		SQLiteCursor cursor = null;
		try{

			DBSQLiteHelper dbSQLiteHelper = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbSQLiteHelper.getReadableDatabase();

			cursor = (SQLiteCursor) db.query(
					TABLE_TIPS_AND_QUESTIONS, // a. table
					COLUMNS, // b. column names
					null, // c. selections
					null, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by 
					null); // h. limit 

			if(cursor != null){
				// moveToFirst returns false on an empty table, so an empty list is returned rather
				// than null.
				if(cursor.moveToFirst()) {
					do{
						DBTipsAndQuestions tipQuestion = new DBTipsAndQuestions();
						tipQuestion.getValues(cursor);
						tipsAndQuestions.add(tipQuestion);

					} while (cursor.moveToNext());
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return tipsAndQuestions;
	}

	public static int getCount(){
		SQLiteCursor cursor = null;
		int count = 0;
		try{

			DBSQLiteHelper dbSQLiteHelper = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbSQLiteHelper.getReadableDatabase();

			cursor = (SQLiteCursor) db.query(
					TABLE_TIPS_AND_QUESTIONS, // a. table
					COLUMNS, // b. column names
					null, // c. selections
					null, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by 
					null); // h. limit 
			
			// The count comes from loading every row and reading the cursor size, and it stays 0
			// if the query throws.
			if(cursor != null)
				count = cursor.getCount();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return count;
	}

	public static void clearTable() {
		// Unlike the readers, this runs without a catch, so database errors reach the caller.
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
		
		// Delete all rows from TipsAndQuestions table
		db.delete(TABLE_TIPS_AND_QUESTIONS, null, null);
	}
	
	/**
	 * synchronized locks only this object, so two different instances can still write at the same
	 * time.
	 */
	public synchronized void update() throws Exception {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
		
		try{
			db.beginTransactionNonExclusive();
			
			ContentValues values = setValues();

			// update tip
			if(id==0){
				// Insert new row
				this.id = (int) db.insert(TABLE_TIPS_AND_QUESTIONS, null, values);
			} else
				// Update existing row
				db.update(TABLE_TIPS_AND_QUESTIONS, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });

			//mark the transaction successful, if that happens, commit, else rollback
			db.setTransactionSuccessful();

		}catch(Exception ex){
			ex.printStackTrace();
			// Rethrown after logging; because setTransactionSuccessful was skipped, endTransaction
			// in finally rolls the change back.
			throw ex;
		}
		finally{
			db.endTransaction();
		}
	}

	public int getId() {
		return id;
	}

	public int getQuestionId() {
		return questionId;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * id is left out so SQLite assigns it on insert and an update never changes the key.
	 */
	private ContentValues setValues(){
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		ContentValues values = new ContentValues();
		values.put(KEY_QUESTION_ID, questionId);
		if(question!=null)
			values.put(KEY_QUESTION, question);	
		else
			values.putNull(KEY_QUESTION);
		if(answer!=null)
			values.put(KEY_ANSWER, answer);	
		else
			values.putNull(KEY_ANSWER);
		if(createDate==null)
			values.putNull(KEY_CREATE_DATE);
		else
			values.put(KEY_CREATE_DATE, df.format(createDate));
		
		return values;
	}
	
	private void getValues(Cursor cursor){
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		// Fields are filled in order, so a failure part way keeps earlier values and leaves later
		// ones at their defaults; for example, an unparseable date leaves question and answer as
		// "".
		try{
			this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			this.questionId = cursor.getInt(cursor.getColumnIndex(KEY_QUESTION_ID));			
			// A NULL date reads back as null, while NULL text becomes "", so getQuestion and
			// getAnswer on loaded rows never return null.
			if(!cursor.isNull(cursor.getColumnIndex(KEY_CREATE_DATE)))
				this.createDate = df.parse(cursor.getString(cursor.getColumnIndex(KEY_CREATE_DATE)));
			else
				this.createDate = null;
			if(!cursor.isNull(cursor.getColumnIndex(KEY_QUESTION)))
				this.question =cursor.getString(cursor.getColumnIndex(KEY_QUESTION));
			else
				this.question = "";
			if(!cursor.isNull(cursor.getColumnIndex(KEY_ANSWER)))
				this.answer =cursor.getString(cursor.getColumnIndex(KEY_ANSWER));
			else
				this.answer = "";		
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String getTableName() {
		return TABLE_TIPS_AND_QUESTIONS;
	}
}
