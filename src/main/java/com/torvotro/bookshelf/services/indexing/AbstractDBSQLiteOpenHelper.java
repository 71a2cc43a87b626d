package com.torvotro.bookshelf.services.indexing;

import com.belvinix.bookshelf.BookshelfApp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper that keeps the open handle in {@link #database} for its subclasses, with
 * open/close and transaction helpers.
 */
public abstract class AbstractDBSQLiteOpenHelper extends SQLiteOpenHelper {

	protected SQLiteDatabase database;

	/** name: the index file's name ("B" + book id) in the user's e-book index folder. */
	public AbstractDBSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, new java.io.File(BookshelfApp.getPathForEBookIndexFiles(), name).getPath(), factory, version);
	}

	/** Opens the database for reading unless a handle is already open. */
	public void openDBForRead() {
		if (database == null || !database.isOpen()) {
			database = getReadableDatabase();
		}
	}

	/** Opens the database for writing; a read-only handle is replaced. */
	public void openDBForUpdate() {
		if (database == null || !database.isOpen() || database.isReadOnly()) {
			database = getWritableDatabase();
		}
	}

	public void closeDB() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		database = null;
	}

	public void beginTransaction(boolean exclusive) {
		if (exclusive) {
			database.beginTransaction();
		} else {
			database.beginTransactionNonExclusive();
		}
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public boolean isInTransaction() {
		return database != null && database.isOpen() && database.inTransaction();
	}

	public boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
				new String[] { tableName });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}
}
