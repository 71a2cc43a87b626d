/*
 * Reads tag rows from the local SQLite store into DBTagQuery objects, and some queries also count
 * how many annotations use each tag. Each static finder opens the readable database from
 * DBSQLiteHelper, runs a query, walks the cursor and fills one new object per row through
 * getValues. It then closes the cursor in a finally block. Errors are printed and swallowed, so
 * callers get an empty or partial list rather than an exception.
 * annotationsForTagCursorForAllBooks is the one method that hands back an open cursor;
 * getHighlightsForTag consumes that cursor and closes it itself.
 */
package com.torvotro.bookshelf.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ParseException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds one tag row; the uses field is filled only by queries that select a uses column.
 */
public class DBTagQuery {
	
	//Table Name
	private static final String TABLE_NAME = "tags";

	//Column names 
	private static final String KEY_ID = "id";
	private static final String KEY_SERVERID		= "serverID";
	private static final String KEY_NAME = "tagName";
	private static final String KEY_COLOR	= "color";
	private static final String KEY_USES	= "uses";
	private static final String KEY_ANNOTATIONID = "annotationID";

	//Array for all columns in tag table
	private static final String[] COLUMNS = {
		KEY_ID, KEY_SERVERID, KEY_NAME, KEY_COLOR
	};

	/**
	 * Joins COLUMNS with ", " and no trailing separator, giving "id, serverID, tagName, color" for
	 * the select lists built by the word searches.
	 */
	public static String allTableColumns() 
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < COLUMNS.length; i++) 
		{
			if (i == COLUMNS.length - 1)
			{
				sb.append(COLUMNS[i]);
			}
			else
			{
				sb.append(COLUMNS[i]);
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	/**
	 * A color of 0 means no color filter; sortType 0 sorts by tagName and any other value sorts by
	 * uses, both ascending.
	 */
	public static List<DBTagQuery> allTagsForAllBooks(int color, int sortType)
	{
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
		// The correlated subquery counts, for each tag, the tagsAnnotations links whose annotation
		// and book rows both exist, because the inner joins drop links with a missing annotation
		// or book; it is aliased uses so getValues picks it up.
		String query = "select tags.id, serverID, tags.color, tags.tagName, (select count(*) from tagsAnnotations join annotations on tagsAnnotations.annotationID = annotations.id join books on annotations.bookID = books.bookID where tagsAnnotations.tagID = tags.id) as uses from tags ";

		// The int is appended as text, e.g. color 3 adds " WHERE tags.color = 3 ".
		if (color != 0)
			query += " WHERE tags.color = " + String.valueOf(color) + " ";

		//add sort to query
		if (sortType == 0)
			query += " ORDER BY tagName ";
		else
			query += " ORDER BY uses ";

		List<DBTagQuery> results = new ArrayList<>();
		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery(query, null);
			if (cursor == null)
				return results;

			// An empty result returns the empty list early; the finally block still closes the
			// cursor.
			if (cursor.getCount() == 0)
				return results;

			if (cursor.moveToFirst())
			{
				do
				{
					DBTagQuery tag = new DBTagQuery();
					// getValues overwrites the random serverID that the constructor assigned.
					tag.getValues(cursor);

					results.add(tag);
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

	/**
	 * Same as allTagsForAllBooks except that uses counts only links whose book has archived = 0;
	 * the tags themselves are not filtered, so a tag used only in archived books is still listed,
	 * with uses 0.
	 */
	public static List<DBTagQuery> allTagsForDownloadedBooks(int color, int sortType)
	{
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
		String query = "select tags.id, serverID, tags.color, tags.tagName, (select count(*) from tagsAnnotations join annotations on tagsAnnotations.annotationID = annotations.id join books on annotations.bookID = books.bookID where tagsAnnotations.tagID = tags.id and books.archived = 0) as uses from tags ";

		//get only for color
		if (color != 0)
			query += " WHERE tags.color = " + String.valueOf(color) + " ";

		//add sort to query
		if (sortType == 0)
			query += " ORDER BY tagName ";
		else
			query += " ORDER BY uses ";

		List<DBTagQuery> results = new ArrayList<>();
		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery(query, null);
			if (cursor == null)
				return results;

			if (cursor.getCount() == 0)
				return results;

			if (cursor.moveToFirst())
			{
				do
				{
					DBTagQuery tag = new DBTagQuery();
					tag.getValues(cursor);

					results.add(tag);
				}
				while (cursor.moveToNext());
			}

			return results;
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

	/**
	 * The caller owns the returned cursor and must close it; null comes back when the query
	 * throws.
	 */
	public static Cursor annotationsForTagCursorForAllBooks(int tagID)
	{
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
		// Ascending archived puts rows whose book has archived = 0 first.
		String query = "select tagsAnnotations.id, tagsAnnotations.annotationID, tagsAnnotations.tagID from tagsAnnotations " +
						"join annotations on tagsAnnotations.annotationID = annotations.id " +
						"join books on annotations.bookID = books.bookID " +
						"where tagsAnnotations.tagID = " + tagID + " order by books.archived ASC";  //order by book.archived so downloaded books come first

		try
		{
			Cursor cursor = db.rawQuery(query, null);

			if (cursor == null)
				return null;

			return cursor;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Matches tags whose name contains searchText anywhere, ordered by name; a % or _ inside
	 * searchText acts as a LIKE wildcard. Because only COLUMNS is selected, uses stays 0 on the
	 * results.
	 */
	public static List<DBTagQuery> getTagsByName(String searchText)
	{
		List<DBTagQuery> tags = new ArrayList<>();
		SQLiteCursor cursor = null;
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
		
		try
		{
			cursor = (SQLiteCursor)db.query(TABLE_NAME, COLUMNS, " tagName LIKE ?", new String[] { "%" + searchText + "%" }, null, null, KEY_NAME, null);
			if (null == cursor)
			{
				return tags;
			}
			
			if (0 == cursor.getCount())
			{
				return tags;
			}
			
			if (cursor.moveToFirst())
			{
				do 
				{		
					DBTagQuery tq = new DBTagQuery();
					tq.getValues(cursor);
					
					tags.add(tq);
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
			if (null != cursor && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return tags;
	}
	
	/**
	 * Resolves each tag link to its DBAnnotation, skipping links whose annotation cannot be found.
	 * When hideArchived is true it also loads the annotation's book and keeps only annotations
	 * whose book is not archived. Results keep the cursor's order, so annotations from unarchived
	 * books come first.
	 */
	public static List<DBAnnotation> getHighlightsForTag(int id, boolean hideArchived)
	{
		List<DBAnnotation> hlList = new ArrayList<>();
		Cursor cursor = null;
		
		try
		{
			cursor = annotationsForTagCursorForAllBooks(id);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						// The cursor selects tagsAnnotations.annotationID, whose result column is
						// named annotationID, matching KEY_ANNOTATIONID.
						DBAnnotation annotation = DBAnnotation.findAnnotationByID(cursor.getInt(cursor.getColumnIndex(KEY_ANNOTATIONID)));
						if (annotation != null)
						{
							if (hideArchived)
							{
								//add only if unarchived
								if (annotation != null)
								{
									DBBook b = DBBook.findBookByBookID(annotation.getBookID());
									if (!b.isArchived())
										hlList.add(annotation);
								}
							}
							else
							{
								//add all
								hlList.add(annotation);
							}
						}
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
			//close cursor once done
			if (null != cursor && !cursor.isClosed())
				cursor.close();
		}

		return hlList;
	}

	private int id;
	private String serverID;
	private String name;
	private int color;
	private int uses;


	/**
	 * Every new object starts from addNew, so it carries a fresh random serverID until getValues
	 * or setServerId replaces it.
	 */
	public DBTagQuery() 
	{
		this.addNew();
	}

	public int getId() 
	{
		return id;
	}

	public String getServerID()
	{
		return serverID;
	}

	public String getName()
	{
		return name;
	}

	public int getColor() 
	{
		return color;
	}

	public int getUses() 
	{
		return uses;
	}

	
	public void setId(int id) 
	{
		this.id = id;
	}

	public void setServerId(String newId)
	{
		this.serverID = newId;
	}

	public void setUses(int uses)
	{
		this.uses = uses;
	}

	public void setColor(int c)
	{
		this.color = c;
	}

	public void setName(String n)
	{
		this.name = n;
	}
	

	/**
	 * Copies the current cursor row into the fields by column name, so the column order in the
	 * query does not matter. uses is read only when the cursor has that column, because
	 * getColumnIndex returns -1 otherwise; in that case uses keeps its prior value. On an error
	 * the fields read before the failure keep their new values.
	 */
	public void getValues(Cursor c)
	{
		try
		{
			this.id = c.getInt(c.getColumnIndex(KEY_ID));
			this.serverID	= c.getString(c.getColumnIndex(KEY_SERVERID));
			this.name		= c.getString(c.getColumnIndex(KEY_NAME));
			this.color	= c.getInt(c.getColumnIndex(KEY_COLOR));

			if (c.getColumnIndex(KEY_USES) != -1)
				this.uses = c.getInt(c.getColumnIndex(KEY_USES));
		} 
		catch (ParseException e) {
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets to an unsaved state: id 0, no name, color 0, uses 0, and a new random UUID string as
	 * serverID.
	 */
	public void addNew()
	{
		this.id = 0;
		serverID = UUID.randomUUID().toString();
		name			= null;
		color	= 0;
		uses		= 0;
	}

	//get all tags that match every item in this list of words
	public static List<DBTagQuery> getTagsByMultipleWords(String[] words)
	{
		List<DBTagQuery> results = new ArrayList<>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		//start sql string
		StringBuilder sb = new StringBuilder();
		// words must hold at least one entry, since args[0] is written before the loop. For
		// {"red","blue"} the SQL becomes "... WHERE tagName LIKE ? AND tagName LIKE ?;" with args
		// "%red%" and "%blue%", so a name must contain both words.
		String[] args = new String[words.length];
		sb.append("SELECT distinct " + allTableColumns() + " FROM tags WHERE tagName LIKE ?");
		args[0] = "%" + words[0] + "%";

		//loop through all words
		for (int i = 1; i < words.length; i++)
		{
			sb.append(" AND tagName LIKE ?");
			args[i] = "%" + words[i] + "%";
		}
		//end sql string
		sb.append(";");

		// Only the SQL with its ? placeholders is logged; the bound word values do not appear.
		Log.e("SQL", sb.toString());

		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery(sb.toString(), args);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBTagQuery tag = new DBTagQuery();
						tag.getValues(cursor);

						results.add(tag);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return results;
	}

	//get all tags that match any item in this list of words
	public static List<DBTagQuery> getTagsByAnyWord(String[] words)
	{
		List<DBTagQuery> results = new ArrayList<>();
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

		//start sql string
		StringBuilder sb = new StringBuilder();
		// Built the same way as getTagsByMultipleWords but joined with OR, so a tag whose name
		// contains any one word is returned; words again needs at least one entry. Only COLUMNS is
		// selected, so uses stays 0.
		String[] args = new String[words.length];
		sb.append("SELECT distinct " + allTableColumns() + " FROM tags WHERE tagName LIKE ?");
		args[0] = "%" + words[0] + "%";

		//loop through all words
		for (int i = 1; i < words.length; i++)
		{
			sb.append(" OR tagName LIKE ?");
			args[i] = "%" + words[i] + "%";
		}
		//end sql string
		sb.append(";");

		Log.e("SQL", sb.toString());

		Cursor cursor = null;

		try
		{
			cursor = db.rawQuery(sb.toString(), args);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						DBTagQuery tag = new DBTagQuery();
						tag.getValues(cursor);

						results.add(tag);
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
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return results;
	}
}
