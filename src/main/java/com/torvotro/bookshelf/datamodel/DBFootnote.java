package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torvotro.bookshelf.utils.XMLDocument;
import com.torvotro.bookshelf.utils.XMLNode;
import com.belvinix.bookshelf.BookshelfApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Model class for the footnotes table
 * 
 */
public class DBFootnote {
	public static final String FOOTNOTE_CONTENT_BASE_PATH = "path";
	public static final String FOOTNOTE_CONTENT_URL = "content";
	public static final String FOOTNOTE_CONTENT_URL_TYPE = "type";
	public static final String FOOTNOTE_CONTENT_URL_VERSE = "verse";
	public static final String FOOTNOTE_DOCUMENT = "document";
	
	// Table name
	private static final String TABLE_NAME = "footnotes";
	// Column names
	private static final String KEY_ID = "id";
	private static final String KEY_HREF = "href";
	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_DOCUMENTID = "documentID";
	// Column names array for querying
	private static final String[] COLUMNS = { KEY_ID, KEY_HREF, KEY_IDENTIFIER, KEY_DOCUMENTID };

	// Model columns
	private int id;
	private String href;
	private String identifier;
	private int documentID;

	public static String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Create the footnotes database table if it does not already exist
	 * 
	 * @param theDatabase
	 *            The database in which to create the footnotes table
	 */
	public static void createTable(SQLiteDatabase theDatabase) {
		// Errors are only printed, so callers cannot tell whether the table was created.
		try {
			theDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_HREF + " TEXT NOT NULL, " + KEY_IDENTIFIER
					+ " TEXT NOT NULL, " + KEY_DOCUMENTID + " INTEGER NOT NULL)");
			theDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX1 ON " + TABLE_NAME + " ("
					+ KEY_DOCUMENTID + ", " + KEY_HREF + ")");
			theDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME + "NDX2 ON " + TABLE_NAME + " ("
					+ KEY_DOCUMENTID + ", " + KEY_IDENTIFIER + ")");

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public static void updateTable(SQLiteDatabase theDatabase) {
		// Dropping the table discards all stored footnotes before it is recreated empty.
		theDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		theDatabase.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX1");
		theDatabase.execSQL("DROP INDEX IF EXISTS " + TABLE_NAME + "NDX2");
		createTable(theDatabase);
	}

	/**
	 * Default constructor Create a new empty DBFootnote for adding
	 */
	public DBFootnote() {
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

	public int getDocumentID() {
		return documentID;
	}

	public void setDocumentID(int documentID) {
		this.documentID = documentID;
	}

	/**
	 * Set the content values for the database
	 * 
	 * @return The column values of this footnote
	 */
	private ContentValues setValues() {
		ContentValues tempValues = new ContentValues();
		// Both columns are NOT NULL, so a null href or identifier makes the insert or update fail.
		if (href == null) {
			tempValues.putNull(KEY_HREF);
		} else {
			tempValues.put(KEY_HREF, href);
		}

		if (identifier == null) {
			tempValues.putNull(KEY_IDENTIFIER);
		} else {
			tempValues.put(KEY_IDENTIFIER, identifier);
		}

		tempValues.put(KEY_DOCUMENTID, documentID);
		return tempValues;
	}

	/**
	 * Get a value from Cursor
	 * 
	 * @param aCursor
	 *            The Cursor from the database query
	 */
	private void getValues(Cursor aCursor) {
		// If a column is missing, the fields read before the failure keep their new values and the
		// rest keep their old ones.
		try {
			id = aCursor.getInt(aCursor.getColumnIndex(KEY_ID));
			href = aCursor.getString(aCursor.getColumnIndex(KEY_HREF));
			identifier = aCursor.getString(aCursor.getColumnIndex(KEY_IDENTIFIER));
			documentID = aCursor.getInt(aCursor.getColumnIndex(KEY_DOCUMENTID));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clear out the class for addition a new one
	 */
	public void addNew() {
		id = 0;
		href = null;
		identifier = null;
		documentID = 0;
	}

	/**
	 * The footnote is inserted into the database when it has no id yet, otherwise its existing row is updated
	 * 
	 * @throws SQLiteException
	 */
	public void update() throws SQLiteException {
		try {
			DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues tempValues = setValues();

			// An id of 0, as set by addNew(), means the row has not been stored yet.
			if (id == 0) {
				// insertOrThrow returns the new row id, and throws when the row could not be inserted.
				id = (int) db.insertOrThrow(DBFootnote.getTableName(), null, tempValues);
			} else {
				String[] whereArgs = { String.valueOf(id) };

				// now try to update
				db.update(DBFootnote.getTableName(), tempValues, KEY_ID + " = ?", whereArgs);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Query the footnotes database for the footnote with the given document id and href path to the other book file
	 * 
	 * @param documentId
	 * @param href
	 *            The href path to the other document
	 * @return A DBFootnote description of the footnote
	 */
	public static DBFootnote findFootnoteByHRefInDocument(int documentId, String href) {
		SQLiteCursor aCursor = null;
		DBFootnote aFootnote = null;

		try {
			aFootnote = new DBFootnote();
			DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// 1. build the query
			String whereQuery = " " + KEY_DOCUMENTID + " = ? AND " + KEY_HREF + " = ?";
			String[] whereArgs = { String.valueOf(documentId), href };

			String orderBy = KEY_DOCUMENTID + ", " + KEY_HREF;

			// 2. run the query
			aCursor = (SQLiteCursor) db.query(TABLE_NAME, COLUMNS, whereQuery, whereArgs, null, null, orderBy, null);
			if (aCursor != null) {
				// Returns null when no row matches or on any error; only the first matching row is
				// used.
				if (aCursor.getCount() == 0) {
					return null;
				}
				// 3. get the first result
				aCursor.moveToFirst();
				aFootnote.getValues(aCursor);
			} else {

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The cursor is closed on every path, including the early returns.
			if (aCursor != null && !aCursor.isClosed()) {
				aCursor.close();
			}
		}
		// 4. return the item
		return aFootnote;

	}

	/**
	 * Parse the XML body content of the footnote file for this footnote
	 * 
	 * @param columns
	 *            The number of columns to lay the footnotes out in
	 * @return The footnotes as an HTML document, or null if the footnote file has no body
	 */
	public String footnoteContent(int columns) {
		// documentID must name an existing document whose book exists.
		DBDocument theDocument = DBDocument.findDocumentById(documentID);
		DBBook theBook = DBBook.findBookByBookID(theDocument.getBookID());

		// href is appended to the root path with no separator added.
		XMLDocument contentDoc = XMLDocument.parseXMLFileWithFilename(theBook.rootPath() + href);
		XMLNode contentBody = null;
		if (contentDoc != null) {
			contentBody = contentDoc.elementWithName("body");
		}

		if (contentBody != null) {
			String footnoteContent = null;

			int numOfFootnotes = contentBody.elementsWithName("div").size();
			// Rows per column are rounded up by one, so 7 footnote divs in 2 columns give 7 / 2 +
			// 1 = 4 rows per column. columns must be non-zero, or the integer division throws.
			int maxChildren = numOfFootnotes / columns + 1;
			int numInCurrent = 0;
			// With 3 columns each cell gets width 100 / 3, about 33.33 percent.
			float relativeWidth = 100.0F / columns;
			footnoteContent = String.format("<table width='100%%'><tr valign='top'><td class='col' width='%s%%'><table>", String.valueOf(relativeWidth));
			long footnoteNum = 0;
			for (XMLNode aChild : contentBody.childElements()) {
				// Every child is checked for a column break, but only div children are counted.
				if (numInCurrent >= maxChildren) {
					footnoteContent += String.format("</table></td><td class='col' width='%s%%'><table>", String.valueOf(relativeWidth));
					numInCurrent = 0;
				}
				if (aChild.title.equalsIgnoreCase("p")) {
					// This is the chapter & verse of the footnote
					int beginIdx = aChild.value.indexOf(":");

					// The number is the text after the first colon, so "3:16" gives 16. It stays 0
					// until the first p element, and non-numeric text throws
					// NumberFormatException.
					footnoteNum = Integer.valueOf(aChild.value.substring(beginIdx + 1));
				} else {
					if (aChild.title.equalsIgnoreCase("div")) {
						String subfootnoteIDStr = aChild.attributeValueForAttribute("id");
						// Only the part after the last underscore is kept, so an id ending in "_b"
						// gives "b". An id with no underscore is used whole.
						String subfootnoteID = subfootnoteIDStr.substring(subfootnoteIDStr.lastIndexOf("_") + 1);
						footnoteContent += String.format(
								"<tr valign='top' id='%s'><td><bold>%s%s</bold></td><td>",
								aChild.elementWithName("a").attributeValueForAttribute("id"), Long.toString(footnoteNum), subfootnoteID);

						int numOfSubFootnotes = 0;
						for (XMLNode aFootnoteChild : aChild.childElements()) {
							if (aFootnoteChild.title.equalsIgnoreCase("p")) {
								String theSubfootnoteContent = aFootnoteChild.nodeMarkedupContent();
								if (theSubfootnoteContent.length() != 0) {
									// Strip the enclosing <p> tags of the footnote text
									int preTextIdx = theSubfootnoteContent.indexOf(">");
									if (preTextIdx != -1) {
										theSubfootnoteContent = theSubfootnoteContent.substring(preTextIdx + 1);
										// remove trailing </p>
										int endIdx = theSubfootnoteContent.indexOf("</p>");
										theSubfootnoteContent = theSubfootnoteContent.substring(0, endIdx) + theSubfootnoteContent.substring(endIdx + 4);
									}
																		
									numOfSubFootnotes++;
									// Sub-footnotes of one verse are joined with "; ".
									if (numOfSubFootnotes > 1) {
										footnoteContent += "; ";
									}
									footnoteContent += theSubfootnoteContent;
								}
							}
						}
						footnoteContent += "</td></tr>";
						numInCurrent++;
					}
				}
			}
			footnoteContent += "</td></tr></table>";
			String theStyle = "<style type=\"text/css\">* {background-color: transparent;color: white; font-family: Avenir-Book; font-size: 12pt;} td.col {padding-left:10px;padding-right:10px;} span.small {margin-right: 0.25em;}</style>";
			String metaTag = "<meta content='application/xhtml+xml; charset=utf-8' http-equiv='Content-Type'/>";
			String extraHeaders = metaTag + theStyle;
			String htmlDocument = String
					.format("<html xmlns='http://www.w3.org/1999/xhtml'><head><title>Footnotes</title><link type='text/css' rel='stylesheet' href='../scriptures.css'/>%s</head><body>",
							extraHeaders)
					+ String.format("%s</body></html>", footnoteContent);
			// Adding 7, the length of "</head>", puts the insertion point just after the closing
			// head tag.
			int insertionPt = htmlDocument.indexOf("</head>") + 7;
			String dbJSfile = BookshelfApp.getAppPath() + "db.js";
			String touchJSfile = BookshelfApp.getAppPath() + "touch.js";

			StringBuilder sb = new StringBuilder(htmlDocument);
			sb.insert(htmlDocument.indexOf("</body>"), String.format("<script src=\"%s\"></script>", touchJSfile));
			// touch.js is inserted before </body> first because that position lies after
			// insertionPt, so inserting there leaves insertionPt valid; swapping the two inserts
			// would shift the earlier index.
			sb.insert(insertionPt, String.format("<script src=\"%s\"></script>", dbJSfile));

			return String.format("%s", sb.toString());
		}
		return null;
	}

	/**
	 * Parse the given URL from a footnote anchor into a dictionary, which indicates its type (youtube, ...), the path of the file, and the
	 * filename of the URL content.
	 * 
	 * @param footnoteURL
	 * @return Dictionary of keys: FOOTNOTE_CONTENT_URL_TYPE, FOOTNOTE_CONTENT_BASE_PATH, FOOTNOTE_CONTENT_URL, FOOTNOTE_CONTENT_URL_VERSE
	 *         and FOOTNOTE_DOCUMENT
	 */
	public static Map<String, Object> parseFootnoteURL(String footnoteURL) {
		if (footnoteURL == null) {
			return null;
		}

		// replaceAll replaces every occurrence of "Bookshelf" in the URL, not only the leading
		// one.
		if (footnoteURL.indexOf("Bookshelf") == 0) {
			footnoteURL = footnoteURL.replaceAll("Bookshelf", "http");
		}

		TreeMap<String, Object> urlInfo = new TreeMap<String, Object>();

		if ((footnoteURL.indexOf("http") == 0) || (footnoteURL.indexOf("https") == 0)) {
			// Only YouTube watch links are recognised among http links; any other http URL returns
			// an empty map.
			if (footnoteURL.indexOf("www.youtube.com/watch") > -1) {
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL_TYPE, "youtube");
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_BASE_PATH, "");
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL, footnoteURL);
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL_VERSE, "");
				urlInfo.put(DBFootnote.FOOTNOTE_DOCUMENT, null);
			}
		}
		if (footnoteURL.indexOf("scriptures:/") == 0) {
			// Parse out bookid, chapter and verse
			String[] bookChapVers = footnoteURL.substring(12).split("\\/");
			String verseNum = null;
			String fileToLoad;
			if (bookChapVers.length == 1) {
				fileToLoad = String.format("%s.html", bookChapVers[0]);
			} else {
				if (bookChapVers.length == 2) {
					fileToLoad = String.format("%s/%s.html", bookChapVers[0], bookChapVers[1]);
				} else {
					fileToLoad = String.format("%s/%s.html", bookChapVers[0], bookChapVers[1]);
					verseNum = bookChapVers[2];
				}
			}
			if (verseNum == null || verseNum.length() == 0) {
				// "-1" marks a link with no verse.
				verseNum="-1";
			}

			urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL_TYPE, "scriptures");
			urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_BASE_PATH, "");
			urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL, fileToLoad);
			urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL_VERSE, verseNum);
			urlInfo.put(DBFootnote.FOOTNOTE_DOCUMENT, null);
		}
		if (footnoteURL.indexOf("file://") == 0) {
			String folderPathOnAppDisk = footnoteURL.substring(7, footnoteURL.lastIndexOf("/"));
			String fileToLoad = footnoteURL.substring(footnoteURL.lastIndexOf("/") + 1);
			String verseNum = null;
			if (fileToLoad.indexOf("#") > -1) {
				verseNum = fileToLoad.substring(fileToLoad.lastIndexOf("#") + 1);
				fileToLoad = fileToLoad.substring(0, fileToLoad.lastIndexOf("#"));
			}

			// Check if this is a reference to an external document
			String unencodedFootnoteURL = "";
			// If decoding fails, the string stays empty and no document lookup is made.
			try {
				unencodedFootnoteURL = URLDecoder.decode(footnoteURL, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DBDocument theDoc = null;
			if (unencodedFootnoteURL.indexOf("The Standard Works") > -1) {
				// For ".../The Standard Works/p/q/r.html#4" the parts are "The Standard Works",
				// "p", "q" and "r.html#4"; the lookup href is "q/r.html".
				String[] components = unencodedFootnoteURL.substring(unencodedFootnoteURL.indexOf("The Standard Works")).split("\\/");
				if (components != null && components.length > 3) {
					if (components[3].lastIndexOf('#') > -1) {
						components[3] = components[3].substring(0, components[3].lastIndexOf("#"));
					}
					theDoc = DBDocument.findDocumentByHRefInBook(DBBook.SCRIPTURES_ID_EN, String.format("%s/%s", components[2], components[3]));
				}
			}

			try {
				String type = "file";
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL_TYPE, type);
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_BASE_PATH, URLDecoder.decode(folderPathOnAppDisk, "UTF-8"));
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL, fileToLoad);
				urlInfo.put(DBFootnote.FOOTNOTE_CONTENT_URL_VERSE, verseNum);
				urlInfo.put(DBFootnote.FOOTNOTE_DOCUMENT, theDoc);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Empty when no scheme matched; null only for a null URL.
		return urlInfo;
	}
}
