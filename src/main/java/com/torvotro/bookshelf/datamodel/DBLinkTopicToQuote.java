/*
 * Stores rows that link a topic id to a quote id in a SQLite table, using the shared database from
 * DBSQLiteHelper. Each instance holds one row's values, and the static helpers query or write the
 * table. A new instance starts with id 0, so update() inserts it and keeps the generated row id,
 * and later calls update that same row. Reads build one instance per cursor row through getValues.
 * getQuoteTopicsByQuoteId turns each link into the topic that DBQuoteTopic finds for its topic id.
 * updateTable drops the table and its indexes, then rebuilds them through createTable.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping helper to link topics and quotes
 *
 */
public class DBLinkTopicToQuote {
	
	/* **************************************************
	** Definitions of member variables
	** **************************************************
	*/
	
    // Table name
    private static final String TABLE_LINK_TOPIC_TO_QUOTE = "linkTopicToQuote";

    // Table column keys
    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_ID = "topicId";
    private static final String KEY_QUOTE_ID = "quoteId";

    // Database columns
    private static final String[] COLUMNS = new String[] {
        KEY_ID,
        KEY_QUOTE_ID,
        KEY_TOPIC_ID
    };

    // member variables for this table
    private int id; 
    private int quoteId; 
    private int topicId; 
      
    /* ******************************************************
	** constructor(s)
	** ******************************************************
	*/
	public DBLinkTopicToQuote() {
		// Zeroing here makes a fresh object count as unsaved, because update() chooses insert over
		// update only when id is 0.
		addNew();
	}
	
	
    /* ******************************************************
	** SQLite Table Helper methods
	** ******************************************************
	*/

	/**
     * Creates the data table
     * @param db the SQLiteDatabase
     */
    public static void createTable(SQLiteDatabase db) {

        // Build query
        StringBuilder create = new StringBuilder();
        create.append("CREATE TABLE ");
        create.append(TABLE_LINK_TOPIC_TO_QUOTE);
        create.append(" (");
        // With AUTOINCREMENT, SQLite hands out row ids starting at 1 and does not reuse them, so
        // the id value 0 never names a stored row.
        create.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, "); // local db primary id 
        create.append(KEY_QUOTE_ID).append(" INTEGER, ");
        create.append(KEY_TOPIC_ID).append(" INTEGER");
        create.append(")");

        // The plain CREATE TABLE has no IF NOT EXISTS, so this call throws on a database that
        // already has the table; rebuilding goes through updateTable instead.
        db.execSQL(create.toString());

        
        // create index(es)
        // for quoteTopicsLink

        db.execSQL("CREATE INDEX IF NOT EXISTS QuoteTopicsLink_ndx1_idx ON " +
    		 TABLE_LINK_TOPIC_TO_QUOTE + " (" + KEY_TOPIC_ID + " ASC)");

        // There is one index per lookup column, matching the queries below that filter by topic id
        // or by quote id.
        db.execSQL("CREATE INDEX IF NOT EXISTS QuoteTopicsLink_ndx2_idx ON " +
       		 TABLE_LINK_TOPIC_TO_QUOTE + " (" + KEY_QUOTE_ID + " ASC)");


    }

    /**
     * Drops a table and calls upon update create table
     *
     * @param db 
     */
    public static void updateTable (SQLiteDatabase db) {

        // Build query
        StringBuilder update = new StringBuilder();
        update.append("DROP TABLE IF EXISTS ");
        update.append(TABLE_LINK_TOPIC_TO_QUOTE);
        
        db.execSQL(update.toString());
        db.execSQL("DROP INDEX IF EXISTS QuoteTopicsLink_ndx1_idx");
        db.execSQL("DROP INDEX IF EXISTS QuoteTopicsLink_ndx2_idx");
        
        // The rebuild starts from an empty table, so every existing link is lost.
        createTable(db);
    }


    
    /**
     * Saves this object's topic and quote ids, inside a transaction, by inserting when id is 0 and
     * otherwise updating the row with this id.
     */
    public synchronized void update() throws Exception {
    	
    	// get writable database
    	SQLiteDatabase writeDb = DBSQLiteHelper.getInstance().getWritableDatabase();
    	try {
	    	
    		writeDb.beginTransactionNonExclusive();
                    	
            ContentValues values = setValues();
            // insert or update if local id is not set to 0
            if (id == 0) {
            	// The id returned by the insert is stored in this object, so a second update()
            	// call changes this row instead of adding a duplicate.
            	id = (int) writeDb.insert(TABLE_LINK_TOPIC_TO_QUOTE, null, values);
            } else {
            	writeDb.update(TABLE_LINK_TOPIC_TO_QUOTE, values, " " + KEY_ID + " = ?", new String[] {String.valueOf(id)});
            }            
            writeDb.setTransactionSuccessful(); 
            
    	} catch (Exception e) {
    		e.printStackTrace();
    		// The exception is rethrown after logging so the caller sees the failure; because
    		// setTransactionSuccessful was skipped, endTransaction in the finally block rolls the
    		// write back.
    		throw( e );
    	} finally {
			writeDb.endTransaction();
		}
    }

    /**
     * Writes through the caller's database, so the caller controls any transaction; the returned
     * row id is discarded and the link's own id is not updated.
     */
    public static void insertLink(DBLinkTopicToQuote link, SQLiteDatabase writeDb) {
    	
    	ContentValues values = link.setValues();
    	writeDb.insert(TABLE_LINK_TOPIC_TO_QUOTE, null, values);         
    }

    
    /**
     * Returns null when the cursor is null, no row matches, or an exception is thrown before any
     * row is read; when several rows match, each loop pass replaces link, so the last row wins.
     */
    public static DBLinkTopicToQuote findLinkByTopicAndQuoteID(int topicId, int quoteId) {
    	
    	SQLiteCursor cur = null;
    	DBLinkTopicToQuote link = null;
    	try {
    		// Build selection
    		String selection = KEY_TOPIC_ID + " = " + topicId + " AND " + KEY_QUOTE_ID + " = '" + quoteId + "'";
    		SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
    		cur = (SQLiteCursor) db.query(TABLE_LINK_TOPIC_TO_QUOTE, COLUMNS, selection, null, null, null, KEY_TOPIC_ID);
    		if (cur == null) return null;
    		
    		if (cur.getCount() == 0) return null;
    		
    		// check if records were returned.
    		// if more than 1 record is returned, the last one is kept.
    		if (cur.moveToFirst()) {
    			do {
    				link = new DBLinkTopicToQuote();
    				link.getValues(cur);
    			} while (cur.moveToNext());
    		}	    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (cur!=null && !cur.isClosed()) {
    			cur.close();
	    	}
    	}
    	return link;
    }
    
    /**
     * Always returns a list, which is empty when there are no matches or the query fails; rows are
     * ordered by topic id.
     */
    public static List<DBLinkTopicToQuote> getLinksTopicsById(int topicId) {
    	List<DBLinkTopicToQuote> links = new ArrayList<DBLinkTopicToQuote>();
    	SQLiteCursor cur = null;
    	try {
    		cur = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_TOPIC_TO_QUOTE, COLUMNS, " " + KEY_TOPIC_ID + " = ?", new String[] {String.valueOf(topicId)}, null, null, KEY_TOPIC_ID, null);
    		if (cur == null) return links;
    		
    		if (cur.getCount() == 0) return links;
    				    		
    		// check if records were returned.
    		if (cur.moveToFirst()) {
    			do {
    				DBLinkTopicToQuote mQuote = new DBLinkTopicToQuote();
    				mQuote.getValues(cur);
    				links.add(mQuote);
    			} while (cur.moveToNext());
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (cur!=null && !cur.isClosed()) {
    			cur.close();
	    	}
    	}
    	return links;
    }
    
    /**
     * Returns null when the cursor is null or has no rows. If an exception is thrown, it returns
     * whatever was collected so far. It adds one entry per link row, so a topic linked twice to
     * the same quote appears twice.
     */
    public static List<DBQuoteTopic> getQuoteTopicsByQuoteId(int quoteId) {
    	List<DBQuoteTopic> topics = new ArrayList<DBQuoteTopic>();
    	SQLiteCursor cur = null;
    	try {
    		cur = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_LINK_TOPIC_TO_QUOTE, COLUMNS, " " + KEY_QUOTE_ID + " = ?", new String[] {String.valueOf(quoteId)}, null, null, KEY_QUOTE_ID, null);
    		if (cur == null) return null;
    		
    		if (cur.getCount() == 0) return null;
    				    		
    		// check if records were returned.
    		if (cur.moveToFirst()) {
    			do {
    				DBLinkTopicToQuote mQuote = new DBLinkTopicToQuote();
    				mQuote.getValues(cur);
    				// Each link row causes a separate topic lookup through DBQuoteTopic.
    				topics.add(DBQuoteTopic.findTopicByPrimaryId(mQuote.getTopicId()));
    			} while (cur.moveToNext());
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (cur!=null && !cur.isClosed()) {
    			cur.close();
    		}	
    	}
    	return topics;
    }
    
    /**
     * Drop All Topic from linkTopicToQuote by quoteId
     * @param quoteId
     */
    public static void removeTopicsForQuote(int quoteId) {  
    	//delete
    	try {
    		// Deletes every link for the quote in one statement; any failure is only logged, so
    		// callers cannot tell whether the delete happened.
    		SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
    		db.delete(TABLE_LINK_TOPIC_TO_QUOTE, " " + KEY_QUOTE_ID + " = ? ", new String[] {String.valueOf(quoteId)});
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /* ******************************************************
	** setters / getters
	** ******************************************************
	*/
	public int getId() {
		return id;
	}
	
    public int getQuoteId() {
		return quoteId;
	}

	public void setQuoteId(int quoteId) {
		this.quoteId = quoteId;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

    
    
    /* ******************************************************
	** Utility methods
	** ******************************************************
	*/
	
    /**
     *  Initiate member vars when adding a new link.
     */
	private void addNew() {
		
		id = 0;
		quoteId = 0;
		topicId = 0;
	}
	
	/**
     * Set the ContentValues for this object.
     *
     * @return ContentValues
     */
    private ContentValues setValues() {

        ContentValues values = new ContentValues();        
        // The id is left out, so an insert gets a generated key and an update never changes the
        // row's key.
        values.put(KEY_TOPIC_ID, topicId);
        values.put(KEY_QUOTE_ID, quoteId);

        return values;
    }
    
    /**
     * Get the values from the cursor and set them to the object
     * @param cur must be a SQLiteCursor pulled from a query on this table
     */
    private void getValues(SQLiteCursor cur) {
    	
    	 try {
            // The fields are read in order; if a read throws, the error is only logged, so fields
            // read earlier keep their new values and the later ones keep their old values.
            id = cur.getInt(cur.getColumnIndex(KEY_ID));
            topicId = cur.getInt(cur.getColumnIndex(KEY_TOPIC_ID));
            quoteId = cur.getInt(cur.getColumnIndex(KEY_QUOTE_ID));
                                           
	        } catch (Exception e) {
	            // values could not be read; only log the error
	        	e.printStackTrace();
	        }
    }
    
    public static String getTableName(){
        return TABLE_LINK_TOPIC_TO_QUOTE;
    }
    
}
