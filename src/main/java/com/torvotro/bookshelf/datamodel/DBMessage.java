package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBMessage implements GenericSyncInterface {
	public static final String SYNC_JSON_TAG = "Messages";

	/**
	 * These values are stored in the messageStatus column and sent in sync data. Changing them
	 * changes the meaning of stored rows.
	 */
	public static enum MessageStatus {
		UNREAD(0), READ(1), DELETED(2);

		private int value = 0;

		MessageStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private static final String TABLE_NAME = "messages";

	// Table columns names
	private static final String KEY_ID = "ID";
	private static final String KEY_SERVERID = "serverMessageID";
	private static final String KEY_LOCALE = "locale";
	private static final String KEY_MESSAGE_DATE = "messageDate";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE_STATUS = "messageStatus";
	private static final String KEY_MESSAGE_BODY = "messageBody";
	private static final String KEY_METADATA_UPDATE = "metaData";

	// Object variables
	private int id;
	private int serverID;
	private String locale;
	private Date messageDate;
	private String messageBody;
	private CharSequence messageBodyWithoutImageTag;
	private String messageTitle;
	private int messageStatus;
	private GenericSyncStatusCode metadataUpdate = GenericSyncStatusCode.NONE;

	/**
	 *
	 * @return metadata update
	 */
	public GenericSyncStatusCode getMetadataUpdate() {
		return metadataUpdate;
	}

	/**
	 *
	 * @param metadataUpdate
	 *            metadata update
	 */
	public void setMetadataUpdate(GenericSyncStatusCode metadataUpdate) {
		this.metadataUpdate = metadataUpdate;
	}

	//All columns
	private final static String[] COLUMNS = {KEY_ID, KEY_SERVERID, KEY_LOCALE, KEY_MESSAGE_DATE, KEY_TITLE, KEY_MESSAGE_BODY, KEY_MESSAGE_STATUS, KEY_METADATA_UPDATE};

	// Block of functions to get or set objects variables

	/**
	 * @return database identifier of message
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id database identifier of message
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return current locale of message as String
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * @param locale locale of message
	 */
	public void setLocale(String locale) {
		this.locale = locale;

	}

	/**
	 * @return message title
	 */
	public String getTitle() {
		return messageTitle;
	}

	/**
	 * @param messageTitle message title
	 */
	public void setTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	/**
	 * @return msg id on server identifier
	 */
	public int getServerID() {
		return serverID;
	}

	/**
	 * @param serverID msg id on server
	 */
	public void setServerID(int serverID) {
		this.serverID = serverID;
	}

	/**
	 * @return message body in HTML format as String
	 */
	public String getMessageBody() {
		return messageBody;
	}

	/**
	 * @param messageBody in HTML format
	 */
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
		this.messageBodyWithoutImageTag = formatForPreview(messageBody);
	}

	/**
	 * @return message body without image tag or style content
	 */
	public CharSequence getMessageBodyWithoutImageTag() {
		return messageBodyWithoutImageTag;
	}

	/**
	 *
	 * @param html
	 *            html string
	 * @return subsequence of content, at most 220 characters
	 */
	private CharSequence formatForPreview(String html) {
		// Image tags go before the HTML is converted, so the preview has no image placeholders.
		// The non-greedy match stops at the first '>', so text between two images survives. A null
		// body throws NullPointerException here.
		String withoutImageTags = html.replaceAll("<img.*?>", "");
		// (?is) makes the match ignore case and lets '.' cross newlines, so a style block spread
		// over several lines is removed whole.
		String withoutStyle = withoutImageTags.replaceAll("(?is)<style.*?>.*?</style>", "");
		CharSequence preview = Utils.fromHtml(withoutStyle);
		// Caps the preview at 220 characters. A 500-character text keeps its first 220; shorter
		// text comes back whole.
		return preview.subSequence(0, Math.min(preview.length(), 220));
	}

	/**
	 * Message status can have direct value according enum {@link MessageStatus}
	 *
	 * @return integer status of message unread = 0, read = 1, deleted = 2
	 */
	public int getMessageStatus() {
		return messageStatus;
	}

	/**
	 *
	 * @param messageStatus
	 *            (from enum values)
	 */
	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}

	/**
	 * @return message creation date
	 */
	public Date getDate() {
		return messageDate;
	}

	/**
	 * @param messageDate date of message creation
	 */
	public void setDate(Date messageDate) {
		this.messageDate = messageDate;
	}

	/**
	 * Create table 'messages' in database
	 *
	 * @param db database instance
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ KEY_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ KEY_LOCALE + " VARCHAR(10) NOT NULL, "
				+ KEY_MESSAGE_BODY + " TEXT, "
				+ KEY_MESSAGE_DATE + " DATETIME NOT NULL, "
				+ KEY_SERVERID + " INTEGER NOT NULL, "
				+ KEY_MESSAGE_STATUS + " INTEGER, "
				+ KEY_TITLE + " TEXT, "
				+ KEY_METADATA_UPDATE + " INTEGER)";
			db.execSQL(query);
			db.execSQL("CREATE INDEX IF NOT EXISTS message_index ON " + TABLE_NAME + " (" + KEY_LOCALE + " ASC, " + KEY_MESSAGE_DATE + " ASC)");
		} catch (SQLiteException e) {
			// Creation errors are only logged; the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Safe update table in case version of database or table was changed. Drop and create new one.
	 *
	 * @param db
	 *            SQLite database
	 */
	public static void updateTable(SQLiteDatabase db) {
		// Dropping the table deletes every stored message. Its index goes with it, so the second
		// drop is then a no-op.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP INDEX IF EXISTS message_index");
		createTable(db);
	}

	/**
	 * put all values into ContentValues for writing in table
	 *
	 * @return values map for insert
	 * @throws Exception break on incorrect values
	 */
	private ContentValues setValues() throws Exception {
		// Dates are stored as day/month/two-digit-year text, so the time of day is lost on save.
		// getValues must parse with this same pattern.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.US);
		ContentValues values = new ContentValues();

		// Zero counts as no server ID and is left out, so an update keeps the stored value.
		if (serverID != 0) {
			values.put(KEY_SERVERID, serverID);
		}

		// Locale and date fill NOT NULL columns. Throwing here stops update() before anything is
		// written.
		if (locale == null) {
			throw new Exception("Wrong Locale Value in Table 'messages' ");
		} else {
			values.put(KEY_LOCALE, locale);
		}

		if (messageTitle == null) {
			values.putNull(KEY_TITLE);
		} else {
			values.put(KEY_TITLE, messageTitle);
		}

		if (messageBody == null) {
			values.putNull(KEY_MESSAGE_BODY);
		} else {
			values.put(KEY_MESSAGE_BODY, messageBody);
		}

		if (messageDate == null) {
			throw new Exception("Wrong Date Value in Table 'messages' ");
		} else {
			values.put(KEY_MESSAGE_DATE, df.format(messageDate));
		}

		values.put(KEY_MESSAGE_STATUS, messageStatus);
		values.put(KEY_METADATA_UPDATE, metadataUpdate.getValue());

		return values;
	}

	/**
	 * parsing values from database cursor
	 *
	 * @param cursor with value for parsing
	 */
	private void getValues(Cursor cursor) {

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.US);

		try {
			// Any failure below is only logged, so the fields read before it keep their values and
			// a partly filled object is returned.
			this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			this.locale = cursor.getString(cursor.getColumnIndex(KEY_LOCALE));
			this.messageTitle = cursor.getString(cursor.getColumnIndex(KEY_TITLE));

			// A NULL date stays null, and a later update() of this object then throws.
			if (!cursor.isNull(cursor.getColumnIndex(KEY_MESSAGE_DATE))) {
				this.messageDate = df.parse(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_DATE)));
			} else {
				this.messageDate = null;
			}

			this.messageBody = cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_BODY));
			this.messageStatus = cursor.getInt(cursor.getColumnIndex(KEY_MESSAGE_STATUS));
			this.serverID = cursor.getInt(cursor.getColumnIndex(KEY_SERVERID));

			// A null body makes this throw; the catch then leaves metadataUpdate at its default.
			this.messageBodyWithoutImageTag = formatForPreview(messageBody);
			this.metadataUpdate = GenericSyncStatusCode.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_METADATA_UPDATE)));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Update item in database if ID already exist or it will insert new message
	 *
	 * @throws Exception on internal exception
	 */
	public synchronized void update() throws Exception {
		// synchronized locks only this instance, so separate DBMessage objects can write at once.
		// The transaction starts in IMMEDIATE mode, so other connections can still read.
		SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();

		try {
			database.beginTransactionNonExclusive();

			ContentValues updateValues = setValues();

			// Id 0 means the row is not stored yet. The returned row id is kept, so the next call
			// updates the same row.
			if (id == 0) {
				id = (int) database.insert(TABLE_NAME, null, updateValues);
			} else {
				database.update(TABLE_NAME, updateValues, KEY_ID + " = ?", new String[] { String.valueOf(id) });
			}

			// Reached only when no step threw. Otherwise endTransaction rolls back and the
			// exception is rethrown.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Remove item from database
	 *
	 * @throws Exception on DB exception
	 */
	public void delete() throws Exception {
		try {
			SQLiteDatabase database = DBSQLiteHelper.getInstance().getWritableDatabase();
			// Id 0 matches no row, as AUTOINCREMENT ids start at 1.
			database.delete(TABLE_NAME, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Search in messages by message ServerID
	 *
	 * @param messageServerID serverID of message
	 * @return null if message with this serverId doesn't exist in DB
	 */
	public static DBMessage findMessageByServerID(int messageServerID) {
		SQLiteCursor cursor = null;
		DBMessage message = null;

		try {
			// The int is joined straight into the clause. If several rows share the server ID,
			// only the first is read.
			cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_NAME, COLUMNS, KEY_SERVERID + " == " + messageServerID, null, null, null, null, null);
			if (cursor == null) {
				return null;
			}

			if (cursor.moveToFirst()) {
				message = new DBMessage();
				message.getValues(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Search in messages by message ServerID
	 *
	 * @param messageID serverID of message
	 * @return null if message with this serverId doesn't exist in DB
	 */
	public static DBMessage getMessageByServerID(int messageID) {
		SQLiteCursor cursor = null;

		try {
			// Same lookup as findMessageByServerID, with a bound argument. Returns null when no
			// row matches or on any error.
			cursor = (SQLiteCursor) DBSQLiteHelper.getInstance().getReadableDatabase().query(TABLE_NAME, COLUMNS, "serverMessageID = ?", new String[] { String.valueOf(messageID) }, null, null, null,
			null);

			if (cursor == null) {
				return null;
			}

			if (cursor.getCount() == 0) {
				return null;
			}

			cursor.moveToFirst();
			DBMessage message = new DBMessage();
			message.getValues(cursor);

			return message;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Load messages from Data Base that are not deleted
	 *
	 * @return all not deleted messages sorted by date
	 */
	public static List<DBMessage> getAllMessages() {
		List<DBMessage> messages = new ArrayList<DBMessage>();

		Cursor cursorAllMessages = null;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			// "is not", unlike "!=", also matches rows whose status is NULL, so they count as not
			// deleted.
			String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE  " + KEY_MESSAGE_STATUS + " is not " + MessageStatus.DELETED.getValue() + "  ORDER BY " + KEY_MESSAGE_DATE + "";

			cursorAllMessages = db.rawQuery(selectQuery, null);

			if (cursorAllMessages == null) {
				return messages;
			}

			// These early returns still pass through finally, so the cursor is closed.
			if (cursorAllMessages.getCount() == 0) {
				return messages;
			}

			if (cursorAllMessages.moveToFirst()) {

				do {
					DBMessage message = new DBMessage();
					message.getValues(cursorAllMessages);
					messages.add(message);
				} while (cursorAllMessages.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorAllMessages != null && !cursorAllMessages.isClosed()) {
				cursorAllMessages.close();
			}
		}
		return messages;
	}

	/**
	 * get all deleted messages
	 *
	 * @return Array with list of messages with deleted status
	 */
	public static List<DBMessage> getAllDeletedMessages() {
		List<DBMessage> messages = new ArrayList<DBMessage>();

		Cursor cursorAllMessages = null;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE  " + KEY_MESSAGE_STATUS + " is " + MessageStatus.DELETED.getValue() + "  ORDER BY " + KEY_MESSAGE_DATE + "";

			cursorAllMessages = db.rawQuery(selectQuery, null);

			if (cursorAllMessages == null) {
				return messages;
			}

			if (cursorAllMessages.getCount() == 0) {
				// No more messages in DB
				return messages;
			}

			if (cursorAllMessages.moveToFirst()) {
				do {
					DBMessage message = new DBMessage();
					message.getValues(cursorAllMessages);
					messages.add(message);

				} while (cursorAllMessages.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorAllMessages != null && !cursorAllMessages.isClosed()) {
				cursorAllMessages.close();
			}

		}
		return messages;
	}

	public static DBMessage createFromJson(JSONObject parsedJSONObject) throws Exception {
		DBMessage message = new DBMessage();
		// The locale comes from the device, not the JSON, and every new message starts UNREAD. No
		// date is set, so update() throws until setDate is called.
		message.setLocale(Locale.getDefault().toString());
		message.setMessageStatus(MessageStatus.UNREAD.getValue());
		// A missing key is only logged, and the fields read before it are kept.
		try {
			message.setTitle(parsedJSONObject.getString("title"));
			message.setMessageBody(parsedJSONObject.getString("body"));
			message.setServerID(parsedJSONObject.getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return message;
	}

	public static List<DBMessage> getAllUnreadedMessages() {
		List<DBMessage> messages = new ArrayList<DBMessage>();

		Cursor cursorAllMessages = null;

		try {
			SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

			String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE  " + KEY_MESSAGE_STATUS + " is " + MessageStatus.UNREAD.getValue() + "  ORDER BY " + KEY_MESSAGE_DATE + "";

			cursorAllMessages = db.rawQuery(selectQuery, null);

			if (cursorAllMessages == null) {
				return messages;
			}

			if (cursorAllMessages.getCount() == 0) {
				// No more messages in DB
				return messages;
			}

			if (cursorAllMessages.moveToFirst()) {
				do {
					DBMessage message = new DBMessage();
					message.getValues(cursorAllMessages);
					messages.add(message);

				} while (cursorAllMessages.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorAllMessages != null && !cursorAllMessages.isClosed()) {
				cursorAllMessages.close();
			}

		}
		return messages;
	}

	@Override
	public JSONObject getJSONToSync() {
		JSONObject result = new JSONObject();

		try {
			// This message's single sync object is wrapped in an "objects" array next to the
			// stored last sync id.
			result.put("last_sync_id", AppSettings.getInstance().getMessagesLastSyncId());

			JSONObject jsonObject = getObjectsJSON();

			JSONArray objects = new JSONArray();
			objects.put(jsonObject);

			result.put("objects", objects);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public JSONObject getObjectsJSON() {
		JSONObject result = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			// Only the status is sent. sync_code is always EDIT whatever metadataUpdate holds, and
			// the identifier is the server ID as text.
			data.put(KEY_MESSAGE_STATUS, messageStatus);

			result.put("sync_code", GenericSyncStatusCode.EDIT.getValue());
			result.put("identifier", "" + serverID);
			result.put("type", SYNC_JSON_TAG);

			result.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure an empty object replaces the partly built one.
			result = new JSONObject();
		}

		return result;
	}

	@Override
	public void onSingleItemSyncFinished(JSONObject syncResult) {
		if (syncResult == null) {
			return;
		}

		// The reply is read under the "Messages" key. A missing level ends the method without
		// saving, and only the first returned object is applied.
		JSONObject messages = syncResult.optJSONObject(SYNC_JSON_TAG);

		if (messages == null) {
			return;
		}

		long lastSyncId = messages.optLong("last_sync_id");
		AppSettings.getInstance().setBooksLastSyncId(lastSyncId);
		JSONArray objects = messages.optJSONArray("objects");

		if (objects == null) {
			return;
		}

		if (objects.length() > 0) {

			JSONObject dataLocaleBundle = objects.optJSONObject(0);
			saveSyncData(dataLocaleBundle.optJSONObject("data"));
		}
	}

	@Override
	public void onMultipleItemsSyncFinished(JSONObject syncResult) {
		if (syncResult == null) {
			return;
		}

		// optInt gives 0 when the key is absent, so a missing status becomes UNREAD.
		messageStatus = syncResult.optInt(KEY_MESSAGE_STATUS);
		metadataUpdate = GenericSyncStatusCode.NONE;

		try {
			update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveSyncData(JSONObject jsonObject) {
		if (jsonObject != null) {
			// A null object keeps the current status, but the sync flag is still cleared and the
			// row saved.
			messageStatus = jsonObject.optInt(KEY_MESSAGE_STATUS);
		}

		// Clearing the flag before saving keeps getMessagesSyncInfo from picking this row up
		// again.
		metadataUpdate = GenericSyncStatusCode.NONE;

		try {
			update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getJSONTagName() {
		return SYNC_JSON_TAG;
	}

	/**
	 *
	 * @return JSON object for all message with updates
	 */
	public static JSONObject getMessagesSyncInfo() {
		JSONObject result = new JSONObject();

		SQLiteCursor cursor = null;

		try {
			SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();

			List<DBMessage> syncVisits = new ArrayList<DBMessage>();

			// Only rows with a pending metadata change are read; onSyncSent clears them once the
			// server has answered.
			cursor = (SQLiteCursor) database.query(TABLE_NAME, COLUMNS, KEY_METADATA_UPDATE + " != " + GenericSyncStatusCode.NONE.getValue(), null, null, null, null, null);

			if (cursor == null) {
				return result;
			}

			if (cursor.moveToFirst()) {
				DBMessage message = null;

				do {
					message = new DBMessage();
					message.getValues(cursor);

					syncVisits.add(message);
				} while (cursor.moveToNext());
			}

			try {
				result.put("last_sync_id", AppSettings.getInstance().getMessagesLastSyncId());
				JSONArray messagesInfo = new JSONArray();

				for (DBMessage message : syncVisits) {
					messagesInfo.put(message.getObjectsJSON());
				}

				result.put("objects", messagesInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Called once the server has answered the sync that carried this payload: each message in it
	 * is marked NONE. One changed since is left for the next sync.
	 */
	public static void onSyncSent(JSONObject payload) {
		JSONArray messagesInfo = payload.optJSONArray("objects");

		for (int i = 0; messagesInfo != null && i < messagesInfo.length(); i++) {
			JSONObject sent = messagesInfo.optJSONObject(i);
			DBMessage message = findMessageByServerID(sent.optInt("identifier"));
			if (message == null || !message.getObjectsJSON().toString().equals(sent.toString())) {
				continue;
			}
			message.setMetadataUpdate(GenericSyncStatusCode.NONE);

			try {
				message.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Update message table from previous version to current
	 *
	 * @param database
	 *            database object
	 */
	public static void updateToVersionSeven(SQLiteDatabase database) {
		Cursor cursorAllMessages = null;

		try {
			String selectQuery = "SELECT * FROM " + TABLE_NAME;
			cursorAllMessages = database.rawQuery(selectQuery, null);
			// The query is used only to read the column list. The new column gets default 0, so
			// existing rows get 0.
			int columnIndex = cursorAllMessages.getColumnIndex(KEY_METADATA_UPDATE);

			if (columnIndex < 0) {
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_METADATA_UPDATE + " INTEGER DEFAULT 0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorAllMessages != null && !cursorAllMessages.isClosed()) {
				cursorAllMessages.close();
			}
		}
	}

	public static String getTableName() {
		return TABLE_NAME;
	}
}
