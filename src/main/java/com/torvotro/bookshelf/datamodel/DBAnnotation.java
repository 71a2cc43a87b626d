/*
 * Maps rows of the SQLite "annotations" table to mutable objects and back, where one row can carry
 * a bookmark, a note, a highlight or any mix of them for one document of a book. Static finders
 * get a database from DBSQLiteHelper, run a query, copy each matching row into a new object
 * through getValues and close the cursor; the two findCursor methods instead hand the open cursor
 * to the caller. Changes to an object are saved by update, which turns the fields into column
 * values with setValues and then inserts when id is 0 or updates by id otherwise. update and
 * delete then report the change to DBSyncLog while logUpdates is set. The deleteBookmarkInfo,
 * deleteHighlightInfo and deleteNoteInfo methods clear one kind of content and remove the whole
 * row once nothing they check is left. Further static helpers sort by the parts of startBLR,
 * search note and highlight text with LIKE, and pack annotations into "~"-separated strings keyed
 * in a map.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ParseException;

import com.torvotro.bookshelf.utils.NumberComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class DBAnnotation
{
	/**
	 * Also prefixes the five index names, for example "annotationsNDX1", so the names created in
	 * createTable and dropped in updateTable stay in step.
	 */
	private static final String TABLE_NAME              	= "annotations";
    /**
     * The four MAP_KEY constants are the only keys getJsonArrayForDBAnnotationsList puts in its
     * map: the first three come from the annotation list and the last one from the study plan
     * logs.
     */
    public static final String MAP_KEY_FOR_TAGS_NOTES_LINKS = "TNL";
    public static final String MAP_KEY_FOR_HIGHLIGHTS = "H";
    public static final String MAP_KEY_FOR_BOOKMARKS = "B";
    public static final String MAP_KEY_FOR_ANNOTATIONS_FOR_STUDY_PLAN = "ASP";

	private static final String KEY_ID                  	= "id";
	private static final String KEY_SERVERID            	= "serverID";
	private static final String KEY_BOOKID              	= "bookID";
	private static final String KEY_DOCUMENTID          	= "documentID";
	private static final String KEY_BOOKMARKID          	= "bookmarkID";
	private static final String KEY_BOOKMARKNAME        	= "bookmarkName";
	private static final String KEY_NOTEID              	= "noteID";
	private static final String KEY_NOTETITLE           	= "noteTitle";
	private static final String KEY_NOTETEXT            	= "noteText";
	private static final String KEY_HIGHLIGHTCOLOR      	= "highlightColor";
	private static final String KEY_HIGHLIGHTCONTENT    	= "highlightContent";
	private static final String KEY_HIGHLIGHTSTYLE    		= "highlightStyle";
	private static final String KEY_CHANGED             	= "dateChanged";
	private static final String KEY_CREATED             	= "dateCreated";
	private static final String KEY_DEVICE              	= "device";
	private static final String KEY_STARTBLR            	= "startBLR";
	private static final String KEY_ENDBLR              	= "endBLR";
	private static final String KEY_LOCALE              	= "locale";
	private static final String KEY_SOURCE              	= "source";

	/**
	 * Fixed projection for every query here and, through allTableColumns, the SELECT list of the
	 * raw word searches. getValues looks columns up by name, so their order here does not matter,
	 * but a column left out of this array would not be in those cursors and getValues would stop
	 * at it.
	 */
	private static final String[] COLUMNS = {KEY_ID, KEY_SERVERID, KEY_BOOKID, KEY_DOCUMENTID, KEY_BOOKMARKID,
	                                         KEY_BOOKMARKNAME, KEY_NOTEID, KEY_NOTETITLE, KEY_NOTETEXT, KEY_HIGHLIGHTCOLOR,
	                                         KEY_HIGHLIGHTCONTENT, KEY_HIGHLIGHTSTYLE, KEY_CHANGED, KEY_CREATED, KEY_DEVICE,
	                                         KEY_STARTBLR, KEY_ENDBLR, KEY_LOCALE, KEY_SOURCE};

	/**
	 * While true, update and delete pass a code to DBSyncLog.updateSyncLogWithCode. The
	 * constructor always sets it to true, so a caller that must not log has to call
	 * setLogUpdates(false) after construction.
	 */
	private boolean       logUpdates;
	/**
	 * 0 means "not stored yet": update inserts in that case and then stores the new row id here,
	 * so the next update changes that row instead of inserting again.
	 */
	private int           id;
	/**
	 * Column with a unique index; addNew fills it with a random UUID, and it is the key handed to
	 * DBSyncLog.
	 */
	private String        serverID;
	private int           bookID;
	private String        documentID;
	private String        bookmarkID;
	private String        bookmarkName;
	private String        noteID;
	private String        noteTitle;
	private String        noteText;
	/**
	 * Every place here that treats a row as a highlight tests this for being nonzero;
	 * deleteHighlightInfo sets it back to 0, which is also the column default.
	 */
	private int           highlightColor;
	private String        highlightContent;
	private int           highlightStyle;
	/**
	 * Both dates are written as "yyyy-MM-dd HH:mm:ss" text, so milliseconds are lost on a save and
	 * a Date read back can differ from the saved object by up to one second.
	 */
	private Date          dateChanged;
	private Date          dateCreated;
	private String        device;
	/**
	 * Read as "|"-separated fields by sortbookListByStartBLR, which uses fields 1, 4 and 5, and
	 * matched as a whole string by findAnnotationByStartBLR and findAnnotationByBLR.
	 */
	private String        startBLR;
	private String        endBLR;
	private String        locale;
	private String        source;

	/**
	 * Joins COLUMNS with ", " and leaves the separator off the last name, so three columns would
	 * give "id, serverID, bookID" with no trailing comma to break the raw SELECT statements.
	 */
	public static String allTableColumns()
	{
		StringBuilder columnNameString = new StringBuilder();
		for (int i = 0; i < COLUMNS.length; i++)
		{
			if (i == COLUMNS.length - 1)
			{
				columnNameString.append(COLUMNS[i]);
			}
			else
			{
				columnNameString.append(COLUMNS[i]).append(", ");
			}
		}
		return columnNameString.toString();
	}

	public static String getTableName()
	{
		return TABLE_NAME;
	}

	/**
	 * Every statement uses IF NOT EXISTS, so calling this on a database that already has the table
	 * keeps its rows. An SQLiteException is only printed, so a caller is not told when the table
	 * or an index could not be created.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		try
		{
			// bookID and documentID are NOT NULL, so saving an object whose documentID is still
			// null, as addNew leaves it, makes insertOrThrow in update throw; both highlight
			// columns default to 0.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
			           KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			           KEY_SERVERID + " TEXT, " +
			           KEY_BOOKID + " INTEGER NOT NULL, " +
			           KEY_DOCUMENTID + " TEXT NOT NULL, " +
			           KEY_BOOKMARKID + " TEXT, " +
			           KEY_BOOKMARKNAME + " TEXT, " +
			           KEY_NOTEID + " TEXT, "  +
			           KEY_NOTETITLE + " TEXT, " +
			           KEY_NOTETEXT + " TEXT, " +
			           KEY_HIGHLIGHTCOLOR + " INTEGER DEFAULT 0, " +
			           KEY_HIGHLIGHTCONTENT + " TEXT, " +
			           KEY_HIGHLIGHTSTYLE + " INTEGER DEFAULT 0, " +
			           KEY_CHANGED + " DATETIME, " +
			           KEY_CREATED + " DATETIME, " +
			           KEY_DEVICE + " TEXT, " +
			           KEY_STARTBLR + " TEXT, " +
			           KEY_ENDBLR + " TEXT, " +
			           KEY_LOCALE + " TEXT, " +
			           KEY_SOURCE + " TEXT" +
			           ")");

			// The unique index makes a second row with the same non-null serverID fail on insert;
			// SQLite lets any number of rows have a NULL serverID.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX1 ON " + TABLE_NAME + " (" + KEY_SERVERID + ")");
			// The remaining indexes cover the lookups this class makes: exact startBLR, bookID
			// with documentID, and bookmarkID and noteID.
			db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX2 ON " + TABLE_NAME + " (" + KEY_STARTBLR + ")");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX3 ON " + TABLE_NAME + " (" + KEY_BOOKID + ", " + KEY_DOCUMENTID + ")");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX4 ON " + TABLE_NAME + " (" + KEY_BOOKMARKID + ")");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX5 ON " + TABLE_NAME + " (" + KEY_NOTEID + ")");
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Drops the table with every row in it and then rebuilds the empty schema through createTable.
	 * Unlike createTable, a failing statement here is not caught and reaches the caller.
	 */
	public static void updateTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("drop index if exists " + TABLE_NAME + "NDX1");
		db.execSQL("drop index if exists " + TABLE_NAME + "NDX2");
		db.execSQL("drop index if exists " + TABLE_NAME + "NDX3");
		db.execSQL("drop index if exists " + TABLE_NAME + "NDX4");
		db.execSQL("drop index if exists " + TABLE_NAME + "NDX5");
		createTable(db);
	}

	/**
	 * Returns null when no row has the id or when any exception is caught; the early returns
	 * inside the try still run the finally block that closes the cursor.
	 */
	public static DBAnnotation findAnnotationByID(int id)
	{
		DBAnnotation annotation = null;
		SQLiteCursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
			                                 COLUMNS, // b. column names
			                                 " " + KEY_ID + " = ?", // c. selections
			                                 new String[] {String.valueOf(id)}, // d. selections args
			                                 null, // e. group by
			                                 null, // f. having
			                                 KEY_ID, // g. order by
			                                 null); // h. limit

			if (cursor == null)
			{
				return null;
			}

			if (cursor.getCount() == 0)
			{
				return null;
			}

			cursor.moveToFirst();
			// Built with true, so addNew runs first; if getValues stops partway, the fields it did
			// not reach keep addNew values such as a fresh UUID and the current time.
			annotation = new DBAnnotation(true);
			annotation.getValues(cursor);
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
		return annotation;
	}

	/**
	 * Because serverID has a unique index, at most one row can match a non-null serverID, so
	 * taking the first row loses nothing.
	 */
	public static DBAnnotation findAnnotationByServerID(String serverID)
	{
		DBAnnotation annotation = null;
		SQLiteCursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
			                                 COLUMNS, // b. column names
			                                 " " + KEY_SERVERID + " = ?", // c. selections
			                                 new String[] {serverID}, // d. selections args
			                                 null, // e. group by
			                                 null, // f. having
			                                 KEY_SERVERID, // g. order by
			                                 null); // h. limit

			if (cursor == null)
			{
				return null;
			}

			if (cursor.getCount() == 0)
			{
				return null;
			}

			cursor.moveToFirst();
			annotation = new DBAnnotation(true);
			annotation.getValues(cursor);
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
		return annotation;
	}

	/**
	 * Every returned row has the same bookID and documentID, so this ORDER BY sets no order among
	 * them; the list comes back in whatever order SQLite returns it, or empty on no match or
	 * error.
	 */
	public static List<DBAnnotation> findAnnotationsForDocumentInBook(int bookID, String documentID)
	{
		ArrayList<DBAnnotation> itemArray = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
			                                 COLUMNS, // b. column names
			                                 KEY_BOOKID + " = ? AND " + KEY_DOCUMENTID + " = ?", // c. selections
			                                 new String[]{Integer.toString(bookID), documentID}, // d. selections args
			                                 null, // e. group by
			                                 null, // f. having
			                                 KEY_BOOKID + ", " + KEY_DOCUMENTID, // g. order by
			                                 null); // h. limit

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation item = new DBAnnotation(true);
						item.getValues(cursor);
						itemArray.add(item);
					}
					while (cursor.moveToNext());
				}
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
		return itemArray;
	}

	/**
	 * Adds startBLR to the ORDER BY, which sorts it as text: "a|item10|..." comes before
	 * "a|item9|..." here, unlike the numeric comparison in sortbookListByStartBLR.
	 */
	public static List<DBAnnotation> findAnnotationsForDocumentInBookOrderByStartBlr(int bookID, String documentID)
	{
		ArrayList<DBAnnotation> itemArray = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND " + KEY_DOCUMENTID + " = ?", // c. selections
					new String[]{Integer.toString(bookID), documentID}, // d. selections args
					null, // e. group by
					null, // f. having
					KEY_BOOKID + ", " + KEY_DOCUMENTID + ", " + KEY_STARTBLR, // g. order by
					null); // h. limit

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation item = new DBAnnotation(true);
						item.getValues(cursor);
						itemArray.add(item);
					}
					while (cursor.moveToNext());
				}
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
		return itemArray;
	}
	/**
	 * Returns every annotation of the book, re-sorted in Java by sortbookListByStartBLR because
	 * the SQL order is only by the constant bookID.
	 */
	public static List<DBAnnotation> findAnnotationsByBookID(int bookID)
	{
		SQLiteCursor cursor = null;
		List<DBAnnotation> result = new ArrayList<DBAnnotation>();
		try
		{
			// 1. get reference to readable DB
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ?", // c. selections
					new String[]{Integer.toString(bookID)}, // d. selections
					// args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit

			// 3. build an object for each row
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation itemObj = new DBAnnotation(true);
						itemObj.getValues(cursor);
						result.add(itemObj);
					}
					while (cursor.moveToNext());
				}
			}

			// result is created non-null above; the size check only avoids sorting lists of 0 or 1
			// item. If the comparator throws, the catch below prints it and the list is returned
			// as it stands.
			if (result != null)
			{
				if (result.size() > 1)
				{
					result = sortbookListByStartBLR(result);
				}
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

		return result;
	}

	/**
	 * A row counts as a highlight here when highlightColor is nonzero, whatever else it holds; no
	 * order is set inside the book.
	 */
	public static List<DBAnnotation> findHighlightsByBookID(int bookID)
	{
		ArrayList<DBAnnotation> itemArray = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND " + KEY_HIGHLIGHTCOLOR + " <> 0",  // c. selections
					new String[]{Integer.toString(bookID)}, // d. selections args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation item = new DBAnnotation(true);
						item.getValues(cursor);
						itemArray.add(item);
					}
					while (cursor.moveToNext());
				}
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
		return itemArray;
	}

	/**
	 * Returns the cursor open and unread: the caller owns it and must close it. Returns null if
	 * the query throws.
	 */
	public static SQLiteCursor findCursorHighlightsByBookID(int bookID)
	{
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND " + KEY_HIGHLIGHTCOLOR + " <> 0",  // c. selections
					new String[]{Integer.toString(bookID)}, // d. selections args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * With OR, the noteID condition is true for any non-null noteID, so rows of the book that have
	 * a noteID are returned and then sorted by startBLR when there are two or more.
	 */
	public static List<DBAnnotation> findNotesByBookID(int bookID)
	{
		SQLiteCursor cursor = null;
		List<DBAnnotation> result = new ArrayList<DBAnnotation>();
		try
		{
			// 1. get reference to readable DB
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND (" + KEY_NOTEID + " IS NOT NULL OR " + KEY_NOTEID + " <> '')",  // c. selections
					new String[]{Integer.toString(bookID)}, // d. selections
					// args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit

			// 3. build an object for each row
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation itemObj = new DBAnnotation(true);
						itemObj.getValues(cursor);
						result.add(itemObj);
					}
					while (cursor.moveToNext());
				}
			}

			if (result != null)
			{
				if (result.size() > 1)
				{
					result = sortbookListByStartBLR(result);
				}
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

		return result;
	}

	/**
	 * Ordered by dateChanged descending; since setValues writes "yyyy-MM-dd HH:mm:ss", comparing
	 * the text gives time order, so the most recently changed bookmark comes first and rows with a
	 * NULL date come last.
	 */
	public static List<DBAnnotation> findBookmarksByBookID(int bookID)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;

		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND (" + KEY_BOOKMARKID + " IS NOT NULL OR " + KEY_BOOKMARKID + " <> '')",  // c. selections
					new String[]{Integer.toString(bookID)}, // d. selections
					// args
					null, // e. group by
					null, // f. having
					KEY_CHANGED+" DESC", // g. order by
					null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation item = new DBAnnotation(true);
						item.getValues(cursor);
						notes.add(item);
					}
					while (cursor.moveToNext());
				}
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
		return notes;
	}


	// Sorting list of DB_Annotations by startBLR
	private static List<DBAnnotation> sortbookListByStartBLR(List<DBAnnotation> listToSort)
	{
		// Sorts the given list in place and returns that same list. Items with the same item id
		// (field 1 of startBLR) are ordered by the offset in field 4 and then by the number in
		// field 5; different item ids are ordered by the digits they contain.
		Collections.sort(listToSort, new Comparator<DBAnnotation>()
		{
			@Override
			public int compare(DBAnnotation arg0, DBAnnotation arg1)
			{
				// "|" is escaped because split takes a regex in which a bare "|" means
				// alternation. A null startBLR throws here, outside any try, which ends the whole
				// sort and goes to the caller's catch.
				String []blr0 = arg0.getStartBLR().split("\\|");
				String []blr1 = arg1.getStartBLR().split("\\|");

				// Read outside the try, so a startBLR without at least one "|" throws
				// ArrayIndexOutOfBoundsException out of the sort.
				String itemIDString0 = blr0[1];
				String itemIDString1 = blr1[1];

				int startOffset0 = 0;
				int startOffset1 = 0;

				try
				{
					// For "p|item7|x|y|w[40]|2", field 4 is "w[40]", the part after "[" is "40]"
					// and removing "]" leaves 40. If either field is missing or not a number the
					// error is printed and that offset stays at what it had, 0 unless startOffset0
					// was parsed first.
					startOffset0 = Integer.parseInt((blr0[4].split("\\[")[1]).replaceAll("\\]", ""));
					startOffset1 = Integer.parseInt((blr1[4].split("\\[")[1]).replaceAll("\\]", ""));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				int seq0 = 0;
				int seq1 = 0;
				try
				{
					// Only an all-digit field is parsed: "2" gives 2, while "", "2a" or a missing
					// field leave 0; a digit run too long for an int throws NumberFormatException,
					// which is printed and leaves 0.
					if (blr0[5].matches("[0-9]+"))
					{
						seq0 = Integer.parseInt(blr0[5]);
					}
					if (blr1[5].matches("[0-9]+"))
					{
						seq1 = Integer.parseInt(blr1[5]);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Same item id: the offsets decide, and only equal offsets fall back to the
				// sequence numbers.
				if (itemIDString0.equals(itemIDString1))
				{

					int sortOrder = NumberComparator.getInstance().compare(startOffset0, startOffset1);
					if (sortOrder == 0)
					{
						return NumberComparator.getInstance().compare(seq0, seq1);
					}
					return sortOrder;
				}

				// compare the digits of the item ids; -1 when an id has no digits
				long comp0 = -1;
				long comp1 = -1;

				try
				{
					// All non-digits are removed before parsing: "item12" gives 12 and "ch3v4"
					// gives 34, so "item7" sorts against "item12" as 7 against 12. An id with no
					// digit keeps -1.
					if (itemIDString0.matches(".*\\d.*"))
					{
						comp0 = Long.parseLong(itemIDString0.replaceAll("[^\\d]", ""));
					}
					if (itemIDString1.matches(".*\\d.*"))
					{
						comp1 = Long.parseLong(itemIDString1.replaceAll("[^\\d]", ""));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Reached when the digits overflow a long; setting both to the same value
					// hands NumberComparator two equal numbers for this pair.
					comp0 = comp1 = 1;
				}

				// Only when neither id has a digit are the strings compared as text; if just one
				// lacks digits, its -1 is compared numerically with the other's number.
				if (comp0 == -1 && comp1 == -1)
				{
					return itemIDString0.compareTo(itemIDString1);
				}
				else
				{
					return NumberComparator.getInstance().compare(comp0, comp1);
				}
			}
		});

		return listToSort;
	}


	/**
	 * Same filter as findNotesByBookID but unsorted and unread: the caller owns the returned
	 * cursor and must close it; null if the query throws.
	 */
	public static SQLiteCursor findCursorNotesByBookID(int bookID)
	{
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND (" + KEY_NOTEID + " IS NOT NULL OR " + KEY_NOTEID + " <> '')", // c. selections
					new String[]{Integer.toString(bookID)}, // d. selections args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * count(*) always yields one row with one column; 0 is returned both for an empty table and
	 * when the query throws.
	 */
	public static int getTableCount()
	{
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			cursor = (SQLiteCursor) db.rawQuery("select count(*) from " + TABLE_NAME, null);

			// the count is in the first column of the single result row
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getInt(0);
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
		return 0;
	}

	/**
	 * With addNew true the object starts as a new unsaved annotation (id 0, fresh serverID,
	 * current dates); with false every field keeps the Java default of null or 0. The finders pass
	 * true before getValues overwrites the fields, so each row read also generates a UUID that is
	 * then replaced.
	 */
	public DBAnnotation(boolean addNew)
	{
		if (addNew)
		{
			addNew();
		}
		logUpdates = true;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getServerID()
	{
		return serverID;
	}

	public void setServerID(String serverID)
	{
		this.serverID = serverID;
	}

	public int getBookID()
	{
		return bookID;
	}

	public void setBookID(int bookID)
	{
		this.bookID = bookID;
	}

	public String getDocumentID()
	{
		return documentID;
	}

	public void setDocumentID(String documentID)
	{
		this.documentID = documentID;
	}

	public String getBookmarkID()
	{
		return bookmarkID;
	}

	public void setBookmarkID(String bookmarkID)
	{
		this.bookmarkID = bookmarkID;
	}

	public String getBookmarkName()
	{
		return bookmarkName;
	}

	public void setBookmarkName(String bookmarkName)
	{
		this.bookmarkName = bookmarkName;
	}

	public String getNoteID()
	{
		return noteID;
	}

	public void setNoteID(String noteID)
	{
		this.noteID = noteID;
	}

	public String getNoteTitle()
	{
		return noteTitle;
	}

	public void setNoteTitle(String noteTitle)
	{
		this.noteTitle = noteTitle;
	}

	public String getNoteText()
	{
		return noteText;
	}

	public void setNoteText(String noteText)
	{
		this.noteText = noteText;
	}

	public int getHighlightColor()
	{
		return highlightColor;
	}

	public void setHighlightColor(int highlightColor)
	{
		this.highlightColor = highlightColor;
	}

	public String getHighlightContent()
	{
		return highlightContent;
	}

	public void setHighlightContent(String highlightContent)
	{
		this.highlightContent = highlightContent;
	}

	public int getHighlightStyle()
	{
		return highlightStyle;
	}

	public void setHighlightStyle(int highlightStyle)
	{
		this.highlightStyle = highlightStyle;
	}

	public Date getDateChanged()
	{
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged)
	{
		this.dateChanged = dateChanged;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public String getDevice()
	{
		return device;
	}

	public void setDevice(String device)
	{
		this.device = device;
	}

	public String getStartBLR()
	{
		return startBLR;
	}

	public void setStartBLR(String startBLR)
	{
		this.startBLR = startBLR;
	}

	public String getEndBLR()
	{
		return endBLR;
	}

	public void setEndBLR(String endBLR)
	{
		this.endBLR = endBLR;
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String text)
	{
		this.source = text;
	}

	public void setLogUpdates(boolean logUpdates)
	{
		this.logUpdates = logUpdates;
	}

	private ContentValues setValues()
	{
		// Locale.US keeps the digits and separators ASCII whatever the device language is;
		// getValues parses with the same pattern, and the two must stay identical or stored dates
		// stop parsing.
		Locale locale = Locale.US;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

		// id is never put here, so an insert lets AUTOINCREMENT pick it and an update never
		// changes the key column.
		ContentValues values = new ContentValues();

		// NULL is written explicitly for each null field so that update clears a column the object
		// has cleared; a missing key would leave the stored value as it was.
		if (this.serverID != null) values.put(KEY_SERVERID, this.serverID);
		else values.putNull(KEY_SERVERID);
		values.put(KEY_BOOKID, this.bookID);
		if (this.documentID == null) values.putNull(KEY_DOCUMENTID);
		else values.put(KEY_DOCUMENTID, this.documentID);
		if (this.bookmarkID == null) values.putNull(KEY_BOOKMARKID);
		else values.put(KEY_BOOKMARKID, this.bookmarkID);
		if (this.bookmarkName == null) values.putNull(KEY_BOOKMARKNAME);
		else values.put(KEY_BOOKMARKNAME, this.bookmarkName);
		if (this.noteID == null) values.putNull(KEY_NOTEID);
		else values.put(KEY_NOTEID, this.noteID);
		if (this.noteTitle == null) values.putNull(KEY_NOTETITLE);
		else values.put(KEY_NOTETITLE, this.noteTitle);
		if (this.noteText == null) values.putNull(KEY_NOTETEXT);
		else values.put(KEY_NOTETEXT, this.noteText);
		values.put(KEY_HIGHLIGHTCOLOR, highlightColor);
		if (this.highlightContent == null) values.putNull(KEY_HIGHLIGHTCONTENT);
		else values.put(KEY_HIGHLIGHTCONTENT, this.highlightContent);
		values.put(KEY_HIGHLIGHTSTYLE, this.highlightStyle);
		if (this.dateChanged == null) values.putNull(KEY_CHANGED);
		else values.put(KEY_CHANGED, simpleDateFormat.format(this.dateChanged));
		if (this.dateCreated == null) values.putNull(KEY_CREATED);
		else values.put(KEY_CREATED, simpleDateFormat.format(this.dateCreated));
		if (this.device == null) values.putNull(KEY_DEVICE);
		else values.put(KEY_DEVICE, this.device);
		if (this.startBLR == null) values.putNull(KEY_STARTBLR);
		else values.put(KEY_STARTBLR, this.startBLR);
		if (this.endBLR == null) values.putNull(KEY_ENDBLR);
		else values.put(KEY_ENDBLR, this.endBLR);
		if (this.locale == null) values.putNull(KEY_LOCALE);
		else values.put(KEY_LOCALE, this.locale);
		if (this.source == null) values.putNull(KEY_SOURCE);
		else values.put(KEY_SOURCE, this.source);

		return values;
	}

	/**
	 * Reads the row the cursor is on. Fields are assigned in column order, so if one throws, for
	 * example when parse is given a malformed date, every later field keeps its old value and the error
	 * is only printed.
	 */
	public void getValues(Cursor cursor)
	{
		Locale locale = Locale.US;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

		try
		{
			// Each column is found by name, which holds for both the query projections and the raw
			// SELECT lists since both come from COLUMNS.
			this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			this.serverID = cursor.getString(cursor.getColumnIndex(KEY_SERVERID));
			this.bookID = cursor.getInt(cursor.getColumnIndex(KEY_BOOKID));
			this.documentID = cursor.getString(cursor.getColumnIndex(KEY_DOCUMENTID));
			this.bookmarkID = cursor.getString(cursor.getColumnIndex(KEY_BOOKMARKID));
			this.bookmarkName = cursor.getString(cursor.getColumnIndex(KEY_BOOKMARKNAME));
			this.noteID = cursor.getString(cursor.getColumnIndex(KEY_NOTEID));
			this.noteTitle = cursor.getString(cursor.getColumnIndex(KEY_NOTETITLE));
			this.noteText = cursor.getString(cursor.getColumnIndex(KEY_NOTETEXT));
			this.highlightColor = cursor.getInt(cursor.getColumnIndex(KEY_HIGHLIGHTCOLOR));
			this.highlightContent = cursor.getString(cursor.getColumnIndex(KEY_HIGHLIGHTCONTENT));
			this.highlightStyle = cursor.getInt(cursor.getColumnIndex(KEY_HIGHLIGHTSTYLE));
			String changed = cursor.getString(cursor.getColumnIndex(KEY_CHANGED));
			String created = cursor.getString(cursor.getColumnIndex(KEY_CREATED));
			// A NULL date column gives a null Date instead of being parsed; text that does not
			// match the pattern throws from parse, and the fields after this one keep their
			// previous values.
			this.dateChanged = changed == null ? null : simpleDateFormat.parse(changed);
			this.dateCreated = created == null ? null : simpleDateFormat.parse(created);
			this.device = cursor.getString(cursor.getColumnIndex(KEY_DEVICE));
			this.startBLR = cursor.getString(cursor.getColumnIndex(KEY_STARTBLR));
			this.endBLR = cursor.getString(cursor.getColumnIndex(KEY_ENDBLR));
			this.locale = cursor.getString(cursor.getColumnIndex(KEY_LOCALE));
			this.source = cursor.getString(cursor.getColumnIndex(KEY_SOURCE));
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
	 * Resets every field to the state of a new, unsaved annotation; calling it on an already
	 * stored object makes the next update insert a new row with a new serverID rather than change
	 * the old one.
	 */
	public void addNew()
	{
		this.id = 0;
		this.serverID = UUID.randomUUID().toString();
		this.bookID = 0;
		this.documentID = null;
		this.highlightColor = 0;
		this.highlightStyle = 0;
		this.highlightContent = null;
		this.bookmarkID = null;
		this.bookmarkName = null;
		this.noteID = null;
		this.noteTitle = null;
		this.noteText = null;
		this.dateChanged = new Date();
		this.dateCreated = new Date();
		this.device = null;
		this.startBLR = null;
		this.endBLR = null;
		// Stores only the country code of the default locale, for example "US" for English (United
		// States), and an empty string when that locale has no country.
		this.locale = Locale.getDefault().getCountry();
		this.source = null;
	}

	/**
	 * Saves the object and rethrows any error after printing it, so the caller learns of failures.
	 * When an insert fails, for example on a null documentID or a duplicate serverID, id stays 0
	 * and nothing is logged.
	 */
	public void update() throws Exception
	{
		try
		{
			// 1. get reference to writable DB
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

			ContentValues values = setValues();

			int code = 0;  // insert
			// The id written into this object from insertOrThrow's long row id is what turns later
			// calls into updates.
			if (this.id == 0)
			{
				// 2. insert
				this.id = (int) db.insertOrThrow(TABLE_NAME, // table
				                          null, //nullColumnHack
				                          values); // key/value -> keys = column names/ values = column values
			}
			else
			{
				// The count of changed rows is not checked, so an id that no longer exists changes
				// nothing and still leads to a log entry with code 1.
				db.update(TABLE_NAME, //table
				          values, // column/value
				          KEY_ID + " = ?", // selections
				          new String[] {String.valueOf(this.id)}); //selection args
				code = 1;  // update
			}
			// The log call comes after the database write, so a write that throws skips it; the
			// codes are 0 after an insert and 1 after an update, while delete passes 2.
			if (logUpdates) DBSyncLog.updateSyncLogWithCode(this.serverID, this.bookID, code);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Tags of the annotation are deleted first with the same logUpdates flag; if that throws, the
	 * row is left in place and the exception is rethrown.
	 */
	public void delete() throws Exception
	{
		try
		{
			//delete tags, links on this annotation
			DBTag.deleteForAnnotationID(getId(), logUpdates);
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_NAME, //table name
			          KEY_ID + " = ?",  // selections
			          new String[] {String.valueOf(this.id)}); //selection args

			if (logUpdates) DBSyncLog.updateSyncLogWithCode(this.serverID, this.bookID, 2);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Removes only the row: unlike delete it leaves tags to the caller, writes no sync log entry,
	 * and only prints errors.
	 */
	public void deleteForDeletedBook()
	{
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_NAME, //table name
					KEY_ID + " = ?",  // selections
					new String[] {String.valueOf(this.id)}); //selection args
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void deleteBookmarkInfo() throws Exception
	{
		try
		{
			// The row is kept, with just its bookmark cleared and dateChanged renewed, when it
			// still has highlight content, a noteID, note text or at least one tag. For example, a
			// bookmark on a highlighted passage stays a highlight, while a bare bookmark row is
			// deleted along with its tags.
			if (this.highlightContent != null
			    || this.noteID != null
			    || this.noteText != null
			    || DBTag.tagsForAnnotation(this.getId()).size() != 0/*tags exists*/)
			{
				this.setBookmarkID(null);
				this.setBookmarkName(null);
				this.setDateChanged(new Date());
				update();
			}
			else
			{
				delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public void deleteHighlightInfo() throws Exception
	{
		try
		{
			// remove the tags from this annotation
			List<DBTag> existingTags = DBTag.tagsForAnnotation(this.getId());
			// Tags are removed before the check below, so they never keep the row alive: only a
			// bookmark or note content does.
			if (existingTags.size() != 0/*tags exists*/)
			{
				for (DBTag dbTag : existingTags)
				{
					dbTag.removeTagFromAnnotation(this.id);
				}
			}

			// Kept rows lose all three highlight fields, colour and style going back to 0, so the
			// highlight queries and the map builder stop treating the row as a highlight.
			if (this.bookmarkID != null
			    || this.noteID != null
			    || this.noteText != null)
			{
				this.setHighlightContent(null);
				this.setHighlightColor(0);
				this.setHighlightStyle(0);
				this.setDateChanged(new Date());
				update();
			}
			else
			{
				delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public void deleteNoteInfo() throws Exception
	{
		try
		{
			// The cleared note is saved before deciding whether to delete, so with logUpdates set
			// a row that ends up deleted gets an update entry (code 1) followed by a delete entry
			// (code 2).
			this.setNoteID(null);
			this.setNoteText(null);
			this.setNoteTitle(null);
			this.setDateChanged(new Date());
			update();

			// The empty branch keeps the row when a highlight, a bookmark or a tag is still
			// attached; otherwise delete removes it and its tags.
			if (this.highlightContent != null
			    || this.bookmarkID != null
			    || DBTag.tagsForAnnotation(this.getId()).size() != 0/*tags exists*/)
			{
				//do nothing, just let this annotation remain
			}
			else
			{
				delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Exact text match on the whole startBLR; when several rows share it, the first row SQLite
	 * returns wins. A null argument becomes the text "null" through String.valueOf, so it cannot
	 * match a NULL column.
	 */
	public static DBAnnotation findAnnotationByStartBLR(String startBLR)
	{
		DBAnnotation item = null;
		SQLiteDatabase db = null;
		SQLiteCursor cursor = null;
		try
		{
			// 1. get reference to readable DB
			db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					" " + KEY_STARTBLR + "=? ", // c. selections
					new String[]{String.valueOf(startBLR)}, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by
					null); // h. limit

			// 3. if we got results get the first one
			if (cursor == null)
			{
				return null;
			}
			if (cursor.getCount() == 0)
			{
				return null;
			}
			// 4. build obj
			cursor.moveToFirst();
			// Built with false, so any field getValues fails to read stays null or 0 rather than
			// taking addNew defaults.
			item = new DBAnnotation(false);
			item.getValues(cursor);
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

		return item;
	}

	/**
	 * Both BLRs must match exactly; with no ORDER BY, which of several matching rows is returned
	 * is not fixed.
	 */
	public static DBAnnotation findAnnotationByBLR(String startBlr, String endBlr)
	{
		DBAnnotation item = null;
		SQLiteCursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			// 1. get reference to readable DB
			db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					" " + KEY_STARTBLR + "=? and " + KEY_ENDBLR + "=?", // c. selections
					new String[]{String.valueOf(startBlr), String.valueOf(endBlr)}, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by
					null); // h. limit

			// 3. if we got results get the first one
			if (cursor == null)
			{
				return null;
			}
			if (cursor.getCount() == 0)
			{
				return null;
			}
			// 4. build obj
			cursor.moveToFirst();
			item = new DBAnnotation(false);
			item.getValues(cursor);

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
		return item;
	}

	/**
	 * Searches every book. "%" wraps the text so it may sit anywhere in the title or body, and
	 * SQLite's LIKE ignores case for ASCII letters; a "%" or "_" in searchText acts as a wildcard,
	 * and a null searchText becomes the pattern "%null%".
	 */
	public static List<DBAnnotation> findNotesByText(String searchText)
	{
		List<DBAnnotation> icon = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					" " + KEY_NOTEID + " IS NOT NULL and (" + KEY_NOTETEXT + " LIKE ? OR " + KEY_NOTETITLE + " LIKE ?)", // c. selections
					new String[]{String.valueOf("%" + searchText + "%"), String.valueOf("%" + searchText + "%")}, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by
					null); // h. limit

			// 3. return an empty list when there are no results
			if (cursor == null)
			{
				return icon;
			}
			if (cursor.getCount() == 0)
			{
				return icon;
			}

			// 4. build an object for each row
			if (cursor.moveToFirst())
			{
				do
				{
					DBAnnotation itemObj = new DBAnnotation(false);
					itemObj.getValues(cursor);
					icon.add(itemObj);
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
		return icon;
	}

	/**
	 * Only rows without a noteID are searched, so a highlight that also carries a note is left to
	 * the note searches; a NULL highlightContent never matches LIKE.
	 */
	public static List<DBAnnotation> findHighlightsByText(String searchText)
	{
		List<DBAnnotation> icon = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					" " + KEY_NOTEID + " IS NULL and " + KEY_HIGHLIGHTCONTENT + " LIKE ?", // c. selections
					new String[]{String.valueOf("%" + searchText + "%")}, // d. selections args
					null, // e. group by
					null, // f. having
					null, // g. order by
					null); // h. limit

			// 3. return an empty list when there are no results
			if (cursor == null)
			{
				return icon;
			}
			if (cursor.getCount() == 0)
			{
				return icon;
			}

			// 4. build an object for each row
			if (cursor.moveToFirst())
			{
				do
				{
					DBAnnotation itemObj = new DBAnnotation(false);
					itemObj.getValues(cursor);
					icon.add(itemObj);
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
		return icon;
	}

	/**
	 * Notes of one book whose title or text contains searchText, sorted by startBLR when there are
	 * two or more.
	 */
	public static List<DBAnnotation> findNotesByBookIDAndText(int bookID, String searchText)
	{
		ArrayList<DBAnnotation> itemArray = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND (" + KEY_NOTEID + " IS NOT NULL OR " + KEY_NOTEID + " <> '') AND " +
					"(" + KEY_NOTETEXT + " LIKE ? OR " + KEY_NOTETITLE + " LIKE ?)",  // c. selections
					new String[]{Integer.toString(bookID), String.valueOf("%" + searchText + "%"),
					             String.valueOf("%" + searchText + "%")}, // d. selections args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation item = new DBAnnotation(true);
						item.getValues(cursor);
						itemArray.add(item);
					}
					while (cursor.moveToNext());
				}
			}

			if (itemArray != null)
			{
				if (itemArray.size() > 1)
				{
					// The cast holds because sortbookListByStartBLR sorts in place and returns the
					// very ArrayList it was given.
					itemArray = (ArrayList<DBAnnotation>) sortbookListByStartBLR(itemArray);
				}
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
		return itemArray;
	}

	/**
	 * Highlights of one book without a noteID whose content contains searchText, sorted by
	 * startBLR when there are two or more.
	 */
	public static List<DBAnnotation> findHighlightsByBookIDAndText(int bookID, String searchText)
	{
		ArrayList<DBAnnotation> itemArray = new ArrayList<DBAnnotation>();
		SQLiteCursor cursor = null;
		try
		{
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// 2. build query
			cursor = (SQLiteCursor) db.query(TABLE_NAME, // a. table
					COLUMNS, // b. column names
					KEY_BOOKID + " = ? AND " + KEY_NOTEID + " IS NULL AND "+ KEY_HIGHLIGHTCONTENT + " LIKE ?",  // c. selections
					new String[]{Integer.toString(bookID), String.valueOf("%" + searchText + "%")}, // d. selections args
					null, // e. group by
					null, // f. having
					KEY_BOOKID, // g. order by
					null); // h. limit

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBAnnotation item = new DBAnnotation(true);
						item.getValues(cursor);
						itemArray.add(item);
					}
					while (cursor.moveToNext());
				}
			}

			if (itemArray != null)
			{
				if (itemArray.size() > 1)
				{
					itemArray = (ArrayList<DBAnnotation>) sortbookListByStartBLR(itemArray);
				}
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
		return itemArray;
	}

	/**
	 * Matches notes of the book that contain every word in the title or the text. For
	 * {"faith","hope"} the WHERE ends "(noteTitle LIKE ? OR noteText LIKE ?) AND (noteTitle LIKE ?
	 * OR noteText LIKE ?)" with args "%faith%", "%faith%", "%hope%", "%hope%". An empty array
	 * throws at index 0 outside the try and reaches the caller.
	 */
	public static List<DBAnnotation> getNotesByBookIdAndMultipleWords(int bookID, String[] partialNoteValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice: once for the title and once for the text
		String[] args = new String[partialNoteValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE ");
		// bookID is an int, so it is written into the SQL as a number instead of being bound; that
		// is why args only holds the two entries per word.
		query.append(KEY_BOOKID + "=" + bookID + " AND (" + KEY_NOTEID + " IS NOT NULL OR " + KEY_NOTEID + " <> '') AND ");
		query.append("(" + KEY_NOTETITLE + " LIKE ? OR " + KEY_NOTETEXT + " LIKE ?)");
		args[0] = args[1] = "%" + partialNoteValue[0] + "%";
		for (int i = 1; i < partialNoteValue.length; i++)
		{
			query.append(" AND ");  // no need for parenthesis as +OR+ is already present above...follows standard.
			query.append("(" + KEY_NOTETITLE + " LIKE ? OR " + KEY_NOTETEXT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialNoteValue[i] + "%";
		}
		query.append(";");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * Same all-words match as getNotesByBookIdAndMultipleWords, but across every book and without
	 * sorting; an empty array throws at index 0 before the try.
	 */
	public static List<DBAnnotation> getNotesByMultipleWords(String[] partialNoteValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice: once for the title and once for the text
		String[] args = new String[partialNoteValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE (" + KEY_NOTEID + " IS NOT NULL OR " +
		             KEY_NOTEID + " <> '') AND (" + KEY_NOTETITLE + " LIKE ? OR " +
		             KEY_NOTETEXT + " LIKE ?)");
		args[0] = args[1] = "%" + partialNoteValue[0] + "%";
		for (int i = 1; i < partialNoteValue.length; i++)
		{
			query.append(" AND ");  // no need for parenthesis as +OR+ is already present above...follows standard.
			query.append("(" + KEY_NOTETITLE + " LIKE ? OR " + KEY_NOTETEXT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialNoteValue[i] + "%";
		}
		query.append(";");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * Matches notes containing at least one of the words. The clause opens with "((" and the final
	 * ");" closes it, so all the OR groups stay inside one parenthesis and the noteID condition
	 * still applies to each of them: for {"a","b"} the end is "AND ((t LIKE ? OR x LIKE ?) OR (t
	 * LIKE ? OR x LIKE ?))".
	 */
	public static List<DBAnnotation> getNotesByAnyWord(String[] partialNoteValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice: once for the title and once for the text
		String[] args = new String[partialNoteValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE (" + KEY_NOTEID + " IS NOT NULL OR " +
		             KEY_NOTEID + " <> '') AND ((" + KEY_NOTETITLE + " LIKE ? OR " +
		             KEY_NOTETEXT + " LIKE ?)");
		args[0] = args[1] = "%" + partialNoteValue[0] + "%";
		for (int i = 1; i < partialNoteValue.length; i++)
		{
			query.append(" OR ");
			query.append("(" + KEY_NOTETITLE + " LIKE ? OR " + KEY_NOTETEXT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialNoteValue[i] + "%";
		}
		query.append(");");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * Any-word note search limited to one book; bookID is written into the SQL as a number and the
	 * outer parentheses keep the OR groups inside the book and noteID conditions.
	 */
	public static List<DBAnnotation> getNotesByBookIdAndAnyWord(int bookID, String[] partialNoteValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice: once for the title and once for the text
		String[] args = new String[partialNoteValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE ");
		query.append(KEY_BOOKID + "=" + bookID + " AND (" + KEY_NOTEID + " IS NOT NULL OR " + KEY_NOTEID + " <> '') AND ");
		query.append("((" + KEY_NOTETITLE + " LIKE ? OR " + KEY_NOTETEXT + " LIKE ?)");
		args[0] = args[1] = "%" + partialNoteValue[0] + "%";
		for (int i = 1; i < partialNoteValue.length; i++)
		{
			query.append(" OR ");
			query.append("(" + KEY_NOTETITLE + " LIKE ? OR " + KEY_NOTETEXT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialNoteValue[i] + "%";
		}
		query.append(");");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * Matches highlights without a noteID whose content contains every word. Both placeholders of
	 * a pair test highlightContent with the same pattern, which keeps the two-arguments-per-word
	 * layout of the note searches; an empty array throws at index 0 before the try.
	 */
	public static List<DBAnnotation> getHighlightsByMultipleWords(String[] partialHighlihghtValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice, once for each LIKE on the highlight content
		String[] args = new String[partialHighlihghtValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE " + KEY_NOTEID + " IS NULL AND ");
		query.append("(" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " + KEY_HIGHLIGHTCONTENT + " LIKE ?)");
		args[0] = args[1] = "%" + partialHighlihghtValue[0] + "%";
		for (int i = 1; i < partialHighlihghtValue.length; i++)
		{
			query.append(" AND ");  // no need for parenthesis as +OR+ is already present above...follows standard.
			query.append("(" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " + KEY_HIGHLIGHTCONTENT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialHighlihghtValue[i] + "%";
		}
		query.append(";");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * All-words highlight search limited to one book; since every group is joined with AND, no
	 * outer parentheses are needed around them.
	 */
	public static List<DBAnnotation> getHighlightsByBookIdMultipleWords(int bookID, String[] partialNoteValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice, once for each LIKE on the highlight content
		String[] args = new String[partialNoteValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE " + KEY_NOTEID + " IS NULL AND ");
		query.append(KEY_BOOKID + "=" + bookID);
		query.append(" AND ");

		query.append("(" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " + KEY_HIGHLIGHTCONTENT + " LIKE ?)");
		args[0] = args[1] = "%" + partialNoteValue[0] + "%";
		for (int i = 1; i < partialNoteValue.length; i++)
		{
			query.append(" AND ");
			query.append("(" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " + KEY_HIGHLIGHTCONTENT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialNoteValue[i] + "%";
		}
		query.append(";");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * Any-word highlight search across every book; the "((" opened here is closed by the final
	 * ");" so the noteID IS NULL condition covers every OR group.
	 */
	public static List<DBAnnotation> getHighlightsByAnyWord(String[] partialHighlightValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice, once for each LIKE on the highlight content
		String[] args = new String[partialHighlightValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE " + KEY_NOTEID + " IS NULL AND ((" +
		             KEY_HIGHLIGHTCONTENT + " LIKE ? OR " +
		             KEY_HIGHLIGHTCONTENT + " LIKE ?)");
		args[0] = args[1] = "%" + partialHighlightValue[0] + "%";
		for (int i = 1; i < partialHighlightValue.length; i++)
		{
			query.append(" OR ");
			query.append("(" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " + KEY_HIGHLIGHTCONTENT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialHighlightValue[i] + "%";
		}
		query.append(");");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

	/**
	 * Any-word highlight search within one book, with bookId written into the SQL as a number and
	 * the OR groups wrapped in one outer parenthesis.
	 */
	public static List<DBAnnotation> getHighlightsByBookIdAndAnyWord(int bookId, String[] partialHighlightValue)
	{
		List<DBAnnotation> notes = new ArrayList<DBAnnotation>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		StringBuilder query = new StringBuilder();
		// each word is bound twice, once for each LIKE on the highlight content
		String[] args = new String[partialHighlightValue.length * 2];

		query.append("SELECT distinct " + allTableColumns() + " FROM " + TABLE_NAME + " WHERE " + KEY_NOTEID + " IS NULL AND ");
		query.append(KEY_BOOKID + "=" + bookId);
		query.append(" AND ");
		query.append("((" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " +
		             KEY_HIGHLIGHTCONTENT + " LIKE ?)");
		args[0] = args[1] = "%" + partialHighlightValue[0] + "%";
		for (int i = 1; i < partialHighlightValue.length; i++)
		{
			query.append(" OR ");
			query.append("(" + KEY_HIGHLIGHTCONTENT + " LIKE ? OR " + KEY_HIGHLIGHTCONTENT + " LIKE ?)");
			args[2 * i] = args[2 * i + 1] = "%" + partialHighlightValue[i] + "%";
		}
		query.append(");");

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(query.toString(), args);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					DBAnnotation note = new DBAnnotation(false);
					note.getValues(cursor);
					notes.add(note);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return notes;
	}

    /**
     * Makes a string of the annotation id and its start BLR.
     *
     * @return "AnnotationID*BLR"
     */
    public String getAnnotationStartBlrAsString() {

        // annotation id
        StringBuilder result = new StringBuilder();
        result.append(getId());

        // *
        result.append("*");

        // A null startBLR is appended as the text "null"; id 12 with startBLR "s" gives "12*s".
        result.append(getStartBLR());

        return result.toString();
    }

    /**
     * Makes a string of the highlight id and its start and end BLRs.
     *
     * @return "Highlight ID*startBLR^endBLR"
     */
    public String getHighlightStartEndBlrAsString() {

        // highlight id
        StringBuilder result = new StringBuilder();
        result.append(getId());

        // *
        result.append("*");

        // id 7 with start "s" and end "e" gives "7*s^e"; either BLR that is null appears as
        // "null".
        result.append(getStartBLR()).append("^").append(getEndBLR());

        return result.toString();
    }

    /**
     * Builds a map of "~"-separated annotation strings from a list of DB_Annotations and study plan logs.
     *
     * @param dbAnnotations list of DB_Annotation
     * @param studyPlanLogs list of study plan logs
     * @return null if both lists are empty, otherwise a map with the entries
     *              MAP_KEY_FOR_TAGS_NOTES_LINKS -> START_BLR_LIST,
     *              MAP_KEY_FOR_HIGHLIGHTS -> HIGHLIGHTS_START_BLR_END_BLR_LIST,
     *              MAP_KEY_FOR_BOOKMARKS -> BOOKMARKS_START_BLR_LIST,
     *              MAP_KEY_FOR_ANNOTATIONS_FOR_STUDY_PLAN -> ANNOTATIONS_LIST_FOR_STUDY_PLAN
     */
    public static Map<String, String> getJsonArrayForDBAnnotationsList(List<DBAnnotation> dbAnnotations, List<DBStudyPlanLog> studyPlanLogs) {

        // null is returned only when both lists are null or empty, so callers have to handle a
        // null map.
        if ((dbAnnotations == null || dbAnnotations.isEmpty()) && (studyPlanLogs == null || studyPlanLogs.isEmpty())) {
            return null;
        }

        // keep record of each annotation in these 3 lists
        Map<String, String> result = new LinkedHashMap<String, String>();

        if (dbAnnotations != null && !dbAnnotations.isEmpty()) {
            StringBuilder annotationsStartBLR = new StringBuilder();
            StringBuilder highlightsStartEndBLR = new StringBuilder();
            StringBuilder bookmarksStartBLR = new StringBuilder();

            // Every non-null annotation goes into the TAGS_NOTES_LINKS string, and the same one
            // may also go into the bookmark and highlight strings: an annotation with id 3, a
            // bookmarkID and a nonzero colour appears in all three. Each entry ends with "~", the
            // last one included, as in "3*s~5*t~".
            for (DBAnnotation dbAnnotation : dbAnnotations) {
                if (dbAnnotation != null) {
                    if (dbAnnotation.getBookmarkID() != null) {
                        bookmarksStartBLR.append(dbAnnotation.getAnnotationStartBlrAsString()).append("~");
                    }
                    if (dbAnnotation.getHighlightColor() != 0) {
                        highlightsStartEndBLR.append(dbAnnotation.getHighlightStartEndBlrAsString()).append("~");
                    }
                    annotationsStartBLR.append(dbAnnotation.getAnnotationStartBlrAsString()).append("~");
                }
            }

            // The three keys are added whenever the list is non-empty, even if every element was
            // null and the strings are empty.
            result.put(MAP_KEY_FOR_TAGS_NOTES_LINKS, annotationsStartBLR.toString());
            result.put(MAP_KEY_FOR_HIGHLIGHTS, highlightsStartEndBLR.toString());
            result.put(MAP_KEY_FOR_BOOKMARKS, bookmarksStartBLR.toString());
        }

        if (studyPlanLogs != null && !studyPlanLogs.isEmpty()) {
            StringBuilder annotationsStartBLRForStudyPlan = new StringBuilder();

            for (DBStudyPlanLog log : studyPlanLogs) {
                if (log != null) {
                    // Entries are id*blr with "|0" appended unless the BLR already ends with it:
                    // id 5 with "x|y" gives "5*x|y|0~", while "x|0" stays "5*x|0~".
                    annotationsStartBLRForStudyPlan.append(log.getId()).append("*").append(log.getBlr());
                    if (!StringUtils.endsWith(log.getBlr(), "|0")) {
                        annotationsStartBLRForStudyPlan.append("|0");
                    }
                    annotationsStartBLRForStudyPlan.append("~");
                }
            }

            result.put(MAP_KEY_FOR_ANNOTATIONS_FOR_STUDY_PLAN, annotationsStartBLRForStudyPlan.toString());
        }

        return result;
    }

    /**
     * Follows the annotation's document to its TOC item and that item's path, joining the labels
     * with " - ". Returns null when the document, the TOC item or the path list is missing, and an
     * empty string when no label was added.
     */
    public String getFullTocPathForAnnotation(){

        // join the labels of the TOC path, separated by " - "
        StringBuilder pathBuilder = new StringBuilder("");

        DBDocument dbDocument = DBDocument.findDocumentByIdentifierInBook(getBookID(), getDocumentID());
        if (dbDocument != null) {
            DBTOCItem dbtocItem = DBTOCItem.findTOCItemForDocument(getBookID(), dbDocument.getHref());
            if (dbtocItem != null) {
                List<DBTOCItem> dbparagraphTOCItems = DBTOCItem.findTocItemFullPathAsList(dbtocItem.getId());
                if (dbparagraphTOCItems != null && !dbparagraphTOCItems.isEmpty()) {

                    // with 4 levels, only levels 2 and 4 are used
                    if (dbparagraphTOCItems.size() == 4) {
                        for (int i = 0; i < dbparagraphTOCItems.size(); i++) {
                            if (i % 2 != 0) {
                                if (dbparagraphTOCItems.get(i) != null && dbparagraphTOCItems.get(i).getLabel() != null) {
                                    pathBuilder.append(dbparagraphTOCItems.get(i).getLabel()).append(" - ");
                                }
                            }
                        }
                    } else {
                        for (DBTOCItem currentTocItem : dbparagraphTOCItems) {
                            if (currentTocItem != null && currentTocItem.getLabel() != null) {

                                // skip the top-level item of book 2934
                                if (currentTocItem.getBookID() == DBBook.SCRIPTURES_ID_EN && currentTocItem.getParentID() == 0) {
                                    continue;
                                }

                                pathBuilder.append(currentTocItem.getLabel()).append(" - ");
                            }

                        }
                    }

                    // Cuts at the last "-", which is always the last separator added: "B - D - "
                    // becomes "B - D " with its trailing space. Nothing was appended only when no
                    // "-" is found, and then the empty builder is returned.
                    if (pathBuilder.indexOf("-") != -1) {
                        return pathBuilder.substring(0, pathBuilder.lastIndexOf("-"));
                    } else {
                        return pathBuilder.toString();
                    }
                }
            }
        }

        return null;

    }

    /**
     * For existing annotations without a source, sets the source to the full TOC path where available.
     * If the annotation's book or document does not have a TOC item, the source field does not get set.
     *
     * @param allAnnotationsList annotations to update
     */
    public static void setFullTocPathIntoSourceFieldForAnnotations(List<DBAnnotation> allAnnotationsList) {

        // Only the objects in the list change: nothing here calls update, so the caller has to
        // save each annotation for the new source to reach the database.
        if (allAnnotationsList == null || allAnnotationsList.isEmpty())
            return;

        for (DBAnnotation availableDbAnnotation : allAnnotationsList) {

            // first make sure this annotation belongs to a book or document that has a TOC
            DBDocument dbDocument = availableDbAnnotation == null ? null : DBDocument.findDocumentByIdentifierInBook(availableDbAnnotation.getBookID(), availableDbAnnotation.getDocumentID());
            // getFullTocPathForAnnotation repeats these two lookups, and it can still yield an
            // empty string if no label is usable, which then becomes the source.
            if (dbDocument != null && DBTOCItem.findTOCItemForDocument(availableDbAnnotation.getBookID(), dbDocument.getHref()) != null) {
                // if source field is already set, don't need to change this one
                if (availableDbAnnotation.getSource() == null) {
                    availableDbAnnotation.setSource(availableDbAnnotation.getFullTocPathForAnnotation());
                }
            }
        }
    }

}
