/*
 * Stores one audiobook per row of the AudioBook SQLite table and moves its state between that
 * table, the media JSON from the server and the listen-position sync payload. Rows are read by
 * getValues after a query and written by update, which inserts when id is 0 and otherwise updates
 * by id, using setValues for the column values. Server media JSON fills a new or existing object
 * through the two parse methods, but nothing is stored until update is called. For sync,
 * getObjectsJSON turns the last position into a chapter index plus seconds and saveSyncData maps
 * them back onto the chapter list. Pending rows are collected by getAudioSyncInfo and cleared by
 * onSyncSent, and static helpers add columns to older tables without losing rows.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.audio.AudioBooksFragment;
import com.torvotro.bookshelf.events.v4.EvtAudioBookSyncFinished;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so every instance field, including the subscription id list, takes part
 * in Java serialization; the sync methods further down come from GenericSyncInterface.
 */
public class DBAudioBook extends DBAbstractMediaHolder implements Serializable, GenericSyncInterface {

    /**
     * Pattern for dates in the table and in the server media JSON; it has no zone, so stored text
     * is read back in the formatter's default time zone.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Pattern for the opened date in the sync payload; the Z part carries the offset, e.g. +0200,
     * so the text names one exact instant.
     */
    private final static String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Key under which a sync response carries this class's data; onSingleItemSyncFinished reads it
     * and getJSONTagName returns it.
     */
    public static final String SYNC_JSON_AUDIOBOOK_LAST_LISTEN_POSITION_TAG = "audioBooksLastPosition";

    // prefix for a last position stored as a chapter index instead of a chapter name
    private final static String LAST_POSITION_INT_PREFIX = "DBAudioBookIntPositionPrefix:";

    //region private variables
    private final static String TABLE_AUDIO_BOOK = "AudioBook";

    /**
     * Row id; 0 means not yet stored, which makes update insert instead of update.
     */
    private int id;
    /**
     * The unique index built in createTable allows one row per value of this field.
     */
    private int mediaId;
    private String author;
    private boolean isBookDeleted;
    private int bookId;
    private Date createdDate;
    private boolean isFavorite;
    /**
     * Holds either a chapter name or LAST_POSITION_INT_PREFIX followed by a chapter index;
     * getLastPosition resolves the second form when it can.
     */
    private String lastPosition;
    private String localFilePath;
    private String manifestURL;
    /**
     * Any value other than NONE makes the row match getAudioSyncInfo's query; saveSyncData and
     * onSyncSent set it back to NONE.
     */
    private MetadataUpdate metadataUpdated;
    private Date openedDate;
    private float price;
    private String productURL;
    private boolean isSample;
    private boolean isSampleAvailable;
    private String sku;
    private int totalLength;
    private int totalSize;
    private Date updatedDate;
    private Date expiresAtDate;
    /**
     * Held as a long but filled from the media JSON with optInt, so values from there stay in int
     * range.
     */
    private long version;
    private boolean isSubscribed;
    private boolean isPurchased;
    private boolean isSubscribable;
    private boolean isInLibrary;
    private boolean canBuyNow;
    /**
     * Kept in one TEXT column as a JSON array string, e.g. ["a","b"].
     */
    private List<String> subscriptionIds;
    /**
     * Defaults to the user's setting in the constructor; a row read from the table overwrites it.
     */
    private boolean storeOnExternalSDCard;
    /**
     * Seconds listened in the chapter named by lastPosition, as copied in by saveSyncData.
     */
    private int listenToSeconds;
    //endregion

    //region Column names
    private static final String KEY_ID = "id";
    private static final String KEY_MEDIA_ID = "mediaId";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_BOOK_DELETED = "bookDeleted";
    private static final String KEY_BOOK_ID = "bookId";
    private static final String KEY_CREATED_DATE = "createdDate";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_LAST_POSITION = "lastPosition";
    private static final String KEY_LOCAL_FILE_PATH = "localFilePath";
    private static final String KEY_MANIFEST_URL = "manifestURL";
    private static final String KEY_METADATA_UPDATED = "metadataUpdated";
    private static final String KEY_OPENED = "opened";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRODUCT_URL = "productURL";
    private static final String KEY_SAMPLE = "sample";
    private static final String KEY_SAMPLE_AVAILABLE = "sampleAvailable";
    private static final String KEY_SKU = "sku";
    private static final String KEY_TOTAL_LENGTH = "totalLength";
    private static final String KEY_TOTAL_SIZE = "totalSize";
    private static final String KEY_UPDATED_AT = "updatedAt";
    private static final String KEY_EXPIRES_AT = "expiresAt";
    private static final String KEY_CAN_BUY_NOW = "canBuyNow";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SUBSCRIPTION = "subscription";
    private static final String KEY_PURCHASED = "purchased";
    private static final String KEY_SUBSCRIBABLE = "subscribable";
    private static final String KEY_IN_LIBRARY = "inLibrary";
    private static final String KEY_SUBSCRIPTION_IDS = "subscriptionIds";
    private static final String KEY_STORE_ON_EXTERNAL_SDCARD = "storeOnExternalSDCard";
    private static final String KEY_LISTEN_TO_SECONDS = "listenToSeconds";

    /**
     * getValues looks columns up by name, so this order only sets the projection order of the
     * queries, not how rows are read.
     */
    private static final String[] COLUMNS = {
            KEY_ID,
            KEY_MEDIA_ID,
            KEY_AUTHOR,
            KEY_BOOK_DELETED,
            KEY_BOOK_ID,
            KEY_CREATED_DATE,
            KEY_FAVORITE,
            KEY_LAST_POSITION,
            KEY_LOCAL_FILE_PATH,
            KEY_MANIFEST_URL,
            KEY_METADATA_UPDATED,
            KEY_OPENED,
            KEY_PRICE,
            KEY_PRODUCT_URL,
            KEY_SAMPLE,
            KEY_SAMPLE_AVAILABLE,
            KEY_SKU,
            KEY_TOTAL_LENGTH,
            KEY_TOTAL_SIZE,
            KEY_UPDATED_AT,
            KEY_VERSION,
            KEY_SUBSCRIPTION,
            KEY_PURCHASED,
            KEY_SUBSCRIBABLE,
            KEY_IN_LIBRARY,
            KEY_SUBSCRIPTION_IDS,
            KEY_EXPIRES_AT,
            KEY_CAN_BUY_NOW,
            KEY_STORE_ON_EXTERNAL_SDCARD,
            KEY_LISTEN_TO_SECONDS
    };
    //endregion

    public static String getTableName() {
        return TABLE_AUDIO_BOOK;
    }

    /**
     * Builds the table with booleans as TINYINT and dates as DATETIME text, then a unique index on
     * mediaId; inserting a second row with the same mediaId makes insertOrThrow in update throw.
     */
    public static void createTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append(TABLE_AUDIO_BOOK).append(" (");
        sb.append(KEY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(KEY_MEDIA_ID).append(" INTEGER, ");
        sb.append(KEY_AUTHOR).append(" VARCHAR(255), ");
        sb.append(KEY_BOOK_DELETED).append(" TINYINT, ");
        sb.append(KEY_BOOK_ID).append(" INTEGER, ");
        sb.append(KEY_CREATED_DATE).append(" DATETIME, ");
        sb.append(KEY_FAVORITE).append(" TINYINT, ");
        sb.append(KEY_LAST_POSITION).append(" VARCHAR(255), ");
        sb.append(KEY_LOCAL_FILE_PATH).append(" VARCHAR(255), ");
        sb.append(KEY_MANIFEST_URL).append(" TEXT, ");
        sb.append(KEY_METADATA_UPDATED).append(" INTEGER, ");
        sb.append(KEY_OPENED).append(" DATETIME, ");
        sb.append(KEY_PRICE).append(" REAL, ");
        sb.append(KEY_PRODUCT_URL).append(" TEXT, ");
        sb.append(KEY_SAMPLE).append(" TINYINT, ");
        sb.append(KEY_SAMPLE_AVAILABLE).append(" TINYINT, ");
        sb.append(KEY_SKU).append(" TEXT, ");
        sb.append(KEY_TOTAL_LENGTH).append(" INTEGER, ");
        sb.append(KEY_TOTAL_SIZE).append(" INTEGER, ");
        sb.append(KEY_UPDATED_AT).append(" DATETIME, ");
        sb.append(KEY_VERSION).append(" INTEGER, ");
        sb.append(KEY_SUBSCRIPTION).append(" TINYINT, ");
        sb.append(KEY_PURCHASED).append(" TINYINT, ");
        sb.append(KEY_SUBSCRIBABLE).append(" TINYINT, ");
        sb.append(KEY_IN_LIBRARY).append(" TINYINT, ");
        sb.append(KEY_SUBSCRIPTION_IDS).append(" TEXT, ");
        sb.append(KEY_EXPIRES_AT).append(" DATETIME, ");
        sb.append(KEY_CAN_BUY_NOW).append(" TINYINT, ");
        sb.append(KEY_STORE_ON_EXTERNAL_SDCARD).append(" TINYINT DEFAULT 0, ");
        sb.append(KEY_LISTEN_TO_SECONDS).append(" INT DEFAULT 0 )");

        database.execSQL(sb.toString());

        // IF NOT EXISTS lets the same statement run again from updateToVersionTwentyFour without
        // failing on an index that is already there.
        String index1 = "CREATE UNIQUE INDEX IF NOT EXISTS "+TABLE_AUDIO_BOOK+"NDX1"+" ON "+TABLE_AUDIO_BOOK+" ("+KEY_MEDIA_ID+" ASC)";
        database.execSQL(index1);
    }

    /**
     * Drops the table and its index and rebuilds them empty, so every stored audiobook row is
     * lost; the updateToVersion helpers further down only add columns and keep rows.
     */
    public static void updateTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_BOOK);
        database.execSQL("DROP INDEX IF EXISTS " + TABLE_AUDIO_BOOK + "NDX1");
        createTable(database);
    }

    /**
     * Starts as an unsaved object with the defaults from addNew; the finders fill it afterwards
     * through getValues.
     */
    public DBAudioBook() {
        addNew();
    }

    /**
     * Writes every field in one transaction: inserts when id is 0 and keeps the new row id,
     * otherwise updates the row with this id. The lock is per instance, so two objects for the
     * same row still write one after the other and the later write wins.
     */
    public synchronized void update() throws Exception{

        DBSQLiteHelper db_helper = DBSQLiteHelper.getInstance();
        SQLiteDatabase database = db_helper.getWritableDatabase();

        try {
            // Non-exclusive, so readers on other connections are not blocked while this write
            // runs.
            database.beginTransactionNonExclusive();

            ContentValues c_values = setValues();

            if (id == 0) {

                // insertOrThrow throws instead of returning -1, so a duplicate mediaId reaches the
                // catch below and id stays 0.
                this.id = (int) database.insertOrThrow(TABLE_AUDIO_BOOK, null, c_values);
            } else {
                // Matching zero rows, e.g. after the row was deleted, raises nothing and does not
                // insert.
                database.update(TABLE_AUDIO_BOOK, c_values, KEY_ID + " = ?", new String[] { String.valueOf(this.id) });

            }

            // Without this mark endTransaction in finally rolls the write back, which is what
            // happens when an exception is rethrown.
            database.setTransactionSuccessful();

        }
        catch (Exception e) {
            e.printStackTrace();
            // Rethrown after logging so the caller learns that the row was not written.
            throw e;
        }
        finally {
            database.endTransaction();
        }
    }

    //region Object getters setters
    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isBookDeleted() {
        return isBookDeleted;
    }

    public void setBookDeleted(boolean bookDeleted) {
        isBookDeleted = bookDeleted;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isStoreOnExternalSDCard() {
        return storeOnExternalSDCard;
    }

    public void setStoreOnExternalSDCard(boolean storeOnExternalSDCard) {
        this.storeOnExternalSDCard = storeOnExternalSDCard;
    }

    /**
     * Returns the stored text, except that a prefixed chapter index becomes that chapter's name
     * when the chapter list holds it. Example: "DBAudioBookIntPositionPrefix:2" with five chapters
     * gives the third chapter's name; with two chapters, no chapters or a non-numeric suffix the
     * raw prefixed text comes back. Every call on a prefixed value queries the chapter table.
     */
    public String getLastPosition() {

        if (lastPosition == null) return null;

        if (lastPosition.startsWith(LAST_POSITION_INT_PREFIX)) {
            String indexString = lastPosition.substring(LAST_POSITION_INT_PREFIX.length(), lastPosition.length());


            try {

                int index = Integer.parseInt(indexString);
                List<DBAudioManifestItem> manifestItemList = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId);
                // The index is only bounded from above; a negative one makes get throw, and the
                // catch then lets the raw text be returned.
                if (manifestItemList.size() > 0 && manifestItemList.size() > index) {
                    return  manifestItemList.get(index).getName();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return lastPosition;
    }

    public void setLastPosition(String lastPosition) {
        this.lastPosition = lastPosition;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getManifestURL() {
        return manifestURL;
    }

    public void setManifestURL(String manifestURL) {
        this.manifestURL = manifestURL;
    }

    public MetadataUpdate getMetadataUpdated() {
        return metadataUpdated;
    }

    public void setMetadataUpdated(MetadataUpdate metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
    }

    public Date getOpenedDate() {
        return openedDate;
    }

    public void setOpenedDate(Date openedDate) {
        this.openedDate = openedDate;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getProductURL() {
        return productURL;
    }

    public void setProductURL(String productURL) {
        this.productURL = productURL;
    }

    public boolean isSample() {
        return isSample;
    }

    public void setSample(boolean sample) {
        isSample = sample;
    }

    public boolean isSampleAvailable() {
        return isSampleAvailable;
    }

    public void setSampleAvailable(boolean sampleAvailable) {
        isSampleAvailable = sampleAvailable;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLenght) {
        this.totalLength = totalLenght;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Date getExpiresAtDate() {
        return expiresAtDate;
    }

    public void setExpiresAtDate(Date expiresAtDate) {
        this.expiresAtDate = expiresAtDate;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public boolean isSubscribable() {
        return isSubscribable;
    }

    public void setSubscribable(boolean subscribable) {
        isSubscribable = subscribable;
    }

    public boolean isInLibrary() {
        return isInLibrary;
    }

    public void setInLibrary(boolean inLibrary) {
        isInLibrary = inLibrary;
    }

    public boolean canBuyNow() {
        return canBuyNow;
    }

    public void setCanBuyNow(boolean canBuyNow) {
        this.canBuyNow = canBuyNow;
    }

    public int getListenToSeconds() {
        return listenToSeconds;
    }

    public void setListenToSeconds(int listenToSeconds) {
        this.listenToSeconds = listenToSeconds;
    }

    //endregion

    //region Database upddate helpers
    private void addNew() {
        // Resets every field to its unsaved state; id 0 is what update uses to choose an insert,
        // and the empty subscription list is what getValues adds to.
        this.id = 0;
        this.mediaId = 0;
        this.author = null;
        this.isBookDeleted = false;
        this.bookId = 0;
        this.createdDate = null;
        this.isFavorite = false;
        this.lastPosition = null;
        this.localFilePath = null;
        this.manifestURL = null;
        this.metadataUpdated = MetadataUpdate.NONE;
        this.openedDate = null;
        this.price = 0;
        this.productURL = null;
        this.isSample = false;
        this.isSampleAvailable = false;
        this.sku = null;
        this.totalLength = 0;
        this.totalSize = 0;
        this.updatedDate = null;
        this.expiresAtDate = null;
        this.version = 0;
        this.isSubscribed = false;
        this.isPurchased = false;
        this.isSubscribable = false;
        this.isInLibrary = false;
        this.subscriptionIds = new ArrayList<String>();
        this.canBuyNow = false;
        this.listenToSeconds = 0;
        // Reads the user's storage preference from AppSettings, so even an object about to be
        // filled from a cursor needs that singleton to be available.
        this.storeOnExternalSDCard = AppSettings.getInstance().isUserWishEbooksToBeStoredOnExternalSDCard();
    }

    /**
     * Maps fields to columns for update; id is left out because it is the row key. Null strings
     * and dates become SQL NULL, booleans are stored by SQLite as 1 or 0, and dates become text in
     * DATE_FORMAT with Locale.US so the digits are ASCII.
     */
    private ContentValues setValues() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        ContentValues c = new ContentValues();

        c.put(KEY_MEDIA_ID, mediaId);
        if (author == null) {
            c.putNull(KEY_AUTHOR);
        } else {
            c.put(KEY_AUTHOR, author);
        }
        c.put(KEY_BOOK_DELETED, isBookDeleted);
        c.put(KEY_BOOK_ID, bookId);
        if (createdDate == null) {
            c.putNull(KEY_CREATED_DATE);
        } else {
            c.put(KEY_CREATED_DATE, dateFormat.format(createdDate));
        }
        c.put(KEY_FAVORITE, isFavorite);
        if (lastPosition == null) {
            c.putNull(KEY_LAST_POSITION);
        } else {
            c.put(KEY_LAST_POSITION, lastPosition);
        }
        if (localFilePath == null) {
            c.putNull(KEY_LOCAL_FILE_PATH);
        } else {
            c.put(KEY_LOCAL_FILE_PATH, localFilePath);
        }
        if (manifestURL == null) {
            c.putNull(KEY_MANIFEST_URL);
        } else {
            c.put(KEY_MANIFEST_URL, manifestURL);
        }
        // Stores the enum's numeric value, which getValues turns back with fromInt and
        // getAudioSyncInfo compares against NONE.
        c.put(KEY_METADATA_UPDATED, metadataUpdated.getValue());
        if (openedDate == null) {
            c.putNull(KEY_OPENED);
        } else {
            c.put(KEY_OPENED, dateFormat.format(openedDate));
        }
        c.put(KEY_PRICE, price);
        if (productURL == null) {
            c.putNull(KEY_PRODUCT_URL);
        } else {
            c.put(KEY_PRODUCT_URL, productURL);
        }
        c.put(KEY_SAMPLE, isSample);
        c.put(KEY_SAMPLE_AVAILABLE, isSampleAvailable);
        if (sku == null) {
            c.putNull(KEY_SKU);
        } else {
            c.put(KEY_SKU, sku);
        }
        c.put(KEY_TOTAL_LENGTH, totalLength);
        c.put(KEY_TOTAL_SIZE, totalSize);
        if (updatedDate == null) {
            c.putNull(KEY_UPDATED_AT);
        } else {
            c.put(KEY_UPDATED_AT, dateFormat.format(updatedDate));
        }
        if (expiresAtDate == null) {
            c.putNull(KEY_EXPIRES_AT);
        } else {
            c.put(KEY_EXPIRES_AT, dateFormat.format(expiresAtDate));
        }
        c.put(KEY_VERSION, version);
        c.put(KEY_SUBSCRIPTION, isSubscribed);
        c.put(KEY_PURCHASED, isPurchased);
        c.put(KEY_SUBSCRIBABLE, isSubscribable);
        c.put(KEY_IN_LIBRARY, isInLibrary);
        c.put(KEY_CAN_BUY_NOW, canBuyNow);
        // Serialized as JSON text, e.g. a list holding "p1" gives ["p1"]; getValues parses it back
        // into the list.
        c.put(KEY_SUBSCRIPTION_IDS, new JSONArray(subscriptionIds).toString());
        c.put(KEY_STORE_ON_EXTERNAL_SDCARD, storeOnExternalSDCard);
        c.put(KEY_LISTEN_TO_SECONDS, listenToSeconds);

        return c;
    }

    /**
     * Fills this object from the cursor's current row, looking each column up by name. All reads
     * share one try, so an exception, e.g. an unparsable date or bad subscription JSON, leaves
     * every field after it at its constructor default and is only logged.
     */
    private void getValues(Cursor cursor) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        //region Column values
        try {
            this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            this.mediaId = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ID));
            this.author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
            // A stored 1 becomes true; 0, or NULL which getInt reads as 0, becomes false.
            this.isBookDeleted = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_DELETED)) > 0 ;
            this.bookId = cursor.getInt(cursor.getColumnIndex(KEY_BOOK_ID));

            if (!cursor.isNull(cursor.getColumnIndex(KEY_CREATED_DATE))) {
                // Parsed with the same pattern and locale that setValues wrote with.
                this.createdDate = dateFormat.parse( cursor.getString( cursor.getColumnIndex(KEY_CREATED_DATE)) );
            }
            else {
                createdDate = null;
            }

            this.isFavorite = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) > 0 ;
            this.lastPosition = cursor.getString(cursor.getColumnIndex(KEY_LAST_POSITION));
            this.localFilePath = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_FILE_PATH));
            this.manifestURL = cursor.getString(cursor.getColumnIndex(KEY_MANIFEST_URL));
            this.metadataUpdated = MetadataUpdate.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_METADATA_UPDATED)));

            if (!cursor.isNull(cursor.getColumnIndex(KEY_OPENED))) {
                this.openedDate = dateFormat.parse( cursor.getString( cursor.getColumnIndex(KEY_OPENED)) );
            }
            else {
                openedDate = null;
            }

            this.price = cursor.getFloat(cursor.getColumnIndex(KEY_PRICE));
            this.productURL = cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_URL));
            this.isSample = cursor.getInt(cursor.getColumnIndex(KEY_SAMPLE)) > 0 ;
            this.isSampleAvailable = cursor.getInt(cursor.getColumnIndex(KEY_SAMPLE_AVAILABLE)) > 0 ;
            this.sku = cursor.getString(cursor.getColumnIndex(KEY_SKU));
            this.totalLength = cursor.getInt(cursor.getColumnIndex(KEY_TOTAL_LENGTH));
            this.totalSize = cursor.getInt(cursor.getColumnIndex(KEY_TOTAL_SIZE));

            if (!cursor.isNull(cursor.getColumnIndex(KEY_UPDATED_AT))) {
                this.updatedDate = dateFormat.parse( cursor.getString( cursor.getColumnIndex(KEY_UPDATED_AT)) );
            }
            else {
                updatedDate = null;
            }
            if (!cursor.isNull(cursor.getColumnIndex(KEY_EXPIRES_AT))) {
                this.expiresAtDate = dateFormat.parse( cursor.getString( cursor.getColumnIndex(KEY_EXPIRES_AT)) );
            }
            else {
                expiresAtDate = null;
            }
            this.version = cursor.getLong(cursor.getColumnIndex(KEY_VERSION));
            this.isSubscribed = cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIPTION)) > 0 ;
            this.isPurchased = cursor.getInt(cursor.getColumnIndex(KEY_PURCHASED)) > 0 ;
            this.isSubscribable = cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIBABLE)) > 0 ;
            this.isInLibrary = cursor.getInt(cursor.getColumnIndex(KEY_IN_LIBRARY)) > 0 ;
            this.canBuyNow = cursor.getInt(cursor.getColumnIndex(KEY_CAN_BUY_NOW)) > 0 ;
            this.storeOnExternalSDCard = cursor.getInt(cursor.getColumnIndex(KEY_STORE_ON_EXTERNAL_SDCARD)) > 0 ;

            String subscriptionIdsJSON = cursor.getString( cursor.getColumnIndex(KEY_SUBSCRIPTION_IDS));
            JSONArray subscriptionIdsArray;
            // make sure we return empty array if there is something wrong with pulled out string
            if (subscriptionIdsJSON == null || subscriptionIdsJSON.length() == 0) {
                subscriptionIdsArray = new JSONArray(new ArrayList());
            }
            else {
                subscriptionIdsArray = new JSONArray(subscriptionIdsJSON);
            }

            // Adds to the current list instead of replacing it, so it relies on the fresh empty
            // list each finder gets from the constructor.
            for (int i = 0; i < subscriptionIdsArray.length(); i++) {
                subscriptionIds.add( subscriptionIdsArray.getString(i));
            }
            // Read after the subscription ids, so a JSON failure above leaves this at 0.
            this.listenToSeconds = cursor.getInt(cursor.getColumnIndex(KEY_LISTEN_TO_SECONDS));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //endregion
    }

    /**
     * Returns the row for this mediaId, or null when there is none or the query fails; the unique
     * index means at most one row can match.
     */
    public static DBAudioBook findBookByMediaID(int mediaId) {
        SQLiteCursor cursor = null;
        try {

            DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            cursor = (SQLiteCursor) database.query(
                    TABLE_AUDIO_BOOK,
                    COLUMNS,
                    " "+KEY_MEDIA_ID+" = ?", new String[] { String.valueOf(mediaId) }, //selections
                    null, //group by
                    null, //having
                    KEY_MEDIA_ID, //order by
                    null //limit
            );

            if (cursor == null){
                return null;
            }

            // results?
            if (cursor.getCount() == 0){
                return null;
            }

            // Reached only with at least one row, so moving to the first row always lands on data.
            cursor.moveToFirst();

            DBAudioBook audioBook = new DBAudioBook();
            audioBook.getValues(cursor);

            return audioBook;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early null returns above.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * Applies fresh server media JSON to an existing object and returns that same object; the
     * caller still has to call update to store it.
     */
    public static DBAudioBook updateFromMediaJson(DBAudioBook audioBook, JSONObject jsonObject) throws Exception {
        return audioBook.parseForUpdateFromMediaJson(jsonObject);
    }

    /**
     * Overwrites version, price, product URL and sample availability from the top level; missing
     * keys give 0, NaN for price, an empty string and false. User-specific fields change only when
     * user_info is present, subscription ids only when subscription_plan_ids is. mediaId, sku,
     * author, bookId, the created date and the last position are left as they are.
     */
    private DBAudioBook parseForUpdateFromMediaJson(JSONObject jsonObject) throws Exception {
        // Dates in the media JSON use the zone-less DATE_FORMAT with the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        this.setVersion(jsonObject.optInt("version"));
        this.setPrice((float) jsonObject.optDouble("price"));
        this.setProductURL(jsonObject.optString("product_url"));
        this.setSampleAvailable(jsonObject.optBoolean("sample_available"));

        JSONObject user_info = jsonObject.optJSONObject("user_info");
        if (user_info != null) {

            // An updated_at that cannot be parsed is logged and stored as null, whereas a bad
            // expires_at in parseExpiresAtDate throws out of this method with the fields set so
            // far already changed.
            String udpated_at = user_info.optString("updated_at");
            if (udpated_at.length() > 0) {
                try {
                    this.setUpdatedDate(sdf.parse(udpated_at));
                } catch (Exception e) {
                    e.printStackTrace();
                    setUpdatedDate(null);
                }
            } else {
                setUpdatedDate(null);
            }

            parseExpiresAtDate(user_info, sdf);

            this.setSample(user_info.optBoolean("sample"));

            this.setPurchased( user_info.optBoolean("purchased"));
            this.setSubscribable( user_info.optBoolean("subscribable"));
            this.setSubscribed( user_info.optBoolean("subscribed"));
            this.setInLibrary(user_info.optBoolean("in_library"));
            this.setCanBuyNow(user_info.optBoolean("can_buy_now"));
        }

        // Replaces the whole list; an empty array gives an empty list, while a missing key keeps
        // the current one.
        JSONArray subscriptionIdsArray = jsonObject.optJSONArray("subscription_plan_ids");

        List<String> sids = null;
        if (subscriptionIdsArray != null) {
            sids = new ArrayList<>();
            for(int i=0; i< subscriptionIdsArray.length(); i++){
                sids.add(subscriptionIdsArray.getString(i));
            }

            setSubscriptionIds(sids);
        }
        return this;
    }

    /**
     * Builds an unsaved object for a media entry: book_id and sku come from the JSON, mediaId and
     * the local file path from media, and author is passed in. id stays 0 until the caller runs
     * update, which then inserts the row.
     */
    public static DBAudioBook newFromMediaJson(DBMedia media, JSONObject jsonObject, String author) throws Exception {
        DBAudioBook audioBook = new DBAudioBook();

        audioBook.setBookId( jsonObject.optInt("book_id") );

        return audioBook.parseForNewFromMediaJson(media, jsonObject, author);
    }

    private DBAudioBook parseForNewFromMediaJson(DBMedia media, JSONObject jsonObject, String author) throws Exception {
        this.setSku(jsonObject.optString("sku"));
        this.setMediaId(media.getMediaId());
        this.setAuthor(author);

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        // A new book starts without a position, so getLastPosition returns null until one is
        // stored.
        this.setLastPosition(null);
        this.setLocalFilePath(BookshelfApp.getPathForAudioMedia(media));

        this.setVersion(jsonObject.optInt("version"));
        this.setPrice((float) jsonObject.optDouble("price"));
        this.setProductURL(jsonObject.optString("product_url"));
        this.setSampleAvailable(jsonObject.optBoolean("sample_available"));

        JSONObject user_info = jsonObject.optJSONObject("user_info");
        if (user_info != null) {

            // created_at is read only on this path; the update path keeps whatever date is already
            // stored.
            String created_at = user_info.optString("created_at");
            if (created_at.length() > 0) {
                try {
                    this.setCreatedDate(sdf.parse(created_at));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCreatedDate(null);
                }
            } else {
                setCreatedDate(null);
            }
            String udpated_at = user_info.optString("updated_at");
            if (udpated_at.length() > 0) {
                try {
                    this.setUpdatedDate(sdf.parse(udpated_at));
                } catch (Exception e) {
                    e.printStackTrace();
                    setUpdatedDate(null);
                }
            } else {
                setUpdatedDate(null);
            }
            // A malformed expires_at throws ParseException out of newFromMediaJson, while bad
            // created_at or updated_at values are only logged and become null.
            parseExpiresAtDate(user_info, sdf);

            this.setSample(user_info.optBoolean("sample"));

            this.setPurchased( user_info.optBoolean("purchased"));
            this.setSubscribable( user_info.optBoolean("subscribable"));
            this.setSubscribed( user_info.optBoolean("subscribed"));
            this.setInLibrary(user_info.optBoolean("in_library"));
            this.setCanBuyNow(user_info.optBoolean("can_buy_now"));

        }

        JSONArray subscriptionIdsArray = jsonObject.optJSONArray("subscription_plan_ids");
        if (subscriptionIdsArray != null) {

            List<String> sids = new ArrayList<String>();
            for(int i=0; i< subscriptionIdsArray.length(); i++){
                sids.add(subscriptionIdsArray.getString(i));
            }
            setSubscriptionIds(sids);
        }
        return this;
    }

    /**
     * Sets expiresAtDate from expires_at, or to null when the key is missing or empty; parse
     * errors are not caught here and reach the caller.
     */
    private void parseExpiresAtDate(JSONObject user_info, SimpleDateFormat sdf) throws ParseException {
        String expiresAt = user_info.optString("expires_at");
        if (expiresAt != null && expiresAt.length() > 0) {
            this.setExpiresAtDate(sdf.parse(expiresAt));
        }
        else{
            this.setExpiresAtDate(null);
        }
    }

    /**
     * Returns every row that has an opened date, most recent first; the query has no limit, so the
     * list holds all such rows. On an empty result it is empty, and on a failure it holds the
     * books read before the error.
     */
    public static List<DBAudioBook> getLastThreeUsedAudioBooks() {
        List<DBAudioBook> audioBooks = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {

            DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            cursor = (SQLiteCursor) database.query(
                    TABLE_AUDIO_BOOK,
                    COLUMNS,
                    " "+KEY_OPENED+" is not null ", null, //selections
                    null, //group by
                    null, //having
                    KEY_OPENED + " DESC ", //order by
                    null //limit
            );

            if (cursor == null){
                return audioBooks;
            }

            // moveToFirst is false on an empty result, so the loop body runs only for real rows.
            if (cursor.moveToFirst()) {
                do {
                    DBAudioBook audioBook = new DBAudioBook();

                    audioBook.getValues(cursor);

                    audioBooks.add(audioBook);

                } while (cursor.moveToNext());
            }

            return audioBooks;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return audioBooks;
    }

    /**
     * Returns every row not marked deleted, in no set order; the list is empty for an empty table
     * or a failed query.
     */
    public static List<DBAudioBook> getAllBooks() {
        List<DBAudioBook> audioBooks = new ArrayList<>();
        SQLiteCursor cursor = null;


        try {

            DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            cursor = (SQLiteCursor) database.query(
                    TABLE_AUDIO_BOOK,
                    COLUMNS,
                    " "+KEY_BOOK_DELETED+" = 0 ", null, //selections
                    null, //group by
                    null, //having
                    null, //order by
                    null //limit
            );

            if (cursor == null){
                return audioBooks;
            }

            if (cursor.moveToFirst()) {
                do {
                    DBAudioBook audioBook = new DBAudioBook();

                    audioBook.getValues(cursor);

                    audioBooks.add(audioBook);

                } while (cursor.moveToNext());
            }

            return audioBooks;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return audioBooks;
    }

    /**
     * Re-saves the stored row as it is, then for each chapter of this media removes its data and
     * deletes its chapter row. The audiobook row itself stays, and isArchived then reports true
     * for it.
     */
    public static void archiveAudioBook(int mediaId) {
        DBAudioBook audioBook = DBAudioBook.findBookByMediaID(mediaId);

        try {
            audioBook.update();

            List<DBAudioManifestItem> manifestItem = DBAudioManifestItem.getAllChaptersForAudioBook(mediaId);
            for (DBAudioManifestItem manifestItem1 : manifestItem) {
                manifestItem1.removeManifestData(false, true);
                manifestItem1.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derived from the chapter table, not from a column here: a book counts as archived whenever
     * no chapter row exists for its mediaId, including a book that never had chapters.
     */
    public static boolean isArchived(int mediaId) {
        return !DBAudioManifestItem.hasManifestItem(mediaId);
    }

    /**
     * Like findBookByMediaID but keyed on bookId, which has no unique index; if several rows share
     * it, the first one the query yields is returned.
     */
    public static DBAudioBook findBookByBookId(int bookId) {

        SQLiteCursor cursor = null;
        try {

            DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            cursor = (SQLiteCursor) database.query(
                    TABLE_AUDIO_BOOK,
                    COLUMNS,
                    " "+KEY_BOOK_ID+" = ?", new String[] { String.valueOf(bookId) }, //selections
                    null, //group by
                    null, //having
                    KEY_BOOK_ID, //order by
                    null //limit
            );

            if (cursor == null){
                return null;
            }

            // results?
            if (cursor.getCount() == 0){
                return null;
            }

            cursor.moveToFirst();

            DBAudioBook audioBook = new DBAudioBook();
            audioBook.getValues(cursor);

            return audioBook;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    //endregion

    public static void updateToVersionTwentyFour(SQLiteDatabase database) {

        // Adds listenToSeconds when the table lacks it and rebuilds the unique mediaId index.
        // SELECT * is used only for its column names: getColumnIndex gives -1 for an absent
        // column, so a second run does not add the column again. If existing rows share a mediaId,
        // creating the unique index fails and the error is only logged.
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + TABLE_AUDIO_BOOK, null);

            int columnIndex;
            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_LISTEN_TO_SECONDS);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_LISTEN_TO_SECONDS + " INT DEFAULT 0" );
            }

            // Dropping first makes the index match the definition in createTable even when one
            // with this name already existed.
            database.execSQL("DROP INDEX IF EXISTS " + TABLE_AUDIO_BOOK + "NDX1");
            String index1 = "CREATE UNIQUE INDEX IF NOT EXISTS "+TABLE_AUDIO_BOOK+"NDX1"+" ON "+TABLE_AUDIO_BOOK+" ("+KEY_MEDIA_ID+" ASC)";
            database.execSQL(index1);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    static void updateToVersionTwentyThree(SQLiteDatabase database) {

        // Adds storeOnExternalSDCard with default 0 when it is absent, so existing rows then read
        // as not stored on the external card.
        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM " + TABLE_AUDIO_BOOK, null);

            int columnIndex;
            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_STORE_ON_EXTERNAL_SDCARD);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_STORE_ON_EXTERNAL_SDCARD + " TINYINT DEFAULT 0" );
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    static void updateToVersionNineteen(SQLiteDatabase database) {

        // Adds expiresAt, which stays NULL for existing rows, and canBuyNow with default 0; each
        // column is checked on its own, so a table that has one of them gets only the other.
        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM " + TABLE_AUDIO_BOOK, null);

            int columnIndex;
            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_EXPIRES_AT);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_EXPIRES_AT + " DATETIME " );
            }
            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_CAN_BUY_NOW);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_CAN_BUY_NOW + " TINYINT DEFAULT 0" );
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    static void updateToVersionSeven(SQLiteDatabase database) {

        // Adds the subscription columns one by one when absent; existing rows get 0 for the flags
        // and an empty string for subscriptionIds, which getValues reads as an empty list.
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + TABLE_AUDIO_BOOK, null);

            int columnIndex;

            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_SUBSCRIPTION);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_SUBSCRIPTION + " TINYINT DEFAULT 0" );
            }

            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_SUBSCRIBABLE);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_SUBSCRIBABLE + " TINYINT DEFAULT 0" );
            }

            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_PURCHASED);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_PURCHASED + " TINYINT DEFAULT 0" );
            }

            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_IN_LIBRARY);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_IN_LIBRARY + " TINYINT DEFAULT 0" );
            }

            columnIndex = cursor.getColumnIndex(DBAudioBook.KEY_SUBSCRIPTION_IDS);
            if (columnIndex < 0 ) {
                database.execSQL( "ALTER TABLE " + TABLE_AUDIO_BOOK + " ADD COLUMN " + KEY_SUBSCRIPTION_IDS + " TEXT DEFAULT ''" );
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Deletes the row with this object's id; for an unsaved object with id 0 no row matches, since
     * AUTOINCREMENT ids start at 1. Errors are only logged, and id keeps its value afterwards.
     */
    public void delete() {

        try {
            DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            database.delete(TABLE_AUDIO_BOOK, KEY_ID + " = ?", new String[] { String.valueOf(id) });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field's list itself, so changes made to it are written by the next update.
     */
    public List<String> getSubscriptionIds() {
        return subscriptionIds;
    }

    /**
     * Keeps the given list itself; setValues serializes whatever it holds at save time.
     */
    public void setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
    }

    /**
     * Looks up the book id on the DBMedia row for this media; -1 when no such media exists, which
     * getObjectsJSON uses to fall back to the media id.
     */
    public static int findAudioBookIdByMediaId(int mediaId) {
        DBMedia media = DBMedia.findMediaById(mediaId);

        if (media != null) {
            return media.getBookId();
        }

        return -1;
    }

    //region GenericSyncInterface methods
    @Override
    public JSONObject getJSONToSync() {
        // Wraps this one book in the same shape getAudioSyncInfo builds for many: last_sync_id
        // from settings plus an objects array. A JSON error is logged and whatever was put so far
        // is returned.
        JSONObject parentJSONObject = new JSONObject();
        try {
            parentJSONObject.put("last_sync_id", AppSettings.getInstance().getAudioBooksLastListenPositionLastSyncId());

            JSONArray rootArray = new JSONArray();
            rootArray.put(getObjectsJSON() );

            parentJSONObject.put("objects", rootArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parentJSONObject;
    }

    @Override
    public String getJSONTagName() {
        return DBAudioBook.SYNC_JSON_AUDIOBOOK_LAST_LISTEN_POSITION_TAG;
    }

    /**
     * Builds one sync entry: item is the index of the last-position chapter in the chapter list,
     * seconds is that chapter's listened-to seconds. Example: chapters Intro, One, Two with last
     * position "one" give item 1 and One's seconds, since names match ignoring case. With no
     * match, or a null position, item equals the chapter count and seconds is 0. Any exception
     * gives an empty object.
     */
    @Override
    public JSONObject getObjectsJSON() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
        JSONObject currentBook = new JSONObject();
        try {
            String listenPosition = this.getLastPosition();
            List<DBAudioManifestItem> items = DBAudioManifestItem.getAllChaptersForAudioBook(this.getMediaId());

            int listenSeconds = 0;
            int listenItem = 0;
            for (DBAudioManifestItem item: items) {
                if (item.getName().equalsIgnoreCase(listenPosition)) {
                    listenSeconds = item.getListenedToSeconds();
                    break;
                }
                listenItem++;
            }

            // determine identifier of the book
            int audioBookId = DBAudioBook.findAudioBookIdByMediaId( this.getMediaId() );
            // Only a negative result falls back, so a media row whose book id is 0 sends
            // identifier "0".
            if (audioBookId < 0) {
                audioBookId = this.getMediaId();
            }

            JSONObject dataJSON = new JSONObject();
            dataJSON.put("item", listenItem);
            dataJSON.put("seconds", listenSeconds);
            // An empty string stands for no opened date; saveSyncData leaves the stored date alone
            // when it receives one.
            dataJSON.put("opened", this.getOpenedDate() != null ? dateFormat.format(this.getOpenedDate()) : "");
            dataJSON.put("favorite", this.isFavorite());
            dataJSON.put("deleted", this.isBookDeleted());

            // Every entry goes out with the EDIT code, whether the book is new, changed or
            // deleted.
            currentBook.put("sync_code", GenericSyncStatusCode.EDIT.getValue());
            currentBook.put("identifier", "" + audioBookId);
            currentBook.put("data", dataJSON);

        } catch (Exception e) {
            e.printStackTrace();
            currentBook = new JSONObject();
        }

        return currentBook;
    }

    /**
     * Stores the response's last_sync_id, 0 when the key is missing, and applies the data of the
     * first returned object to this book; any further objects are ignored.
     */
    @Override
    public void onSingleItemSyncFinished(JSONObject jsonObject) {
        if (jsonObject != null) {
            JSONObject listenPositionSyncJSON = jsonObject.optJSONObject(DBAudioBook.SYNC_JSON_AUDIOBOOK_LAST_LISTEN_POSITION_TAG);
            if (listenPositionSyncJSON != null) {
                long lastSyncId = listenPositionSyncJSON.optLong("last_sync_id");
                AppSettings.getInstance().setAudioBooksLastListenPositionLastSyncId(lastSyncId);

                JSONArray array = listenPositionSyncJSON.optJSONArray("objects");
                if (array != null && array.length() > 0) {
                    saveSyncData(array.optJSONObject(0).optJSONObject("data"));
                }
            }
        }
    }

    /**
     * Applies server data to this book and saves it with metadataUpdated NONE, so it is not sent
     * back as a local change. Missing favorite or deleted keys count as false. Afterwards item is
     * matched to a chapter by its position in the chapter list; an item past the end changes no
     * chapter.
     */
    @Override
    public void saveSyncData(JSONObject jsonObject) {
        if (jsonObject != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);

            // parse out received information
            int item = jsonObject.optInt("item");
            // optInt gives 0 for a missing key, so a reply without item or seconds points at the
            // first chapter at 0 seconds.
            int seconds = jsonObject.optInt("seconds");
            try {
                String opened = jsonObject.optString("opened");
                if (opened != null && opened.length() > 0) {
                    this.setOpenedDate(dateFormat.parse(opened));
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            this.setFavorite(jsonObject.optBoolean("favorite"));
            this.setBookDeleted(jsonObject.optBoolean("deleted"));
            // Cleared before update so the row drops out of getAudioSyncInfo's query.
            this.setMetadataUpdated(MetadataUpdate.NONE);
            try {
                this.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // finding out if audio book is opened
            boolean audioBookOpen = false;
            // Checks whether a player fragment for this media is among the open documents, which
            // decides below how the new position is applied.
            List<Fragment> openBooks = DocumentRegistry.getInstance().getDocuments();

            for (Fragment f: openBooks) {
                if (f instanceof AudioBooksFragment) {
                    AudioBooksFragment fragment = (AudioBooksFragment)f;
                    if (fragment.getMediaId() == this.getMediaId()) {
                        audioBookOpen = true;
                        break;
                    }
                }
            }

            // don't know which chapter is currently opened, update db manifest entry and then notify
            int audioChapterIndex = 0;
            List<DBAudioManifestItem> manifestItemList = DBAudioManifestItem.getAllChaptersForAudioBook(this.mediaId);

            // iterate thru list of chapters and determine which chapter should receive updated time
            if (manifestItemList.size() > 0) {
                for (DBAudioManifestItem manifestItem: manifestItemList) {

                    // Example: item 2 picks the third chapter; its seconds are set on the object
                    // in memory in both branches.
                    if (audioChapterIndex == item) {
                        manifestItem.setListenedToSeconds(seconds);
                        // post right away as we don't care which one was set as last position. And we need to set listenedToSeconds on active document right away
                        if (audioBookOpen) {
                            // When open, only the event carries the chapter with its new seconds;
                            // this book's lastPosition and the chapter row are not written here.
                            EventBus.getDefault().post( new EvtAudioBookSyncFinished(getMediaId(), manifestItem) );
                        }
                        else {
                            // When closed, the position becomes this chapter's name and both the
                            // book row and the chapter row are saved.
                            this.setListenToSeconds(seconds);
                            this.setLastPosition( manifestItem.getName() );
                            try {
                                this.update();
                                manifestItem.update();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                    audioChapterIndex++;
                }
            }
            else {
                // Without chapter rows the index cannot be named yet, so it is kept as prefix plus
                // number, e.g. item 3 gives the prefix followed by 3, which getLastPosition
                // resolves once chapters exist.
                this.setListenToSeconds(seconds);
                this.setLastPosition(LAST_POSITION_INT_PREFIX + item);
                try {

                    this.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Batch results need no handling in this class.
     */
    @Override
    public void onMultipleItemsSyncFinished(JSONObject jsonObject) {
        // do nothing here
    }
    //endregion

    public static JSONObject getAudioSyncInfo() {
        // Builds the outgoing payload: last_sync_id plus one getObjectsJSON entry per selected
        // book, and each entry costs a chapter query and a media lookup. With nothing selected,
        // objects is an empty array; if the query gives no cursor, the object comes back without
        // any keys.
        JSONObject bookObject = new JSONObject();

        SQLiteCursor cursor = null;
        try {

            DBSQLiteHelper dbHelper = DBSQLiteHelper.getInstance();
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            List<DBAudioBook> bookList = new ArrayList<>();
            // Selects rows whose metadataUpdated differs from NONE and that are not deleted. Only
            // these rows are sent; onSyncSent resets them once the server has answered.
            cursor = (SQLiteCursor) database.query(
                    TABLE_AUDIO_BOOK,
                    COLUMNS,
                    " "+KEY_METADATA_UPDATED+" != " + MetadataUpdate.NONE.getValue() +
                            " and "+KEY_BOOK_DELETED+" = 0 ", null, //selections
                    null, //group by
                    null, //having
                    null, //order by
                    null //limit
            );

            if (cursor == null) {
                return bookObject;
            }

            // moving cursor to the fist record
            if (cursor.moveToFirst()) {
                do {
                    // parsing Audio Book from DBObject
                    DBAudioBook audioBook = new DBAudioBook();
                    audioBook.getValues(cursor);
                    // adding new book
                    bookList.add(audioBook);
                } while (cursor.moveToNext());
            }

            // A JSON error is logged, leaving the object with whatever keys were put before it.
            try {
                bookObject.put("last_sync_id", AppSettings.getInstance().getAudioBooksLastListenPositionLastSyncId());

                JSONArray rootArray = new JSONArray();
                for (DBAudioBook audioBook : bookList) {
                    rootArray.put(audioBook.getObjectsJSON());
                }

                bookObject.put("objects", rootArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return bookObject;
    }

    /**
     * Called once the server has answered the sync that carried this payload: each book in it is
     * marked NONE. One changed since is left for the next sync.
     */
    public static void onSyncSent(JSONObject payload) {
        // The sent entries as one string; a payload without objects gives "null", which matches no
        // book. Example: if a book went out with seconds 40 and its chapter has since reached 55,
        // its fresh entry differs, is not found in this text and stays pending.
        String sent = String.valueOf(payload.optJSONArray("objects"));

        for (DBAudioBook audioBook : getAllBooks()) {
            // Each entry is rebuilt with the same code that built the payload, so an unchanged
            // book yields the same text and is found by the substring search; deleted books are
            // never visited because getAllBooks skips them.
            if (audioBook.getMetadataUpdated() == MetadataUpdate.NONE || !sent.contains(audioBook.getObjectsJSON().toString())) {
                continue;
            }
            audioBook.setMetadataUpdated(MetadataUpdate.NONE);
            try {
                audioBook.update();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
}
