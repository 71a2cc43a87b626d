/*
 * Maps one row of the openedDocuments SQLite table onto an object and back, through the shared
 * DBSQLiteHelper singleton. Reading runs a full-table query and builds one object per row: the
 * constructor resets every field, then getValues copies that row's columns in by name. setValues
 * turns the fields into ContentValues in the same column layout, with booleans as 1/0. createTable
 * and updateTable define or rebuild the schema, and delete removes the row matching the object's
 * id.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for storing opened documents
 */
public class DBOpenedDocuments {

	/**
	 * Table name used by the schema statements, the full-table query, delete and getTableName.
	 */
	private static final String TABLE_OPENED_DOCUMENTS = "openedDocuments";

	private static final String KEY_ID = "id";
	private static final String KEY_WORKSPACE_ID = "workspaceId";
	private static final String KEY_BOOK_ID= "bookId";
	private static final String KEY_CONTROLS_VIEW= "controlsView";
	private static final String KEY_IS_CURRENT = "isCurrent";
	private static final String KEY_DOCUMENT_ID = "documentId";
	private static final String KEY_TAB = "tab";
	private static final String KEY_BLR = "blr";
	private static final String KEY_DOCUMENT_CLASS = "documentClass";
	private static final String KEY_CURRENT_PAGE = "currentPage";

	private int id;
	private int workspaceId;
	private int bookId;
	private boolean controlsView;
	private boolean isCurrent;
	private String documentId;
	private int tab;
	private String blr;
	private String documentClass;
	private int currentPage;

	/**
	 * Starts from the defaults in addNew, so any column getValues fails to read keeps its default
	 * value.
	 */
	public DBOpenedDocuments() {
		addNew();
	}

	/**
	 * The id is assigned by SQLite on insert, and the booleans are stored as TINYINT 0/1, the form
	 * setValues writes and getValues reads.
	 */
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE_OPENED_DOCUMENTS = "CREATE TABLE " + TABLE_OPENED_DOCUMENTS
				+ " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_WORKSPACE_ID + " INTEGER, "
				+ KEY_BOOK_ID+ " INTEGER, "
				+ KEY_CONTROLS_VIEW+ " TINYINT, "
				+ KEY_IS_CURRENT + " TINYINT, "
				+ KEY_DOCUMENT_ID + " TEXT, "
				+ KEY_TAB + " TEXT, "
				+ KEY_BLR + " VARCHAR(255), "
				+ KEY_DOCUMENT_CLASS + " TEXT, "
				+ KEY_CURRENT_PAGE + " INTEGER)";

		// The id is already the primary key, so every (id, workspaceId) pair in this unique index
		// is unique on its own.
		String INDEX_WORKSPACE_ID_1 = "CREATE UNIQUE INDEX IF NOT EXISTS WorkspaceIdNDX1 ON " + TABLE_OPENED_DOCUMENTS + " (" + KEY_ID + ","+ KEY_WORKSPACE_ID + ")";

		db.execSQL(CREATE_TABLE_OPENED_DOCUMENTS);
		db.execSQL(INDEX_WORKSPACE_ID_1);
	}


	/**
	 * Drops the index and table and recreates them, so every stored row is lost.
	 */
	public static void updateTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPENED_DOCUMENTS);
		db.execSQL("DROP INDEX IF EXISTS WorkspaceIdNDX1");
		createTable(db);
	}

	/**
	 * Matches on this object's id; an object never filled from the database keeps id 0, which no
	 * AUTOINCREMENT row uses because those ids start at 1.
	 */
	public void delete() throws SQLiteException {
		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_OPENED_DOCUMENTS, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			e.printStackTrace();
			// Rethrown after printing, so the caller still sees the failure.
			throw e;
		}
	}

	/**
	 * Read all opened documents
	 * @return Opened Documents List
	 */
	public static List<DBOpenedDocuments> getAllOpenedDocuments() {
		Cursor cursor = null;
		// Stays null, and is returned as null, when the helper instance is missing or an exception
		// is thrown before the list is created; an empty table gives an empty list.
		List<DBOpenedDocuments> openedDocumentsList = null;
		try {
			// The database may not be initialized yet
			if (DBSQLiteHelper.getInstance() == null) {

			} else {
				String selectQuery = "SELECT  * FROM " + TABLE_OPENED_DOCUMENTS;
				SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
				cursor = db.rawQuery(selectQuery, null);
				if (cursor == null) {
					return null;
				}
				openedDocumentsList = new ArrayList<>();
				if (cursor.moveToFirst()) {
					do {
						// A fresh object per row, so no field carries over from the previous row.
						DBOpenedDocuments singleOpenedDocument = new DBOpenedDocuments();
						singleOpenedDocument.getValues(cursor);
						openedDocumentsList.add(singleOpenedDocument);
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, including the early return for a null cursor.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return openedDocumentsList;
	}

	/**
	 * Defaults for an object not yet tied to a row; currentPage starts at -1, not 0.
	 */
	private void addNew(){
		id = 0;
		workspaceId = 0;
		bookId = 0;
		controlsView = false;
		isCurrent = false;
		documentId = null;
		tab = 0;
		blr = null;
		documentClass = null;
		currentPage = -1;
	}

	/**
	 * @return Content values
	 */
	private ContentValues setValues() {

		// The id is left out, so an insert lets SQLite assign it; null strings are written
		// explicitly as SQL NULL.
		ContentValues values = new ContentValues();
		values.put(KEY_WORKSPACE_ID, workspaceId);
		values.put(KEY_BOOK_ID, bookId);
		values.put(KEY_CONTROLS_VIEW, controlsView ? 1 : 0);
		values.put(KEY_IS_CURRENT, isCurrent ? 1 : 0);

		if (documentId != null) {
			values.put(KEY_DOCUMENT_ID, documentId);
		} else {
			values.putNull(KEY_DOCUMENT_ID);
		}

		values.put(KEY_TAB, tab);

		if (blr != null) {
			values.put(KEY_BLR, blr);
		} else {
			values.putNull(KEY_BLR);
		}

		if (documentClass != null) {
			values.put(KEY_DOCUMENT_CLASS, documentClass);
		} else {
			values.putNull(KEY_DOCUMENT_CLASS);
		}

		values.put(KEY_CURRENT_PAGE, currentPage);

		return values;
	}

	/**
	 * Gets opened document values from the database
	 *
	 * @param cursor from executed sql
	 */
	private void getValues(Cursor cursor) {
		// Each column is looked up by name, so the order of columns in the query does not matter;
		// any exception is printed and swallowed, keeping the fields read so far.
		try {
			id =  cursor.getInt(cursor.getColumnIndex(KEY_ID));
			workspaceId = cursor.getInt(cursor.getColumnIndex(KEY_WORKSPACE_ID));
			bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID));
			// Any nonzero stored value reads as true.
			controlsView = cursor.getInt(cursor.getColumnIndex(KEY_CONTROLS_VIEW)) > 0;
			isCurrent = cursor.getInt(cursor.getColumnIndex(KEY_IS_CURRENT)) > 0;
			documentId = cursor.getString(cursor.getColumnIndex(KEY_DOCUMENT_ID));
			tab = cursor.getInt(cursor.getColumnIndex(KEY_TAB));
			blr = cursor.getString(cursor.getColumnIndex(KEY_BLR));
			documentClass = cursor.getString(cursor.getColumnIndex(KEY_DOCUMENT_CLASS));
			currentPage = cursor.getInt(cursor.getColumnIndex(KEY_CURRENT_PAGE));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWorkspaceId() {
		return workspaceId;
	}

	public int getBookId(){
		return bookId;
	}

	public void setBookId(int bookId){
		this.bookId = bookId;
	}

	public boolean isControlsView() {
		return controlsView;
	}


	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public String getBlr() {
		return blr;
	}

	public void setBlr(String blr) {
		this.blr = blr;
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	public void setCurrent(boolean current) {
		this.isCurrent = current;
	}

	public String getDocumentClass() {
		return documentClass;
	}

	/**
	 * Lets other code refer to this table without repeating its name.
	 */
	public static String getTableName() {
		return TABLE_OPENED_DOCUMENTS;
	}
}
