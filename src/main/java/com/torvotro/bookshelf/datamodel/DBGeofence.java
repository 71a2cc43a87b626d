/*
 * Stores geofence settings as rows of one SQLite table and maps each row to and from a DBGeofence
 * object. A new object starts with the defaults set by addNew. update turns the fields into
 * ContentValues through setValues, then inserts a row when id is 0 or rewrites the row with that
 * id otherwise. The static query methods walk a cursor and fill a fresh object for each row
 * through getValues. createTable and updateTable define the schema, and updateTable discards every
 * stored row.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torvotro.bookshelf.v4.studytools.myAccount.geofence.DeseretSoundUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each instance mirrors one table row, and an id of 0 means the object has not been inserted yet.
 */
public class DBGeofence {
	
	/**
	 * These names are shared by createTable, setValues, getValues and the queries, so renaming one
	 * here changes them all together.
	 */
	private static final String TABLE_GEOFENCE					= "geofence";
	private static final String KEY_ID							= "id";
	private static final String KEY_LATITUDE					= "latitude";
	private static final String KEY_LONGITUDE					= "longitude";
	private static final String KEY_NAME						= "name";
	private static final String KEY_IS_ENTER_MESSAGE_ENABLED	= "enterMessageEnabled";
	private static final String KEY_ENTER_MESSAGE				= "enterMessage";
	private static final String KEY_IS_EXIT_MESSAGE_ENABLED		= "exitMessageEnabled";
	private static final String KEY_EXIT_MESSAGE				= "exitMessage";
	private static final String KEY_SOUND_URI					= "soundURI";
	private static final String KEY_RADIUS						= "radius";
	private static final String KEY_REPEAT						= "repeat";
	private static final String KEY_FROM_TIME					= "fromTime";
	private static final String KEY_TO_TIME						= "toTime";
	private static final String KEY_ENABLED						= "enabled";
	private static final String KEY_ENTERED						= "enterDate";
	
	/**
	 * getValues looks each column up by name, so the order of this array does not affect reading.
	 */
	private static final String[] COLUMNS = {
		KEY_ID,
		KEY_LATITUDE,
		KEY_LONGITUDE,
		KEY_NAME,
		KEY_IS_ENTER_MESSAGE_ENABLED,
		KEY_ENTER_MESSAGE,
		KEY_IS_EXIT_MESSAGE_ENABLED,
		KEY_EXIT_MESSAGE,
		KEY_SOUND_URI,
		KEY_RADIUS,
		KEY_REPEAT,
		KEY_FROM_TIME,
		KEY_TO_TIME,
		KEY_ENABLED,
		KEY_ENTERED};
	
	/**
	 * getRepeatMillis and getRepeatPosition match the stored repeat text against these labels
	 * case-insensitively, so changing a label changes which stored rows match.
	 */
	private static final String ONE_MINUTE				= "1 Minute";
	private static final String FIVE_MINUTES			= "5 Minute";
	private static final String HALF_MINUTE				= "30 Seconds";
	private static final String TWO_MINUTES				= "2 Minute";
	
	/**
	 * The index of a label here is what getRepeatPosition returns, for example "2 Minute" is index
	 * 3, so the order must stay in step with that method.
	 */
	public static final String[] REPEAT_VALUES = {
		"Do Not Repeat",
		HALF_MINUTE,
		ONE_MINUTE,
		TWO_MINUTES,
		FIVE_MINUTES,
	};
	  
	private int id;
	private boolean isEnterMessageEnabled;
	private String name;
	private String enterMessage;
	private boolean isExitMessageEnabled;
	private String exitMessage;
	private String soundName;
	private int radius;
	private String repeat;
	private Calendar fromTime;
	private Calendar toTime;
	private boolean isEnabled;
	private Date enteredDate;
	
	public DBGeofence() {
		addNew();
	}
	
	/**
	 * Turns the repeat label into a delay in milliseconds, for example "5 Minute" gives 5*60000 =
	 * 300000. The empty default, "Do Not Repeat", null or any other text gives 0, and a null
	 * repeat cannot throw because the constant is the receiver of equalsIgnoreCase.
	 */
	public long getRepeatMillis() {
		if (HALF_MINUTE.equalsIgnoreCase(repeat)) {
			return 30000;
		} else if (ONE_MINUTE.equalsIgnoreCase(repeat)) {
			return 60000;
		} else if (TWO_MINUTES.equalsIgnoreCase(repeat)) {
			return 2*60000;
		} else if (FIVE_MINUTES.equalsIgnoreCase(repeat)) {
			return 5*60000;
		} else {
			return 0;
		}
	}
	
	/**
	 * Uses the same matching as getRepeatMillis but returns the index into REPEAT_VALUES, so any
	 * unmatched text maps to position 0.
	 */
	public int getRepeatPosition() {
		if (HALF_MINUTE.equalsIgnoreCase(repeat)) {
			return 1;
		} else if (ONE_MINUTE.equalsIgnoreCase(repeat)) {
			return 2;
		} else if (TWO_MINUTES.equalsIgnoreCase(repeat)) {
			return 3;
		} else if (FIVE_MINUTES.equalsIgnoreCase(repeat)) {
			return 4;
		} else {
			return 0;
		}
	}
	
	/**
	 * This stays 0 until update inserts the row and stores the row id that the database generates.
	 */
	public int getId() {
		return id;
	}
	
	public boolean isEnterMessageEnabled() {
		return isEnterMessageEnabled;
	}

	public void setEnterMessageEnabled(boolean isEnterMessageEnabled) {
		this.isEnterMessageEnabled = isEnterMessageEnabled;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getEnterMessage() {
		return enterMessage;
	}

	public void setEnterMessage(String enterMessage) {
		this.enterMessage = enterMessage;
	}

	public boolean isExitMessageEnabled() {
		return isExitMessageEnabled;
	}

	public void setExitMessageEnabled(boolean isExitMessageEnabled) {
		this.isExitMessageEnabled = isExitMessageEnabled;
	}

	public String getExitMessage() {
		return exitMessage;
	}

	public void setExitMessage(String exitMessage) {
		this.exitMessage = exitMessage;
	}

	public String getSoundName() {
		return soundName;
	}

	public void setSoundName(String soundName) {
		this.soundName = soundName;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int value) {
		radius = value;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String value) {
		repeat = value;
	}

	public Calendar getFromTime() {
		return fromTime;
	}

	public void setFromTime(Calendar fromTime) {
		this.fromTime = fromTime;
	}

	public Calendar getToTime() {
		return toTime;
	}

	public void setToTime(Calendar toTime) {
		this.toTime = toTime;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	public Date getEnteredDate() {
		return enteredDate;
	}

	public void setEnteredDate(Date theDate) {
		enteredDate = theDate;
	}

	/**
	 * Because id is 0 here, the first update takes the insert path. Both messages and the geofence
	 * itself start enabled.
	 */
	private void addNew() {
		id								= 0;
		name							= "";
		isEnterMessageEnabled			= true;
		enterMessage					= "";
		isExitMessageEnabled			= true;
		exitMessage						= "";
		soundName					= DeseretSoundUtil.getDefaultSoundName();
		radius							= 0;
		repeat							= "";
		fromTime						= null;
		toTime							= null;
		isEnabled						= true;
		enteredDate						= null;
	}
	
	/**
	 * Builds the row for update and also writes defaults back into the fields, so after a save the
	 * object holds what the row holds. Null strings become "", and a null or empty sound name
	 * takes the default. A null time becomes today with hour and minute set to 0, while the
	 * seconds and milliseconds of the current time remain, so at 14:35:12.500 it becomes
	 * 00:00:12.500 today. Latitude and longitude are always written as 0.0.
	 */
	private ContentValues setValues() {
		// Uses the same pattern as getValues so that the stored text parses back, and Locale.US
		// keeps the digits ASCII.
		SimpleDateFormat dateFormat		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		ContentValues initialValues		= new ContentValues();
		
		initialValues.put(KEY_LATITUDE,						0.000);
		initialValues.put(KEY_LONGITUDE,					0.000);
		if (name == null) {
			name		= "";
		}
		initialValues.put(KEY_NAME,							name);
		// ContentValues stores a Boolean as 1 or 0. getValues reads these columns as int > 0, and
		// getEnabledGeofencesList filters on enabled = 1.
		initialValues.put(KEY_IS_ENTER_MESSAGE_ENABLED,		isEnterMessageEnabled);
		if (enterMessage == null) {
			enterMessage	= "";
		}
		initialValues.put(KEY_ENTER_MESSAGE,				enterMessage);
		initialValues.put(KEY_IS_EXIT_MESSAGE_ENABLED,		isExitMessageEnabled);
		if (exitMessage == null) {
			exitMessage	= "";
		}
		initialValues.put(KEY_EXIT_MESSAGE,					exitMessage);
		if (soundName == null || soundName.length() == 0) {
			soundName	= DeseretSoundUtil.getDefaultSoundName();
		}
		initialValues.put(KEY_SOUND_URI,					soundName);
		initialValues.put(KEY_RADIUS,						radius);
		if (repeat == null) {
			repeat	= "";
		}
		initialValues.put(KEY_REPEAT,						repeat);
		if (fromTime == null) {
			fromTime	= Calendar.getInstance();
			fromTime.set(Calendar.HOUR_OF_DAY, 0);
			fromTime.set(Calendar.MINUTE, 0);
		}
		initialValues.put(KEY_FROM_TIME,					fromTime.getTimeInMillis());
		if (toTime == null) {
			toTime	= Calendar.getInstance();
			toTime.set(Calendar.HOUR_OF_DAY, 0);
			toTime.set(Calendar.MINUTE, 0);
		}
		initialValues.put(KEY_TO_TIME,						toTime.getTimeInMillis());
		initialValues.put(KEY_ENABLED,						isEnabled);
		
		if (enteredDate == null) {
			// A null date is written as SQL NULL, which getValues detects with isNull and turns
			// back into null.
			initialValues.putNull(KEY_ENTERED);
		} else {
			initialValues.put(KEY_ENTERED, dateFormat.format(enteredDate));
		}
		
	    return initialValues;
	}
	
	 /**
	  * Synchronized on this instance, so two threads saving the same object do not both take the
	  * insert path.
	  */
	 public synchronized void update() {
		SQLiteDatabase db		= DBSQLiteHelper.getInstance().getWritableDatabase();
		try {
			db.beginTransactionNonExclusive();
			ContentValues initialValues	= setValues();
			if (id == 0) {
				// Keeps the row id returned by insert, so the next call to update rewrites this
				// row instead of adding another.
				id	= (int) db.insert(TABLE_GEOFENCE, null, initialValues);
			} else {
				// If no row has this id, for example after delete, no row changes and no new row
				// is inserted.
				db.update(TABLE_GEOFENCE, initialValues, KEY_ID + " = ?", new String[]{String.valueOf(id)});
			}
			// Any exception skips this line, so endTransaction rolls the write back. The exception
			// is printed and then rethrown to the caller.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Always ends the transaction, which commits only if setTransactionSuccessful was
			// reached.
			db.endTransaction();
		}
	}
	
	/**
	 * Like update, a failure here is printed and then rethrown to the caller.
	 */
	public void delete() throws SQLiteException {
		try {
			// Runs without a transaction. The object keeps its id afterwards, so a later update
			// targets the deleted id instead of inserting.
			SQLiteDatabase db	= DBSQLiteHelper.getInstance().getWritableDatabase();
			db.delete(TABLE_GEOFENCE, KEY_ID + " = ?", new String[]{String.valueOf(id)});
		} catch (SQLiteException e) {
			e.printStackTrace();
			throw e;
		}
	}
	  
	/**
	 * Fills the fields from the cursor's current row by column name. Any exception is printed and
	 * swallowed, so the fields after the failing step keep the values set by addNew.
	 */
	private void getValues(Cursor c) {
		SimpleDateFormat dateFormat		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			id							= c.getInt(c.getColumnIndex(KEY_ID));
			// latitude and longitude are read but not kept
			c.getDouble(c.getColumnIndex(KEY_LATITUDE));
			c.getDouble(c.getColumnIndex(KEY_LONGITUDE));
			name						= c.getString(c.getColumnIndex(KEY_NAME));
			// Any positive stored value counts as true.
			isEnterMessageEnabled		= c.getInt(c.getColumnIndex(KEY_IS_ENTER_MESSAGE_ENABLED)) > 0;
			enterMessage				= c.getString(c.getColumnIndex(KEY_ENTER_MESSAGE));
			isExitMessageEnabled		= c.getInt(c.getColumnIndex(KEY_IS_EXIT_MESSAGE_ENABLED)) > 0;
			exitMessage					= c.getString(c.getColumnIndex(KEY_EXIT_MESSAGE));
			soundName				= c.getString(c.getColumnIndex(KEY_SOUND_URI));
			radius						= c.getInt(c.getColumnIndex(KEY_RADIUS));
			repeat						= c.getString(c.getColumnIndex(KEY_REPEAT));
            // Rebuilds each time as a Calendar in the default time zone from the stored epoch
            // milliseconds.
            fromTime                    = Calendar.getInstance();
			long tempLong               = c.getLong(c.getColumnIndex(KEY_FROM_TIME));
			fromTime.setTimeInMillis(tempLong);
            toTime                      = Calendar.getInstance();
			tempLong                    = c.getLong(c.getColumnIndex(KEY_TO_TIME));
			toTime.setTimeInMillis(tempLong);
			isEnabled					= c.getInt(c.getColumnIndex(KEY_ENABLED)) > 0;
			if (!c.isNull(c.getColumnIndex(KEY_ENTERED))) {
				// A stored text that does not match the pattern throws ParseException, which the
				// catch below prints.
				enteredDate					= dateFormat.parse(c.getString(c.getColumnIndex(KEY_ENTERED)));
			} else {
				enteredDate					= null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every stored geofence in whatever order the query yields. It returns an empty list
	 * when the helper instance is null or the table is empty, and a partial list if the read fails
	 * midway, but never null.
	 */
	public static List<DBGeofence> getGeofencesList() {
		List<DBGeofence> geofencesList		= new ArrayList<DBGeofence>();
		SQLiteCursor c						= null;
		try {
			if (null != DBSQLiteHelper.getInstance()) {
				SQLiteDatabase db			= DBSQLiteHelper.getInstance().getWritableDatabase();
				c							= (SQLiteCursor) db.query(TABLE_GEOFENCE, COLUMNS, null, null, null, null, null, null);
				if (c != null) {
					// moveToFirst is false on an empty result, so the loop body never runs.
					if (c.moveToFirst()) {
						do {
							DBGeofence geofence	= new DBGeofence();
							geofence.getValues(c);
							geofencesList.add(geofence);
						} while(c.moveToNext());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every path, including after an exception.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return geofencesList;
	}
	
	/**
	 * Same as getGeofencesList, but limited to rows whose enabled column holds 1, the value
	 * setValues writes for true.
	 */
	public static List<DBGeofence> getEnabledGeofencesList() {
		List<DBGeofence> geofencesList		= new ArrayList<DBGeofence>();
		SQLiteCursor c						= null;
		try {
			if (null != DBSQLiteHelper.getInstance()) {
				SQLiteDatabase db			= DBSQLiteHelper.getInstance().getWritableDatabase();
				c							= (SQLiteCursor) db.query(TABLE_GEOFENCE, COLUMNS, " " + KEY_ENABLED + " = 1", null, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							DBGeofence geofence	= new DBGeofence();
							geofence.getValues(c);
							geofencesList.add(geofence);
						} while(c.moveToNext());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return geofencesList;
	}
	
	public static String getTableName() {
	    return TABLE_GEOFENCE;
	}
	
	/**
	 * CREATE TABLE has no IF NOT EXISTS, so this throws if the table already exists. It therefore
	 * runs on a fresh database or after updateTable drops the table.
	 */
	public static void createTable(SQLiteDatabase db) {
		String CREATE_TABLE	= "CREATE TABLE " + TABLE_GEOFENCE + " (" +
				KEY_ID							+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_LATITUDE					+ " REAL, " +
				KEY_LONGITUDE					+ " REAL, " +
				KEY_NAME						+ " TEXT, " +
				KEY_IS_ENTER_MESSAGE_ENABLED	+ " TINYINT, " +
				KEY_ENTER_MESSAGE				+ " VARCHAR(255), " +
				KEY_IS_EXIT_MESSAGE_ENABLED		+ " TINYINT, " +
				KEY_EXIT_MESSAGE				+ " VARCHAR(255), " +
				KEY_SOUND_URI					+ " VARCHAR(255), " +
				KEY_RADIUS						+ " INTEGER, " +
				KEY_REPEAT						+ " VARCHAR(255), " +
				KEY_FROM_TIME					+ " INTEGER, " +
				KEY_TO_TIME						+ " INTEGER, " +
				KEY_ENABLED						+ " TINYINT, " +
				KEY_ENTERED						+ " DATETIME)";
		db.execSQL(CREATE_TABLE);
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS GeofenceNDX1 ON " + TABLE_GEOFENCE + " (" + KEY_ID + ")");
	}
	
	/**
	 * Drops the table and its index, losing all stored geofences, then recreates the empty schema.
	 */
	public static void updateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE);
		db.execSQL("DROP INDEX IF EXISTS GeofenceNDX1");
		createTable(db);
	}
	
	/**
	 * Returns the geofence with the given id, or null when no row matches or the query fails.
	 * Unlike the list methods, it does not check the helper instance for null, and a resulting
	 * exception is caught and yields null.
	 */
	public static DBGeofence findGeodfenceById(int fenceId) {
		SQLiteCursor c		= null;
		try {
			SQLiteDatabase db	= DBSQLiteHelper.getInstance().getReadableDatabase();
			c					= (SQLiteCursor) db.query(TABLE_GEOFENCE, COLUMNS, " " + KEY_ID + " = ?", new String[]{String.valueOf(fenceId)}, null, null, KEY_ID, null);
			if (c != null) {
				// An empty result falls through to return null. The finally block still closes the
				// cursor when the object is returned from inside the try.
				if (c.getCount() != 0) {
					c.moveToFirst();
					DBGeofence geofence	= new DBGeofence();
					geofence.getValues(c);
					return geofence;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return null;
	}
}
