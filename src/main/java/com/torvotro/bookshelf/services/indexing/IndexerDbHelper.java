/*
 * Stores and searches a per-book text index in SQLite, using one table per book that is named by
 * the book id. The constructor builds the create statement, and onCreate runs it when the table is
 * absent. storeIndex inserts one row per DBSearchContent through the inherited database field,
 * which must already be open. Three queries read rows back: a phrase substring match, a match on
 * all or any of several words, and all rows for given document ids. The last query also sums
 * content lengths and wraps the rows with that total in an IndexRecordListFlyWeight.
 */
package com.torvotro.bookshelf.services.indexing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.datamodel.DBSearchContent;

import java.util.ArrayList;
import java.util.List;

public class IndexerDbHelper extends AbstractDBSQLiteOpenHelper{

	/**
	 * Used directly as the table name in every statement, so it must be a valid SQL identifier.
	 */
	String bookId;

	// REVIEW: rename
	private String COL_BLR = "blr";
	/**
	 * These names are used in three places: the create statement, the ContentValues keys and the
	 * cursor column lookups, so they must stay identical across all three.
	 */
	private String COL_CONTENT = "content";
	private String COL_DOCUMENTID = "documentID";
	private String COL_DOCUMENTOFFSET = "documentOffset";
	private String COL_REFERENCE = "reference";
	private String COL_WEIGHT = "weight";

	/**
	 * Built once in the constructor from bookId and executed by onCreate.
	 */
	private String createIndexTableStatement;
	
	/**
	 * Pairs the rows found for some documents with the summed length of their content strings.
	 */
	public static class IndexRecordListFlyWeight {
		private List<DBBookIndexRecord> listOfIndexRecords;
		private int countOfTotalNumberOfChars;
		public IndexRecordListFlyWeight(List<DBBookIndexRecord> listOfIndexRecords, int countOfTotalNumberOfChars) {
			super();
			this.listOfIndexRecords = listOfIndexRecords;
			this.countOfTotalNumberOfChars = countOfTotalNumberOfChars;
		}
		public List<DBBookIndexRecord> getListOfIndexRecords() {
			return listOfIndexRecords;
		}

		public int getCountOfTotalNumberOfChars(){
			return countOfTotalNumberOfChars;
		}
		
	}
	
	/**
	 * One table row in memory, with one field per column; id comes from the autoincrement primary
	 * key.
	 */
	public static class DBBookIndexRecord {

		private int id;
		private String blr;
		private String content;
	    private String documentId;
		private int documentOffset; // REVIEW: rename offset
		private String reference; // REVIEW: rename
		private int weight;
		
		public DBBookIndexRecord(int id, String blr, String content,
				String documentId, int documentOffset, String reference,
				int weight) {
			super();
			this.id = id;
			this.blr = blr;
			this.content = content;
			this.documentId = documentId;
			this.documentOffset = documentOffset;
			this.reference = reference;
			this.weight = weight;
		}
		
		public int getId() {
			return this.id;
		}
		
		public String getBlr() {
			return this.blr;
		}
		
		public String getContent() {
			return this.content;
		}
		
		public void setContent(String value){
			this.content = value;
		}
		
		public String getDocumentId() {
			return this.documentId;
		}
		
		public int getDocumentOffset() {
			return this.documentOffset;
		}
		
		public String getReference() {
			return this.reference;
		}
		
		public int getWeight() {
			return this.weight;
		}
		
	}
	
	/**
	 * The helper is bound to a single book: bookId fixes which table every later call reads and
	 * writes.
	 */
	public IndexerDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, String bookId) {
		super(context, name, factory, version);
		this.bookId = bookId;
		createIndexTableSQL(bookId);
	}

	/**
	 * Columns are declared without types, so SQLite keeps each value in the storage class it was
	 * inserted with.
	 */
	private void createIndexTableSQL(String bookId)
	{
		// one table per book, named by the book id
		createIndexTableStatement = 
				"create table if not exists " + bookId + 
				"(id integer primary key autoincrement, " +
				" " + COL_BLR + ", "+
				" " + COL_CONTENT + ", "+
				" " + COL_DOCUMENTID + ", "+
				" " + COL_DOCUMENTOFFSET + ", " +
				COL_REFERENCE + ", " +
				COL_WEIGHT + ")";
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// This check and the statement's "if not exists" both keep an existing table, so a rerun
		// adds no second table.
		if (!tableExists(db, bookId))
			db.execSQL(this.createIndexTableStatement);
	}

	public void storeIndex(DBSearchContent content)
	{
		String bookId = this.bookId;// REVIEW: avoid redundancy
		new ContentValues();
		ContentValues v = new ContentValues();
		v.put(COL_BLR, content.getBlr());
		v.put(COL_CONTENT, content.getContent());
		v.put(COL_DOCUMENTID, content.getDocumentID());
		v.put(COL_DOCUMENTOFFSET, content.getDocumentOffset());
		v.put(COL_REFERENCE, content.getReference());
		v.put(COL_WEIGHT, content.getWeight());
		this.database.insert(bookId, null, v);
	}
	
	/**
	 * Wraps the phrase in % for a substring match: "red fox" matches content "the red fox ran".
	 * Any % or _ inside the phrase acts as a LIKE wildcard. Returns null if the query throws, and
	 * the caller must close the cursor it gets.
	 */
	public Cursor findPhraseCursor(String phrase)
	{
		Cursor c=null;
		
		openDBForRead();
		
		try
		{
			database.beginTransactionNonExclusive();
			c=database.rawQuery("select " + " idx.id, "
				+ " idx." + COL_BLR + ", idx." + COL_CONTENT
				+ ", idx." + COL_DOCUMENTID + ", idx." + COL_DOCUMENTOFFSET
				+ ", idx." + COL_REFERENCE + ", idx." + COL_WEIGHT + " from " + bookId + " idx "
				+ "where idx." + COL_CONTENT	+ " like ?", new String[] { "%" + phrase + "%" });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{			
			// The transaction is ended only if beginTransactionNonExclusive succeeded, so an
			// exception thrown before it does not cause endTransaction to run unpaired.
			if (this.database != null && this.database.inTransaction())
			{
				this.database.setTransactionSuccessful();;
				this.database.endTransaction();
			}
		}
		return c;
	}
	
	/**
	 * Splits on runs of spaces, so "red  fox" with ANYWORD gives "idx.content like ? or
	 * idx.content like ?" with the arguments "%red%" and "%fox%". Any other search type joins the
	 * terms with "and". Input of only spaces yields no terms and returns null. A leading space
	 * yields an empty first term whose "%%" matches every non-null content.
	 */
	public Cursor findWordsCursor(String words, AsyncSearchParams.SEARCH_TYPE searchType)
	{
		Cursor c=null;
		
    	String searchTerms[] = words.split(" +");
    	String searchTerm = "";
    	final int length = searchTerms.length;
    	
    	if(length == 0){
    		return null;
    	}
    	String andOrOperator;
    	
    	if (searchType == AsyncSearchParams.SEARCH_TYPE.ANYWORD) {
			andOrOperator = " or ";
		} else {
			andOrOperator = " and ";
		}
    	
    	String[] likeArgs = new String[length];
    	searchTerm = "idx.content like ? ";
    	likeArgs[0] = "%" + searchTerms[0] + "%";
    	
		// Each term adds one placeholder and one argument at the same index, so the SQL and
		// likeArgs stay the same length.
		for (int i = 1; i < searchTerms.length; i++) {
			searchTerm = searchTerm + andOrOperator + " idx.content like ? ";
			likeArgs[i] = "%" + searchTerms[i] + "%";
		}
		
		openDBForRead();
		
		try
		{
			// REVIEW: replace bookId
			database.beginTransactionNonExclusive();
			c=database.rawQuery("select " + " idx.id, "
					+ " idx." + COL_BLR + ", idx." + COL_CONTENT
					+ ", idx." + COL_DOCUMENTID + ", idx." + COL_DOCUMENTOFFSET
					+ ", idx." + COL_REFERENCE + ", idx." + COL_WEIGHT + " from " + bookId + " idx "
					+ "where " + searchTerm, likeArgs);
			
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{			
			if (this.database != null && this.database.inTransaction())
			{
				
				this.database.setTransactionSuccessful();;
				this.database.endTransaction();
			}
		}
		return c;
	}
	

	/**
	 * Quotes each value and doubles the single quotes inside it, so {"a", "b'c"} becomes
	 * 'a','b''c'. An empty array throws, because "IN ()" is not valid SQL. A null element becomes
	 * the text 'null'.
	 */
	String makeSQLInClause(String[] array) {
		final int length = array.length;
		if (length < 1)
			throw new RuntimeException("No placeholders");
		StringBuilder sb = new StringBuilder(array.length * 2 - 1);
		// quotes inside the values are doubled so they stay string literals
		sb.append("'"+String.valueOf(array[0]).replace("'", "''")+"'");
		for (int i = 1; i < array.length; i++) {
			sb.append(",").append("'").append(String.valueOf(array[i]).replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	/**
	 * Returns null when nothing matches, yet the finally block still ends the transaction and
	 * closes the cursor. If an exception is caught, the result holds whatever rows were read
	 * before it, or a null list. Contents "abc" and null add up to a total of 3.
	 */
	public IndexRecordListFlyWeight findIndexRecordsForDocumentIdentifiersAndCalculateTotalNumberOfChars(String[] documentIDs) {
		Cursor c=null;
		
		openDBForRead();
		
		List<DBBookIndexRecord> listOfIndexRecords = null;
		int countOfTotalNumberOfChars = 0;
		
		try
		{
			database.beginTransactionNonExclusive();
			
			c=database.rawQuery("select " + " idx.id, "
				+ " idx." + COL_BLR + ", idx." + COL_CONTENT
				+ ", idx." + COL_DOCUMENTID + ", idx." + COL_DOCUMENTOFFSET
				+ ", idx." + COL_REFERENCE + ", idx." + COL_WEIGHT + " from " + bookId + " idx "
				+ "where idx." + COL_DOCUMENTID	+ " IN ( "	+ makeSQLInClause(documentIDs) + ")", null);
			
			if (c==null) {
				return null;
			}
			
			if (c.getCount()==0) {
				return null;
			}

			listOfIndexRecords = new ArrayList<DBBookIndexRecord>();
			
			if (c.moveToFirst()) {
				do {
					
					DBBookIndexRecord idx = new DBBookIndexRecord(c.getInt(c.getColumnIndex("id")),
							c.getString(c.getColumnIndex(COL_BLR)),
							c.getString(c.getColumnIndex(COL_CONTENT)),	
							c.getString(c.getColumnIndex(COL_DOCUMENTID)),
							c.getInt(c.getColumnIndex(COL_DOCUMENTOFFSET)),
							c.getString(c.getColumnIndex(COL_REFERENCE)),
							c.getInt(c.getColumnIndex(COL_WEIGHT)));

					listOfIndexRecords.add(idx);
					countOfTotalNumberOfChars += (idx.getContent() != null) ? idx.getContent().length() : 0;
				} while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			
			if (this.database != null && this.database.inTransaction())
			{
				this.database.setTransactionSuccessful();;
				this.database.endTransaction();
			}
			// The rows are copied into objects here, so the cursor can be closed now; the two find
			// methods return their cursors open instead.
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		
		
		
		return new IndexRecordListFlyWeight(listOfIndexRecords,countOfTotalNumberOfChars);
	}
	
	
}
