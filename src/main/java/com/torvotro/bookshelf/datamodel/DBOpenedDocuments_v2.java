/*
 * Stores open-document state in the openedDocuments_v2 table, keeping each document's data as a
 * JSON object serialized to text, along with a tab position, a resumed flag and a session id.
 * update saves an object inside a transaction: it inserts when id is 0 and keeps the new row id,
 * otherwise it rewrites the row with that id. The two list readers query through the same COLUMNS
 * projection and split rows by isResumed: resumed rows are read as one set, and non-resumed rows
 * are read per session in tab order. removeOldRestoreDocuments clears the resumed rows, and
 * upgradeToVersionSix adds the session column to tables created without it.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is used for storing opened documents in the openedDocuments_v2 table
 */

public class DBOpenedDocuments_v2 {

	private static final String TABLE_OPENED_DOCUMENTS_V2 = "openedDocuments_v2";

	private static final String KEY_ID = "id";
	private static final String KEY_WORKSPACE_ID = "workspaceId";
	private static final String KEY_DOCUMENT_CLASS = "documentClass";
	private static final String KEY_DOCUMENT_DATA = "documentData";
	private static final String KEY_IS_CURRENT = "isCurrent";
	private static final String KEY_TAB = "tab";
	private static final String KEY_CONTROLS_VIEW = "controlsView";
	private static final String KEY_IS_RESUMED = "isResumed";
	private static final String KEY_UNIQUE_SESSION_ID = "uniqueSessionId";

	/**
	 * Projection for both list queries; getValues reads each of these columns by name, so a column
	 * read there must be listed here.
	 */
	private static final String[] COLUMNS = new String[]{
			KEY_ID,
			KEY_WORKSPACE_ID,
			KEY_IS_CURRENT,
			KEY_CONTROLS_VIEW,
			KEY_TAB,
			KEY_DOCUMENT_CLASS,
			KEY_DOCUMENT_DATA,
			KEY_IS_RESUMED,
			KEY_UNIQUE_SESSION_ID};

	/**
	 * An id of 0 marks an object with no row yet, which is how update chooses insert over update.
	 */
	private int id = 0;
	private int workspaceId = 0;
	private boolean isCurrent = false;
	private String documentClass = "";
	private JSONObject documentData = null;
	private int tab = 0;
	private boolean controlsView = false;
	private boolean isResumed = false;
	private String uniqueSessionId = "";

	/**
	 * Booleans are stored as TINYINT 0/1; documentData holds the JSONObject's toString text.
	 */
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE_OPENED_DOCUMENTS_V2 = "CREATE TABLE " + TABLE_OPENED_DOCUMENTS_V2
				+ " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_WORKSPACE_ID + " INTEGER, "
				+ KEY_IS_CURRENT + " TINYINT, "
				+ KEY_CONTROLS_VIEW + " TINYINT, "

				+ KEY_TAB + " INTEGER, "
				+ KEY_DOCUMENT_CLASS + " TEXT, "
				+ KEY_DOCUMENT_DATA + " TEXT, "

				+ KEY_IS_RESUMED + " TINYINT, "
				+ KEY_UNIQUE_SESSION_ID + " TEXT)";


		String INDEX_OPENED_DOCUMENTS_IDNDX = "CREATE UNIQUE INDEX IF NOT EXISTS OpenedDocuments_v2_IdNDX1 ON openedDocuments" +
				" (" + KEY_ID + " ASC, " + KEY_WORKSPACE_ID + " ASC)";
		db.execSQL(CREATE_TABLE_OPENED_DOCUMENTS_V2);
		db.execSQL(INDEX_OPENED_DOCUMENTS_IDNDX);
	}


	/**
	 * Drops and recreates the table and index, losing every stored row.
	 */
	public static void updateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPENED_DOCUMENTS_V2);
		db.execSQL("DROP INDEX IF EXISTS OpenedDocuments_v2_IdNDX1");
		createTable(db);
	}

	/**
	 * The SELECT is run only to inspect column names: getColumnIndex returns -1 when
	 * uniqueSessionId is missing, and only then is the column added. Its DEFAULT '' gives existing
	 * rows an empty string rather than NULL. Errors are printed and swallowed, so the upgrade step
	 * never throws.
	 */
	public static void upgradeToVersionSix(SQLiteDatabase db){
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT * FROM " + TABLE_OPENED_DOCUMENTS_V2;

			cursor = db.rawQuery(selectQuery, null);

			if (cursor.getColumnIndex(KEY_UNIQUE_SESSION_ID) < 0) {
				String ALTER_TABLE_OPENED_DOCUMENT_UNIQUE_SESSION_ID = "ALTER TABLE " + TABLE_OPENED_DOCUMENTS_V2 + " ADD COLUMN "
						+ KEY_UNIQUE_SESSION_ID + " TEXT DEFAULT ''";

				db.execSQL(ALTER_TABLE_OPENED_DOCUMENT_UNIQUE_SESSION_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Synchronized on this instance, so concurrent update calls on the same object run one at a
	 * time.
	 */
	public synchronized void update() throws Exception {
		SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();
		try {
			database.beginTransactionNonExclusive();

			ContentValues values = setValues();
			if (id == 0) {
				// insert returns the new row id, which is stored so later calls update this same
				// row instead of inserting again.
				id = (int) database.insert(TABLE_OPENED_DOCUMENTS_V2, null, values);
			} else {
				database.update(TABLE_OPENED_DOCUMENTS_V2, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
			}
			// successfully executed transaction. set transaction to successful
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is rethrown after printing, and the finally block still ends the
			// transaction.
			throw e;
		} finally {
			// executing transaction to commit data-modifications
			database.endTransaction();
		}
	}

	/**
	 * Never returns null: a missing helper or a failed query leaves the empty list created here.
	 */
	public static List<DBOpenedDocuments_v2> getResumedDocumentsList(){
		List<DBOpenedDocuments_v2> resumedDocumentsList = new ArrayList<>();
		SQLiteCursor cursor = null;
		try {
			// The database may not be initialized yet
			if (DBSQLiteHelper.getInstance() == null) {

			} else {
				SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

				// The argument "1" is compared against the TINYINT column, matching rows saved
				// with isResumed true.
				cursor = (SQLiteCursor) db.query(TABLE_OPENED_DOCUMENTS_V2,
						COLUMNS, KEY_IS_RESUMED + "= ?",
						new String[]{String.valueOf(1)},
						null, null, null, null);

				if (cursor == null) {
					return resumedDocumentsList;
				}

				resumedDocumentsList = new ArrayList<>();
				if (cursor.moveToFirst()) {
					do {
						DBOpenedDocuments_v2 singleDocument = new DBOpenedDocuments_v2();

						// A row whose getValues throws, for example on unparsable JSON, is skipped
						// and the loop continues with the next row.
						try {
							singleDocument.getValues(cursor);
							resumedDocumentsList.add(singleDocument);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return resumedDocumentsList;
	}

	/**
	 * Deletes every row with isResumed 1 in a single statement; errors are only printed.
	 */
	public static void removeOldRestoreDocuments() {
		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_OPENED_DOCUMENTS_V2 , KEY_IS_RESUMED + " = ?", new String[]{String.valueOf(1)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read all documents by unique session id
	 * @return Opened Documents List
	 */
	public static List<DBOpenedDocuments_v2> getOpenedDocumentsListByUniqueSessionId(String uniqueSessionId) {
		// Returns only non-resumed rows of the given session, sorted by tab ascending. It returns
		// null when the helper instance is missing, the cursor is null, or the query throws; an
		// empty result gives an empty list.
		List<DBOpenedDocuments_v2> openedDocumentsList = null;
		SQLiteCursor cursor = null;
		try {
			// The database may not be initialized yet
			if (DBSQLiteHelper.getInstance() == null) {

			} else {
				SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

				cursor = (SQLiteCursor) db.query(TABLE_OPENED_DOCUMENTS_V2,
						COLUMNS, KEY_UNIQUE_SESSION_ID + "= ? AND " + KEY_IS_RESUMED + "= ?",
						new String[]{String.valueOf(uniqueSessionId), String.valueOf(0)},
						null, null, KEY_TAB, null);

				if (cursor == null) {
					return null;
				}

				openedDocumentsList = new ArrayList<>();
				if (cursor.moveToFirst()) {
					do {
						DBOpenedDocuments_v2 singleOpenedDocument = new DBOpenedDocuments_v2();

						try {
							singleOpenedDocument.getValues(cursor);
							openedDocumentsList.add(singleOpenedDocument);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return openedDocumentsList;
	}

	/**
	 * Deletes by id only; an object with id 0 has no stored row to remove.
	 */
	public void delete() throws SQLiteException {
		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_OPENED_DOCUMENTS_V2 , KEY_ID + " = ?", new String[]{String.valueOf(id)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unlike the older table's reader, this one lets exceptions reach the caller, including JSON
	 * parse errors; a NULL documentData is turned into an empty string before parsing.
	 */
	private void getValues(SQLiteCursor cursor) throws Exception {
		id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
		workspaceId = cursor.getInt(cursor.getColumnIndex(KEY_WORKSPACE_ID));
		isCurrent = cursor.getInt(cursor.getColumnIndex(KEY_IS_CURRENT)) > 0;
		documentClass = cursor.getString(cursor.getColumnIndex(KEY_DOCUMENT_CLASS));

		String documentDataStr = cursor.getString(cursor.getColumnIndex(KEY_DOCUMENT_DATA));
		if (documentDataStr == null) {
			documentDataStr = "";
		}

		documentData = new JSONObject(documentDataStr);
		tab = cursor.getInt(cursor.getColumnIndex(KEY_TAB));
		controlsView = cursor.getInt(cursor.getColumnIndex(KEY_CONTROLS_VIEW)) > 0;
		isResumed = cursor.getInt(cursor.getColumnIndex(KEY_IS_RESUMED)) > 0;
		uniqueSessionId = cursor.getString(cursor.getColumnIndex(KEY_UNIQUE_SESSION_ID));
	}

	/**
	 * The id is left out because insert lets SQLite assign it and update selects the row by id in
	 * its where clause.
	 */
	private ContentValues setValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_WORKSPACE_ID, workspaceId);

		if (documentClass != null) {
			values.put(KEY_DOCUMENT_CLASS, documentClass);
		} else {
			values.putNull(KEY_DOCUMENT_CLASS);
		}

		if (documentData != null) {
			values.put(KEY_DOCUMENT_DATA, documentData.toString());
		} else {
			values.putNull(KEY_DOCUMENT_DATA);
		}

		values.put(KEY_IS_CURRENT, isCurrent ? 1 : 0);
		values.put(KEY_TAB, tab);
		values.put(KEY_CONTROLS_VIEW, controlsView ? 1 : 0);
		values.put(KEY_IS_RESUMED, isResumed ? 1 : 0);
		
		// Null is stored as SQL NULL, not as the '' default added by upgradeToVersionSix.
		if (uniqueSessionId != null) {
			values.put(KEY_UNIQUE_SESSION_ID, uniqueSessionId);
		} else {
			values.putNull(KEY_UNIQUE_SESSION_ID);
		}

		return values;
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	public void setCurrent(boolean current) {
		isCurrent = current;
	}

	public String getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(String documentClass) {
		this.documentClass = documentClass;
	}

	public JSONObject getDocumentData() {
		return documentData;
	}

	public void setDocumentData(JSONObject documentData) {
		this.documentData = documentData;
	}

	public int getId() {
		return id;
	}

	public boolean isControlsView() {
		return controlsView;
	}

	public void setControlsView(boolean controlsView) {
		this.controlsView = controlsView;
	}

	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public void setWorkspaceId(int workspaceId) {
		this.workspaceId = workspaceId;
	}

	public boolean isResumed() {
		return isResumed;
	}

	public void setResumed(boolean resumed) {
		this.isResumed = resumed;
	}

	public void setUniqueSessionId(String uniqueSessionId) {
		this.uniqueSessionId = uniqueSessionId;
	}

	/**
	 * Lets other code refer to this table without repeating its name.
	 */
	public static String getTableName() {
		return TABLE_OPENED_DOCUMENTS_V2;
	}
}
