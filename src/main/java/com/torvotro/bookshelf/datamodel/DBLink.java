/*
 * Stores and queries rows of the SQLite "links" table, where each row holds a target string
 * (linkTo), a type and the id of the annotation the link starts from. The static finders query by
 * linkTo or by annotationId and fill one DBLink per row through getValues. An instance writes
 * itself back with update() and delete(). The static logUpdates flag, shared by every instance,
 * decides whether each write also calls DBSyncLog for the owning annotation.
 * removeAllLinksFromAnnotation combines the finders and deletes with DBAnnotation and DBTag
 * lookups, and clears highlight info on annotations left with no tags.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ParseException;

import java.util.ArrayList;
import java.util.List;

public class DBLink {
	
	//default table information
	private static final String TABLE_NAME = "links";  //the name of table
	private static final String KEY_ID = "id"; // table ID
	private static final String KEY_LINK_TO = "linkTo"; // table attribute
	private static final String KEY_LINK_TYPE = "linkType"; // table attribute
	private static final String KEY_LINK_ANNOTATION_ID = "annotationId"; // table attribute
	/**
	 * Used as the projection by both finders; getValues reads columns by name, so the order here
	 * does not matter.
	 */
	private static final String[] COLUMNS = {KEY_ID,KEY_LINK_TO, KEY_LINK_TYPE, KEY_LINK_ANNOTATION_ID}; // all table attributes
	
	public static final String LINK_TYPE_BLR = "BLR";
	
	/**
	 * An id of 0 marks a record not yet stored, which is how update() chooses between insert and
	 * update.
	 */
	private int id;
	private String linkTo;
	private String linkType;
	private int annotationId;

    /**
     * Flag to determine if database updates should be logged for syncing
     */
	private static boolean logUpdates = true;
	
	/**
	 * Create table links, add indexes
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			// IF NOT EXISTS makes repeated calls harmless; an SQLiteException is only printed, so
			// the caller is not told if the table or indexes were not created.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,  " +
					KEY_LINK_TO + " TEXT, " +
					KEY_LINK_TYPE + " TEXT, " +
					KEY_LINK_ANNOTATION_ID + " INTEGER)");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS linksNDX1 ON links (linkTo)");
			db.execSQL("CREATE INDEX IF NOT EXISTS linksNDX2 ON links (annotationId)");
		}
		catch (SQLiteException sqlEx) {
			sqlEx.printStackTrace(); //TODO logging
		}
	}

	public static void updateTable(SQLiteDatabase db) {
		// Every stored link is discarded and the table is rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP INDEX IF EXISTS linksNDX1");
		db.execSQL("DROP INDEX IF EXISTS linksNDX2");
		
		createTable(db);
	}
	
	/**
	 * Checks to see if passed-in BLR is used as a link in any annotations
	 * @param blr
	 * @return <code>true</code> if BLR is used as a link across the body of any annotations
	 */
	public static boolean isAnnotationStartBlrInLink(String blr) {
		// Loads every matching row only to test whether the list is empty.
		return (findLinksWithBlr(blr).size() > 0);
	}
	
	private static List<DBLink> findLinksWithBlr(String blr) {
		List<DBLink> result = new ArrayList<DBLink>();
		SQLiteCursor cursor = null;
		
		try {
			// The value is bound as a selection argument rather than joined into the SQL text.
			String sql = " linkTo = ?";
	    	  
			  // Rows come back ordered by id, that is, in insertion order; a missing table or any
			  // other failure is caught below and leaves the list as built so far.
			  cursor = (SQLiteCursor)DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_NAME, 
					  COLUMNS, 
					  sql, 
					  new String[]{String.valueOf(blr)},
					  null, 
					  null, 
					  KEY_ID, 
					  null);
			  if (cursor != null) {
				  if(cursor.getCount() != 0) { // check Rows count
					  if (cursor.moveToFirst()) {
						  do {
							  DBLink dbLink = new DBLink();
							  dbLink.getValues(cursor); // set all row values in the object
							  result.add(dbLink);
						  } while (cursor.moveToNext());
					  }
				  }
			  }
		  } 
		  catch(Exception e) {
			  e.printStackTrace(); //TODO logging
		  }
		finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		// Never null: the list is empty when nothing matches or the query fails.
		return result;
	}
	
	/**
	 * Returns the links that start from the given annotation, ordered by id; the int is turned
	 * into text only to bind it as an argument.
	 */
	public static List<DBLink> findLinksForAnnotation(int annotationId) {
		List<DBLink> result = new ArrayList<DBLink>();
		SQLiteCursor cursor = null;
		
		try {
			String sql = " annotationId = ?";
	    	  
			  cursor = (SQLiteCursor)DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_NAME, 
					  COLUMNS, 
					  sql, 
					  new String[]{String.valueOf(annotationId)},
					  null, 
					  null, 
					  KEY_ID, 
					  null);
			  if (cursor != null) {
				  if(cursor.getCount() != 0) { // check Rows count
					  if (cursor.moveToFirst()) {
						  do {
							  DBLink dbLink = new DBLink();
							  dbLink.getValues(cursor); // set all row values in the object
							  result.add(dbLink);
						  } while (cursor.moveToNext());
					  }
				  }
			  }
		  } 
		  catch(Exception e) {
			  e.printStackTrace(); //TODO logging
		  }
		finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * @return The id (primary key) for the DBLink record
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id The id for the DBLink
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return The target the link points to
	 */
	public String getLinkTo() {
		return linkTo;
	}

	/**
	 * @param linkTo The target the link points to
	 */
	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	/**
	 * @return The type of link 
	 */
	public String getLinkType() {
		return linkType;
	}

	/**
	 * @param linkType The type of link created
	 */
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	/**
	 * @return The id of the DBAnnotation where the link originated
	 */
	public int getAnnotationId() {
		return annotationId;
	}

	/**
	 * @param annotationId The id of the DBAnnotation where the link originated 
	 */
	public void setAnnotationId(int annotationId) {
		this.annotationId = annotationId;
	}

    /**
     * Static, so switching it off stops sync logging in update, delete and
     * removeLinksWithLinkToBlr for every DBLink, not just one.
     */
    public static void setLogUpdates(boolean logUpdates) {
        DBLink.logUpdates = logUpdates;
    }

    public static boolean getLogUpdates() {
        return DBLink.logUpdates;
    }

	/**
	 * id is left out so that the database assigns it on insert and an update never rewrites the
	 * primary key.
	 */
	private ContentValues setValues() {
		ContentValues values = new ContentValues();
        // A null field is written as SQL NULL explicitly, so updating an existing row clears the
        // column instead of leaving the old value.
        if (linkTo == null)
            values.putNull(KEY_LINK_TO);
        else
            values.put(KEY_LINK_TO, linkTo);
        if (linkType == null)
            values.putNull(KEY_LINK_TYPE);
        else
            values.put(KEY_LINK_TYPE, linkType);
        // annotationId is always written, including the default 0.
        values.put(KEY_LINK_ANNOTATION_ID, annotationId);
		return values;
	}

	public void getValues(Cursor cursor) {
		try {
			// Columns are found by name, so any cursor that has these four columns works; a
			// missing column makes getColumnIndex give -1, the read throws, and the fields read so
			// far stay set.
			id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
    	  	linkTo = cursor.getString(cursor.getColumnIndex(KEY_LINK_TO));
    	  	linkType = cursor.getString(cursor.getColumnIndex(KEY_LINK_TYPE));
    	  	annotationId = cursor.getInt(cursor.getColumnIndex(KEY_LINK_ANNOTATION_ID));
		} catch (ParseException pe) {
			pe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void update() {
		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
		try
		{
			// The transaction wraps the write and the sync-log call below, so they commit
			// together.
			db.beginTransactionNonExclusive();
			
			ContentValues values = setValues();
			if (id == 0) {
				// The new rowid is kept so that a later update() on this object updates the same
				// row instead of inserting again.
				id = (int)db.insert(TABLE_NAME, null, values); 
			} 
			else {
				db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] {String.valueOf(this.id)});
			}
			db.setTransactionSuccessful();
            // Runs after setTransactionSuccessful but before endTransaction, so it is still inside
            // the transaction; nothing is logged when the annotation cannot be found.
            if (logUpdates) {
                DBAnnotation linkedToAnnotation = DBAnnotation.findAnnotationByID(getAnnotationId());
                if (linkedToAnnotation != null) {
                    DBSyncLog.updateSyncLogWithCode(linkedToAnnotation.getServerID(), linkedToAnnotation.getBookID(), 1);
                }
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();//TODO logging
		}
		finally
		{
			// Commits if setTransactionSuccessful was reached, otherwise rolls back; exceptions
			// are only printed, so the caller does not learn that a save failed.
			db.endTransaction();
		}
	}
	
	public void delete() {
		// The sync log is written before the row is removed, and whether it is written depends
		// only on the annotation existing, not on whether this row does.
		if (logUpdates) {
            DBAnnotation linkedAnnotation = DBAnnotation.findAnnotationByID(getAnnotationId());
            if (linkedAnnotation != null) {
                DBSyncLog.updateSyncLogWithCode(linkedAnnotation.getServerID(), linkedAnnotation.getBookID(), 1);
            }
        }
        // With id 0 nothing is deleted, since AUTOINCREMENT ids start at 1.
        DBSQLiteHelper.getInstance().getWritableDatabase().delete(TABLE_NAME, KEY_ID + " = ?", new String[]{String.valueOf(id)});
	}

	public void removeLinksWithLinkToBlr() {
        // All links with the same target are collected first so that each owning annotation can be
        // logged before the rows are gone.
        List<DBLink> linksForBlr = findLinksWithBlr(getLinkTo());

        if (logUpdates && linksForBlr != null && linksForBlr.size() > 0) {
            for (DBLink aLink : linksForBlr) {
                DBAnnotation linkedAnnotation = DBAnnotation.findAnnotationByID(aLink.getAnnotationId());
                if (linkedAnnotation != null) {
                    DBSyncLog.updateSyncLogWithCode(linkedAnnotation.getServerID(), linkedAnnotation.getBookID(), 1);
                }
            }
        }

		// Deletes every row with this target, not only this object's row.
		DBSQLiteHelper.getInstance().getWritableDatabase().delete(TABLE_NAME, KEY_LINK_TO + " = ?", new String[]{String.valueOf(getLinkTo())});
	}

    public static List<DBLink> getLinksThatPointToThisAnnotation(DBAnnotation annotation) {
        // A null annotation or a null start BLR yields an empty list rather than null.
        if (annotation != null && annotation.getStartBLR() != null) {
            return findLinksWithBlr(annotation.getStartBLR());
        }
        return new ArrayList<DBLink>();
    }

	public static void removeAllLinksFromAnnotation(DBAnnotation targetAnnotation) {
		// A null annotation does nothing.
		if (targetAnnotation == null) return;

        // First pass: the links that start from the target annotation.
        List<DBLink> linksForTargetAnnotation = findLinksForAnnotation(targetAnnotation.getId());
        if (linksForTargetAnnotation != null && linksForTargetAnnotation.size() > 0) {
            (linksForTargetAnnotation.get(0)).delete();

            // Highlight info is cleared only when the annotation has no tags left.
            if (DBTag.tagsForAnnotation(targetAnnotation.getId()).isEmpty()) {
                try {
                    targetAnnotation.deleteHighlightInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Second pass: links from other annotations whose target is this annotation's start BLR.
        List<DBLink> refLinks = getLinksThatPointToThisAnnotation(targetAnnotation);
        if (refLinks != null && refLinks.size() > 0) {
            DBLink aLink = (refLinks.get(0));
            if (aLink != null) {
                // Every link in refLinks has the same linkTo, so this single call removes all of
                // them.
                aLink.removeLinksWithLinkToBlr();

                DBAnnotation linkedFromAnnotation = DBAnnotation.findAnnotationByID(aLink.getAnnotationId());
                if (linkedFromAnnotation != null && DBTag.tagsForAnnotation(linkedFromAnnotation.getId()).isEmpty()) {
                    try {
                        linkedFromAnnotation.deleteHighlightInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
	}

    /**
     * Gives other code the table name without exposing the constant.
     */
    public static String getTableName() {
		return TABLE_NAME;
	}
}
