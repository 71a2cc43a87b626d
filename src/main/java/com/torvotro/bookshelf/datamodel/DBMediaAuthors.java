package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Object to hold a single MediaAuthors record
 *
 */
public class DBMediaAuthors {

    // Table name
    private static final String TABLE_MEDIA_AUTHORS = "MediaAuthors";

    // Table column keys
    private static final String KEY_ID = "id";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";

    
    // Database columns
    private static final String[] COLUMNS = new String[] {
        KEY_ID,
        KEY_MEDIA_ID,
        KEY_FIRST_NAME,
        KEY_LAST_NAME
    };

    public static String allTableColumns() {
    	StringBuilder allTableCols = new StringBuilder();
    	for(int i=0;i<COLUMNS.length;i++) {
    		if ( i==(COLUMNS.length-1) ) allTableCols.append(COLUMNS[i]);
    		else {
    			allTableCols.append(COLUMNS[i]); allTableCols.append(", ");
    		}
    	}
    	return allTableCols.toString();
    }
    
    // member variables for this table
    private int id; 
    private int mediaId;
    private String firstName;
    private String lastName;

    /* ******************************************************
	** constructor(s)
	** ******************************************************
	*/
	public DBMediaAuthors() {
		addNew();
	}

    /* ******************************************************
	** SQLite Table Helper methods
	** ******************************************************
	*/
    
    /**
     * Creates the data table
     *
     * @param db the SQLiteDatabase
     */
    public static void createTable(SQLiteDatabase db) {

        // Build query
        StringBuilder create = new StringBuilder();
        create.append("CREATE TABLE ");
        create.append(TABLE_MEDIA_AUTHORS);
        create.append(" (");
        create.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        create.append(KEY_MEDIA_ID).append(" INTEGER, ");
        create.append(KEY_FIRST_NAME).append(" VARCHAR(255), ");
        create.append(KEY_LAST_NAME).append(" VARCHAR(255)");			 
        create.append(")");

        db.execSQL(create.toString());

        // create index
        db.execSQL("CREATE INDEX IF NOT EXISTS MediaAuthorsNDX1 ON "+ TABLE_MEDIA_AUTHORS + " (" + KEY_MEDIA_ID + " ASC)");

        // adding church of jesus christ as well
        ContentValues values = new ContentValues();
         
        values.put(KEY_MEDIA_ID, DBMedia.SCRIPTURES_ID_EN);
        values.put(KEY_LAST_NAME, "The Church of Jesus Christ of Latter-day Saints");

        db.insert(TABLE_MEDIA_AUTHORS, null, values);
    }
    
    /**
     * updates the table
     * Or deletes all the old items
     * @param db
     */
    public static void updateTable(SQLiteDatabase db) {
    	// Build query
        StringBuilder update = new StringBuilder();
        update.append("DROP TABLE IF EXISTS ");
        update.append(TABLE_MEDIA_AUTHORS);
        
        db.execSQL(update.toString());
        db.execSQL("DROP INDEX IF EXISTS MediaAuthorsNDX1");
        
        createTable(db);
    }

    /**
     * Sends the object data to the database
     * Checks for the id. If id is 0 then it is a new entry and gets inserted. Else it updates the entry in the db.
     *
     * @throws Exception on SQL fail
     */
    public synchronized void update() throws Exception {
    	
    	// get writable database
    	SQLiteDatabase writeDb = DBSQLiteHelper.getInstance().getWritableDatabase();
    	try {
	    	
    		writeDb.beginTransactionNonExclusive();
	    	
	    	ContentValues values = setValues();
	    	//insert of update if local id is not set to 0
	    	if (id==0) {
	            	id = (int) writeDb.insert(TABLE_MEDIA_AUTHORS, null, values);
	    	} else {
	    		writeDb.update(TABLE_MEDIA_AUTHORS, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
	    	}
	    	writeDb.setTransactionSuccessful();
    	
		} catch (Exception e) {
			e.printStackTrace();
			throw( e );
    	} finally {
			writeDb.endTransaction();
		}
    }
    

  /**
  * Find authors that match the given Media ID.
  *
  * @param mediaIdSearch The Id of the media to search for
  * @return A list of MediaAuthors items
  */
 public static List<DBMediaAuthors> findAuthorsByMediaId(int mediaIdSearch) {
	List<DBMediaAuthors> authorResults = new ArrayList<DBMediaAuthors>();
	Cursor cur = null;
	/* Query the database for the authors of this media */
	try {
		SQLiteDatabase authorsDB = DBSQLiteHelper.getInstance().getWritableDatabase();
		cur = authorsDB.query(TABLE_MEDIA_AUTHORS, COLUMNS, " " + KEY_MEDIA_ID + " = ?", new String[] { Integer.toString(mediaIdSearch) }, null, null, null, null);
		
		if (cur == null) {
			return authorResults;
		}
	
		if (cur.moveToFirst()) {
			do {
				DBMediaAuthors author = new DBMediaAuthors();
				author.getValues(cur);
				authorResults.add(author);
			} while (cur.moveToNext());
		}
	} catch (Exception e) {
			e.printStackTrace();
	} finally {
		if (cur!=null && !cur.isClosed()) {
			cur.close();
    	}
	}
	return authorResults;
 }
	
   /**
   * Find authors that match the given name.
   *
   * @param authorName The name part of the authors to search
   * @return A list of MediaAuthors items
   */
    public static List<DBMediaAuthors> findAuthorsByName(String authorName) {
    	List<DBMediaAuthors> authorResults = new ArrayList<DBMediaAuthors>();
   	
    	Cursor cur = null;
   	
    	/* Query the database for authors whose first or last name contains the given name */
   	try {
    		SQLiteDatabase authorsDB = DBSQLiteHelper.getInstance().getWritableDatabase();
    		cur = authorsDB.query(true, TABLE_MEDIA_AUTHORS, COLUMNS, " " + KEY_FIRST_NAME + " LIKE ? or " + KEY_LAST_NAME + " LIKE ? ", new String[] { "%"+authorName+"%", "%"+authorName+"%" }, KEY_FIRST_NAME + ", " + KEY_LAST_NAME, null, null, null);
    		
       		if (cur == null) {
       			return authorResults;
       		}
       	
       		if (cur.moveToFirst()) {
       			do {
       				DBMediaAuthors author = new DBMediaAuthors();
       				author.getValues(cur);
       				authorResults.add(author);
       			} while (cur.moveToNext());
       		}
    	} catch (Exception e) {
    			e.printStackTrace();
    	} finally{
    		if (cur!=null && !cur.isClosed()) {
    			cur.close();
        	}
    	}
   		return authorResults;
    }
    
	/**
	 * Create a new MediaAuthor from a JSON Object
	* @param jObj The author JSON Object
	* @param id The MediaId
	*/
	public static DBMediaAuthors newFromMediaAuthorJason(JSONObject jObj, int id) {		
		DBMediaAuthors author = new DBMediaAuthors();
		author.setFirstName(jObj.optString("first_name"));
		author.setLastName(jObj.optString("last_name"));
		author.setMediaId(id);
		return author;
	}

    /* ******************************************************
	** setters / getters
	** ******************************************************
	*/
	public int getId() {
		return id;
	}

    public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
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


    
    /* ******************************************************
	** Utility methods
	** ******************************************************
	*/
	
    /**
     *  Initiate member vars when adding a new media detail
     *  These vars will be set to default or null values
     */
	private void addNew() {
		
		id = 0;
		mediaId = 0;
		firstName = null;
		lastName = null;
	}
	
	/**
     * Set the ContentValues for this object.
     *
     * @return ContentValues
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        // First add media Id, this is always set
        values.put(KEY_MEDIA_ID, mediaId);
        
        // Now authors that can be null or not
        if (firstName==null) {
        	values.putNull(KEY_FIRST_NAME);
        } else {
        	values.put(KEY_FIRST_NAME, firstName);
        }

        if (lastName==null) {
        	values.putNull(KEY_LAST_NAME);
        } else {
        	values.put(KEY_LAST_NAME, lastName);
        }
        return values;
    }


	/**
     * Get the values from the cursor and set them to the object
     * @param cur must be a Cursor pulled from a query on this table
     */
    private void getValues(Cursor cur) {
    	 try {
            id = cur.getInt(cur.getColumnIndex(KEY_ID));
            mediaId = cur.getInt(cur.getColumnIndex(KEY_MEDIA_ID));
            firstName = cur.getString(cur.getColumnIndex(KEY_FIRST_NAME));
            lastName = cur.getString(cur.getColumnIndex(KEY_LAST_NAME));
	        } catch (Exception e) {
	            // values could not be read; only log the error
	        	e.printStackTrace();
	        }
    }
    
	 /**
     * returns a possible combination of author's first name and last name
     * @param authors
     */
    public static String getCommaSeparatedAuthors(List<DBMediaAuthors> authors) {
    	
    	StringBuffer authorSB = new StringBuffer();
    	List<String> addedNames = new ArrayList<String>();
    	
    	if (authors!=null && authors.size()>0) {
    		
    		Iterator<DBMediaAuthors> authorsIter = authors.iterator();
    	
    		while (authorsIter.hasNext()) {
    			
    			DBMediaAuthors author = authorsIter.next();    			
    			
    			StringBuffer authorNameStr = new StringBuffer();
    			
    			// setting first name
    			if (author.getFirstName()!=null && !author.getFirstName().equalsIgnoreCase("null")) authorNameStr.append(author.getFirstName());
    			else authorNameStr.append(" ");
    			authorNameStr.append(" ");
    			
    			// setting last name
    			if (author.getLastName()!=null && !author.getLastName().equalsIgnoreCase("null")) authorNameStr.append(author.getLastName());
    			else authorNameStr.append(" ");
    			
    			if (!addedNames.contains(authorNameStr.toString().toLowerCase())) {
    				addedNames.add(authorNameStr.toString().toLowerCase());
    				if (authorSB.toString().length()>0) authorSB.append(", ");
    				authorSB.append(authorNameStr);
    			}
    		}    		
    	}
    	return authorSB.toString().trim();
    }
    
    /**
     * Find MediaIDs by seaching Author FirstName and LastName
     * @param firstName
     * @param lastName
     */
    public static List<Integer> findMediaIDsByAuthorName(String firstName, String lastName) {
    	List<Integer> mediaResults = new ArrayList<Integer>();
   	
    	Cursor cur = null;
   	
    	/* Query the database for media ids of the author */
   	try {
    		SQLiteDatabase authorsDB = DBSQLiteHelper.getInstance().getWritableDatabase();
    		cur = authorsDB.query(true, TABLE_MEDIA_AUTHORS, COLUMNS, " " + KEY_FIRST_NAME + " = ? AND " + KEY_LAST_NAME + " = ? ", new String[] { firstName, lastName }, null, null, null, null);
    		
       		if (cur == null) {
       			return mediaResults;
       		}
       		
       		if (cur.moveToFirst()) {
       			
       			do {
       				DBMediaAuthors author = new DBMediaAuthors();
       				author.getValues(cur);
       				mediaResults.add(author.getMediaId());
       			} while (cur.moveToNext());
       		}
    	} catch (Exception e) {
    			e.printStackTrace();
    	} finally{
    		if (cur!=null && !cur.isClosed()) {
    			cur.close();
        	}
    	}
   		return mediaResults;
    }
    
    public static List<DBMediaAuthors> getAuthorsByMultipleWords(String[] keywords) {
    	List<DBMediaAuthors> authorsList = new ArrayList<DBMediaAuthors>();

		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
		
		// keywords are bound as arguments, not written into the SQL
		List<String> args = new ArrayList<String>();
		
		StringBuilder whereClause = new StringBuilder("SELECT distinct ");
		whereClause.append(allTableColumns());
		whereClause.append(" FROM ");
		whereClause.append(TABLE_MEDIA_AUTHORS);
		whereClause.append(" WHERE ");

		whereClause.append("(");
		whereClause.append(KEY_FIRST_NAME); whereClause.append(" LIKE ? OR "); args.add("%" + keywords[0] + "%");
		whereClause.append(KEY_LAST_NAME); whereClause.append(" LIKE ?"); args.add("%" + keywords[0] + "%");
		whereClause.append(")");
	
		for(int i=1;i<keywords.length;i++) {
			whereClause.append(" AND ");
			whereClause.append("(");
			whereClause.append(KEY_FIRST_NAME); whereClause.append(" LIKE ? OR "); args.add("%" + keywords[i] + "%");
			whereClause.append(KEY_LAST_NAME); whereClause.append(" LIKE ?"); args.add("%" + keywords[i] + "%");
			whereClause.append(")");
		}
		
		whereClause.append(";");
		
		Log.e("SQL Author", whereClause.toString());
		
		Cursor cur = null;		
		try {
			cur = db.rawQuery(whereClause.toString(), args.toArray(new String[args.size()]));				
			if(cur != null && cur.moveToFirst()) {
				do{
					DBMediaAuthors author = new DBMediaAuthors();
					author.getValues(cur);	
					authorsList.add(author);					
				}while(cur.moveToNext());
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return authorsList;
	}
    
    public static List<DBMediaAuthors> getAuthorsByAnyWord(String[] keywords) {
    	List<DBMediaAuthors> authorsList = new ArrayList<DBMediaAuthors>();

		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
		
		// keywords are bound as arguments, not written into the SQL
		List<String> args = new ArrayList<String>();
		
		StringBuilder whereClause = new StringBuilder("SELECT distinct ");
		whereClause.append(allTableColumns());
		whereClause.append(" FROM ");
		whereClause.append(TABLE_MEDIA_AUTHORS);
		whereClause.append(" WHERE ");

		whereClause.append(KEY_FIRST_NAME); whereClause.append(" LIKE ?"); args.add("%" + keywords[0] + "%");
		whereClause.append(" OR ");
		whereClause.append(KEY_LAST_NAME); whereClause.append(" LIKE ?"); args.add("%" + keywords[0] + "%");
		
		for(int i=1;i<keywords.length;i++) {
			whereClause.append(" OR ");
			whereClause.append(KEY_FIRST_NAME); whereClause.append(" LIKE ?"); args.add("%" + keywords[i] + "%");
			whereClause.append(" OR ");
			whereClause.append(KEY_LAST_NAME); whereClause.append(" LIKE ?"); args.add("%" + keywords[i] + "%");
		}
		whereClause.append(";");
		
		Log.e("SQL Author", whereClause.toString());
		
		Cursor cur = null;		
		try {
			cur = db.rawQuery(whereClause.toString(), args.toArray(new String[args.size()]));				
			if(cur != null && cur.moveToFirst()) {
				do{
					DBMediaAuthors author = new DBMediaAuthors();
					author.getValues(cur);	
					authorsList.add(author);					
				}while(cur.moveToNext());
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (cur!=null) {
				cur.close();
			}
		}
		return authorsList;
	}    
    
    public static String getTableName(){
        return TABLE_MEDIA_AUTHORS;
    }

}
