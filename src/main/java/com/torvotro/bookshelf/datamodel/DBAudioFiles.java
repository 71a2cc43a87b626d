/*
 * Maps rows of the AudioFiles SQLite table to objects and answers whether the audio files of a
 * manifest item or a whole audio book are downloaded. Instances start blank through addNew. The
 * static queries fill them from a cursor with getValues, and update writes them back, inserting
 * when id is 0 and updating otherwise. The download checks compare a query for a manifest item's
 * rows with a COUNT of those rows whose localFileName is set. The audio-book checks loop over
 * manifest items from DBAudioManifestItem and add up per-item counts collected in a list the
 * caller passes in. All database access goes through the DBSQLiteHelper singleton.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBAudioFiles {

	/**
	 * Row key; 0 means the row has not been inserted yet, which update uses to choose insert over
	 * update.
	 */
	private int id;
	private int manifestItemId;
	private String codec;
	private String fileName;
	private int fileOrder;
	private String fileURL;
	/**
	 * Path of the file on the device, or null while it is not downloaded; every download check
	 * treats null as missing.
	 */
	private String localFileName;
	private int totalLength;
	private int totalSize;

	private static final String TABLE_AUDIO_FILES = "AudioFiles";

	private static final String KEY_ID = "id";
	private static final String KEY_MANIFEST_ITEM_ID = "manifestItemId";
	private static final String KEY_CODEC = "codec";
	private static final String KEY_FILE_NAME = "fileName";
	private static final String KEY_FILE_ORDER = "fileOrder";
	private static final String KEY_FILE_URL = "fileURL";
	private static final String KEY_LOCAL_FILE_NAME = "localFileName";
	private static final String KEY_TOTAL_LENGTH = "totalLength";
	private static final String KEY_TOTAL_SIZE = "totalSize";

	/**
	 * Column list passed to each query here, so getValues can find every key by name.
	 */
	private static final String[] COLUMNS = {
		KEY_ID,
		KEY_MANIFEST_ITEM_ID,
		KEY_CODEC,
		KEY_FILE_NAME,
		KEY_FILE_ORDER,
		KEY_FILE_URL,
		KEY_LOCAL_FILE_NAME,
		KEY_TOTAL_LENGTH,
		KEY_TOTAL_SIZE
	};

	public DBAudioFiles() {
		addNew();
	}

	public static String getTableName() {
		return TABLE_AUDIO_FILES;
	}

	/**
	 * Creates the table plus an index on manifestItemId, the column every lookup below filters by.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE " + TABLE_AUDIO_FILES + " (" +
						KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						KEY_MANIFEST_ITEM_ID + " INTEGER, " +
						KEY_CODEC + " TEXT, " +
						KEY_FILE_NAME + " TEXT, " +
						KEY_FILE_ORDER + " INTEGER, " +
						KEY_FILE_URL + " TEXT, " +
						KEY_LOCAL_FILE_NAME + " TEXT, " +
						KEY_TOTAL_LENGTH + " INTEGER, " +
						KEY_TOTAL_SIZE + " INTEGER" + ")");

		// add an index
		db.execSQL("CREATE INDEX IF NOT EXISTS AudioFilesNDX1 ON " + TABLE_AUDIO_FILES + " (" +
				KEY_MANIFEST_ITEM_ID + " ASC)");
	}

	/**
	 * Drops and recreates the table, so any stored rows are lost when this runs.
	 */
	public static void updateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_FILES);
		db.execSQL("DROP INDEX IF EXISTS AudioFilesNDX1");
		createTable(db);
	}

	/**
	 * Saves this object. When id is 0 it inserts and stores the new row id back into id, so a
	 * later call updates the same row; otherwise it updates the row matching id. The transaction
	 * commits only if setTransactionSuccessful is reached, and exceptions are printed and
	 * rethrown.
	 */
	public synchronized void update() throws Exception {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

		try {
			db.beginTransactionNonExclusive();

			ContentValues values = setValues();
			if (id == 0) {
				id = (int)db.insert(TABLE_AUDIO_FILES, null, values);
			} else {
				db.update(TABLE_AUDIO_FILES, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
			}

			db.setTransactionSuccessful();

		} catch (Exception  e) {
			e.printStackTrace();
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the row matching id; for an object never saved, id is 0 and no autoincrement row has
	 * that key, so nothing is removed.
	 */
	public synchronized void delete() throws Exception {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

		try {
			db.delete(TABLE_AUDIO_FILES, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		} catch (Exception  e) {
			e.printStackTrace();
			throw e;
		}
	}

	public int getId() {
		return id;
	}

	public int getManifestItemId() {
		return manifestItemId;
	}

	public void setManifestItemId(int id) {
		manifestItemId = id;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileOrder() {
		return fileOrder;
	}

	public void setFileOrder(int order) {
		fileOrder = order;
	}

	public String getFileURL() {
		return fileURL;
	}

	public void setFileURL(String url) {
		this.fileURL = url;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int length) {
		totalLength = length;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int size) {
		totalSize = size;
	}

	/**
	 * Resets every field to its unsaved default; id 0 marks the object as new.
	 */
	private void addNew() {
		id = 0;
		manifestItemId = 0;
		codec = null;
		fileName = null;
		fileOrder = 0;
		fileURL = null;
		localFileName = null;
		totalLength = 0;
		totalSize = 0;
	}

	/**
	 * Builds the column values for update. id is left out so the database assigns it on insert and
	 * the where clause selects the row on update. Null strings are written explicitly as SQL NULL.
	 */
	private ContentValues setValues() {
		ContentValues values = new ContentValues();

		values.put(KEY_MANIFEST_ITEM_ID, manifestItemId);

		if (codec == null) {
			values.putNull(KEY_CODEC);
		} else {
			values.put(KEY_CODEC, codec);
		}

		if (fileName == null) {
			values.putNull(KEY_FILE_NAME);
		} else {
			values.put(KEY_FILE_NAME, fileName);
		}

		values.put(KEY_FILE_ORDER, fileOrder);

		if (fileURL == null) {
			values.putNull(KEY_FILE_URL);
		} else {
			values.put(KEY_FILE_URL, fileURL);
		}

		if (localFileName == null) {
			values.putNull(KEY_LOCAL_FILE_NAME);
		} else {
			values.put(KEY_LOCAL_FILE_NAME, localFileName);
		}

		values.put(KEY_TOTAL_LENGTH, totalLength);
		values.put(KEY_TOTAL_SIZE, totalSize);

		return values;
	}

	/**
	 * Copies the cursor's current row into the fields. Any failure is printed and swallowed,
	 * leaving the fields read so far set and the rest at their earlier values.
	 */
	private void getValues(Cursor cursor) {
		try {

			// get the data
			id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			manifestItemId = cursor.getInt(cursor.getColumnIndex(KEY_MANIFEST_ITEM_ID));
			codec = cursor.getString(cursor.getColumnIndex(KEY_CODEC));
			fileName = cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME));
			fileOrder = cursor.getInt(cursor.getColumnIndex(KEY_FILE_ORDER));
			fileURL = cursor.getString(cursor.getColumnIndex(KEY_FILE_URL));
			localFileName = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_FILE_NAME));
			totalLength = cursor.getInt(cursor.getColumnIndex(KEY_TOTAL_LENGTH));
			totalSize = cursor.getInt(cursor.getColumnIndex(KEY_TOTAL_SIZE));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the item has at least one row, the COUNT of rows with a localFileName
	 * equals the row count, and a second pass finds no null localFileName. Example: 3 rows with 2
	 * names set gives a count of 2, not 3, so false. Errors are printed and give false. The files
	 * are not checked on disk.
	 */
	public static boolean areAllFilesDownloadedForManifestItem(int manifestItemId) {
		SQLiteCursor cursor = null;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor) db.query(
							TABLE_AUDIO_FILES,
							COLUMNS,
							" " + KEY_MANIFEST_ITEM_ID + " = ?",
							new String[] { String.valueOf(manifestItemId) },
							null,
							null,
							KEY_ID,
							null);

			if (cursor == null)
				return false;

			if (cursor.getCount() == 0)
				return false;

			if (cursor.getCount() == getDownloadedFilesForManifestCount(manifestItemId)) {
				if (cursor.moveToFirst()) {
					do {
						DBAudioFiles file = new DBAudioFiles();
						file.getValues(cursor);
						if (file.getLocalFileName() == null)
							return false;
					} while(cursor.moveToNext());
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ((cursor != null) && (!cursor.isClosed()))
				cursor.close();
		}

		return false;
	}

	/**
	 * Besides the stored local file names, also checks that each local file actually exists on disk.
	 */
	public static boolean areAllFilesDownloadedForManifestItemWithCheckOnFileSystem(int manifestItemId, List<Integer> allFilesForManifestDownloadedNo) {

		// Walks the rows in id order and counts files until the first one with a null name or a
		// path that does not exist on disk, then stops, so the count covers only that leading run.
		// Example: files 1 and 2 present, 3 missing and 4 present give 2 and false.
		SQLiteCursor cursor = null;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor) db.query(
					TABLE_AUDIO_FILES,
					COLUMNS,
					" " + KEY_MANIFEST_ITEM_ID + " = ?",
					new String[] { String.valueOf(manifestItemId) },
					null,
					null,
					KEY_ID,
					null);

			if (cursor == null)
				return false;

			if (cursor.getCount() == 0)
				return false;

			boolean allFilesDownloaded = true;
			int filesDownloadedNo = 0;

			if (cursor.moveToFirst()) {
				do {
					DBAudioFiles file = new DBAudioFiles();
					file.getValues(cursor);
					if (file.getLocalFileName() == null || !new File(file.getLocalFileName()).exists()) {
						allFilesDownloaded = false;
						break;
					} else {
						filesDownloadedNo++;
					}
				} while(cursor.moveToNext());
			}

			// The count is appended only when the query returned rows and no exception came first,
			// so the caller's list can hold fewer entries than there are manifest items.
			if (allFilesForManifestDownloadedNo != null)
				allFilesForManifestDownloadedNo.add(filesDownloadedNo);

			// Even when every file exists, a mismatch between the row count and the number of
			// stored local names gives false.
			if (cursor.getCount() == getDownloadedFilesForManifestCount(manifestItemId)) {
				return allFilesDownloaded;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ((cursor != null) && (!cursor.isClosed()))
				cursor.close();
		}
		return false;
	}

	/**
	 * Counts the item's rows whose localFileName is not NULL. Returns -2 on a null cursor or an
	 * error and -1 if no row came back. Callers compare the result with a row count above zero, so
	 * these codes never match.
	 */
	public static int getDownloadedFilesForManifestCount(int manifestItemId) {
		String selectQuery = "SELECT COUNT(*) FROM " + TABLE_AUDIO_FILES +
				" WHERE " + KEY_MANIFEST_ITEM_ID + " = " + manifestItemId + " AND " + KEY_LOCAL_FILE_NAME + " NOT NULL";

		SQLiteCursor cursor = null;
		int result = 0;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor) db.rawQuery(selectQuery, null);

			if (cursor == null)
				return -2;

			if (cursor.getCount() == 0)
				return -1;

			if (cursor.moveToFirst()) {
				do {
					cursor.moveToFirst();
					result = cursor.getInt(0);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			if ((cursor != null) && (!cursor.isClosed()))
				cursor.close();
		}

		return result;
	}

	public static List<DBAudioFiles> getAllFilesForManifest(int manifestItemId) {

		SQLiteCursor cursor = null;
		List<DBAudioFiles> list = new ArrayList<DBAudioFiles>();

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
			cursor = (SQLiteCursor) db.query(TABLE_AUDIO_FILES,
					COLUMNS,
					" " + KEY_MANIFEST_ITEM_ID + " = ?",
					new String[] { String.valueOf(manifestItemId) },
					null,
					null,
					KEY_ID,
					null);

			if (cursor == null)
				return list;

			if (cursor.getCount() == 0)
				return list;

			if (cursor.moveToFirst()) {
				do {
					DBAudioFiles obb = new DBAudioFiles();
					obb.getValues(cursor);
					list.add(obb);
				} while(cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ((cursor != null) && (!cursor.isClosed()))
				cursor.close();
		}

		return list;
	}

	/**
	 * Points every audio file of the book to newLocalPath by plain concatenation with fileName, so
	 * the path needs its own trailing separator: "/books/a/" plus "01.mp3" gives
	 * "/books/a/01.mp3". Each file is saved by its own update call, then the book's localFilePath
	 * is saved. An exception ends the loop, and files saved before it stay changed. When media is
	 * null it is looked up from the book's media id.
	 */
	public static void updatePathWhereAudioFilesAreStoredForAudioBook(DBMedia media, DBAudioBook audioBook, String newLocalPath) throws Exception {
		if (audioBook == null) {
			throw new Exception("audioBook parameter is null !");
		}

		if (newLocalPath == null) {
			throw new Exception("newPath parameter is null !");
		}

		List<DBAudioManifestItem> manifestList;
		int mediaId;

		if ((media == null) && (audioBook != null)) {
			media = DBMedia.findMediaById(audioBook.getMediaId());
		}

		mediaId = media.getMediaId();

		manifestList = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId);
		if (manifestList != null) {
			for (DBAudioManifestItem manifestItem : manifestList) {
				List<DBAudioFiles> audioFilesList = DBAudioFiles.getAllFilesForManifest(manifestItem.getId());
				if (audioFilesList != null) {
					for (DBAudioFiles audioFiles : audioFilesList) {
						String newFileName = newLocalPath + audioFiles.getFileName();
						audioFiles.setLocalFileName(newFileName);
						audioFiles.update();
					}
				}
			}
		}

		audioBook.setLocalFilePath(newLocalPath);
		audioBook.update();
	}

	/**
	 * Returns true only if every manifest item passes the file-system check. Every item is checked
	 * even after one fails, so all their counts are collected. The summed count of present files
	 * is appended to downloadedAudioFilesNo when that list is given; for example, items with 2 and
	 * 3 present files append 5. A null or empty chapter list gives false.
	 */
	public static boolean areAllAudioFilesDownloadedForAudioBook(int mediaId, List<Integer> downloadedAudioFilesNo) {

		List<DBAudioManifestItem> manifestList;

		manifestList = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId);
		if (manifestList == null)
			return false;

		if (manifestList.size() == 0)
			return false;

		boolean allFilesDownloaded = true;
		List<Integer> allFilesForManifestDownloadedNo = new ArrayList<Integer>();
		for (DBAudioManifestItem manifestItem : manifestList) {

			boolean result = areAllFilesDownloadedForManifestItemWithCheckOnFileSystem(manifestItem.getId(), allFilesForManifestDownloadedNo);

			if (!(allFilesDownloaded && result)) {
				allFilesDownloaded = false;
			}
		}

		int finalFiles = 0;
		if (allFilesForManifestDownloadedNo.size() > 0) {
			for (Integer n : allFilesForManifestDownloadedNo) {
				finalFiles += n;
			}
		}

		if (downloadedAudioFilesNo != null)
			downloadedAudioFilesNo.add(finalFiles);

		if ((downloadedAudioFilesNo == null) || ((downloadedAudioFilesNo != null) && (downloadedAudioFilesNo.size() > 0))) {
			return allFilesDownloaded;
		}

		return false;
	}

	/**
	 * Adds up the present-file counts from the file-system check over all manifest items and
	 * ignores the boolean results; returns 0 when there are no items.
	 */
	public static int getNumberOfAudioFilesDownloadedForAudioBook(int audioBookId) {

		List<DBAudioManifestItem> manifestList;

		manifestList = DBAudioManifestItem.getAllChaptersForAudioBook(audioBookId);
		if (manifestList == null)
			return 0;

		if (manifestList.size() == 0)
			return 0;

		List<Integer> allFilesForManifestDownloadedNo = new ArrayList<Integer>();
		for (DBAudioManifestItem manifestItem : manifestList) {
			areAllFilesDownloadedForManifestItemWithCheckOnFileSystem(manifestItem.getId(), allFilesForManifestDownloadedNo);
		}

		int finalFiles = 0;
		if (allFilesForManifestDownloadedNo.size() > 0) {
			for (Integer n : allFilesForManifestDownloadedNo) {
				finalFiles += n;
			}
		}

		return finalFiles;
	}
}
