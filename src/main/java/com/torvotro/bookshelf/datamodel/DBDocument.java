/*
 * Maps rows of the SQLite documents table to mutable objects: each instance holds one row's
 * columns, setValues and getValues convert between the fields and ContentValues or a Cursor, and
 * update inserts or rewrites the row keyed by id. The static finders query one book's rows by id,
 * href, offset or identifier. Each fills a fresh instance from the first matching row and returns
 * null when nothing matches or the query fails. createTable builds the table and five indexes that
 * all lead with bookID, and updateTable rebuilds them from empty. The blr helpers split
 * pipe-separated strings whose first field is a book id, and swap the second field between an href
 * and a document identifier.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jsoup.helper.StringUtil;

public class DBDocument {
	
	/**
	 * Row key; 0 marks an object that has not been inserted yet, which update relies on to choose
	 * insert over update.
	 */
	private int        id;
	private String     href;
	private int        bookID;
	private String     mediaType;
	/**
	 * Position of the document within its book, stored in the docOffset column and used by
	 * findDocumentsForBook to order a book's documents.
	 */
	private int        offset;
	private String     identifier;
	/**
	 * Written through ContentValues as a boolean and read back as true for any stored integer
	 * above 0.
	 */
	private boolean    readOnly;
	private String     reference;
	private String     footnoteHref;
	private String     footnoteIdentifier;

	private final static String KEY_ID                 =  "id";
	private final static String KEY_HREF               =  "href";
	private final static String KEY_IDENTIFIER         =  "identifier";
	private final static String KEY_MEDIATYPE          =  "mediaType";
	private final static String KEY_OFFSET             =  "docOffset";
	private final static String KEY_READONLY           =  "readOnly";
	private final static String KEY_BOOKID             =  "bookID";
	private final static String KEY_REFERENCE          =  "reference";
	private final static String KEY_FOOTNOTEHREF       =  "footnoteHref";
	private final static String KEY_FOOTNOTEIDENTIFIER =  "footnoteIdentifier";
	
	private static final String TABLE_NAME = "documents";
	/**
	 * Column list passed to every finder query; getValues looks columns up by name, so the order
	 * here does not matter.
	 */
	private static final String COLUMNS[] = {
		KEY_ID,
		KEY_HREF,
		KEY_IDENTIFIER,
		KEY_MEDIATYPE,
		KEY_OFFSET,
		KEY_READONLY,
		KEY_BOOKID,
		KEY_REFERENCE,
		KEY_FOOTNOTEHREF,
		KEY_FOOTNOTEIDENTIFIER
	};

	/**
	 * Exceptions from any statement are printed and not rethrown, so callers cannot tell whether
	 * the table or indexes exist afterwards. The NOT NULL columns mean an insert with a null href
	 * or identifier fails inside update.
	 */
	public static void createTable(SQLiteDatabase db){
		try{
			db.execSQL(
				"CREATE TABLE IF NOT EXISTS documents " +
					"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"href TEXT NOT NULL, " +
					"identifier TEXT NOT NULL, " +
					"mediaType TEXT, " +
					"docOffset INTEGER NOT NULL, " +
					"readOnly INTEGER, " +
					"bookID INTEGER NOT NULL, " +
					"reference TEXT, " +
					"footnoteHref TEXT, " +
					"footnoteIdentifier TEXT)"
			);
			// Each index pairs bookID with one lookup column, matching the WHERE clauses of the
			// offset, href, identifier and footnote lookups.
			db.execSQL("CREATE INDEX IF NOT EXISTS DocumentsNDX1 ON documents " +
				"(bookID, docOffset)");
			db.execSQL("CREATE INDEX IF NOT EXISTS DocumentsNDX2 ON documents " +
				"(bookID, href)");
			db.execSQL("CREATE INDEX IF NOT EXISTS DocumentsNDX3 ON documents " +
				"(bookID, identifier)");
			db.execSQL("CREATE INDEX IF NOT EXISTS DocumentsNDX4 ON documents " +
				"(bookID, footnoteHref)");
			db.execSQL("CREATE INDEX IF NOT EXISTS DocumentsNDX5 ON documents " +
				"(bookID, footnoteIdentifier)");
		}
		catch (SQLiteException e){
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the schema by dropping everything first, so every stored document row is lost.
	 * Unlike createTable, a failure in a DROP statement propagates to the caller.
	 */
	public static void updateTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS documents");
		db.execSQL("DROP INDEX IF EXISTS DocumentsNDX1");
		db.execSQL("DROP INDEX IF EXISTS DocumentsNDX2");
		db.execSQL("DROP INDEX IF EXISTS DocumentsNDX3");
		db.execSQL("DROP INDEX IF EXISTS DocumentsNDX4");
		db.execSQL("DROP INDEX IF EXISTS DocumentsNDX5");
		createTable(db);
	}

	/**
	 * Starts as an unsaved row (id 0), so calling update on a new object inserts it.
	 */
	public DBDocument(){
		addNew();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getBookID() {
		return bookID;
	}

	public void setBookID(int bookID) {
		this.bookID = bookID;
	}
	
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getFootnoteHref() {
		return footnoteHref;
	}

	public void setFootnoteHref(String footnoteHref) {
		this.footnoteHref = footnoteHref;
	}

	public String getFootnoteIdentifier() {
		return footnoteIdentifier;
	}

	public void setFootnoteIdentifier(String footnoteIdentifier) {
		this.footnoteIdentifier = footnoteIdentifier;
	}

	/**
	 * Builds the column values for insert or update; id is left out so the database assigns it on
	 * insert and the WHERE clause selects it on update. Null strings are written as explicit
	 * NULLs, so an update clears those columns instead of keeping the old text.
	 */
	private ContentValues setValues(){
		ContentValues cv = new ContentValues();
		if (href == null)
			cv.putNull(KEY_HREF);
		else
			cv.put(KEY_HREF, href);
		if (identifier == null)
			cv.putNull(KEY_IDENTIFIER);
		else
			cv.put(KEY_IDENTIFIER, identifier);
		if (mediaType == null)
			cv.putNull(KEY_MEDIATYPE);
		else
			cv.put(KEY_MEDIATYPE, mediaType);
		cv.put(KEY_OFFSET, offset);
		cv.put(KEY_READONLY, readOnly);
		cv.put(KEY_BOOKID, bookID);
		if (reference == null)
			cv.putNull(KEY_REFERENCE);
		else
			cv.put(KEY_REFERENCE, reference);
		if (footnoteHref == null)
			cv.putNull(KEY_FOOTNOTEHREF);
		else
			cv.put(KEY_FOOTNOTEHREF, footnoteHref);
		if (footnoteIdentifier == null)
			cv.putNull(KEY_FOOTNOTEIDENTIFIER);
		else
			cv.put(KEY_FOOTNOTEIDENTIFIER, footnoteIdentifier);
		return cv;
	}

	/**
	 * Fills the fields from the cursor's current row, so the caller must position it first. If any
	 * read throws, the error is printed and later fields keep their earlier values, which for a
	 * fresh object are the cleared defaults.
	 */
	private void getValues(Cursor c){
		try{
	        id                 = c.getInt(c.getColumnIndex(KEY_ID));
	        href               = c.getString(c.getColumnIndex(KEY_HREF));
	        identifier         = c.getString(c.getColumnIndex(KEY_IDENTIFIER));
	        mediaType          = c.getString(c.getColumnIndex(KEY_MEDIATYPE));
	        offset             = c.getInt(c.getColumnIndex(KEY_OFFSET));
	        readOnly           = c.getInt(c.getColumnIndex(KEY_READONLY)) > 0;
	        bookID             = c.getInt(c.getColumnIndex(KEY_BOOKID));
	        reference          = c.getString(c.getColumnIndex(KEY_REFERENCE));
	        footnoteHref       = c.getString(c.getColumnIndex(KEY_FOOTNOTEHREF));
	        footnoteIdentifier = c.getString(c.getColumnIndex(KEY_FOOTNOTEIDENTIFIER));
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Resets every field to its empty value. Calling it on a stored object and then update inserts
	 * a new row instead of changing the old one.
	 */
	public void addNew(){
		id                 = 0;
		href               = null;
		identifier         = null;
		mediaType          = null;
		offset             = 0;
        readOnly           = false;
        bookID             = 0;
        reference          = null;
		footnoteIdentifier = null;
		footnoteHref       = null;
	}

	public void update() throws SQLiteException {
		try{
			DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			ContentValues cv = setValues();
			// insertOrThrow returns the new row id and throws on failure, and that value is kept in
			// id as an int.
			if (id == 0){
				id = (int)db.insertOrThrow(TABLE_NAME, null, cv);
			}
			else{
				// The row count returned by update is ignored, so an id with no matching row
				// changes nothing and raises nothing.
				db.update(TABLE_NAME, cv, KEY_ID + " = ?", new String[]{String.valueOf(id)});
			}
		}
		catch (SQLiteException e){
			e.printStackTrace();
			throw(e);
		}
	}

	public void delete() throws SQLiteException {
		try{
			DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// Deletes by id only; the object keeps its fields and id afterwards, so a later update
			// on it targets a row that no longer exists.
			db.delete(TABLE_NAME, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		}
		catch (SQLiteException e){
			e.printStackTrace();
			throw(e);
		}
	}

	/**
	 * Returns null for no match, a null cursor or any exception; the finally block closes the
	 * cursor on every path, including the early returns.
	 */
	public static DBDocument findDocumentById(final int id) {
		SQLiteCursor c = null;
		DBDocument retDoc = new DBDocument();

		try{
			DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelp.getReadableDatabase();
			c = (SQLiteCursor) db.query(
					TABLE_NAME,
					COLUMNS,
					" " + KEY_ID + " = ?",
					new String[] { String.valueOf(id) },
					null, null, KEY_ID, null);
			if (c != null){
				if (c.getCount() == 0){
					return null;
				}
				else{
					c.moveToFirst();
					retDoc.getValues(c);
				}
			}
			else{
				return null;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return retDoc;
	}

	/**
	 * Matches the href exactly after cutting off any fragment: "ch1.html#p3" is looked up as
	 * "ch1.html". When several rows share the href, the first row in the sort order is returned.
	 */
	public static DBDocument findDocumentByHRefInBook(final int bookId, final String _href) {
		SQLiteCursor c = null;
		DBDocument retDoc = new DBDocument();

		try{
			DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelp.getReadableDatabase();
			
			String href;
			
			if (_href != null && _href.contains("#")) {
			    href = _href.split("#")[0];
			} else {
			    href = _href;
			}

			c = (SQLiteCursor) db.query(
					TABLE_NAME,
					COLUMNS,
					" " + KEY_BOOKID + " = ? AND " + KEY_HREF + " = ?",
					new String[] { String.valueOf(bookId), href},
					null, null, KEY_BOOKID + ", " + KEY_HREF, null);
			if (c != null){
				if (c.getCount() == 0){
					return null;
				}
				else{
					c.moveToFirst();
					retDoc.getValues(c);
				}
			}
			else{
				return null;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return retDoc;
	}
    
	/**
	 * Matches rows whose href merely contains the fragment-free text: "ch1" becomes the pattern
	 * "%ch1%" and also finds "ch10.html". With no ORDER BY, which of several matches is returned
	 * is up to SQLite. Any % or _ in the href acts as a LIKE wildcard.
	 */
	public static DBDocument findDocumentByHRefForScripturesLink(final int bookId, final String _href) {
        SQLiteCursor c = null;
        DBDocument retDoc = new DBDocument();
        String href = _href;

        try{
            DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
            SQLiteDatabase db = dbHelp.getReadableDatabase();
            
            if (_href != null && _href.contains("#")) {
                href = _href.split("#")[0];
            }

            c = (SQLiteCursor) db.query(
                    TABLE_NAME,
                    COLUMNS,
                    " " + KEY_BOOKID + " = ? AND " + KEY_HREF + " LIKE ?",
                    new String[] { String.valueOf(bookId), "%" + href + "%"},
                    null /* groupBy */, null /* having */, null /* orderBy */, null /* limit */);
            if (c != null){
                if (c.getCount() == 0){
                    return null;
                }
                else{
                    c.moveToFirst();
                    retDoc.getValues(c);
                }
            }
            else{
                return null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return retDoc;
	}
    
	/**
	 * The database handle is obtained outside the try, so a failure to open it reaches the caller
	 * instead of returning null.
	 */
	public static DBDocument findDocumentByBookOffset(final int bookId, final int docOffset) {
		SQLiteCursor c = null;
		DBDocument retDoc = new DBDocument();
		DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
		SQLiteDatabase db = dbHelp.getReadableDatabase();

		try{
			// getCount and getValues run before the finally block, so the cursor is filled while
			// this transaction is still open; endTransaction then runs on every path.
			db.beginTransactionNonExclusive();
			c = (SQLiteCursor) db.query(
					TABLE_NAME,
					COLUMNS,
					" " + KEY_BOOKID + " = ? AND " + KEY_OFFSET + " = ?",
					new String[] { String.valueOf(bookId), Integer.toString(docOffset) },
					null, null, KEY_BOOKID + ", " + KEY_OFFSET, null);
			db.setTransactionSuccessful();
			if (c != null){
				if (c.getCount() == 0){
					return null;
				}
				else{
					c.moveToFirst();
					retDoc.getValues(c);
				}
			}
			else{
				return null;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
		finally {
			db.endTransaction();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return retDoc;
	}

	/**
	 * Same flow as the offset lookup, but the match is an exact identifier in the given book.
	 */
	public static DBDocument findDocumentByIdentifierInBook(int bookId, String identifier) {
		SQLiteCursor c = null;
		DBDocument retDoc;
		DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
		SQLiteDatabase db = dbHelp.getReadableDatabase();

		try {
			retDoc = new DBDocument();
			db.beginTransactionNonExclusive();
			c = (SQLiteCursor) db.query(
					TABLE_NAME,
					COLUMNS,
					" " + KEY_BOOKID + " = ? AND " + KEY_IDENTIFIER + " = ?",
					new String[] { String.valueOf(bookId), identifier},
					null, null, KEY_BOOKID + ", " + KEY_IDENTIFIER, null);
			db.setTransactionSuccessful();
			if (c != null){
				if (c.getCount() == 0){
					return null;
				}
				else{
					c.moveToFirst();
					retDoc.getValues(c);
				}
			}
			else{
				return null;
			}
		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
		finally {
			db.endTransaction();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return retDoc;
	}

	/**
	 * Returns the book's documents ordered by offset. It returns an empty list when there are
	 * none, and when an exception occurs it returns whatever was read before it.
	 */
	public static List<DBDocument> findDocumentsForBook(final int bookId)
	{
		List<DBDocument> retDocs   = new ArrayList<DBDocument>();
		SQLiteCursor     c = null;
		DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
		SQLiteDatabase db = dbHelp.getWritableDatabase();

		try {
			db.beginTransactionNonExclusive();
			c = (SQLiteCursor) db.query(
					TABLE_NAME,
					COLUMNS,
					" " + KEY_BOOKID + " = ?",
					new String[] { String.valueOf(bookId) },
					null, null, KEY_BOOKID + ", " + KEY_OFFSET, null);
			db.setTransactionSuccessful();
					
			if (c != null){
				// moveToFirst returns false on an empty result, which skips the do-while, so the
				// loop body never runs without a current row.
				if (c.moveToFirst()){
					do{
						DBDocument retDoc = new DBDocument();
						retDoc.getValues(c);
						retDocs.add(retDoc);
					}
					while (c.moveToNext());
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return retDocs;
	}

	/**
	 * COUNT(*) always yields one row, so the guard holds whenever the query succeeds. Any
	 * exception gives 0, the same as a book with no documents.
	 */
	public static int getDocumentCountForBook(int bookID)
	{
		int retVal = 0;
		Cursor cursor = null;
		try {
			DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + KEY_BOOKID + " = ?",
				new String[] { String.valueOf(bookID) });
			cursor.moveToFirst();
			if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
				retVal = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			retVal = 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return retVal;
	}
	
	/**
	 * Returns the same constant for every document, whatever the mediaType field holds.
	 */
	public String getDocumentMIMEType()
	{
		return("text/html");
	}
	
	/**
	 * Removes every document row of the given book; errors are printed and not rethrown.
	 */
	public static void deleteDocumentsForCurrentBook(int bookID)
	{
		try{
			DBSQLiteHelper dbHelp = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete(TABLE_NAME, KEY_BOOKID + "=?", new String[] {"" + bookID});
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * For "12|ch1.html|p5" the book id is 12. A first field that is not an integer throws
	 * NumberFormatException, which this method does not catch.
	 */
	public static DBDocument getDocumentFromBlr(String blr, String docIdentifier)
	{
		DBDocument retDoc = null;
		
		String[] components = blr.split("\\|");
		int bookID = Integer.parseInt(components[0]);
		
		if (bookID == DBBook.SCRIPTURES_ID_EN) { // this book is looked up by identifier only
			retDoc = DBDocument.findDocumentByIdentifierInBook(bookID, docIdentifier);
		} else {
			// docIdentifier is tried first as an href, then as an identifier, so the href match
			// wins if both exist.
			retDoc = DBDocument.findDocumentByHRefInBook(bookID, docIdentifier);
			if (retDoc == null) {
				retDoc = DBDocument.findDocumentByIdentifierInBook(bookID, docIdentifier);
			}
		}
		
		return(retDoc);
	}
	
	/**
	 * Plain concatenation with no separator added, so rootPath must end with one or docHRef must
	 * start with one.
	 */
	public static String getDocumentFullFileName(final DBBook dbBook, String docHRef) {
		return(dbBook.rootPath() + docHRef);
	}	
	
	/**
	 * Rewrites the second field from an href to a document identifier: with "12|ch1.html|p5" and a
	 * document whose identifier is "doc7", the result is "12|doc7|p5". It returns null for a null
	 * input, fewer than two fields, a non-numeric book id or no matching document. The log object
	 * is written only on success, so it may be null when no document is found.
	 */
	public static String translateIndexBlrToAndroidVersion(final String origBlr, final DBStudyPlanLog dbStudyPlanLog)
	{
		if (origBlr == null) return(null);
		
		String retBlr = null;
		
		String[] components = origBlr.split("\\|");
		
		// split drops trailing empty strings, so "12|" yields a single field and returns null
		// here.
		if (components == null || components.length <= 1) return(retBlr);
		
		if (components[0] != null && components[1] != null && StringUtil.isNumeric(components[0])) {
			DBDocument tmpDoc = DBDocument.findDocumentByHRefInBook(
				Integer.parseInt(components[0]), components[1]);
			if (tmpDoc != null) {
				// A two-field blr such as "12|ch1.html" is rewritten whole.
				retBlr = origBlr.equals(components[0] + "|" + components[1])
					? components[0] + "|" + tmpDoc.getIdentifier()
					: origBlr.replace(components[0] + "|" + components[1] + "|", 
					components[0] + "|" + tmpDoc.getIdentifier() + "|");
				dbStudyPlanLog.setBlr(retBlr);
				dbStudyPlanLog.setDocumentId(tmpDoc.getIdentifier());
			}
		}
		
		return(retBlr);
	}
	
	/**
	 * Reverse of the Android translation: the identifier in the second field becomes the
	 * document's href, and "|0" is appended when missing. For example, "12|doc7" becomes
	 * "12|ch1.html|0" and "12|doc7|p5" becomes "12|ch1.html|p5|0". It returns null under the same
	 * conditions as the Android version and touches no log object.
	 */
	public static String translateIndexBlrToIOSVersion(final String origBlr)
	{
		if (origBlr == null) return(null);
		
		String retBlr = null;
		
		String[] components = origBlr.split("\\|");
		
		if (components == null || components.length <= 1) return(retBlr);
		
		if (components[0] != null && components[1] != null && StringUtil.isNumeric(components[0])) {
			DBDocument tmpDoc = DBDocument.findDocumentByIdentifierInBook(
				Integer.parseInt(components[0]), components[1]);
			if (tmpDoc != null) {
				retBlr = origBlr.equals(components[0] + "|" + components[1])
					? components[0] + "|" + tmpDoc.getHref()
					: origBlr.replace(components[0] + "|" + components[1] + "|", 
					components[0] + "|" + tmpDoc.getHref() + "|");
				if (!StringUtils.endsWith(retBlr, "|0")) {
					retBlr = retBlr + "|0";
				}
			}
		}
		
		return(retBlr);
	}

	/**
	 * Exposes the table name so other code can refer to the table without repeating the string.
	 */
	public static String getTableName() {
		return(TABLE_NAME);
	}
}
