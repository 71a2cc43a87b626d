/*
 * Maps rows of the SQLite "tocitem" table to and from table-of-contents entries, each tied to a
 * book and linked to its parent entry by id. Instance fields mirror one row: setValues turns them
 * into ContentValues for insert or update, and getValues fills them back from a cursor. Static
 * finders open a cursor through DBSQLiteHelper, copy the first or every row into new DBTOCItem
 * objects, and close the cursor in finally. A zero id marks an unsaved item, so a new item must go
 * through update() before its id can serve as another item's parentID. Schema setup and rebuild
 * run through createTable and updateTable.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TOC Items table.
 */
public class DBTOCItem
{
    /** Table Name. */
    private static final String TABLE_NAME = "tocitem";
    /** The Constant KEY_ID for an [Integer] Primary key ID. */
    private static final String KEY_ID = "id";
    /** The Constant KEY_CONTENT for a [String] url to the partial html content. */
    private static final String KEY_CONTENT = "contentVal";
    /** The Constant KEY_LABEL [String] for this tocItem. */
    private static final String KEY_LABEL = "labelVal";
    /** Book ID. */
    private static final String KEY_BOOKID = "bookID";
    /** parent ID. */
    private static final String KEY_PARENTID = "parentID";
    
    /**
     * Position of an item among siblings of the same parent; the sibling queries sort on it to
     * keep reading order.
     */
    private static final String KEY_OFFSET = "tocoffset";
    
    /**
     * Projection for every finder; getValues looks up each of these names by column index, so a
     * column it reads must also be listed here.
     */
    private static final String[] COLUMNS = { KEY_ID, KEY_CONTENT, KEY_LABEL, KEY_BOOKID, KEY_PARENTID, KEY_OFFSET };
    
    /** Primary key ID. */
    private int id;
    /** [String] url to the partial html content for this TOC item. */
    private String content;
    /** The label for this item. */
    private String label;
    /** Book ID. */
    private int bookID;
    
    /** Parent ID. */
    private int parentID;
    
    /** offset. */
    private int offset;

    
    /**
     * Creates the table for TOC Items.
     * @param pDb
     *            the db
     */
    public static void createTable(final SQLiteDatabase pDb)
    {

        // SQL errors are printed and swallowed, so callers continue even if the table or an index
        // could not be created.
        try
        {
            // Create the TOC items table.
            pDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CONTENT + " TEXT NOT NULL, " + KEY_LABEL + " TEXT NOT NULL, "
                + KEY_BOOKID + " INTEGER NOT NULL, " + KEY_PARENTID + " INTEGER, " + KEY_OFFSET + " INTEGER" + ")");
            
            // The three indexes match the lookups below: book plus content, book plus label, and
            // book plus parent plus offset for ordered child lists.
            pDb.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX1 ON " + TABLE_NAME + " (" + KEY_BOOKID + ", " + KEY_CONTENT +")");
            pDb.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX2 ON " + TABLE_NAME + " (" + KEY_BOOKID + ", " + KEY_LABEL +")");
            pDb.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX3 ON " + TABLE_NAME + " (" + KEY_BOOKID + ", " + KEY_PARENTID +", " + KEY_OFFSET +")");

        } catch (SQLiteException sqe)
        {
            // The exception is not rethrown, so a failed create is visible only in the log.
            sqe.printStackTrace();
        }

    }

    
    /** @return Table Name. */
    public static String getTableName() {
    	return TABLE_NAME;
    }

    /**
     * Drop the exiting table, index and recreate.
     * 
     * @param pDb
     *            the db
     */
    public static void updateTable(final SQLiteDatabase pDb)
    {
        // Dropping the table discards every stored TOC row before the schema is rebuilt; IF EXISTS
        // keeps each drop from failing when the object is absent.
        pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        pDb.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX1");
        pDb.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX2");
        pDb.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX3");
        // Recreates the table and all three indexes with the current column set.
        createTable(pDb);
    }

    /**
     * Instantiates a new table of contents item.
     */
    public DBTOCItem()
    {
    	// Starts in the unsaved state (id 0), so the first update() inserts rather than updates.
    	addNew();
    }

    /**
     * @return the id
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param pId
     *            the id to set
     */
    public void setId(final int pId)
    {
        // A non-zero id sends update() down the UPDATE path against that row instead of inserting.
        id = pId;
    }

    /**
     * @return the contentVal
     */
    public String getContent()
    {
        return content;
    }

    /**
     * @param pContent
     *            the contentVal to set
     */
    public void setContent(final String pContent)
    {
        content = pContent;
    }

    /**
     * @return the labelVal
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @param pLabel
     *            the labelVal to set
     */
    public void setLabel(final String pLabel)
    {
        label = pLabel;
    }

    /**
     * @return the bookID
     */
    public int getBookID()
    {
        return bookID;
    }

    /**
     * @param pBookID
     *            the bookID to set
     */
    public void setBookID(final int pBookID)
    {
        bookID = pBookID;
    }

    /**
     * @return the parentID
     */
    public int getParentID()
    {
        return parentID;
    }

    /**
     * @param pParentID
     *            the parentID to set
     */
    public void setParentID(final int pParentID)
    {
        parentID = pParentID;
    }

    /**
     * @return the offset
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * @param pOffset
     *            the offset to set
     */
    public void setOffset(final int pOffset)
    {
        offset = pOffset;
    }

    /**
     * Set Database values.
     * @return the content values
     */
    private ContentValues setValues()
    {
        // The id is never put into the values, so inserts get an autoincrement key and updates
        // leave the key unchanged.
        final ContentValues values = new ContentValues();

        // Content and label columns are NOT NULL, so a null field is written as an empty string to
        // keep the insert from failing.
        if (content == null)
        {
            values.put(KEY_CONTENT, "");
        } else
        {
            values.put(KEY_CONTENT, content);
        }

        if (label == null)
        {
            values.put(KEY_LABEL, "");
        } else
        {
            values.put(KEY_LABEL, label);
        }

        // The int fields are always written, so an item with no parent is stored with parentID 0
        // rather than NULL.
        values.put(KEY_BOOKID, bookID);

        values.put(KEY_PARENTID, parentID);

        values.put(KEY_OFFSET, offset);

        return values;
    }

    /**
     * Get the data and load in the member fields of the class.
     * @param pCur
     *            the cur
     */
    private void getValues(final Cursor pCur)
    {
        // Columns are read by name, so the order of COLUMNS does not matter here, but every name
        // must be present in the cursor.
        try
        {
            id = pCur.getInt(pCur.getColumnIndex(KEY_ID));
            
            content = pCur.getString(pCur.getColumnIndex(KEY_CONTENT));
            
            label = pCur.getString(pCur.getColumnIndex(KEY_LABEL));
            
            bookID = pCur.getInt(pCur.getColumnIndex(KEY_BOOKID));

            parentID = pCur.getInt(pCur.getColumnIndex(KEY_PARENTID));

            offset = pCur.getInt(pCur.getColumnIndex(KEY_OFFSET));            
        } catch (Exception e)
        {
            // A failure partway leaves fields already read with the new row's values and the rest
            // unchanged; the error is only logged.
            e.printStackTrace();
        }
    }
    
    /**
     * Resets every field to the unsaved state; calling update() afterwards inserts a fresh row and
     * replaces id with the new key.
     */
    public void addNew()
    {
        id = 0;
        content = null;
        label = null;
        
        bookID = 0;
        parentID = 0;

        offset = 0;
    }

    /**
     * Execute a sql update or insert on the database
     * @throws SQLiteException
     */
    public void update() throws SQLiteException
    {
        try
        {
            // Each save fetches the writable database from the shared helper rather than holding a
            // reference.
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();

            final ContentValues values = setValues();

            // Id 0 is the marker for a row not yet in the table.
            if (id == 0)
            {
                // insertOrThrow returns the new rowid as a long; it is narrowed to int and stored
                // so later update() calls modify this same row.
                id = (int) db.insertOrThrow(TABLE_NAME, null, values);
            } else
            {
                // update
                db.update(TABLE_NAME, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
            }
        } catch (SQLiteException pSqe) 
        {
            pSqe.printStackTrace();
            // The error is logged and then rethrown, so callers of update() see the failure,
            // unlike the finders.
            throw pSqe;
        }
    }
    
    /**
     * Counts rows in the same book whose parentID equals this item's id, i.e. its direct children;
     * returns 0 on no result or any exception.
     */
    public int childCount() 
    {
        int count = 0;

        SQLiteCursor cur = null;
        // The single aggregate column is read back by position 0 below.
        final String[] strArray = new String[] {"count(*) as count"};
        try {
                final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
                cur = (SQLiteCursor) db.query(TABLE_NAME, strArray,	" " + KEY_BOOKID + " = ? AND " + KEY_PARENTID + " = ? ", 
                                        new String[] { Integer.toString(bookID), Integer.toString(id) }, null, null, KEY_BOOKID + ", " + KEY_PARENTID +", " + KEY_OFFSET + " ", null);

                if (cur != null)
                {
                    // An aggregate query yields one row, so the first row holds the count.
                    if (cur.getCount() > 0)
                    {
                        cur.moveToFirst(); 
                        count = cur.getInt(0);

                    }
                }
        } catch (Exception lException)
        {
            lException.printStackTrace();
        } finally
        {
            // close cursor
            if (cur != null)
            {
                // The cursor is closed on every path, including after an exception.
                if (!cur.isClosed()) 
                {
                        cur.close();
                }
            }
        }
        return count;

    }
    
    /**
     * Find a TOC Item by ID.
     * @param pID
     *            the id to search
     * @return loaded data
     */
    public static DBTOCItem findById(final int pID)
    {
        // Returns a fully loaded item for the given primary key, or null when no row matches or
        // the query fails.
        SQLiteCursor cur = null;
        DBTOCItem tocItem = new DBTOCItem();
        try
        {
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Pick up an existing TOC item record                              
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_ID + " = ?", 
                                               new String[] { String.valueOf(pID) }, null, null, KEY_ID, null);

            // Both early returns still pass through finally, so the cursor is closed.
            if (cur == null)
                return null;
            
            if (cur.getCount() == 0)
                return null;
            
            // Only the first row is read; the key is unique, so at most one row matches.
            cur.moveToFirst();

            // Pick up TOC Item data and put into data object
            tocItem.getValues(cur);

        } catch (Exception lException)
        {
            lException.printStackTrace();
            return null;
        } finally
        {
            // close cursor
            if (cur != null)
            {
                if (!cur.isClosed()) 
                {
                    cur.close();
                }
            }
        }

        return tocItem;
    }

    /**
     * Looks up the item in a book whose content value equals the given string exactly; if several
     * match, the first by content order is returned, and null when none match or the query fails.
     */
    public static DBTOCItem findTOCItemByContentInBook(int bookID, String content)
    {
        SQLiteCursor cur = null;
        DBTOCItem tocItem = new DBTOCItem();
        try
        {
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            
            // Pick up an existing data                              
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ? AND " + KEY_CONTENT + " = ?",
                        new String[] { String.valueOf(bookID), content }, null, null, KEY_BOOKID + ", " + KEY_CONTENT, null);

            if (cur == null) {
                return null;
            }

            // Zero rows means the content string is not in this book's TOC.
            if (cur.getCount() == 0) {
                return null;
            }

            cur.moveToFirst();
            // put in data object
            tocItem.getValues(cur);

        } catch (Exception lException) {
            lException.printStackTrace();
            return null;
        } finally {
            // close cursor
            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return tocItem;
    }
    
    /**
     * Same as the content lookup but matches on label; matches are still ordered by content, so
     * with duplicate labels the one with the smallest content value wins.
     */
    public static DBTOCItem findTOCItemByLabelInBook(int bookID, String label)
    {
        SQLiteCursor cur = null;
        DBTOCItem tocItem = new DBTOCItem();
        try
        {
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            
            // Pick up an existing data                              
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ? AND " + KEY_LABEL + " = ?",
                        new String[] { String.valueOf(bookID), label }, null, null, KEY_BOOKID + ", " + KEY_CONTENT, null);

            if (cur == null) {
                return null;
            }

            if (cur.getCount() == 0) {
                return null;
            }

            cur.moveToFirst();
            // put in data object
            tocItem.getValues(cur);

        } catch (Exception lException) {
            lException.printStackTrace();
            return null;
        } finally {
            // close cursor
            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return tocItem;
    }

    public static DBTOCItem findTOCItemsForDocumentWithoutContentVal(int bookID)
    {
        SQLiteCursor cur = null;
        DBTOCItem tocItem = new DBTOCItem();
        try
        {
            // Returns at most one item (limit "1") of the book that has non-null content and a
            // parentID above 0, the first by content order; null when none match.
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            
            // Pick up an existing data                              
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ? AND " + KEY_CONTENT + " is not NULL" + " AND " + KEY_PARENTID + " > 0 ",
                        new String[] { String.valueOf(bookID) }, null, null, KEY_BOOKID + ", " + KEY_CONTENT + " ", "1");

            if (cur == null) {
                return null;
            }

            if (cur.getCount() == 0) {
                return null;
            }

            cur.moveToFirst();
            // put in data object
            tocItem.getValues(cur);

        } catch (Exception lException) {
            lException.printStackTrace();
            return null;
        } finally {
            // close cursor
            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return tocItem;
    }

    /**
     * Returns every item of the book with non-null content, ordered by content; the result is an
     * empty list, never null, when nothing matches or the query fails.
     */
    public static List<DBTOCItem> findAllTocItemsForBook(int bookID) {
        List<DBTOCItem> list = new ArrayList<DBTOCItem>();

        SQLiteCursor cur = null;
        try {
            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // Pick up all items for the current BookID                            
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ? AND " + KEY_CONTENT + " is not NULL ",
                    new String[] { String.valueOf(bookID) }, null, null, KEY_BOOKID + ", " + KEY_CONTENT + " ", null);

            // An empty list is returned here instead of null so callers can iterate without a null
            // check.
            if (cur == null) {
                return list;
            }

            if (cur.getCount() == 0) {
                return list;
            }

            // Each row becomes a separate DBTOCItem so list entries do not share state.
            if (cur.moveToFirst()) {
                do {
                    DBTOCItem tocItem = new DBTOCItem();

                    // put in data object
                    tocItem.getValues(cur);

                    list.add(tocItem);

                } while (cur.moveToNext());
            }

        } catch (Exception lException) {
            lException.printStackTrace();
            return list;
        } finally {
            // close cursor
            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return list;
    }
    
    
    /**
     * Builds the ancestor chain of an item, root first, by following parentID through findById.
     * Example: item 7 with parent 3, whose parent is 0: the list grows [7], then [3, 7], and the
     * lookup of id 0 finds no row, ending the walk. Returns null if the starting id is not found.
     */
    public static List<DBTOCItem> findTocItemFullPathAsList(int pTocItemID)
    {
        List<DBTOCItem> items = null;
        DBTOCItem item = DBTOCItem.findById(pTocItemID);
        if(item != null) {
            items = new ArrayList<DBTOCItem>();
            
            do {
                if(item != null) {
                    // Inserting at index 0 puts each parent ahead of its child, giving
                    // root-to-leaf order.
                    items.add(0,item);
                    // A parentID with no matching row (such as 0 for a top-level item, since
                    // autoincrement keys start above 0) makes findById return null and ends the
                    // loop.
                    item = DBTOCItem.findById(item.getParentID());
                }
            } while ( item != null);
        }
        return items;

    }

    /**
     * Picks the TOC item to show for a document in a book, trying three sources in order and
     * returning the first that yields an item, or null when all fail.
     */
    public static DBTOCItem findTOCItemForDocument(int bookID, String document_url)
    {

        // does tocItem exist
        DBTOCItem item = DBTOCItem.findTOCItemByContentInBook(bookID, document_url);
        // The match is reloaded by its id, returning a separate object for the same row.
        if (item != null) {
            return findById(item.getId());
        }

        // get first tocItem for this book
        List<DBTOCItem> toc = DBTOCItem.findTocItemsForRoot(bookID);
        // Fallback: the first item with a parent, ordered by parentID then offset.
        if (toc != null && toc.size() > 0)
            return toc.get(0);

        // Last fallback: a single item with non-null content and a parent.
        DBTOCItem dbTocItem = DBTOCItem.findTOCItemsForDocumentWithoutContentVal(bookID);
        if (dbTocItem != null)
            return dbTocItem;

        return null;

    }

    
    /**
     * Joins the labels of a path, root first, with "|" between them; null entries and null labels
     * are skipped. Example: labels "Part 1" and "Ch 2" build "Part 1|Ch 2|", and trimming at the
     * last "|" gives "Part 1|Ch 2". A null list returns null.
     */
    public static String findTocItemFullPathAsString(List<DBTOCItem> tocItemsFullPath) {
        if(tocItemsFullPath != null && tocItemsFullPath != null) {
            String fullPath = "";
            for(int i=0;i < tocItemsFullPath.size(); i++) {
                if(tocItemsFullPath.get(i) != null && tocItemsFullPath.get(i).getLabel() != null) {
                    // Every kept label is followed by "|", so the final character is always a
                    // delimiter once any label was added.
                    fullPath += tocItemsFullPath.get(i).getLabel() + "|";
                }
            }
            if(fullPath != null) {
                // Without any label there is no delimiter, and the accumulated string is returned
                // unchanged.
                int lastDelimiter = fullPath.lastIndexOf("|");
                if(lastDelimiter > -1) {
                    return fullPath.substring(0, fullPath.lastIndexOf("|"));
                } else {
                    return fullPath;
                }
            } else {
                return null;
            }
        }
        return null;
    }
    
    /** Recently selected TOC item per book: key = book id and value = the TOC item. */
    public static Map<Integer, DBTOCItem> recentUserSelectedTocItemPerBook = new HashMap<Integer, DBTOCItem>();
  
    /**
     * Deletes all TOC rows of the given book in one statement, returning 0 if it throws.
     */
    public static int deleteTOCItemsForCurrentBook(int pBookID) {
        Cursor cur = null;
        int deleteResult = 0;
        try {

            final SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            final String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_BOOKID + " = ?";
            final String[] args = {String.valueOf(pBookID)};
            // The DELETE is issued through rawQuery with the book id as its only bound argument;
            // the value returned is whatever the resulting cursor yields, or 0 when it has no
            // rows.
            cur = db.rawQuery(sql, args);
            if( cur.getCount() > 0 && cur.getColumnCount() > 0) {
                deleteResult = cur.getInt(0); 
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            // close cursor
            if (cur != null)
            {
                if (!cur.isClosed()) 
                {
                    cur.close();
                }
            }
        }
        
        return deleteResult;
    }
    
   
    /**
     * Returns all items of the book whose parentID is above 0, ordered by parentID then offset, so
     * siblings stay together in reading order. Returns an empty list when none match, and null
     * when the cursor is null or the query throws.
     */
    public static List<DBTOCItem> findTocItemsForRoot(int bookID)
    {
        List<DBTOCItem> list = new ArrayList<DBTOCItem>();

        SQLiteCursor cur = null;

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        try {
            // The query and row copy run inside a non-exclusive transaction that the finally block
            // ends.
            db.beginTransactionNonExclusive();
            // Pick up all items for the current BookID that have a parent
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ? AND " + KEY_PARENTID + " > 0",
                    new String[] { String.valueOf(bookID) }, null, null, KEY_BOOKID + ", " + KEY_PARENTID +", " + KEY_OFFSET, null);
            // Marking success before endTransaction makes the end a commit rather than a rollback.
            db.setTransactionSuccessful();

            // This early return still runs finally, which ends the transaction and closes any
            // cursor.
            if (cur == null)
            {
                return null;
            }

            if (cur.moveToFirst()) {
                do {
                    DBTOCItem tocItem = new DBTOCItem();

                    // put in data object
                    tocItem.getValues(cur);

                    list.add(tocItem);

                } while (cur.moveToNext());
            }


        } catch (Exception lException) {
            lException.printStackTrace();
            return null;
        } finally {
            // endTransaction runs on every path so the transaction begun above is never left open
            // on this connection.
            db.endTransaction();
            // close cursor
            if (cur != null)
            {
                if (!cur.isClosed())
                {
                    cur.close();
                }
            }

        }

        return list;
    }
    
    
    /**
     * Lists the direct children of parentID in one book, ordered by offset; passing 0 lists items
     * stored without a parent. Returns an empty list when none exist and null on failure.
     */
    public static List<DBTOCItem> tocItemsForBookParent(int bookID, int parentID)
    {
        List<DBTOCItem> list = new ArrayList<DBTOCItem>();

        SQLiteCursor cur = null;

        SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

        try {
            // Same transaction pattern as findTocItemsForRoot: begun here, marked successful after
            // the query, and ended in finally.
            db.beginTransactionNonExclusive();
            // Pick up all items for the current BookID that have current ParentID
            cur = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, " " + KEY_BOOKID + " = ? AND " + KEY_PARENTID + " = ?",
                new String[] { String.valueOf(bookID), String.valueOf(parentID) }, null, null, KEY_BOOKID + ", " + KEY_PARENTID + ", " + KEY_OFFSET, null);

            db.setTransactionSuccessful();

            // A null cursor gives null rather than an empty list, so callers must handle both.
            if (cur == null) {
                return null;
            }

            if (cur.moveToFirst()) {
                do {
                    DBTOCItem tocItem = new DBTOCItem();

                    // put in data object
                    tocItem.getValues(cur);

                    list.add(tocItem);

                } while (cur.moveToNext());
            }

        } catch (Exception lException) {
            lException.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
            // close cursor
            if (cur != null)
            {
                if (!cur.isClosed())
                {
                    cur.close();
                }
            }
        }

        return list;
    }
    
}
