/*
 * Maps genre rows and their links to books in SQLite, and holds one genre record in memory.
 * createTable, updateTable and upgradeToVersionFour build or migrate the genre table and the
 * genreBook join table. The static finders read rows through DBSQLiteHelper and fill new instances
 * with getValues. An instance keeps id 0 until update() inserts it, and it must have a real id
 * before isGenreAddedToBook or addGenreToBook run, because both use getId() as the genreID.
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

import org.json.JSONObject;

public class DBGenre {
    private static final String TABLE_NAME = "genre";
	private static final String RELATED_TABLE_NAME = "genreBook";
    /**
     * Column lists for the queries; getValues reads columns by name, so their order here does not
     * matter.
     */
    private static final String[] COLUMNS = { "id", "serverID", "genreDescription", "genreName" };
    private static final String[] RELATEDCOLUMNS = { "id", "bookID", "genreID", "mediaId" };

    private static final String KEY_ID = "id";
    private static final String KEY_SERVERID = "serverID";
    private static final String KEY_DESCRIPTION = "genreDescription";
    private static final String KEY_NAME = "genreName";
	private static final String KEY_BOOKID = "bookID";
	private static final String KEY_GENREID = "genreID";
	private static final String KEY_MEDIA_ID = "mediaId";


    private int id;
    private int serverID;
    private String description;
    private String name;
	
	
    /**
     * The unique indexes allow one genre per serverID and per name, and one join row per (genreID,
     * bookID) pair in either order; the two mediaId indexes are not unique. Any SQL error is
     * printed and swallowed, so the caller does not learn that creation failed.
     */
    public static void createTable(SQLiteDatabase db) {
        try {
			// Genre Table
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " serverID INTEGER, genreDescription TEXT,"
                    + " genreName TEXT)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS genreNDX1 ON " + TABLE_NAME
                    + " (ServerID)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS genreNDX2 ON " + TABLE_NAME
                    + " (genreName)");

			// Genre -> Book Join Table
            db.execSQL("CREATE TABLE IF NOT EXISTS " + RELATED_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " bookID INTEGER NOT NULL, genreID INTEGER NOT NULL,"
                    + " mediaId INTEGER)");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS genreBookNDX1 ON " + RELATED_TABLE_NAME + " (genreID, bookID)");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS genreBookNDX2 ON " + RELATED_TABLE_NAME + " (bookID, genreID)");
			db.execSQL("CREATE INDEX IF NOT EXISTS genreBookNDX3 ON " + RELATED_TABLE_NAME + " (genreID, mediaId)");
			db.execSQL("CREATE INDEX IF NOT EXISTS genreBookNDX4 ON " + RELATED_TABLE_NAME + " (mediaId, genreID)");


        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops both tables with all genre and link data, then rebuilds them empty. The drops use IF
     * EXISTS, so they also run on a database where some of these objects were never made.
     */
    public static void updateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS " + "genreNDX1");
        db.execSQL("DROP INDEX IF EXISTS " + "genreNDX2");
        db.execSQL("DROP TABLE IF EXISTS " + RELATED_TABLE_NAME);
        db.execSQL("DROP INDEX IF EXISTS " + "genreBookNDX1");
        db.execSQL("DROP INDEX IF EXISTS " + "genreBookNDX2");
		db.execSQL("DROP INDEX IF EXISTS " + "genreBookNDX3");
		db.execSQL("DROP INDEX IF EXISTS " + "genreBookNDX4");
		
        createTable(db);
    }


	/**
	 * Adds mediaId to a join table that lacks it and rebuilds the two mediaId indexes; running it
	 * again skips the column step and only rebuilds the indexes.
	 */
	public static void upgradeToVersionFour(SQLiteDatabase db)
	{
		Cursor c = null;

		try
		{
			// check for the column, if index is > -1, we have the column
			c = db.rawQuery("SELECT * FROM " + RELATED_TABLE_NAME, null);
			int column_index = c.getColumnIndex(KEY_MEDIA_ID);
			if(column_index < 0)
			{
				// Old rows get 0 from the DEFAULT, and the update below then gives
				// SCRIPTURES_ID_EN only to rows whose bookID is DBBook.SCRIPTURES_ID_EN; all other
				// rows keep 0.
				db.execSQL("ALTER TABLE " + RELATED_TABLE_NAME + " ADD COLUMN " + KEY_MEDIA_ID + " INTEGER DEFAULT 0");
				ContentValues newValues = new ContentValues();
				newValues.put(KEY_MEDIA_ID, DBMedia.SCRIPTURES_ID_EN);
				db.update(RELATED_TABLE_NAME, newValues, KEY_BOOKID + " = ?", new String[]{String.valueOf(DBBook.SCRIPTURES_ID_EN)});
			}

			db.execSQL("DROP INDEX IF EXISTS " + "genreBookNDX3");
			db.execSQL("DROP INDEX IF EXISTS " + "genreBookNDX4");

			db.execSQL("CREATE INDEX genreBookNDX3 ON " + RELATED_TABLE_NAME + " (genreID, mediaId)");
			db.execSQL("CREATE INDEX genreBookNDX4 ON " + RELATED_TABLE_NAME + " (mediaId, genreID)");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}
		}
	}

    /**
     * Returns the genre whose name matches exactly, or null when there is none or the query fails.
     * The unique name index allows at most one match, so the serverID ordering does not change the
     * result.
     */
    public static DBGenre findGenreByName(String genre)
	{
        Cursor c = null;

        try
		{
            c = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(
                    TABLE_NAME, COLUMNS, KEY_NAME + " = ?", new String[] { String.valueOf(genre) },
                    null, null, KEY_SERVERID, null);

            if(c == null)
			{
                return null;
            }

            if(c.getCount() == 0)
			{
                return null;
            }
            else
			{
                DBGenre gen;
                c.moveToFirst();
                gen = new DBGenre();
                gen.getValues(c);
                return gen;
            }
        }
		catch(Exception e)
		{
            e.printStackTrace();
        }
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}
		}
        return null;
    }

    /**
     * Finds genres linked to a media id through the join table's mediaId column. No match gives an
     * empty list, but a null cursor or an exception gives null, so callers must handle both.
     */
    public static List<DBGenre> getAllGenresForMedia(int nMedia_ID)
	{
        List<DBGenre> genres = new ArrayList<>();
        Cursor c = null;

        try
		{
            c = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase()
                    .query(TABLE_NAME, COLUMNS, KEY_ID + " IN (SELECT " + KEY_GENREID + " FROM " + RELATED_TABLE_NAME
						   + " WHERE " + KEY_MEDIA_ID + " = ?)", new String[] { String.valueOf(nMedia_ID) }, null,
						   null, KEY_SERVERID, null);

            if(c == null)
			{
                return null;
            }

            if(c.getCount() == 0)
			{
                return genres;
            }
            else
			{
                if (c.moveToFirst()) {
                    do {
                        DBGenre gen = new DBGenre();
                        gen.getValues(c);
                        genres.add(gen);
                    } while (c.moveToNext());
                }

                return genres;
            }
        }
		catch(Exception e)
		{
            e.printStackTrace();
        }
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();
			}
        }

        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Leaves out id, so an insert lets AUTOINCREMENT pick it and an update never rewrites the key.
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();

        values.put(KEY_SERVERID, serverID);

        if (description == null)
            values.putNull(KEY_DESCRIPTION);
        else
            values.put(KEY_DESCRIPTION, description);

        if (name == null)
            values.putNull(KEY_NAME);
        else
            values.put(KEY_NAME, name);

        return values;
    }
	
    /**
     * Looks up each column by name, so any cursor that holds these four columns works, whatever
     * their order.
     */
    private void getValues(Cursor c) {
        try {
            id = c.getInt(c.getColumnIndex(KEY_ID));
            serverID = c.getInt(c.getColumnIndex(KEY_SERVERID));
            description = c.getString(c.getColumnIndex(KEY_DESCRIPTION));
            name = c.getString(c.getColumnIndex(KEY_NAME));
        } catch (ParseException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new instance starts with id 0, which update() reads as "not stored yet".
     */
    public DBGenre() {
        addNew();
    }

    public void addNew() {
        id = 0;
        serverID = 0;
        description = null;
        name = null;
    }
	
    public void update() throws Exception {
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            ContentValues values = setValues();

            // SQLiteDatabase.insert returns -1 when the row is refused, for example by the unique
            // serverID or name index, and that -1 is then kept as id, so a later call takes the
            // update branch.
            if (id == 0) {
                // Inserting New Genre
                id = (int) db.insert(TABLE_NAME, null, values);
            } else {
                db.update(TABLE_NAME, values, KEY_ID + " = ?",
                        new String[] { String.valueOf(id) });
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
	
	/**
	 * Despite its name, the argument is matched against mediaId, so this asks whether the genre is
	 * linked to that media id under any book. It returns false on a query error as well.
	 */
	public boolean isGenreAddedToBook(int nPlainTextFileId) throws Exception {
        Cursor c = null;
        try {
            c = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase()
					.query(RELATED_TABLE_NAME, RELATEDCOLUMNS, " " + KEY_MEDIA_ID + " = ? AND "
							+ KEY_GENREID + " = ?", new String[]{String.valueOf(nPlainTextFileId), String.valueOf(getId())},
                            null, null, KEY_GENREID + ", " + KEY_MEDIA_ID, null);

            if (c == null)
                return false;
			
            // Return Boolean if row exists.
			return c.getCount() != 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
			if(c != null && !c.isClosed())
			{
				c.close();
			}
        }
        return false;
    }
	
    /**
     * Keeps one link per (bookID, genreID), as the unique index demands. If the pair already
     * exists, only its mediaId changes; for example, a second call for book 5 with media 9
     * replaces the earlier media id.
     */
    public void addGenreToBook(int nBookId, int nPlainTextFileId) throws Exception {
        Cursor c = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_BOOKID, nBookId);
            values.put(KEY_GENREID, getId());
			values.put(KEY_MEDIA_ID, nPlainTextFileId);

            // The lookup uses the same two columns as the unique index, so the choice between
            // insert and update matches what the index would accept.
            c = (SQLiteCursor) db
                    .query(RELATED_TABLE_NAME, RELATEDCOLUMNS, " " + KEY_BOOKID + " = ? AND "
                            + KEY_GENREID + " = ?", new String[] { String.valueOf(nBookId),
                            String.valueOf(getId()) }, null, null, null, null);

            boolean bInsert = true;
            if (c != null) {
                bInsert = c.getCount() == 0; // Insert only if no row exists yet.
            }

            if (bInsert) {
                // Inserting New Genre -> Book link
                db.insert(RELATED_TABLE_NAME, null, values);
            } else {
                db.update(RELATED_TABLE_NAME, values, " " + KEY_BOOKID + " = ? AND "
                        + KEY_GENREID + " = ?", new String[] { String.valueOf(nBookId),
                        String.valueOf(getId()) });
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
			if(c != null && !c.isClosed())
			{
				c.close();
			}
        }
    }

    /**
     * optInt and optString fall back to 0 and "" for missing keys, so a genre without a name gets
     * "" as its name. id stays 0, so update() will insert it.
     */
    public static DBGenre newFromGenreJSON(JSONObject genreJSON) {
        DBGenre dbGenre = new DBGenre();
		dbGenre.setServerID(genreJSON.optInt("id"));
		dbGenre.setName(genreJSON.optString("name"));
        dbGenre.setDescription(genreJSON.optString("description"));

        return dbGenre;
    }

 
    /**
     * Refreshes only serverID and description; name, which is unique and used by findGenreByName,
     * keeps its stored value.
     */
    public void updateValues(JSONObject genreJSON) {
        setServerID(genreJSON.optInt("id"));
		setDescription(genreJSON.optString("description"));
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
