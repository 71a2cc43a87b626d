/*
 * Maps rows of the quoteTopic SQLite table to and from DBQuoteTopic objects. Static methods create
 * or rebuild the table and its two indexes, and run queries that turn each cursor row into a fresh
 * object through getValues. update and insertTopics write rows built by setValues. Reads go
 * through the DBQuoteTopic singleton held by DBSQLiteHelper. A new object starts with id 0, which
 * update treats as not yet stored. insertTopics asks findTopicByName, through that singleton,
 * whether a name exists before it inserts through the database it was handed.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBQuoteTopic {
  private static final String TABLE_QUOTE_TOPIC = "quoteTopic";

  private static final String KEY_ID = "id";
  private static final String KEY_TOPIC_ID = "topicId";
  private static final String KEY_NAME = "name";
  private static final String KEY_LOCAL_ID = "localID";
  private static final String KEY_USER_ADDED = "userAdded";

  /**
   * The order here sets the SELECT list built by allTableColumns; getValues reads by column name,
   * so reordering does not affect reading.
   */
  private static final String[] COLUMNS = { KEY_ID, KEY_TOPIC_ID, KEY_NAME, KEY_LOCAL_ID, KEY_USER_ADDED };

  /**
   * Joins COLUMNS with ", " and adds no separator after the last one, giving "id, topicId, name,
   * localID, userAdded" for use in a raw SELECT.
   */
  public static String allTableColumns() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < COLUMNS.length; i++) {
      if (i == COLUMNS.length - 1) {
        builder.append(COLUMNS[i]);
      } else {
        builder.append(COLUMNS[i]).append(", ");
      }
    }
    return builder.toString();
  }

  private int id;

  private int topicId;

  private String name;

  private String localID;

  private boolean userAdded;

  /**
   * Starts from the addNew defaults, so an unsaved object has id 0 and empty strings rather than
   * nulls.
   */
  public DBQuoteTopic() {
    this.addNew();
  }

  public static void createTable(SQLiteDatabase db) {
    // userAdded is stored as 0 or 1 in a TINYINT, and id is assigned by SQLite on insert; the
    // indexes cover the topicId grouping and name lookups used by the queries below.
    db.execSQL("CREATE TABLE " + TABLE_QUOTE_TOPIC + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TOPIC_ID + " INTEGER, " + KEY_NAME + " TEXT, " + KEY_LOCAL_ID + " TEXT, " + KEY_USER_ADDED + " TINYINT)");
    db.execSQL("CREATE INDEX IF NOT EXISTS QuoteTopics_ndx1 ON " + TABLE_QUOTE_TOPIC + " (" + KEY_TOPIC_ID + " ASC)");
    db.execSQL("CREATE INDEX IF NOT EXISTS QuoteTopics_ndx2 ON " + TABLE_QUOTE_TOPIC + " (" + KEY_NAME + " ASC)");
  }

  /**
   * Every stored topic is lost here: the table is dropped and recreated empty, and IF EXISTS keeps
   * the drops from failing when the table or indexes are absent.
   */
  public static void updateTable(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUOTE_TOPIC);
    db.execSQL("DROP INDEX IF EXISTS QuoteTopics_ndx1");
    db.execSQL("DROP INDEX IF EXISTS QuoteTopics_ndx2");
    createTable(db);
  }

  /**
   * Returns one id per input topic, in input order. SQLiteDatabase.insert returns -1 on failure,
   * so a failed insert adds -1 to the list. The DBQuoteTopic objects passed in keep their own id
   * unchanged.
   */
  public static List<Integer> insertTopics(List<DBQuoteTopic> topics, SQLiteDatabase db) {
    // reuse the id of an existing topic with the same name, otherwise insert it
    List<Integer> ids = new ArrayList<Integer>();
    for (int i = 0; i < topics.size(); i++) {
      DBQuoteTopic tempTopic = findTopicByName(topics.get(i).getName());
      if (tempTopic != null) {
        ids.add(tempTopic.getId());
      } else {
        ids.add((int) db.insert(TABLE_QUOTE_TOPIC, null, topics.get(i).setValues()));
      }
    }
    return ids;
  }

  /**
   * Synchronized per instance. The first call on an object with id 0 inserts and stores the new
   * row id, so later calls update that row instead of inserting again. On an exception the stack
   * trace is printed and the exception rethrown. endTransaction in finally rolls back unless
   * setTransactionSuccessful was reached.
   */
  public synchronized void update() throws Exception {
    SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
    try {
      db.beginTransactionNonExclusive();
      ContentValues contentValues = setValues();
      if (id == 0) {
        id = (int) db.insert(TABLE_QUOTE_TOPIC, null, contentValues);
      } else {
        db.update(TABLE_QUOTE_TOPIC, contentValues, KEY_ID + " = ?", new String[] { String.valueOf(id) });
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      db.endTransaction();
    }

  }

  public static List<DBQuoteTopic> getQuoteTopicsList() {
    android.database.sqlite.SQLiteCursor cursor = null;
    List<DBQuoteTopic> topics = new ArrayList<DBQuoteTopic>();

    try {
      if (DBSQLiteHelper.getInstance() == null) {
        return topics;
      }

      // Argument order is distinct, table, columns, selection, selection args, group by, having,
      // order by, limit. This reads every row, one group per id, sorted by name with no limit.
      cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getWritableDatabase().query(true, TABLE_QUOTE_TOPIC, COLUMNS, // columns
                                                                                       // to
                                                                                       // return
          null, null, // columns for the WHERE clause
          KEY_ID, null, // columns for the GROUP BY clause
          KEY_NAME, null);

      // check if you got a recordset
      if (cursor == null) {
        return topics;
      }

      // moveToFirst is false for an empty table, leaving the list empty; a caught exception
      // likewise returns whatever rows were added so far.
      if (cursor.moveToFirst()) {
        do {
          DBQuoteTopic quote = new DBQuoteTopic();
          quote.getValues(cursor);
          topics.add(quote);
        } while (cursor.moveToNext());
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return topics;
  }

  public static DBQuoteTopic findTopicByName(String name) {
    SQLiteCursor cursor = null;
    DBQuoteTopic quote = null;
    try {
      if (DBSQLiteHelper.getInstance() == null) {
        return null;
      }

      // Groups matching rows by topicId and sorts by name. Only the first resulting row is kept,
      // so several rows with the same name yield one object. Returns null when nothing matches,
      // the helper is missing, or an exception is caught.
      cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getWritableDatabase().query(true, TABLE_QUOTE_TOPIC, COLUMNS, // columns
                                                                                       // to
                                                                                       // return
          KEY_NAME + " = ?", // columns for the WHERE clause
          new String[] { name }, // values for the WHERE clause
          KEY_TOPIC_ID, null, // columns for the GROUP BY clause
          KEY_NAME, // ORDER BY clause
          null);

      // check if you got a recordset
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          cursor.moveToFirst();
          quote = new DBQuoteTopic();
          quote.getValues(cursor);
        }
      } else {
        return null;
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return quote;
  }

  public static List<DBQuoteTopic> findTopicsByWord(String word) {
    SQLiteCursor cursor = null;
    List<DBQuoteTopic> quotes = null;
    try {
      if (DBSQLiteHelper.getInstance() == null) {
        return null;
      }

      // The word is wrapped as "%word%", so it matches anywhere in the name, and any % or _ inside
      // it act as LIKE wildcards; SQLite's LIKE ignores case for ASCII letters by default.
      cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getWritableDatabase().query(true, TABLE_QUOTE_TOPIC, COLUMNS, // columns
                                                                                       // to
                                                                                       // return
          KEY_NAME + " LIKE ?", // columns for the WHERE clause
          new String[] { "%" + word + "%" }, // values for the WHERE clause
          KEY_ID, null, // columns for the GROUP BY clause
          KEY_NAME, // ORDER BY clause
          null);

      // check if you got a recordset
      if (cursor != null) {
        // A list is created only once a cursor exists, so callers get null when the helper is
        // missing, but an empty list when no name matches.
        quotes = new ArrayList<DBQuoteTopic>();
        if (cursor.moveToFirst()) {
          do {
            DBQuoteTopic quote = new DBQuoteTopic();
            quote.getValues(cursor);
            quotes.add(quote);
          } while (cursor.moveToNext());
        }
      } else {
        return null;
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return quotes;
  }

  public static DBQuoteTopic findTopicByPrimaryId(int primaryId) {
    SQLiteCursor cursor = null;
    DBQuoteTopic topic = null;
    try {
      SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
      // The loop below overwrites topic for each row, so the last row wins; since id is the
      // primary key at most one row can match.
      cursor = (SQLiteCursor) db.query(TABLE_QUOTE_TOPIC, COLUMNS, " " + KEY_ID + " = ?", new String[] { String.valueOf(primaryId) }, null, null, KEY_ID, null);
      if (cursor == null) {
        return null;
      }
      // A zero-row result returns null, the same value returned when the lookup throws and the
      // exception is caught.
      if (cursor.getCount() != 0) {
        if (cursor.moveToFirst()) {
          do {
            topic = new DBQuoteTopic();
            topic.getValues(cursor);
          }
          while (cursor.moveToNext());
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return topic;
  }

  public int getId() {
    return id;
  }

  public int getTopicId() {
    return topicId;
  }

  public void setTopicId(int topicId) {
    this.topicId = topicId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocalID() {
    return localID;
  }

  public void setLocalID(String localID) {
    this.localID = localID;
  }

  public boolean isUserAdded() {
    return userAdded;
  }

  public void setUserAdded(boolean userAdded) {
    this.userAdded = userAdded;
  }

  private void addNew() {
    id = 0;
    topicId = 0;
    name = "";
    localID = "";
    userAdded = false;
  }

  /**
   * Any read failure is printed and swallowed, so the object may be left partly filled. userAdded
   * becomes true only when the stored value is exactly 1.
   */
  private void getValues(Cursor cursor) {
    try {
      id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
      topicId = cursor.getInt(cursor.getColumnIndex(KEY_TOPIC_ID));
      name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
      localID = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_ID));
      userAdded = cursor.getInt(cursor.getColumnIndex(KEY_USER_ADDED)) == 1;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * id is left out so that insert lets SQLite assign it and update never rewrites the key; null
   * name or localID are written as SQL NULL.
   */
  private ContentValues setValues() {
    ContentValues values = new ContentValues();
    values.put(KEY_TOPIC_ID, topicId);
    if (name == null) {
      values.putNull(KEY_NAME);
    } else {
      values.put(KEY_NAME, name);
    }
    if (localID == null) {
      values.putNull(KEY_LOCAL_ID);
    } else {
      values.put(KEY_LOCAL_ID, localID);
    }
    values.put(KEY_USER_ADDED, userAdded ? 1 : 0);
    return values;
  }

  /**
   * Every word must appear in the name. For words {"love","war"} the query becomes "... WHERE name
   * LIKE ? AND name LIKE ?;" with args "%love%" and "%war%". words needs at least one element,
   * since args[0] is set before the loop.
   */
  public static List<DBQuoteTopic> getQuotesTopicByMultipleWords(final String[] words) {
    List<DBQuoteTopic> quotes = new ArrayList<DBQuoteTopic>();
    Cursor cursor = null;
    SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
    String[] args = new String[words.length];
    StringBuilder sb = new StringBuilder("SELECT distinct ").append(allTableColumns()).append(" FROM ").append(TABLE_QUOTE_TOPIC).append(" WHERE ").append(KEY_NAME).append(" LIKE ?");
    args[0] = "%" + words[0] + "%";

    for (int i = 1; i < words.length; i++) {
      sb.append(" AND ").append(KEY_NAME).append(" LIKE ?");
      args[i] = "%" + words[i] + "%";
    }
    sb.append(";");
    try {
      cursor = db.rawQuery(sb.toString(), args);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          DBQuoteTopic quote = new DBQuoteTopic();
          quote.getValues(cursor);
          quotes.add(quote);
        }
        while (cursor.moveToNext());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return quotes;
  }

  /**
   * Same construction as getQuotesTopicByMultipleWords but joined with OR, so a name matching any
   * single word is returned. For {"love","war"} a topic named "War Stories" matches. words must
   * again be non-empty.
   */
  public static List<DBQuoteTopic> getQuotesTopicByAnyWord(final String[] words) {
    List<DBQuoteTopic> quotes = new ArrayList<DBQuoteTopic>();
    Cursor cursor = null;
    SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
    String[] args = new String[words.length];
    StringBuilder sb = new StringBuilder("SELECT distinct ").append(allTableColumns()).append(" FROM ").append(TABLE_QUOTE_TOPIC).append(" WHERE ").append(KEY_NAME).append(" LIKE ?");
    args[0] = "%" + words[0] + "%";

    for (int i = 1; i < words.length; i++) {
      sb.append(" OR ").append(KEY_NAME).append(" LIKE ?");
      args[i] = "%" + words[i] + "%";
    }
    sb.append(";");
    try {
      cursor = db.rawQuery(sb.toString(), args);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          DBQuoteTopic quote = new DBQuoteTopic();
          quote.getValues(cursor);
          quotes.add(quote);
        }
        while (cursor.moveToNext());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return quotes;
  }

  /**
   * Exposes the table name so other code can refer to the table without repeating the string.
   */
  public static String getTableName() {
    return TABLE_QUOTE_TOPIC;
  }
}
