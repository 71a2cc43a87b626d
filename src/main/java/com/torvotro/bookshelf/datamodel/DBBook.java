/*
 * Maps one row of the SQLite books table to a mutable book object and keeps book-level operations
 * beside it. Rows come in through getValues from cursors opened by the static finders and
 * searches. They go out through setValues in update, which inserts while id is 0 and otherwise
 * rewrites the row with the same bookID. Server JSON fills objects through newFromMediaJson and
 * updateFromMediaJson, while getObjectsJSON and the sync callbacks exchange reading position,
 * opened date and flags and set metadataUpdated back to NONE. getDocumentContent reads a chapter
 * and injects scripts and styles. Most upgrade methods add a column only when it is missing.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.torvotro.bookshelf.documents.DocumentRegistry;
import com.torvotro.bookshelf.documents.ebooks.EBookFragmentHandleYoutubeVideo;
import com.torvotro.bookshelf.events.EvtNewLastBLRAfterSync;
import com.torvotro.bookshelf.events.EvtSingleBookSyncFinished;
import com.torvotro.bookshelf.server.HttpClient;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.settings.EBookSettings;
import com.torvotro.bookshelf.utils.EBookPageInfo;
import com.torvotro.bookshelf.utils.v4.encryptionUtils.EncryptionProvider;
import com.torvotro.bookshelf.v4.search.BookSearchItem;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each object stands for one row. id is the local SQLite row id and stays 0 until the first
 * insert. bookID is the server's book number, and update, updateBook, the unique index BooksNDX1
 * and the sync identifier all key on it. Only isArchived, setArchived, update and the locked block
 * in updateBook are synchronized, so an object shared between the UI and a loader thread needs
 * care from its users.
 */
public class DBBook extends DBAbstractMediaHolder implements Serializable, GenericSyncInterface {

    // =================================================================================================================
    // region constants
    // =================================================================================================================

    public static final int SCRIPTURES_ID_EN = 2934;
    /**
     * The scriptures constants are checked throughout the class. Documents of the book with
     * SCRIPTURES_ID_EN get the anchor rewrite in getDocumentContent. On re-extraction or archiving
     * that book keeps its document and TOC rows, and clearing its page cache leaves its view mode
     * unchanged.
     */
    public static final String SCRIPTURES_FILE_NAME_EN = "The Standard Works";
    public static final String SCRIPTURES_ZIP_FILE_NAME_EN = "scriptures.zip";
    public static final String SCRIPTURES_INDEX_FILE_NAME_EN = "B2934";
    /**
     * When paginate is DEFAULT, isScrollBook lets this book and the scriptures follow their stored
     * view mode instead of the global setting. upgradeToVersionFive addresses the row with the
     * literal 5085, which equals this value.
     */
    public static final int ENHANCED_EBOOK_BOOK_ID_EN = 5085;

    /**
     * Key under which onSingleItemSyncFinished expects this class's part of the server answer, and
     * the name getJSONTagName hands to the sync layer.
     */
    public static final String SYNC_JSON_TAG = "eBooksLastPosition";

    private static final long serialVersionUID = 1L;
    /**
     * Keys are used as regular expressions by replaceAll, and values as replacement strings.
     * "&lang;" and "&rang;" become U+3008 and U+3009, and "&nbsp;" becomes a plain space. The keys
     * do not overlap, so HashMap order does not matter.
     */
    private static Map<String,String> stringsToReplaceInOriginalHTML = new HashMap<>();
    static {
        stringsToReplaceInOriginalHTML.put("&lang;", "\u3008");
        stringsToReplaceInOriginalHTML.put("&rang;", "\u3009");
        stringsToReplaceInOriginalHTML.put("&nbsp;", " ");
        // A plain text deletion: the phrase holds no regex metacharacters, so every occurrence is
        // removed wherever it appears, in attribute values and body text alike.
        stringsToReplaceInOriginalHTML.put("Section-title-front-nospace", "");
    }

    /** Executor instance for executing AsyncTask instances that load document content. */
    private static Executor contentLoadExecutor = Executors.newCachedThreadPool();

    /** Table name. */
    private static final String TABLE_BOOKS = "books";

    /** Field names. */
    private static final String KEY_ID 							= "id";
    /**
     * Each KEY_ constant names a column in createTable, a key in setValues and a lookup in
     * getValues. A new field needs all three, an entry in COLUMNS, and an upgrade method that adds
     * the column to tables created before it existed.
     */
    private static final String KEY_ARCHIVED 					= "archived";
    private static final String KEY_AUTHOR 						= "author";
    private static final String KEY_BOOKDESCRIPTION 			= "bookDescription";
    private static final String KEY_BOOKID 						= "bookID";
    private static final String KEY_COVERGRIDURL 				= "coverGridURL";
    private static final String KEY_COVERLISTURL 				= "coverListURL";
    private static final String KEY_COVERTHUMBNAILURL 			= "coverThumbnailURL";
    private static final String KEY_COVERURL 					= "coverURL";
    private static final String KEY_CREATED 					= "created";
    private static final String KEY_DELETED 					= "deleted";
    private static final String KEY_DOWNLOADSTATUS 				= "downloadStatus";
    private static final String KEY_EBOOKPATH 					= "eBookPath";
    private static final String KEY_FAVORITE 					= "favorite";
    private static final String KEY_FEATURED 					= "featured";
    private static final String KEY_FIRSTNAME 					= "firstName";
    private static final String KEY_LASTNAME 					= "lastName";
    private static final String KEY_LOCALFILENAME 				= "localFilename";
    /**
     * Holds the reading position string, which the sync payload carries under "lastBLR".
     */
    private static final String KEY_LASTREADBLR 				= "lastReadBLR";
    private static final String KEY_METADATAPATH 				= "metadataPath";
    private static final String KEY_METADATAUPDATED 			= "metadataUpdated";
    private static final String KEY_OPENED 						= "opened";
    private static final String KEY_PAGECACHEPATH 				= "pageCachePath";
    private static final String KEY_SAMPLE 						= "sample";
    private static final String KEY_SCRIPTURES 					= "scriptures";
    /**
     * Holds BookViewMode.getIntValue, not a boolean: 0 is page mode, 1 is scroll mode and 2 is
     * failed pagination, even though createTable declares the column TINYINT.
     */
    private static final String KEY_SCROLLBOOK 					= "scrollBook";
    private static final String KEY_TITLE 						= "title";
    private static final String KEY_UPDATEDAT 					= "updatedAt";
    private static final String KEY_URL 						= "url";
    private static final String KEY_VERSION 					= "version";
    private static final String KEY_WEIGHT 						= "weight";
    private static final String KEY_MEDIA_ID			 	 	= "mediaId";
    private static final String KEY_SKU							= "sku";
    private static final String KEY_PRICE					 	= "price";
    private static final String KEY_PRODUCT_URL					= "productURL";
    private static final String KEY_PURCHASED					= "purchased";
    private static final String KEY_IN_LIBRARY					= "inLibrary";
    private static final String KEY_SUBSCRIBABLE				= "subscribable";
    private static final String KEY_SUBSCRIPTION				= "subscription";
    private static final String KEY_SAMPLE_AVAILABLE			= "sampleAvailable";
    /**
     * Stored as the text of a JSON array, written by setValues and parsed back string by string in
     * getValues.
     */
    private static final String KEY_SUBSCRIPTION_IDS	 	 	= "subscriptionIds";
    private static final String KEY_PAGINATE					= "paginate";
    private static final String KEY_CAN_BUY_NOW					= "canBuyNow";
    private static final String KEY_EXPIRESAT 					= "expiresAt";
    private static final String KEY_ENCRYPT_CONTENT				= "encryptContent";
    private static final String KEY_STORE_ON_EXTERNAL_SDCARD	= "storeOnExternalSDCard";

    /**
     * Format for the opened date in sync payloads. It carries a zone offset, while the columns use
     * a zone-less pattern, so a value written in one form cannot be parsed with the other.
     */
    private static final String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    /**
     * setTitle uses these characters as the trigger for its replacement step.
     */
    private static final String CHARS_NOT_ALLOWED_IN_FOLDER_NAME = "#,:";

    /** Column names array. */
    private static final String[] COLUMNS = {KEY_ID, KEY_ARCHIVED, KEY_AUTHOR, KEY_BOOKDESCRIPTION, KEY_BOOKID,
            KEY_COVERGRIDURL, KEY_COVERLISTURL, KEY_COVERTHUMBNAILURL, KEY_COVERURL, KEY_CREATED,
            KEY_DELETED, KEY_DOWNLOADSTATUS, KEY_EBOOKPATH, KEY_FAVORITE, KEY_FEATURED, KEY_FIRSTNAME,
            KEY_LASTNAME, KEY_LASTREADBLR, KEY_LOCALFILENAME, KEY_METADATAPATH, KEY_METADATAUPDATED,
            KEY_OPENED, KEY_PAGECACHEPATH, KEY_SAMPLE, KEY_SAMPLE_AVAILABLE, KEY_SCRIPTURES, KEY_SCROLLBOOK,
            KEY_TITLE, KEY_UPDATEDAT, KEY_URL, KEY_VERSION, KEY_WEIGHT, KEY_MEDIA_ID, KEY_SKU, KEY_PRICE, KEY_PRODUCT_URL,
            KEY_SUBSCRIPTION, KEY_PURCHASED, KEY_SUBSCRIBABLE, KEY_IN_LIBRARY, KEY_SUBSCRIPTION_IDS, KEY_PAGINATE, 
            KEY_EXPIRESAT, KEY_CAN_BUY_NOW, KEY_ENCRYPT_CONTENT, KEY_STORE_ON_EXTERNAL_SDCARD};

    //endregion

    //variables
    private int id;
    /**
     * Guarded by the instance lock through the synchronized isArchived and setArchived, which is
     * the same lock update holds while saving.
     */
    private boolean archived;
    private String author;
    private String bookDescription;
	private int bookID;
    private String coverGridURL;
    private String coverListURL;
    private String coverThumbnailURL;
    private String coverURL;
    private Date created;
    private boolean deleted;
    private int downloadStatus;
    private String ebookPath;
    private boolean favorite;
    private boolean featured;
    private String firstName;
    private String lastName;
    /**
     * Null means no position. onMultipleItemsSyncFinished can store an empty lastBLR from the
     * server as null, while saveSyncData stores it as the empty string.
     */
    private String lastReadBLR;
    private String localFileName;
    private String metadataPath;
    /**
     * Any value other than NONE makes getEBooksSyncInfo include the book, and the sync callbacks
     * reset it to NONE before saving. setValues calls getValue on it without a check, so it must
     * be non-null when update runs; addNew sets it for new objects.
     */
    private MetadataUpdate metadataUpdated;
    private Date opened;
    /**
     * Directory for the page cache XML files. WritePageCache and ReadPageCache append the token
     * and ".xml" straight to it, so the path has to end with a separator for the files to land
     * inside the folder.
     */
    private String pageCachePath;
    private boolean sample;
    private boolean scriptures;
    /**
     * Rewritten by every getDocumentContent call to record whether the last loaded document got
     * the bottom margin style. There is one flag per book, so it reflects only the most recent
     * load.
     */
    private boolean adjustForPageWidthAdded;
    /**
     * Per-book read mode, compared with EBookSettings.BookReadMode values in isScrollBook. addNew
     * and the column default both give 0.
     */
    private int paginate;

    /**
     * Saved in the scrollBook column. onPaginationFailed sets FAILED_PAGINATION.
     * deletePageCacheContents, prepareDeviceFileSystemForEpubUnzipping and makeBookArchived turn
     * it back into PAGE_MODE for books other than the scriptures.
     */
    private BookViewMode viewMode;
    private String title;
    private Date updatedAt;
    private String url;
    private int version;
    private int weight;
    private int mediaId;
    private String sku;
    private float price;
    private String productURL;
    private boolean isPurchased;
    private boolean isInLibrary;
    private boolean isSubscribable;
    private boolean isSubscribed;
    private boolean isSampleAvailable;
    /**
     * addNew installs an empty list and getValues appends the stored IDs to it, so reads rely on
     * the list the constructor provides.
     */
    private List<String> subscriptionIds;
    private boolean canBuyNow;
    private Date expiresAtDate;
    private boolean encryptContent;
    private boolean storeOnExternalSDCard;
    /**
     * Kept in memory only: it is not in COLUMNS, setValues or getValues, so every object read from
     * the database starts with false.
     */
    private boolean bookSettingForSDCardHasPriorityOverGlobalSettingForSDCard = false;

    /**
     * addNew gives subscriptionIds a list and gives metadataUpdated and viewMode values. setValues
     * and getValues use all three without null checks.
     */
    public DBBook() {
    	addNew();
    }

    // =================================================================================================================
    // region getters and setters
    // =================================================================================================================

    public static String allTableColumns() {
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < COLUMNS.length; i++) {
            if(i == COLUMNS.length - 1) {
                stringBuilder.append(COLUMNS[i]);
            } else {
                stringBuilder.append(COLUMNS[i]).append(", ");
            }
        }
        return stringBuilder.toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Shares the lock with update, so a read here waits while the same object is being saved on
     * another thread.
     */
    public synchronized boolean isArchived() {
        return archived;
    }

    public synchronized void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookDescription() {
        return bookDescription;
    }

    public void setBookDescription(String bookDescription) {
        this.bookDescription = bookDescription;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public String getCoverGridURL() {
        return coverGridURL;
    }

    public void setCoverGridURL(String coverGridURL) {
        this.coverGridURL = coverGridURL;
    }

    public String getCoverListURL() {
        return coverListURL;
    }

    public void setCoverListURL(String coverListURL) {
        this.coverListURL = coverListURL;
    }

    public String getCoverThumbnailURL() {
        return coverThumbnailURL;
    }

    public void setCoverThumbnailURL(String coverThumbnailURL) {
        this.coverThumbnailURL = coverThumbnailURL;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getEbookPath() {
        return ebookPath;
    }

    public void setEbookPath(String ebookPath) {
        this.ebookPath = ebookPath;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastReadBLR() {
        return lastReadBLR;
    }

    public void setLastReadBLR(String lastReadBLR) {
        this.lastReadBLR = lastReadBLR;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getMetadataPath() {
        return metadataPath;
    }

    public void setMetadataPath(String metadataPath) {
        this.metadataPath = metadataPath;
    }

    public MetadataUpdate getMetadataUpdated() {
        return metadataUpdated;
    }

    public void setMetadataUpdated(MetadataUpdate metadataUpdated) {
        this.metadataUpdated = metadataUpdated;
    }

    public Date getOpened() {
        return opened;
    }

    public void setOpened(Date opened) {
        this.opened = opened;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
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

    public int getPaginate() {
        return paginate;
    }

    public void setPaginate(int paginate) {
        this.paginate = paginate;
    }

    public boolean canBuyNow() {
        return canBuyNow;
    }

    public void setCanBuyNow(boolean canBuyNow) {
        this.canBuyNow = canBuyNow;
    }

    /**
     * Upgrade table to include new columns for mediaId, price, sku, and ProductURL.
     * @param database The database in use.
     */
    public static void upgradeToVersionFour(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            // The query only serves to read the result's column names through getColumnIndex. No
            // row is fetched, so it works the same on an empty table.
            cursor = database.rawQuery("SELECT * FROM books", null);

            // Existing rows take the column default 0. Only the row with bookID SCRIPTURES_ID_EN
            // gets DBMedia's scriptures media id straight away.
            if (cursor.getColumnIndex(KEY_MEDIA_ID) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_MEDIA_ID + " INTEGER DEFAULT 0");
                ContentValues contentValues = new ContentValues();
                contentValues.put(KEY_MEDIA_ID, DBMedia.SCRIPTURES_ID_EN);
                database.update(TABLE_BOOKS, contentValues, KEY_BOOKID + "=" + SCRIPTURES_ID_EN, null);
            }

            if (cursor.getColumnIndex(KEY_SKU) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_SKU + " TEXT");
            }

            if (cursor.getColumnIndex(KEY_PRICE) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_PRICE + " REAL DEFAULT 0");
            }

            if (cursor.getColumnIndex(KEY_PRODUCT_URL) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_PRODUCT_URL + " TEXT");
            }

            // The index is dropped and rebuilt as unique on mediaId. If two rows share a mediaId,
            // CREATE UNIQUE INDEX throws, the catch only logs it, and the table is left without
            // BooksNDX2.
            database.execSQL("DROP INDEX IF EXISTS BooksNDX2");
            database.execSQL("CREATE UNIQUE INDEX BooksNDX2 ON " + TABLE_BOOKS + " (" + KEY_MEDIA_ID + ")");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor whether or not one of the ALTER statements
            // threw.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes only the entries directly inside the cache folder, and the folder itself stays.
     * File.delete cannot remove a subfolder that still has contents; that failure is logged and
     * the loop moves on.
     */
    public void deletePageCacheContents() {
        if(getPageCachePath() != null) {
            File dir = new File(getPageCachePath());
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File file = new File(dir, children[i]);
                    if (!file.delete()) {
                        Log.e(getClass().getSimpleName(), "can not delete page cache");
                    }
                }
            }

            // Runs only when a cache path is set. A book other than the scriptures whose
            // pagination had failed is set back to PAGE_MODE and saved, and a failed save is only
            // logged.
            if(getBookID() != SCRIPTURES_ID_EN && viewMode == BookViewMode.FAILED_PAGINATION) {
                setScrollBook(BookViewMode.PAGE_MODE);
                try {
                    update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getPageCachePath() {
        return pageCachePath;
    }

    public boolean isSample(){
        return sample;
    }

    public void setSample(boolean sample){
        this.sample = sample;
    }

    public boolean isScriptures() {
        return scriptures;
    }

    public void setScriptures(boolean scriptures) {
        this.scriptures = scriptures;
    }

    /**
     * An explicit paginate value takes precedence, and only the SCROLL_MODE value gives true, so
     * any other non-DEFAULT value means pages. With DEFAULT, the scriptures and the enhanced book
     * use their stored viewMode and all other books follow the global setting.
     */
    public boolean isScrollBook(){
        if(getPaginate() == EBookSettings.BookReadMode.DEFAULT.getValue()) {
            if(getBookID() == SCRIPTURES_ID_EN || getBookID() == ENHANCED_EBOOK_BOOK_ID_EN) {
                // BookViewMode.isScrollBook counts FAILED_PAGINATION as scrolling, as here.
                return viewMode.isScrollBook();
            }
            // For DEFAULT books other than the two special ones, the stored viewMode is not
            // consulted, FAILED_PAGINATION included.
            return AppSettings.getInstance().getEBookSettings().isGlobalSettingSetToScrollMode();
        }
        return getPaginate() == EBookSettings.BookReadMode.SCROLL_MODE.getValue();
    }

    public void setScrollBook(BookViewMode viewMode){
        this.viewMode = viewMode;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each '#' and ',' becomes a space; for example, "Faith, Hope #2" becomes "Faith  Hope  2". A
     * null title stays null because containsAny reports false for it.
     */
    public void setTitle(String title) {
        this.title = StringUtils.containsAny(title, CHARS_NOT_ALLOWED_IN_FOLDER_NAME) ?
                StringUtils.replaceEach(title, new String[]{"#", ","}, new String[]{" ", " "}) :
                title;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getExpiresAtDate() {
        return expiresAtDate;
    }

    public void setExpiresAtDate(Date expiresAtDate) {
        this.expiresAtDate = expiresAtDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isEncryptContent() {
        return encryptContent;
    }

    public void setEncryptContent(boolean encryptContent) {
        this.encryptContent = encryptContent;
    }

    // endregion

    /** Create table SQL for this entity. */
    public static void createTable(SQLiteDatabase db) {

        // Column order here need not match COLUMNS, because reads look each column up by name. The
        // encryptContent and storeOnExternalSDCard defaults of 0 match what the upgrade methods
        // add to older tables.
        db.execSQL("CREATE TABLE " + TABLE_BOOKS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_ARCHIVED + " TINYINT, " + KEY_AUTHOR + " VARCHAR(255), " + KEY_BOOKDESCRIPTION + " TEXT, " +
                KEY_BOOKID + " INTEGER, " + KEY_COVERGRIDURL + " VARCHAR(255), " + KEY_COVERLISTURL + " VARCHAR(255), " +
                KEY_COVERTHUMBNAILURL + " VARCHAR(255), " + KEY_COVERURL + " VARCHAR(255), " + KEY_CREATED + " DATETIME, " +
                KEY_DELETED + " TINYINT, " + KEY_DOWNLOADSTATUS + " SMALLINT, " + KEY_EBOOKPATH + " VARCHAR(255), " +
                KEY_FAVORITE + " TINYINT, " + KEY_FEATURED + " TINYINT, " + KEY_FIRSTNAME + " VARCHAR(255), " +
                KEY_LASTNAME + " VARCHAR(255), " + KEY_LASTREADBLR + " VARCHAR(255), " + KEY_LOCALFILENAME + " VARCHAR(255), " +
                KEY_METADATAPATH + " VARCHAR(255), " + KEY_METADATAUPDATED + " INTEGER, " + KEY_OPENED + " DATETIME, " +
                KEY_PAGECACHEPATH + " VARCHAR(255), " + KEY_SAMPLE + " TINYINT, " + KEY_SAMPLE_AVAILABLE + " TINYINT, " +
                KEY_SCRIPTURES + " TINYINT, " + KEY_SCROLLBOOK + " TINYINT, " + KEY_TITLE + " VARCHAR(255), " +
                KEY_UPDATEDAT + " DATETIME, " + KEY_URL + " VARCHAR(255), " + KEY_VERSION + " INTEGER, " + KEY_WEIGHT + " MEDIUMINT, " +
                KEY_MEDIA_ID + " INTEGER, " + KEY_SKU + " TEXT, " + KEY_PRICE + " REAL, " + KEY_PRODUCT_URL + " TEXT, " +
                KEY_SUBSCRIPTION + " TINYINT, " + KEY_PURCHASED + " TINYINT, " + KEY_SUBSCRIBABLE + " TINYINT, " +
                KEY_IN_LIBRARY + " TINYINT, " + " " + KEY_SUBSCRIPTION_IDS + " TEXT, " + KEY_PAGINATE +  " INTEGER, " +
                KEY_CAN_BUY_NOW + " TINYINT, " + KEY_EXPIRESAT + " DATETIME, " + KEY_ENCRYPT_CONTENT + " TINYINT DEFAULT 0, " +
                KEY_STORE_ON_EXTERNAL_SDCARD + " TINYINT DEFAULT 0)");
        // A unique bookID lets update and updateBook match rows by bookID and touch at most one
        // row per call.
        db.execSQL("CREATE UNIQUE INDEX BooksNDX1 ON " + TABLE_BOOKS + " (" + KEY_BOOKID + ")");
        // mediaId is unique as well, so inserting a second book with a mediaId already present
        // fails on this index, and that includes the default 0.
        db.execSQL("CREATE UNIQUE INDEX BooksNDX2 ON " + TABLE_BOOKS + " (" + KEY_MEDIA_ID + ")");
    }

    /** Update the table when upgrading. */
    public static void updateTable(SQLiteDatabase db) {

        // Destructive: the table is dropped with all its rows and recreated empty with the current
        // schema, unlike the column-adding upgrade methods, which keep data.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
        db.execSQL("DROP INDEX IF EXISTS BooksNDX1");
        db.execSQL("DROP INDEX IF EXISTS BooksNDX2");
        createTable(db);
    }

    /**
     * Set content values to be added to the database for create, or updated on update.
     *
     * @return Content set.
     */
    private ContentValues setValues() {

        // Dates go into the columns as zone-less local time with Locale.US digits, the exact
        // pattern getValues parses. The formatter is created per call because SimpleDateFormat
        // must not be shared between threads without locking.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ContentValues values = new ContentValues();

        // SQLite stores booleans as 1 or 0, and getValues turns them back with a greater-than-zero
        // test.
        values.put(KEY_ARCHIVED, archived);
        // A null field is written as SQL NULL, so on update the column is cleared rather than left
        // with its old value.
        if (author == null) {
            values.putNull(KEY_AUTHOR);
        } else {
            values.put(KEY_AUTHOR, author);
        }
        if (bookDescription == null) {
            values.putNull(KEY_BOOKDESCRIPTION);
        } else {
            values.put(KEY_BOOKDESCRIPTION, bookDescription);
        }
        values.put(KEY_BOOKID, bookID);
        if (coverGridURL == null) {
            values.putNull(KEY_COVERGRIDURL);
        } else {
            values.put(KEY_COVERGRIDURL, coverGridURL);
        }
        if (coverListURL == null) {
            values.putNull(KEY_COVERLISTURL);
        } else {
            values.put(KEY_COVERLISTURL, coverListURL);
        }
        if (coverThumbnailURL == null) {
            values.putNull(KEY_COVERTHUMBNAILURL);
        } else {
            values.put(KEY_COVERTHUMBNAILURL, coverThumbnailURL);
        }
        if (coverURL == null) {
            values.putNull(KEY_COVERURL);
        } else {
            values.put(KEY_COVERURL, coverURL);
        }
        if (created == null) {
            values.putNull(KEY_CREATED);
        } else {
            values.put(KEY_CREATED, simpleDateFormat.format(created));
        }
        values.put(KEY_DELETED, deleted);
        values.put(KEY_DOWNLOADSTATUS, downloadStatus);
        if (ebookPath == null) {
            values.putNull(KEY_EBOOKPATH);
        } else {
            values.put(KEY_EBOOKPATH, ebookPath);
        }
        values.put(KEY_FAVORITE, favorite);
        values.put(KEY_FEATURED, featured);
        if (firstName == null) {
            values.putNull(KEY_FIRSTNAME);
        } else {
            values.put(KEY_FIRSTNAME, firstName);
        }
        if (lastName == null) {
            values.putNull(KEY_LASTNAME);
        } else {
            values.put(KEY_LASTNAME, lastName);
        }
        if (lastReadBLR == null) {
            values.putNull(KEY_LASTREADBLR);
        } else {
            values.put(KEY_LASTREADBLR, lastReadBLR);
        }
        if (localFileName == null) {
            values.putNull(KEY_LOCALFILENAME);
        } else {
            values.put(KEY_LOCALFILENAME, localFileName);
        }
        if (metadataPath == null) {
            values.putNull(KEY_METADATAPATH);
        } else {
            values.put(KEY_METADATAPATH, metadataPath);
        }
        // getValue is called without a null check, so a null metadataUpdated makes setValues, and
        // with it update, throw.
        values.put(KEY_METADATAUPDATED, metadataUpdated.getValue());
        if (opened == null) {
            values.putNull(KEY_OPENED);
        } else {
            values.put(KEY_OPENED, simpleDateFormat.format(opened));
        }
        if (pageCachePath == null) {
            values.putNull(KEY_PAGECACHEPATH);
        } else {
            values.put(KEY_PAGECACHEPATH, pageCachePath);
        }
        values.put(KEY_SAMPLE, sample);
        values.put(KEY_SAMPLE_AVAILABLE, isSampleAvailable);
        values.put(KEY_SCRIPTURES, scriptures);
        // Saves the view mode's number (0, 1 or 2), which getValues maps back through fromInteger.
        values.put(KEY_SCROLLBOOK, viewMode.getIntValue());
        if (title == null) {
            values.putNull(KEY_TITLE);
        } else {
            values.put(KEY_TITLE, title);
        }
        if (updatedAt == null) {
            values.putNull(KEY_UPDATEDAT);
        } else {
            values.put(KEY_UPDATEDAT, simpleDateFormat.format(updatedAt));
        }
        if(expiresAtDate == null) {
            values.putNull(KEY_EXPIRESAT);
        } else {
            values.put(KEY_EXPIRESAT, simpleDateFormat.format(expiresAtDate));
        }
        if (url == null) {
            values.putNull(KEY_URL);
        } else {
            values.put(KEY_URL, url);
        }
        values.put(KEY_VERSION, version);
        values.put(KEY_WEIGHT, weight);
        values.put(KEY_MEDIA_ID, mediaId);
        if (sku == null) {
            values.putNull(KEY_SKU);
        } else {
            values.put(KEY_SKU, sku);
        }
        values.put(KEY_PRICE, price);
        if (productURL == null) {
            values.putNull(KEY_PRODUCT_URL);
        } else {
            values.put(KEY_PRODUCT_URL, productURL);
        }
        values.put(KEY_SUBSCRIPTION, isSubscribed);
        values.put(KEY_SUBSCRIBABLE, isSubscribable);
        values.put(KEY_PURCHASED, isPurchased);
        values.put(KEY_IN_LIBRARY, isInLibrary);
        values.put(KEY_CAN_BUY_NOW, canBuyNow);
        // The list is saved as a JSON array string, such as ["12","40"]; an empty list gives "[]".
        values.put(KEY_SUBSCRIPTION_IDS, new JSONArray(subscriptionIds).toString());
        values.put(KEY_PAGINATE, paginate);
        values.put(KEY_ENCRYPT_CONTENT, encryptContent);
        values.put(KEY_STORE_ON_EXTERNAL_SDCARD, storeOnExternalSDCard);

        return values;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    /**
     * Get values from the database cursor into this entity.
     *
     * @param cursor Cursor to read from.
     */
    private void getValues(Cursor cursor) {

        // Same zone-less pattern as setValues, so dates are read back in the device's current time
        // zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // Any exception is only logged, for example a date string that does not parse. The fields
        // after the failing read keep what they held before, which on a new object are the
        // constructor's defaults.
        try {
            id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            archived = cursor.getInt(cursor.getColumnIndex(KEY_ARCHIVED)) > 0;
            author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
            bookDescription = cursor.getString(cursor.getColumnIndex(KEY_BOOKDESCRIPTION));
            bookID = cursor.getInt(cursor.getColumnIndex(KEY_BOOKID));
            coverGridURL = cursor.getString(cursor.getColumnIndex(KEY_COVERGRIDURL));
            coverListURL = cursor.getString(cursor.getColumnIndex(KEY_COVERLISTURL));
            coverThumbnailURL = cursor.getString(cursor.getColumnIndex(KEY_COVERTHUMBNAILURL));
            coverURL = cursor.getString(cursor.getColumnIndex(KEY_COVERURL));
            // Dates are parsed only for non-NULL columns. A present string must match yyyy-MM-dd
            // HH:mm:ss, or the whole read stops at this point.
            if (!cursor.isNull(cursor.getColumnIndex(KEY_CREATED))) {
                created = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_CREATED)));
            } else {
                created = null;
            }
            deleted = cursor.getInt(cursor.getColumnIndex(KEY_DELETED)) > 0;
            downloadStatus = cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOADSTATUS));
            ebookPath = cursor.getString(cursor.getColumnIndex(KEY_EBOOKPATH));
            favorite = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)) > 0;
            featured = cursor.getInt(cursor.getColumnIndex(KEY_FEATURED)) > 0;
            firstName = cursor.getString(cursor.getColumnIndex(KEY_FIRSTNAME));
            lastName = cursor.getString(cursor.getColumnIndex(KEY_LASTNAME));
            lastReadBLR = cursor.getString(cursor.getColumnIndex(KEY_LASTREADBLR));
            localFileName = cursor.getString(cursor.getColumnIndex(KEY_LOCALFILENAME));
            metadataPath = cursor.getString(cursor.getColumnIndex(KEY_METADATAPATH));
            metadataUpdated = MetadataUpdate.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_METADATAUPDATED)));
            if (!cursor.isNull(cursor.getColumnIndex(KEY_OPENED))) {
                opened = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_OPENED)));
            } else {
                opened = null;
            }
            pageCachePath = cursor.getString(cursor.getColumnIndex(KEY_PAGECACHEPATH));
            sample = (cursor.getInt(cursor.getColumnIndex(KEY_SAMPLE)) > 0);
            isSampleAvailable = (cursor.getInt(cursor.getColumnIndex(KEY_SAMPLE_AVAILABLE)) > 0);
            scriptures = (cursor.getInt(cursor.getColumnIndex(KEY_SCRIPTURES)) > 0);
            // fromInteger maps 0 to PAGE_MODE and 2 to FAILED_PAGINATION; any other number becomes
            // SCROLL_MODE.
            viewMode = BookViewMode.fromInteger(cursor.getInt(cursor.getColumnIndex(KEY_SCROLLBOOK)));
            title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
            if (!cursor.isNull(cursor.getColumnIndex(KEY_UPDATEDAT))) {
                updatedAt = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_UPDATEDAT)));
            } else {
                updatedAt = null;
            }
            if(!cursor.isNull(cursor.getColumnIndex(KEY_EXPIRESAT))) {
                expiresAtDate = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex(KEY_EXPIRESAT)));
            } else {
                expiresAtDate = null;
            }

            url = cursor.getString(cursor.getColumnIndex(KEY_URL));
            version = cursor.getInt(cursor.getColumnIndex(KEY_VERSION));
            weight = cursor.getInt(cursor.getColumnIndex(KEY_WEIGHT));
            mediaId = cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_ID));
            if (!cursor.isNull(cursor.getColumnIndex(KEY_SKU))) {
                sku = cursor.getString(cursor.getColumnIndex(KEY_SKU));
            } else {
                sku = null;
            }
            price = cursor.getFloat(cursor.getColumnIndex(KEY_PRICE));
            if (!cursor.isNull(cursor.getColumnIndex(KEY_PRODUCT_URL))) {
                productURL = cursor.getString(cursor.getColumnIndex(KEY_PRODUCT_URL));
            } else {
                productURL = null;
            }
            isSubscribed = cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIPTION)) > 0;
            isSubscribable = cursor.getInt(cursor.getColumnIndex(KEY_SUBSCRIBABLE)) > 0;
            isPurchased = cursor.getInt(cursor.getColumnIndex(KEY_PURCHASED)) > 0;
            isInLibrary = cursor.getInt(cursor.getColumnIndex(KEY_IN_LIBRARY)) > 0;
            canBuyNow = cursor.getInt(cursor.getColumnIndex(KEY_CAN_BUY_NOW)) > 0;
            String jsonString = cursor.getString(cursor.getColumnIndex(KEY_SUBSCRIPTION_IDS));

            JSONArray jsonArray;
            // A NULL column, or the empty string that updateToVersionSeven gives existing rows,
            // yields an empty list instead of a JSON parse error.
            if(jsonString == null || jsonString.length() == 0) {
                jsonArray = new JSONArray(new ArrayList());
            } else {
                jsonArray = new JSONArray(jsonString);
            }

            // IDs are appended to the list already held; on an object fresh from the constructor
            // that list is empty.
            for(int i = 0; i < jsonArray.length(); i++) {
                this.subscriptionIds.add(jsonArray.getString(i));
            }

            // These three columns are read only when present, because some queries, such as
            // getDownloadedBooksWithBookmarks, do not select them. The fields then keep their
            // current values.
            if (cursor.getColumnIndex(KEY_PAGINATE) > -1) {
                paginate = cursor.getInt(cursor.getColumnIndex(KEY_PAGINATE));
            }

            if(cursor.getColumnIndex(DBBook.KEY_ENCRYPT_CONTENT) > -1) {
                encryptContent = cursor.getInt(cursor.getColumnIndex(DBBook.KEY_ENCRYPT_CONTENT)) > 0;
            }

            if(cursor.getColumnIndex(DBBook.KEY_STORE_ON_EXTERNAL_SDCARD) > -1) {
                storeOnExternalSDCard = cursor.getInt(cursor.getColumnIndex(DBBook.KEY_STORE_ON_EXTERNAL_SDCARD)) > 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Add new default data to this entity. */
    public void addNew() {

        // id 0 marks the object as not yet saved, which makes the next update insert a row.
        id = 0;
        archived = false;
        author = null;
        bookDescription = null;
        bookID = 0;
        coverGridURL = null;
        coverListURL = null;
        coverThumbnailURL = null;
        coverURL = null;
        created = null;
        deleted = false;
        downloadStatus = 0;
        ebookPath = null;
        favorite = false;
        featured = false;
        firstName = null;
        lastName = null;
        lastReadBLR = null;
        localFileName = null;
        metadataPath = null;
        // NONE means no local change is waiting to be synced.
        metadataUpdated = MetadataUpdate.NONE;
        opened = null;
        pageCachePath = null;
        sample = false;
        scriptures = false;
        // New books start in scroll mode; parseForNewFromMediaJson later sets the mode from the
        // server's view_mode.
        viewMode = BookViewMode.SCROLL_MODE;
        title = null;
        updatedAt = null;
        url = null;
        version = 0;
        weight = 0;
        mediaId = 0;
        sku = null;
        price = 0.0f;
        productURL = null;
        isSubscribed = false;
        subscriptionIds = new ArrayList<String>();
        paginate = 0;
        canBuyNow = false;
        // isPurchased, isSubscribable, isInLibrary, isSampleAvailable, encryptContent,
        // storeOnExternalSDCard and adjustForPageWidthAdded are not reset here. Calling addNew on
        // a used object therefore keeps their old values.
        expiresAtDate = null;
    }

    /** Inserts the record if it does not exist yet in the database. Updates the entity if it does exist. */
    public synchronized void update() throws Exception {

        // With id 0 a row is inserted and its new row id stored in id. With any other id, the row
        // whose bookID equals this object's bookID is rewritten, whatever that row's id is.
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            // A non-exclusive transaction lets readers on other connections continue while this
            // write is open. Unless setTransactionSuccessful runs, endTransaction in finally rolls
            // the change back.
            db.beginTransactionNonExclusive();
            ContentValues values = setValues();
            if (id == 0) {
                // insert returns the row id as a long, which is cast here to int.
                id = (int)db.insert(TABLE_BOOKS, null, values);
            } else {
                db.update(TABLE_BOOKS, values, KEY_BOOKID + " = ?", new String[] { String.valueOf(bookID) });
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after the rollback in finally, so callers decide whether a
            // failed save matters. Several callers in this class log it and continue.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /** Updates the entity in the database. */
    public void updateBook(DBBook book) throws Exception {

        // Writes this object's values to the row whose bookID equals the argument's bookID. The
        // argument only picks the row; none of its other fields are read. No transaction is opened
        // here, unlike in update.
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            // The lock covers building and writing the values, so update on the same object, which
            // takes the same lock, cannot run in between.
            synchronized (this) {
                ContentValues values = setValues();
                db.update(TABLE_BOOKS, values, KEY_BOOKID + " = ?",
                        new String[] { String.valueOf(book.getBookID()) });
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** Deletes the entity from the database. */
    public void delete() throws Exception {

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
            // Deletes by local row id, not bookID. For an object never saved, id is 0 and no row
            // matches, since AUTOINCREMENT ids start at 1.
            db.delete(TABLE_BOOKS, KEY_ID + " = ?", new String[] { String.valueOf(id) });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /** Returns a DBBook entity found from a query for the book ID. */
    public static DBBook findBookByBookID(int bookID) {

        // Returns null both when no row matches and when the query or read throws. bookID is
        // unique, so at most one row comes back and ordering by it changes nothing.
        DBBook book = null;
        SQLiteCursor cursor = null;
        try {

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, " " + KEY_BOOKID + " = ?",
                    new String[] { String.valueOf(bookID) }, null, null, KEY_BOOKID, null);
            // A null cursor and an empty result both end in a null return.
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    book = new DBBook();
                    book.getValues(cursor);
                } else {
                    book = null;
                }
            } else {
                book = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            book = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return book;
    }

    /** Returns a DBBook entity found from a query for the media ID. */
    public static DBBook findBookByMediaID(int mediaID) {

        // Same lookup on the unique mediaId column. A mediaID of 0 finds the book whose media id
        // was left at the default, if there is one.
        DBBook book = null;
        SQLiteCursor cursor = null;
        try {

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, " " + KEY_MEDIA_ID + " = ?",
                    new String[] { String.valueOf(mediaID) }, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    book = new DBBook();
                    book.getValues(cursor);
                } else {
                    book = null;
                }
            } else {
                book = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            book = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return book;
    }

    @Override
    public String toString() {
    	String result = "" ;
    	// Debug text with one "name: value" line per field and dates in Date.toString form; only
    	// part of the fields are listed.
    	result = "bookId: "+bookID+"\ntitle: "+this.getTitle()+"\narchived: "+archived+"\nauthor: "+author+"\ncoverGridURL: "+coverGridURL+"\ncoverListURL: "+coverListURL+"\ncoverThumbnailURL: "+coverThumbnailURL+"\ncoverURL: "+coverURL+"\ncreated: "+ created+"\ndeleted: "+deleted+"\ndownloadStatus: "+downloadStatus+"\nebookPath: "+ebookPath+"\nfavorite: "+favorite+"\nfeatured: "+featured+"\nfirstName: "+firstName+"\nlastName: "+lastName+"\nlastReadBLR: "+lastReadBLR+"\nlocalFileName: "+localFileName+"\nmetadataPath: "+metadataPath+"\nmetadataUpdated: "+metadataUpdated+"\nopened: "+opened+"\npageCachePath: "+pageCachePath+"\nsample: "+sample+"\nscriptures: "+scriptures+"\nscrollBook: "+viewMode+"\ntitle: "+title+"\nupdateAt: "+updatedAt+"\nurl: "+url+"\nversion: "+version+"\nweight: "+weight+"\nmediaId: "+mediaId+"\nsku: "+sku+"\nprice: "+price+"\nproductURL: "+productURL+"\nsubscrition: "+isSubscribed;
    	result += "\n================================================";
    	return result; 
    }

    /** Returns the path of the book's NCX table of contents file, or null if none is found. */
    public String tocPath() {
    	

    	// First guess: the metadata path with its extension replaced by ncx, so
    	// "/books/12/OEBPS/content.opf" gives "/books/12/OEBPS/content.ncx". A null metadataPath
    	// throws here.
    	String tocPath = metadataPath.substring(0, metadataPath.lastIndexOf(".") + 1)+"ncx";

    	File file;
    	
    	file = new File(tocPath); 
    	
    	if (file.exists()) {
    		return tocPath;
    	} else {
    		// Fallback: scans the metadata file's folder, not its subfolders, and returns the
    		// first entry whose path contains ".ncx". listFiles has no defined order, so with
    		// several such files any one may come back.
    		tocPath = metadataPath.substring(0, metadataPath.lastIndexOf(File.separator));
        	
        	File f = new File(tocPath);
        	
        	File[] fileList = f.listFiles();
        	
        	if (fileList != null) {
        		for (File fL: fileList) {
        			tocPath = fL.getAbsolutePath();
            		if (tocPath.lastIndexOf(".ncx") != -1) {
            			return tocPath; 
            		}
            	}
        	} 
    	}
    	return null;
    }

    /** Returns the root path of this book on the device. */
    public String rootPath() {
    	// Keeps the trailing separator, so "/books/12/OEBPS/content.opf" gives "/books/12/OEBPS/"
    	// and hrefs can be appended directly.
    	return metadataPath.substring(0, metadataPath.lastIndexOf(File.separator)+1);
    }

    /**
     * Returns the document path on the device for the document.
     *
     * @param document Document to get the path to.
     *
     * @return Path to the document on the device.
     */
    public String documentPath(DBDocument document) 
    {
    	// Cuts the joined path after its last separator; for example, root "/b/" and href
    	// "text/ch1.xhtml" give "/b/text/". An href without a folder gives the root itself.
    	String documentPath = rootPath()+document.getHref();
    	
    	documentPath = documentPath.substring(0, documentPath.lastIndexOf(File.separator)+1);

    	return documentPath;
    }

    /**
     * Turns each self-closing anchor of the form <a id=.../> into an open <a id=...> tag. It
     * closes that tag with "</a>" placed before the next "<a" or the next "</p>" after it,
     * whichever comes first; with neither present, no closing tag is added. For example, <p><a
     * id="v1"/>Text</p> becomes <p><a id="v1">Text</a></p>. getDocumentContent calls it only for
     * the scriptures book.
     */
    private String fixHTML5Content(String htmlContent) {
        StringBuilder cleaned = new StringBuilder(htmlContent);
        // [^\/]* stops at the first slash, so an anchor whose attributes contain "/" is not
        // matched and stays as it is.
        Pattern pattern = Pattern.compile("\\<a id=[^\\/]*\\/\\>");
        Matcher matcher = pattern.matcher(cleaned);
        boolean atLeastOneSolved = false;
        String resultAfterChange= null;
        int a;
        int b;

        // After each edit the matcher is rebuilt on the changed buffer and the search starts again
        // from the beginning. The loop ends because the slash of every handled anchor is removed,
        // so that anchor no longer matches.
        while (matcher.find()) {
            String id = matcher.group();

            String newString = id.replaceAll("\\/", "");
            // Both searches start after the anchor as matched, so a "<a" or "</p>" before it has
            // no effect.
            int nextALinkTag = cleaned.indexOf("<a", matcher.end());
            int nextPTag = cleaned.indexOf("</p>", matcher.end());

            if (nextALinkTag != -1 && nextPTag != -1) {
                if (nextALinkTag < nextPTag) {
                    cleaned.insert(nextALinkTag, "</a>");
                } else {
                    cleaned.insert(nextPTag, "</a>");
                }
            } else if (nextALinkTag == -1 && nextPTag != -1) {
                cleaned.insert(nextPTag, "</a>");
            } else if (nextALinkTag != -1 && nextPTag == -1) {
                cleaned.insert(nextALinkTag, "</a>");
            }

            // indexOf finds the anchor just matched, because any earlier identical text would
            // itself have been the first match. The inserts so far all lie after it, so its
            // position is unchanged.
            a = cleaned.indexOf(id);
            b = a + id.length();
            cleaned.replace(a, b, newString);
            // When the previous anchor was closed at a paragraph end, the text saved from it (its
            // open tag and "</a>") is inserted in front of this anchor, followed by another
            // "</a>".
            if(atLeastOneSolved) {
                cleaned.insert(matcher.start(), resultAfterChange + "</a>");
            }
            // When the paragraph ends before the next link, the open tag followed by "</a>" is
            // also put after the next "</p>". It is saved so that the next anchor repeats it in
            // front of itself.
            if(nextPTag != -1 && nextALinkTag != -1 && nextALinkTag > nextPTag) {

                int pos = cleaned.indexOf("</p>", matcher.end());
                resultAfterChange = newString + "</a>";
                cleaned.insert(pos + 4, resultAfterChange);
                atLeastOneSolved = true;
            } else {
                atLeastOneSolved = false;
            }

            matcher = pattern.matcher(cleaned);
        }

        return cleaned.toString();
    }

    public boolean isAdjustForPageWidthAdded() {
        return adjustForPageWidthAdded;
    }

    public void setAdjustForPageWidthAdded(boolean adjustForPageWidthAdded) {
        this.adjustForPageWidthAdded = adjustForPageWidthAdded;
    }

    /**
     * Shows a short Toast when the file is missing, so it has to run on a thread with a Looper,
     * such as the main thread. Without an app context the Toast is skipped, but false is still
     * returned.
     */
    public boolean isDocumentFileExists(DBDocument doc) {
    	 String docFileName = rootPath()+doc.getHref();
         File docFile = new File(docFileName); 
         if (!docFile.exists()) {
        	 if (BookshelfApp.getAppContext() != null)
        		 Toast.makeText(BookshelfApp.getAppContext(), "chapter file does not exists...", Toast.LENGTH_SHORT).show();
        	 return false;
         }
         return true;
    }
    /**
     * Returns 0 for null arguments, a missing file or any error, which cannot be told apart from
     * an empty file. roothPath is joined to the href with no separator added, as rootPath()
     * already ends in one.
     */
    public static long inspectDocumentFileSize(String roothPath, DBDocument doc) {
        long fileSize = 0;
        if (roothPath != null && doc != null && doc.getHref() != null)
            try {
                String docFileName = roothPath +doc.getHref();
                File docFile = new File(docFileName);
                if (docFile.exists()) {
                    fileSize = docFile.length();
                }
            }  catch (Exception e) {
                fileSize = 0;
                e.printStackTrace();
            }
        return fileSize;
    }

    /**
     * This runs before any padding is added, so the "&nbsp;" padding appended later in
     * getDocumentContent is not affected.
     */
    private String replaceAllUnwantedCharactersInHTML(String htmlString) {
        // One replaceAll pass over the whole text per map entry, four passes in all, each
        // compiling its key as a pattern.
        for(Map.Entry<String, String> stringEntry : stringsToReplaceInOriginalHTML.entrySet()) {
            htmlString = htmlString.replaceAll(stringEntry.getKey(), stringEntry.getValue());
        }
        return htmlString;
    }

    /**
     * Get a document's content asynchronously and provide the result in a callback.
     *
     * @param document Document whose content to load asynchronously.
     * @param scroll Whether to adjust the content for paging.
     * @param webViewWidth Pixel width of the webiew in which the content will be displayed.
     * @param webViewHeight Pixel height of the webiew in which the content will be displayed.
     * @param columnCount Number of columns for the webview (in page view only).
     * @param callback Callback to receive the content.
     */
    public void getDocumentContentAsync(DBDocument document, boolean scroll, int webViewWidth, int webViewHeight,
                                        int columnCount, ValueCallback callback) {

        (new DocumentContentAsyncTask(callback, document, scroll, webViewWidth, webViewHeight, columnCount, this))
                .executeOnExecutor(contentLoadExecutor, (Object[]) null);
    }

    /**
     * AsyncTask subclass that handles loading a document's content and providing it to a callback function.
     */
    private static class DocumentContentAsyncTask extends AsyncTask<Object, String, String> {

        /** Callback to receive content. */
        private final ValueCallback<String> callback;

        /** Document whose content to receive. */
        private final DBDocument document;

        /** Whether to adjust the content for paging. */
        private final boolean adjustForScroll;

        /** Bounding box of the web view in which the returned content will be displayed. */
        private final int webViewWidth;
        private final int webViewHeight;

        /** Number of columns of content. Relevant for pages. */
        private final int columnCount;

        /** Weak reference to the book in which the document is located. */
        private final WeakReference<DBBook> bookWeakReference;

        /**
         * Constructor.
         *
         * @param callback Callback to receive the content.
         * @param document Document whose content to load asynchronously.
         * @param adjustForScroll Whether to adjust the content for paging.
         * @param webViewWidth Bounding width of the web view in which the content will be displayed.
         * @param webViewHeight Bounding height of the web view in which the content will be displayed.
         * @param columnCount Number of columns of content, as on pages.
         * @param book Book in which the document is located.
         */
        DocumentContentAsyncTask(ValueCallback callback, DBDocument document, boolean adjustForScroll,
                                 int webViewWidth, int webViewHeight, int columnCount, DBBook book) {
            this.callback = callback;
            this.document = document;
            this.adjustForScroll = adjustForScroll;
            this.webViewWidth = webViewWidth;
            this.webViewHeight = webViewHeight;
            this.columnCount = columnCount;

            // Held weakly so a pending load does not keep the book alive. If the book is collected
            // before the task runs, doInBackground returns null and the callback is not called.
            this.bookWeakReference = new WeakReference<>(book);
        }

        @Override
        protected void onPostExecute(String content) {
            super.onPostExecute(content);

            // Runs on the main thread. Null content, whether from a read failure or a collected
            // book, means the callback is never called, so a caller waiting on it gets no signal.
            if(callback != null && content != null) {
                callback.onReceiveValue(content);
            }
        }

        @Override
        protected String doInBackground(Object... objects) {

            String content = null;
            DBBook book = bookWeakReference.get();

            if(book != null) {
                content = book.getDocumentContent(document, adjustForScroll, webViewWidth, webViewHeight, columnCount);
            }
            return content;
        }
    }

    //return fixed document HTML
    public String getDocumentContent(DBDocument doc, boolean adjustForPage, int widht, int heigth, int columnsCount) 
    {
    	// Steps: read or decrypt the chapter, replace entities, rewrite anchors for the
    	// scriptures, and turn links into video iframes. Then insert scripts and styles after
    	// "</head>", and finally pad paged content with non-breaking spaces. Failures inside the
    	// try are logged; null comes back only when a failure happens before the builder exists.
    	boolean containsADivTags = false;
    	String documentContent;
    	String sFile;
    	
    	sFile = rootPath()+doc.getHref(); 
    	FileInputStream in = null;
    	StringBuilder builder = null;
    	
        try       
        {
        	// Encrypted books get the whole decrypted HTML as a string from EncryptionProvider;
        	// plain books are read from the file below.
        	if (isEncryptContent()) {
                documentContent = EncryptionProvider
                        .getInstance()
                        .generateSecretKey(null)
                        .decryptHtmlFileContent(rootPath() + doc.getHref());
            } else {

                File file = new File(sFile);
                in = new FileInputStream(file);

                StringBuilder s = new StringBuilder("");
                // A buffer of about one megabyte. Each chunk read is turned into text with the
                // platform default charset, which is UTF-8 on Android.
                byte[] buffer = new byte[1000240];
        
                int bytesRead = -1;

                while((bytesRead = in.read(buffer)) != -1) 
                {
                    s.append(new String(buffer, 0, bytesRead));
                }

                in.close();
                in = null;

                documentContent  = s.toString();
            }

            //replace some signs
            documentContent = replaceAllUnwantedCharactersInHTML(documentContent);

            //Fix HTML5 problems
            if(getBookID() == SCRIPTURES_ID_EN) {
                // Only the scriptures' chapters go through the anchor rewrite, and it runs before
                // the link and style steps below.
                documentContent = fixHTML5Content(documentContent);
            }

            //Whether the HTML contains paragraph end tags.
            if(documentContent == null || documentContent.contains("/p>"))
                containsADivTags = true;
            else
                containsADivTags = false;

            boolean found = true;
            int indexDocContent = 0;
            String checkForText = String.format("<a href=%cBookshelf://", '"');

            //replace video links in the HTML with embedded video players
            while (found) {
                indexDocContent = documentContent.indexOf(checkForText);
                if (indexDocContent != -1) {
                    int endHREF = documentContent.indexOf("</a>", indexDocContent);

                    if (endHREF != -1) {
                        int endLink = documentContent.indexOf(">", indexDocContent);
                        if (endLink != -1) {
                            endLink--;

                            String youtubeVideoEmbededLink = documentContent.substring(indexDocContent + checkForText.length(), endLink);
                            // Continuing the example, "media/watch?v=abc" becomes
                            // "media/embed/abc". That has no '?', so the player options are
                            // appended starting with '?' instead of '&'.
                            youtubeVideoEmbededLink = youtubeVideoEmbededLink.replace("watch?v=", "embed/");
                            if (youtubeVideoEmbededLink.contains("?") == true)
                                youtubeVideoEmbededLink += "&modestbranding=1&showinfo=0&fs=0";
                            else
                                youtubeVideoEmbededLink += "?modestbranding=1&showinfo=0&fs=0";

                            BookshelfApp.getDocumentDeviceWidth();
                            BookshelfApp.getDocumentDeviceHeight();

                            // The iframe source uses the thumbnail link that a helper derives from
                            // the embed link, not the embed link itself.
                            String youtubeVideoThumbnailLink =
                                    EBookFragmentHandleYoutubeVideo.replaceEmbeddedYoutubeVideoWithVideoThumbnail(youtubeVideoEmbededLink);
                            String youtubeViedeoPlayHtml;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                BookshelfApp.copyFileFromAssetsIntoFolder(BookshelfApp.getAppContext().getAssets(), "click_to_play_small.png", documentPath(doc));
                                youtubeViedeoPlayHtml = String.format("<div id=\"DBYOUTUBE\" class=\"youtubevideo\">" +
                                        "<iframe style=\"margin: auto;\" id=\"ytplayer\" type=\"text/html\" preload=\"none\" frameborder=\"0\" visibility=\"visible\" src=\"%s\"></iframe></div>", "image_that_does_not_exists.png?" + youtubeVideoThumbnailLink);
                            } else {
                                youtubeViedeoPlayHtml = String.format("<div id=\"DBYOUTUBE\" class=\"youtubevideobefore8\">" +
                                        "<iframe style=\"margin: auto;\" id=\"ytplayer\" type=\"text/html\" preload=\"none\" frameborder=\"0\" visibility=\"visible\" src=\"http://%s\"></iframe></div>", youtubeVideoThumbnailLink);
                            }

                            // The text before the link is kept, the iframe block replaces the
                            // whole <a ...>...</a> element including its link text, and the rest
                            // of the document follows.
                            StringBuilder buffer = new StringBuilder(documentContent.substring(0, indexDocContent));
                            buffer.append(youtubeViedeoPlayHtml);
                            // Copying resumes at endHREF + 4, right after the end of "</a>".
                            buffer.append(documentContent.substring(endHREF + 4));
                            documentContent = buffer.toString();

                        } else
                            found = false;
                    } else
                        found = false;
                } else
                    found = false;
            }

            // Script and stylesheet paths are BookshelfApp.getAppPath() with the file name
            // appended directly, so that path has to end with a separator.
            StringBuilder pageContent = new StringBuilder(BookshelfApp.getAppPath()).append("db.js");
            StringBuilder touchContent = new StringBuilder(BookshelfApp.getAppPath());
            touchContent.append("touch.js");
            // The bottom margin is one web view width in pixels, or seven widths when adjusting
            // for pages; a width of 400 gives 400px or 2800px.
            float marginBottom = 1f * (float)widht;

            if (adjustForPage)
                marginBottom = 7.0f * (float)widht;

            StringBuilder bodyMarginValue = new StringBuilder("body {" + "margin-bottom:").append(marginBottom).append("px !important;}");
            int styleStart;
            StringBuilder s2 = new StringBuilder(BookshelfApp.getAppPath()).append("db.css");

        //insert java script for paging
        int headStart = documentContent.indexOf("</head>") + 7;
        // headStart points just after "</head>". With no "</head>", indexOf gives -1, so headStart
        // is 6 and the head inserts land six characters into the document.
        builder = new StringBuilder(documentContent);
        // All later head inserts use the same headStart, so each new one lands before the earlier
        // ones. The final order after "</head>" is the db.css link, column style, margin style,
        // theme link, then this paging script.
        builder.insert(headStart, String.format("<script src=\"%s\"></script>", pageContent.toString()));

        //insert java script for touch
        styleStart = builder.indexOf("</body>");

        // In a document where "</body>" follows "</head>", inserting the touch script there leaves
        // the headStart offset valid for the head inserts that follow.
        if (styleStart >= 0) {
            builder.insert(styleStart, String.format("<script src=\"%s\"></script>", touchContent.toString()));
        } else {
            // This is only used when there is no "</body>". The offset is taken from builder,
            // which already holds the paging script.
            int bodyStart = builder.indexOf("<body>");
            if (bodyStart >= 0)
                builder.insert(bodyStart + 6, String.format("<script src=\"%s\"></script>", touchContent.toString()));
        }

        //check for night mode
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_BLACK.getValue()) == 0) {
            // The time value makes the stylesheet URL different on every load.
            builder.insert(headStart, String.format("<link type=\"text/css\" href=\"%s?time=%s\" rel=\"stylesheet\" />", "file:///android_asset/NightMode.css", Long.toString(System.currentTimeMillis())));
        }

        //check for sepia mode
        if (AppSettings.getInstance().getTheme().compareTo(AppSettings.AppThemes.THEME_SEPIA.getValue()) == 0) {
            builder.insert(headStart, String.format("<link type=\"text/css\" href=\"%s?time=%s\" rel=\"stylesheet\" />", "file:///android_asset/SepiaMode.css", Long.toString(System.currentTimeMillis())));

        }

        //insert style for margins
        if (adjustForPage) {
            // The margin style goes only into documents containing "/p>", and
            // adjustForPageWidthAdded records whether it was added.
            if(containsADivTags) {
                builder.insert(headStart, String.format("<style type=\"text/css\">%s</style>", bodyMarginValue.toString()));
                setAdjustForPageWidthAdded(true);
            } else {
                setAdjustForPageWidthAdded(false);
            }
        } else
            setAdjustForPageWidthAdded(false);

        //insert style for columns
        if (!isScrollBook()) {
            // In page mode the column width is the full width for one column and half of it for
            // two or more, with no gap; width 800 with columnsCount 2 gives 400px columns. The
            // html height is fixed to the view height, so the content flows sideways into columns.
            int columnWidth = widht;

            if(columnsCount > 1) {
                columnWidth = widht / 2;
            }

            String temp = String.format("<style type=\"text/css\">%s</style>", new StringBuilder().append("html {")
                    .append("overflow: visible; ")
                    .append("padding: ").append("0px; ")
                    .append("height: ").append(heigth).append("px; ")
                    .append("-webkit-column-gap:").append(0).append("px; ")
                    .append("-webkit-column-width:").append(columnWidth).append("px; ")
                    .append("-webkit-column-count:").append(columnsCount).append(";")
                    .append("}"));

            builder.insert(headStart, temp);
        }

        //add css stylesheet
        builder.insert(headStart, String.format("<link type=\"text/css\" href=\"%s?time=%s\" rel=\"stylesheet\" />", s2.toString(), Long.toString(System.currentTimeMillis())));
    }catch(Exception e)
    {
        // A failure after the builder was created still returns the partly edited builder below;
        // only failures before that point lead to null.
        e.printStackTrace();
    }

    //the content could not be read
    if (builder == null) {
        return null;
    }

    //If the HTML has no paragraph end tags, the body content is wrapped in a paragraph.
    if(adjustForPage) {
        // Paged documents without any "</p>" get one. Table-of-contents files have every "div"
        // replaced by "p" and return at once with 500 "&nbsp;" entities appended. Other files get
        // their body wrapped in a single <p>...</p>.
        if (builder.indexOf("</p>") < 0 && builder.indexOf("</body>") >= 0) {
            if (doc.getHref().contains("toc.xhtml") || doc.getHref().contains("contents.xhtml") || doc.getHref().contains("toc.xml")) {
                String temp = builder.toString();
                temp = temp.replace("div", "p");
                StringBuilder temp1 = new StringBuilder(temp);
                return temp1.append(new String(new char[500]).replace("\0", "&nbsp;")).toString();
            }
            else {
                builder.insert(builder.indexOf("<body>") + 6, "<p>");
                builder.insert(builder.indexOf("</body>"), "</p>");
            }
        }
    }
    if (adjustForPage)
    {
        // && binds tighter than ||, so this branch covers documents with no paragraph close at
        // all, documents naming a cover image, and any document of at most 2000 characters. Within
        // it, anything longer than 2000 characters returns without padding.
        if(builder.indexOf("</p>") < 0 && builder.indexOf("/p>") < 0 || builder.indexOf("cover.jpg")>=0 || builder.indexOf("COVER.jpg")>=0 || builder.length() <= 2000)
        {
            if (builder.length() > 2000)
                return builder.toString();

            // Short pages that are not covers get 500 "&nbsp;" entities, which is 3000 characters
            // of padding. Cover pages get none.
            if (builder.indexOf("cover.jpg") < 0 && builder.indexOf("COVER.jpg") < 0)
                return builder.append(new String(new char[500]).replace("\0", "&nbsp;")).toString();

            return builder.toString();

        }
        // 150000 copies of "&nbsp;" add 900000 characters to every other paged document. new
        // String(new char[n]).replace("\0", x) is how n copies of x are built.
        return builder.append(new String(new char[150000]).replace("\0", "&nbsp;")).toString();
    }
    else
        return builder.toString();
    }

    /**
     * Get a list of the opened books, most recently opened first.
     *
     * @return List of opened DBBooks ordered by opening date, newest first.
     */
    public static List<DBBook> getLastThreeReadBooks() {
        // The query has no limit: every opened, non-deleted book comes back, newest first. The
        // zone-less "yyyy-MM-dd HH:mm:ss" text sorts in time order, so ORDER BY opened DESC works
        // on the stored strings. A failure returns the books read so far.
        List<DBBook> bookList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            cursor = (SQLiteCursor) db.query(TABLE_BOOKS, COLUMNS, " " + KEY_DELETED + " = 0 AND " +
                            KEY_OPENED + " is not null ", null, null, null, KEY_OPENED + " DESC ", null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBBook book = new DBBook();
                        book.getValues(cursor);
                        bookList.add(book);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookList;
    }

    /**
     * Write details of document pages to an XML file.
     *
     * @param pageInfos List of EBookPageInfo entities defining the pages.
     * @param pageCacheToken Token by which the pages are identified for this book.
     */
    public void WritePageCache(Vector<EBookPageInfo> pageInfos, String pageCacheToken) {

        // A missing cache path is filled in from BookshelfApp.getPathForEBookPageCache but only
        // kept in memory here. ReadPageCache saves it with update when it is the one that fills
        // it.
        try {
            String cachePath = pageCachePath;
            if(cachePath == null || cachePath.length() == 0) {
                pageCachePath = BookshelfApp.getPathForEBookPageCache(this);
                cachePath = pageCachePath;
            }
            // mkdirs creates any missing folders, and an existing folder is fine. Its result is
            // not checked.
            new File(cachePath).mkdirs();
            String cacheFile = cachePath + pageCacheToken + ".xml";
            File file = new File(cacheFile);

            // Opening the stream truncates any earlier cache file for this token before the new
            // XML is ready. A failure below can leave an empty file, for which ReadPageCache then
            // returns null.
            FileOutputStream fileOutput = new FileOutputStream(file);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            XmlSerializer serializer = xmlSerializer.startTag("", "pages");
            xmlSerializer.attribute("", "count", Integer.toString(pageInfos.size()));

            for (EBookPageInfo pageInfo : pageInfos) {
                XmlSerializer serializer2 = serializer.startTag("", "page");
                serializer2.startTag("", "document");   //Subnodes of 'page' node.
                serializer2.text(pageInfo.getDocumentIdentifier());
                serializer2.endTag("", "document");
                serializer2.startTag("", "pageNumber");
                serializer2.text(Integer.toString(pageInfo.getPageNumber()));
                serializer2.endTag("", "pageNumber");
                serializer2.startTag("", "start");
                serializer2.text(Float.toString(pageInfo.getPageTop()));
                serializer2.endTag("", "start");
                serializer2.startTag("", "end");
                serializer2.text(Float.toString(pageInfo.getPageBottom()));
                serializer2.endTag("", "end");
                serializer.endTag("", "page");
            }
            xmlSerializer.endTag("", "pages");
            xmlSerializer.endDocument();
            String xmlString = writer.toString();

            // The XML string is written as bytes in the platform default charset, which on Android
            // matches the UTF-8 declaration.
            fileOutput.write(xmlString.getBytes());
            fileOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read details of document pages from an XML file.
     *
     * @param pageCacheToken Token by which the pages are identified for this book.
     *
     * @return List of EBookPageInfo entities defining the pages.
     */
    public Vector<EBookPageInfo> ReadPageCache(String pageCacheToken) {

        // Returns null when the file is missing or cannot be parsed, and otherwise the pages in
        // file order.
        FileInputStream filoInput = null;
        try {
            String cachePath = pageCachePath;
            if(cachePath == null || cachePath.length() == 0) {
                pageCachePath = BookshelfApp.getPathForEBookPageCache(this);
                cachePath = pageCachePath;
                // A path filled in here is saved at once with update, which writes every field of
                // the object, not only the path.
                update();
            }
            String cacheFile = cachePath + pageCacheToken + ".xml";
            File file = new File(cacheFile);
            if (!file.exists()) {
                return null;
            }
            filoInput = new FileInputStream(file);

            Vector<EBookPageInfo> pageInfos = new Vector<>();

            XmlPullParser parser = Xml.newPullParser();// android.util.Xml
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration that WritePageCache
            // writes.
            parser.setInput(filoInput, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "pages");
            // Reads each page by stepping a fixed number of events: page start, document start,
            // its text, document end, and so on. This works only because WritePageCache writes no
            // whitespace or other nodes between tags. The loop ends at the first END_TAG met at
            // the top of a pass, which after the last page is </pages>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                EBookPageInfo pageInfo = new EBookPageInfo();
                parser.next();  //'document' start tag.
                parser.next();
                pageInfo.setDocumentIdentifier(parser.getText());
                parser.nextTag();   //Skip end tag of 'document'.
                parser.next();      //Skip 'pageNumber' start tag.
                parser.next();
                // Integer.valueOf and Float.valueOf throw on malformed text, and the catch turns
                // that into a null result.
                pageInfo.setPageNumber(Integer.valueOf(parser.getText()));
                parser.nextTag();   //Skip end tag of 'pageNumber'.
                parser.next();      //Skip 'start' start tag.
                parser.next();
                pageInfo.setPageTop(Float.valueOf(parser.getText()));
                parser.nextTag();   //Skip end tag of 'start'.
                parser.next();      //Skip 'end' start tag.
                parser.next();
                pageInfo.setPageBottom(Float.valueOf(parser.getText()));
                pageInfos.add(pageInfo);
                parser.nextTag();   //Skip end of 'end' tag.
                parser.next();      //Skip end of 'page' tag.
            }
            return pageInfos;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(filoInput != null) {
                try {
                    filoInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Check for and make any preparations on the device needed for extracting an book's EPUB archive.
     *
     * @param book Book whose archive is to be extracted to the device.
     */
    public static void prepareDeviceFileSystemForEpubUnzipping(DBBook book) {

        // For any book but the scriptures, its document and TOC rows are removed and a failed
        // pagination mode is reset to PAGE_MODE. Every book, the scriptures included, is then
        // saved and has its whole folder from BookshelfApp.getPathForBook deleted.
        try {
            if (book.getBookID() != DBBook.SCRIPTURES_ID_EN) {
                DBDocument.deleteDocumentsForCurrentBook(book.getBookID());
                DBTOCItem.deleteTOCItemsForCurrentBook(book.getBookID());
                if(book.viewMode == BookViewMode.FAILED_PAGINATION) {
                    book.setScrollBook(BookViewMode.PAGE_MODE);
                }
            }
            // A failed save is only logged, and the folder is deleted anyway.
            try {
                book.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            File file = new File(BookshelfApp.getPathForBook(book));
            try {
                delete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mark a book as archived and delete its documents, TOC items and files from the device.
     *
     * @param book Book to be marked as archived.
     */
    public static void makeBookArchived(DBBook book) {

        // Same clean-up as prepareDeviceFileSystemForEpubUnzipping, with archived set to true
        // before the save. The row stays in the table while the book's files and document rows are
        // removed.
        try {
            if (book.getBookID() != DBBook.SCRIPTURES_ID_EN) {
                DBDocument.deleteDocumentsForCurrentBook(book.getBookID());
                DBTOCItem.deleteTOCItemsForCurrentBook(book.getBookID());
                if(book.viewMode == BookViewMode.FAILED_PAGINATION) {
                    book.setScrollBook(BookViewMode.PAGE_MODE);
                }
            }

            book.setArchived(true);
       
            try {
                book.update();
            } catch (Exception e) {
                e.printStackTrace();
            }

            File file = new File(BookshelfApp.getPathForBook(book));
            try {
                delete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete a file or directory.
     *
     * @param f File or directory to be deleted.
     *
     * @throws IOException
     */
    private static void delete(File f) throws IOException {

        // Children are deleted first, and a directory only once it is empty. Anything that cannot
        // be removed is logged and keeps its parent folders in place. A path that does not exist
        // is treated as a file and its failed delete is logged. f.list() returns null for an
        // unreadable folder, and the resulting NullPointerException reaches the callers' outer
        // catch.
        if (f.isDirectory()) {
            if(f.list().length == 0){
                if(!f.delete()){
                    Log.e("DBBook static delete", "can not delete folder I ! ");
                }
            } else {
                for (String child : f.list()) {
                    delete(new File(f, child));
                }

                if(f.list().length == 0) {
                    if(!f.delete()){
                        Log.e("DBBook static delete", "can not delete folder II ! ");
                    }
                }
            }
        }
        else {
            if(!f.delete()){
                Log.e("DBBook static delete", "can not delete folder III ! ");
            }
        }
    }


    /**
     * Update a book from data received from the API.
     *
     * @param book Current book.
     * @param jsonObjectFromBook Object describing this content object from the API call.
     * @param mediaID Media ID of the book.
     * @param bookTitle Title of the book.
     * @param bookAuthor Author of the book.
     * @param bookDescription Description of the book.
     * @param bookCoverGridURL URL of this book's Grid cover image.
     * @param bookCoverListURL URL of this book's List cover image.
     * @param firstName Author's first name.
     * @param lastName Author's last name.
     *
     * @return Updated book.
     * @throws Exception
     */
    public static DBBook updateFromMediaJson(DBBook book, JSONObject jsonObjectFromBook, int mediaID,
        String bookTitle, String bookAuthor, String bookDescription, String bookCoverGridURL,
        String bookCoverListURL, String firstName, String lastName) throws Exception {

        // Delegates to the instance parser, which changes this object in place and returns it.
        // bookID, archived state, view mode, created date and local file name are left as they
        // were.
        return book.parseForUpdateFromMediaJson(jsonObjectFromBook, mediaID, bookTitle, bookAuthor,
            bookDescription, bookCoverGridURL, bookCoverListURL, firstName, lastName);
    }

    /**
     * Create a book from data received from the API.
     *
     * @param jsonObjectFromBook Object describing this content object from the API call.
     * @param mediaID Media ID of the book.
     * @param bookTitle Title of the book.
     * @param bookAuthor Author of the book.
     * @param bookDescription Description of the book.
     * @param bookCoverGridURL URL of this book's Grid cover image.
     * @param bookCoverListURL URL of this book's List cover image.
     * @param firstName Author's first name.
     * @param lastName Author's last name.
     *
     * @return Created book.
     * @throws Exception
     */
    public static DBBook newFromMediaJson(JSONObject jsonObjectFromBook, int mediaID,
        String bookTitle, String bookAuthor, String bookDescription, String bookCoverGridURL,
        String bookCoverListURL, String firstName, String lastName) throws Exception {

        // optInt gives 0 when "book_id" is missing. bookID is set before parsing because the
        // download URL built in the parser ends with it.
        DBBook book = new DBBook();
        book.setBookID(jsonObjectFromBook.optInt("book_id"));

        return book.parseForNewFromMediaJson(jsonObjectFromBook, mediaID, bookTitle, bookAuthor,
                bookDescription, bookCoverGridURL, bookCoverListURL, firstName, lastName);
    }

    private DBBook parseForUpdateFromMediaJson(JSONObject jsonObjectFromBook, int mediaID,
            String bookTitle, String bookAuthor, String bookDescription, String bookCoverGridURL,
            String bookCoverListURL, String firstName, String lastName) throws Exception {

        // optString returns "" for a missing key, so a missing sku or product_url is stored as an
        // empty string, not null.
        setSku(jsonObjectFromBook.optString("sku"));
        setAuthor(bookAuthor);
        setBookDescription(bookDescription);
        // Server dates are parsed with the device's default locale and time zone, and the pattern
        // has no zone, unlike SYNC_DATE_FORMAT.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        setFirstName(firstName);
        setLastName(lastName);
        setTitle(bookTitle);
        setVersion(jsonObjectFromBook.optInt("version"));
        // optDouble gives NaN for a missing price, and NaN is what gets stored.
        setPrice((float) jsonObjectFromBook.optDouble("price"));
        setProductURL(jsonObjectFromBook.optString("product_url"));
        setSampleAvailable(jsonObjectFromBook.optBoolean("sample_available"));

        // Without a user_info object, the user-specific flags, dates and download URL keep their
        // old values.
        JSONObject jsonObjectUserInfo = jsonObjectFromBook.optJSONObject("user_info");
        if (jsonObjectUserInfo != null) {
            String updatedAt = jsonObjectUserInfo.optString("updated_at");
            if (updatedAt.length() > 0) {
                try {
                    // An unparseable updated_at clears the date, just as an empty one does.
                    setUpdatedAt(simpleDateFormat.parse(updatedAt));
                } catch (Exception e) {
                    e.printStackTrace();
                    setUpdatedAt(null);
                }
            } else {
                setUpdatedAt(null);
            }

            // parseExpiresAtDate lets ParseException escape, so a malformed expires_at aborts the
            // update after the earlier setters have already changed this object.
            parseExpiresAtDate(jsonObjectUserInfo, simpleDateFormat);

            setSample(jsonObjectUserInfo.optBoolean("sample"));
            setPurchased(jsonObjectUserInfo.optBoolean("purchased"));
            setSubscribable(jsonObjectUserInfo.optBoolean("subscribable"));
            setSubscribed(jsonObjectUserInfo.optBoolean("subscribed"));
            setInLibrary(jsonObjectUserInfo.optBoolean("in_library"));
            setCanBuyNow(jsonObjectUserInfo.optBoolean("can_buy_now"));

            // Samples download from the file_url the server sends. Full books download from the
            // server URI plus "get_ebook/" plus the bookID, such as ".../get_ebook/2934".
            if (isSample()) {
                setUrl(jsonObjectFromBook.optString("file_url"));
            } else {
                setUrl(HttpClient.getServerURI() + "get_ebook/" + getBookID());
            }
        }

        // A missing subscription_plan_ids array keeps the current list; a present one, even an
        // empty one, replaces it.
        JSONArray subscriptionIdsJSONArray = jsonObjectFromBook.optJSONArray("subscription_plan_ids");
        if (subscriptionIdsJSONArray != null) {
            List<String> subscritionIds = new ArrayList<>();

            for (int i = 0; i < subscriptionIdsJSONArray.length(); i++) {
                subscritionIds.add(subscriptionIdsJSONArray.getString(i));
            }
            setSubscriptionIds(subscritionIds);
        }

        return this;
    }

    private DBBook parseForNewFromMediaJson(JSONObject jsonObjectFromBook, int mediaID,
            String bookTitle, String bookAuthor, String bookDescription, String bookCoverGridURL,
            String bookCoverListURL, String firstName, String lastName) throws Exception {

        setSku(jsonObjectFromBook.optString("sku"));
        setMediaId(mediaID);
        // New books start archived, with empty cover URLs, no reading position and weight 0.
        setArchived(true);
        setAuthor(bookAuthor);
        setBookDescription(bookDescription);
        setCoverGridURL("");
        setCoverListURL("");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        setLastReadBLR(null);
        setFeatured(false);
        setFirstName(firstName);
        setLastName(lastName);
        setTitle(bookTitle);
        setLocalFileName(BookshelfApp.getPathForBook(this));
        setScriptures(jsonObjectFromBook.optBoolean("scriptures"));
        // Scriptures always scroll. Other books page only when view_mode is "paginate" in any
        // letter case; a missing or different value means scroll.
        if(isScriptures() ) {
            setScrollBook(BookViewMode.SCROLL_MODE);
        } else {
            setScrollBook(BookViewMode.fromString(jsonObjectFromBook.optString("view_mode")));
        }
        setVersion(jsonObjectFromBook.optInt("version"));
        setWeight(0);
        setPrice((float) jsonObjectFromBook.optDouble("price"));
        setProductURL(jsonObjectFromBook.optString("product_url"));
        setSampleAvailable(jsonObjectFromBook.optBoolean("sample_available"));

        JSONObject jsonObjectUserInfo = jsonObjectFromBook.optJSONObject("user_info");
        if (jsonObjectUserInfo != null) {
            // created_at and updated_at follow the same rule: an empty or unparseable value
            // becomes null.
            String createdAt = jsonObjectUserInfo.optString("created_at");
            if (createdAt.length() > 0) {
                try {
                    setCreated(simpleDateFormat.parse(createdAt));
                } catch (Exception e) {
                    e.printStackTrace();
                    setCreated(null);
                }
            } else {
                setCreated(null);
            }
            String updatedAt = jsonObjectUserInfo.optString("updated_at");
            if (updatedAt.length() > 0) {
                try {
                    setUpdatedAt(simpleDateFormat.parse(updatedAt));
                } catch (Exception e) {
                    e.printStackTrace();
                    setUpdatedAt(null);
                }
            } else {
                setUpdatedAt(null);
            }

            parseExpiresAtDate(jsonObjectUserInfo, simpleDateFormat);

            setSample(jsonObjectUserInfo.optBoolean("sample"));
            setPurchased(jsonObjectUserInfo.optBoolean("purchased"));
            setSubscribable(jsonObjectUserInfo.optBoolean("subscribable"));
            setSubscribed(jsonObjectUserInfo.optBoolean("subscribed"));
            setInLibrary(jsonObjectUserInfo.optBoolean("in_library"));
            setCanBuyNow(jsonObjectUserInfo.optBoolean("can_buy_now"));

            if (isSample()) {
                setUrl(jsonObjectFromBook.optString("file_url"));
            } else {
                setUrl(HttpClient.getServerURI() + "get_ebook/" + getBookID());
            }
        }

        JSONArray subscriptionIdsJSONArray = jsonObjectFromBook.optJSONArray("subscription_plan_ids");
        if (subscriptionIdsJSONArray != null) {
            List<String> subscritionIds = new ArrayList<>();

            for (int i = 0; i < subscriptionIdsJSONArray.length(); i++) {
                subscritionIds.add(subscriptionIdsJSONArray.getString(i));
            }
            setSubscriptionIds(subscritionIds);
        }

        return this;
    }

    private void parseExpiresAtDate(JSONObject jsonObjectUserInfo, SimpleDateFormat simpleDateFormat) throws java.text.ParseException {

        // A missing or empty expires_at clears the date. A malformed one throws ParseException to
        // the caller, and the earlier date stays.
        String expiresAt = jsonObjectUserInfo.optString("expires_at");
        if(expiresAt != null && expiresAt.length() > 0) {
            setExpiresAtDate(simpleDateFormat.parse(expiresAt));
        } else {
            setExpiresAtDate(null);
        }
    }

    /**
     * Returns total number of DBBook entities in the table.
     *
     * @return total number of books.
     */
    public static int getBookCount() {
        Cursor cursor = null;
        int bookNumber = 0;
        try {
            SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Counts every row, deleted and archived ones included, by opening a cursor over the
            // whole table; returns 0 on error.
            cursor = database.rawQuery("SELECT  * FROM " + TABLE_BOOKS, null);
            if (cursor != null)
                bookNumber = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookNumber;
    }

    /**
     * Returns a list of DBBook entities whose titles match a given string.
     *
     * @param bookTitle String to be matched to search for books.
     *
     * @return list of DBBooks matching the string.
     */
    public static List<DBBook> findBookListByTitle(String bookTitle) {

        List<DBBook> bookList = new ArrayList<>();
        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // The title is bound as an argument inside % wildcards, but % and _ in it still act as
            // wildcards, so "a_c" also finds "abc". SQLite's LIKE ignores case for ASCII letters.
            // Deleted books are included. No match gives an empty list, and an error gives null.
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, KEY_TITLE + " LIKE ?",
                    new String[]{"%" + bookTitle + "%"}, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            DBBook book = new DBBook();
                            book.getValues(cursor);
                            bookList.add(book);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bookList = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookList;
    }

    /**
     * Returns a list of DBBook entities whose authors match a given string.
     *
     * @param authorName String to be matched to search for books.
     *
     * @return list of DBBooks matching the string.
     */
    public static List<DBBook> findBookListByAuthors(String authorName) {
        // Unlike findBookListByTitle, this returns null both when nothing matches and on error, so
        // callers must check for null before iterating.
        List<DBBook> bookList = null;
        SQLiteCursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, KEY_AUTHOR + " LIKE ?", new String[]{"%" + authorName + "%"},
                    null, null, null, null);
            if(cursor != null){
                if(cursor.getCount() != 0){
                    bookList = new ArrayList<>();
                    if(cursor.moveToFirst()){
                        do{
                            DBBook book = new DBBook();
                            book.getValues(cursor);
                            bookList.add(book);
                        }while(cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bookList = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookList;
    }

    /**
     * Get a list of all DBBook entities in the database table.
     *
     * @return List of all DBBooks.
     */
    public static List<DBBook> getAllBooks() {
        List<DBBook> books = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Leaves out rows marked deleted but keeps archived ones. The order is whatever SQLite
            // returns.
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, " " + KEY_DELETED + " = 0 ",
                    null, null, null, null, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBBook dbBook = new DBBook();
                        dbBook.getValues(cursor);
                        books.add(dbBook);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return books;
    }

    /**
     * Get all books from the table and order them by title.
     *
     * @return List of books ordered by title.
     */
    public static List<DBBook> getAllBooksOrderedByTitle() {
        List<DBBook> books = new ArrayList<>();
        SQLiteCursor cursor = null;
        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            // Ordered by title with SQLite's default BINARY collation, so uppercase sorts before
            // lowercase: "Zion" comes before "apple".
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, " " + KEY_DELETED + " = 0 ",
                    null, null, null, KEY_TITLE, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBBook dbBook = new DBBook();
                        dbBook.getValues(cursor);
                        books.add(dbBook);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return books;
    }

    /**
     * Get a list of not archived books that have bookmarks.
     *
     * @return List of downloaded books with bookmarks.
     */
    public static List<DBBook> getDownloadedBooksWithBookmarks() {

        List<DBBook> books = new ArrayList<>();

        // Joins annotations on bookID and keeps non-archived books that have at least one row with
        // a bookmarkID. DISTINCT folds a book with several bookmarks into one row. paginate,
        // encryptContent and storeOnExternalSDCard are not selected, so those fields keep their
        // defaults.
        String sqlString = "select distinct books.id, books.bookID, books.title, books.author, books.price, "
                + "books.productURL, books.updatedAt, books.firstName, books.lastName, books.coverGridURL, "
                + "books.bookDescription, books.coverListURL, books.coverThumbnailURL, books.coverURL, "
                + "books.mediaId, books.url, books.created, books.deleted, books.downloadStatus, books.eBookPath, "
                + "books.featured, books.archived, books.sample, books.favorite, books.lastReadBLR, "
                + "books.localFilename, books.metadataPath, books.metadataUpdated, books.opened, "
                + "books.pageCachePath, books.scriptures, books.scrollBook, books.version, books.weight, "
                + "books.sku, books.subscription, books.subscribable, books.purchased, books.inLibrary, "
                + "books.subscriptionIds, books.sampleAvailable, books.canBuyNow, books.expiresAt "
                + "from books inner join annotations on books.bookID = annotations.bookID "
                + "where books.archived = 0 AND bookmarkID is not null order by books.title";

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor)db.rawQuery(sqlString, null);
            if(cursor != null) {
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            DBBook dbBook = new DBBook();
                            dbBook.getValues(cursor);
                            books.add(dbBook);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return books;
    }

    /**
     * Get a list of all books that have bookmarks.
     *
     * @return List of books with bookmarks.
     */
    public static List<DBBook> getAllBooksWithBookmarks() {

        List<DBBook> books = new ArrayList<>();

        // Same join without the archived filter, selecting every column so getValues fills all
        // fields.
        String sqlString = "select distinct books.id, books.bookID, books.title, books.author, books.price, "
                + "books.productURL, books.firstName, books.lastName, books.coverGridURL, books.bookDescription, "
                + "books.coverListURL, books.coverThumbnailURL, books.coverURL, books.mediaId, books.url, "
                + "books.updatedAt, books.created, books.deleted, books.downloadStatus, books.eBookPath, "
                + "books.featured, books.archived, books.sample, books.favorite, books.lastReadBLR, "
                + "books.localFilename, books.metadataPath, books.metadataUpdated, books.opened, "
                + "books.pageCachePath, books.scriptures, books.scrollBook, books.version, books.weight, "
                + "books.sku, books.subscription, books.subscribable, books.purchased, books.inLibrary, "
                + "books.subscriptionIds, books.sampleAvailable, books.canBuyNow, books.expiresAt, "
                + "books.paginate, books.encryptContent, books.storeOnExternalSDCard  "
                + "from books inner join annotations on books.bookID = annotations.bookID "
                + "where bookmarkID is not null order by books.title";

        SQLiteCursor cursor = null;

        try {
            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();
            cursor = (SQLiteCursor)db.rawQuery(sqlString, null);
            if(cursor != null) {
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            DBBook dbBook = new DBBook();
                            dbBook.getValues(cursor);
                            books.add(dbBook);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return books;
    }

    /**
     * Build the sync information for all DBBooks that have changes not yet synced with the API.
     * The books are marked as synced by onSyncSent, once the server has answered.
     *
     * @return JSON object with the last sync ID and the changed books.
     */
    public static JSONObject getEBooksSyncInfo() {

        List<DBBook> ebooks = new ArrayList<>();
        SQLiteCursor cursor = null;

        JSONObject jsonEBooksInformation = new JSONObject();
        try {

            SQLiteDatabase db = DBSQLiteHelper.getInstance().getReadableDatabase();

            // Picks non-deleted books whose metadataUpdated differs from NONE. The result has the
            // shape {"last_sync_id": n, "objects": [...]} with one getObjectsJSON entry per book;
            // with no changed books, objects is an empty array.
            cursor = (SQLiteCursor)db.query(TABLE_BOOKS, COLUMNS, " " + KEY_METADATAUPDATED
                            + " != " + MetadataUpdate.NONE.getValue() + " and " + KEY_DELETED + " = 0 ",
                    null, null, null, null, null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DBBook dbBook = new DBBook();
                        dbBook.getValues(cursor);
                        ebooks.add(dbBook);
                    } while (cursor.moveToNext());
                }
            }

            try {
                // If building the JSON fails, whatever was already put is still returned.
                jsonEBooksInformation.put("last_sync_id", AppSettings.getInstance().getBooksLastSyncId());
                JSONArray objects = new JSONArray();
                for(DBBook book : ebooks) {
                    objects.put(book.getObjectsJSON());
                }

                jsonEBooksInformation.put("objects", objects);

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
        return jsonEBooksInformation;
    }

    /**
     * Called once the server has answered the sync that carried this payload: each book in it is
     * marked NONE, saved and announced. One changed since is left for the next sync.
     */
    public static void onSyncSent(JSONObject payload) {
        JSONArray objects = payload.optJSONArray("objects");

        // A payload without an objects array changes nothing.
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject sent = objects.optJSONObject(i);
            // identifier was written as a string, and optInt converts it back: "2934" gives 2934.
            DBBook book = findBookByBookID(sent.optInt("identifier"));
            // The check compares JSON text, so it relies on getObjectsJSON producing the same text
            // for the same values.
            if (book == null || !book.getObjectsJSON().toString().equals(sent.toString())) {
                continue;
            }
            book.setMetadataUpdated(MetadataUpdate.NONE);
            try {
                book.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(new EvtSingleBookSyncFinished(book.getBookID()));
        }
    }

    @Override
    public JSONObject getJSONToSync() {

        // Same envelope as getEBooksSyncInfo, holding only this book whether or not it has changes
        // pending.
        JSONObject jsonBook = new JSONObject();
        try {
            jsonBook.put("last_sync_id", AppSettings.getInstance().getBooksLastSyncId());
            JSONObject jsonObjects = getObjectsJSON();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObjects);
            jsonBook.put("objects", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonBook;
    }

    @Override
    public void onSingleItemSyncFinished(JSONObject objectToSync) {

        // Reads the server answer under SYNC_JSON_TAG. Its last_sync_id is stored, or 0 when
        // absent. The data of the first returned object, if any, goes through saveSyncData, which
        // saves and posts its own finished event. The event below is posted in either case.
        if(objectToSync != null) {
            JSONObject jsonEBooksLastPosition = objectToSync.optJSONObject(SYNC_JSON_TAG);
            if(jsonEBooksLastPosition != null) {
                long newLastSyncId = jsonEBooksLastPosition.optLong("last_sync_id");
                AppSettings.getInstance().setBooksLastSyncId(newLastSyncId);
                JSONArray newJSONObjects = jsonEBooksLastPosition.optJSONArray("objects");
                if(newJSONObjects != null && newJSONObjects.length() > 0) {
                    saveSyncData(newJSONObjects.optJSONObject(0).optJSONObject("data"));
                }
            }
            EventBus.getDefault().post(new EvtSingleBookSyncFinished(bookID));
        }
    }

    @Override
    public void onMultipleItemsSyncFinished(JSONObject jsonBookSync) {

        if(jsonBookSync != null) {
            // A lastBLR that differs from the local one, ignoring case and counting "" as null, is
            // handled in one of two ways. While the book is open in the reader it is posted as
            // EvtNewLastBLRAfterSync; otherwise it is stored directly.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
            String receivedLastBLR = jsonBookSync.optString("lastBLR");
            if(receivedLastBLR.length() == 0) {
                receivedLastBLR = null;
            }
            if (!StringUtils.equalsIgnoreCase(receivedLastBLR, getLastReadBLR())) {
                if(DocumentRegistry.getInstance().isEbookOpened(bookID)) {
                    EventBus.getDefault().post(new EvtNewLastBLRAfterSync(bookID, receivedLastBLR));
                } else {
                    setLastReadBLR(receivedLastBLR);
                }
            }
            try {
                String openedDateDog = jsonBookSync.optString("opened");
                // An empty or malformed opened value leaves the local date as it was.
                if(openedDateDog != null && openedDateDog.length() > 0) {
                    opened = simpleDateFormat.parse(openedDateDog);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Missing favorite or deleted keys read as false.
            favorite = jsonBookSync.optBoolean("favorite");
            deleted = jsonBookSync.optBoolean("deleted");
            // Setting NONE before saving takes the book out of the set that getEBooksSyncInfo
            // selects.
            setMetadataUpdated(MetadataUpdate.NONE);
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted after the save attempt, whether or not the save succeeded.
            EventBus.getDefault().post(new EvtSingleBookSyncFinished(bookID));
        }
    }

    @Override
    public JSONObject getObjectsJSON() {

        // Builds {"sync_code": EDIT's value, "identifier": bookID as a string, "data": {lastBLR,
        // opened, favorite, deleted}}, sending a null position or date as "". A never-opened book
        // with bookID 12 gives identifier "12" and opened "". Any error yields an empty object.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
        JSONObject jsonBookSync = new JSONObject();
        try {

            JSONObject jsonObjectData = new JSONObject();
            jsonObjectData.put("lastBLR",lastReadBLR != null ? lastReadBLR : "");
            jsonObjectData.put("opened", opened != null ? (simpleDateFormat.format(opened)) : "");
            jsonObjectData.put("favorite", favorite);
            jsonObjectData.put("deleted", deleted);
            jsonBookSync.put("sync_code", GenericSyncStatusCode.EDIT.getValue());
            jsonBookSync.put("identifier", (bookID + ""));
            jsonBookSync.put("data",jsonObjectData);

        } catch (Exception e) {
            e.printStackTrace();
            jsonBookSync = new JSONObject();
        }
        return jsonBookSync;
    }

    @Override
    public void saveSyncData(JSONObject data) {

        // Unlike onMultipleItemsSyncFinished, lastBLR is taken as sent, so a missing key stores ""
        // rather than null. An empty or malformed opened date keeps the old date. With null data,
        // only the flag reset, save and event happen.
        if(data != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
            lastReadBLR = data.optString("lastBLR");
            try {
                opened = simpleDateFormat.parse(data.optString("opened"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            favorite = data.optBoolean("favorite");
            deleted = data.optBoolean("deleted");
        }
        setMetadataUpdated(MetadataUpdate.NONE);
        try {
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted after the save attempt whether or not it succeeded, and also when data is null.
        EventBus.getDefault().post(new EvtSingleBookSyncFinished(bookID));
    }

    /**
     * Upgrade the table by setting the enhanced ebook to a scroll view.
     *
     * @param database The database in use.
     */
    static void upgradeToVersionFive(SQLiteDatabase database) {

        Cursor bookCursor = null;
        try {
            // Loads the row for bookID 5085, which is ENHANCED_EBOOK_BOOK_ID_EN. It sets
            // scrollBook to 1 (SCROLL_MODE) when isScrollBook reports page mode for that book.
            bookCursor = database.rawQuery("SELECT * FROM books where " + KEY_BOOKID + " = 5085", null);
            if(bookCursor != null) {
                bookCursor.moveToFirst();
                DBBook dbBook = new DBBook();
                dbBook.getValues(bookCursor);
                if(!dbBook.isScrollBook()) {
                    database.execSQL("UPDATE " + TABLE_BOOKS  + " SET " + KEY_SCROLLBOOK + " = 1 WHERE " + KEY_BOOKID + " = 5085");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bookCursor != null && !bookCursor.isClosed()) {
                bookCursor.close();
            }
        }
    }

    /**
     * Set the book view mode as failed pagination, which will mean it cannot be changed to page
     * view in the app.
     */
    public void onPaginationFailed() {
        // Changes only the in-memory mode; it reaches the database with the next update.
        viewMode = BookViewMode.FAILED_PAGINATION;
    }

    /**
     * The numbers are what the scrollBook column stores, so changing one would misread existing
     * rows. Reordering the constants is harmless, because the value is saved, not the ordinal.
     */
    private enum BookViewMode {
        SCROLL_MODE(1), PAGE_MODE(0), FAILED_PAGINATION(2);

        private int value;

        BookViewMode(int val)
        {
            this.value = val;
        }

        public int getIntValue() {
            return value;
        }

        public static BookViewMode fromInteger(int intVal) {
            switch (intVal) {
                case 0:
                    return PAGE_MODE;
                case 2:
                    return FAILED_PAGINATION;
                default:
                    return SCROLL_MODE;
            }
        }

        /**
         * Only "paginate", in any letter case, means pages; null or any other text gives
         * SCROLL_MODE.
         */
        public static BookViewMode fromString(String stringValue) {
            if("paginate".equalsIgnoreCase(stringValue)) {
                return PAGE_MODE;
            }
            return SCROLL_MODE;
        }

        public boolean isScrollBook() {
            return this.value != PAGE_MODE.getIntValue();
        }
    }

    /**
     * Upgrade the table by adding a column for book encryption.
     *
     * @param database The database in use.
     */
    static void updateToVersionTwentyTwo(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM books", null);

            // The presence check lets this step run without error on a table that already has the
            // column, such as one made by createTable.
            if (cursor.getColumnIndex(DBBook.KEY_ENCRYPT_CONTENT) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_ENCRYPT_CONTENT + " TINYINT DEFAULT 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Upgrade the table by adding a column for storing on SD Card.
     *
     * @param database The database in use.
     */
    static void updateToVersionTwentyThree(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM books", null);

            // Existing rows get 0, which reads back as not stored on the external card.
            if (cursor.getColumnIndex(DBBook.KEY_STORE_ON_EXTERNAL_SDCARD) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_STORE_ON_EXTERNAL_SDCARD + " TINYINT DEFAULT 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Upgrade the table by adding columns for the expiration date and the buy-now flag.
     *
     * @param database The database in use.
     */
    static void updateToVersionNineteen(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM books", null);

            // Existing rows get a NULL expiry date, which getValues reads as no date.
            if (cursor.getColumnIndex(KEY_EXPIRESAT) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_EXPIRESAT + " DATETIME ");
            }

            if (cursor.getColumnIndex(KEY_CAN_BUY_NOW) < 0) {
                // Existing rows get 0 for canBuyNow, which reads back as false.
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_CAN_BUY_NOW + " TINYINT DEFAULT 0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Upgrade the table by adding a column for sample availability.
     *
     * @param database The database in use.
     */
    static void updateToVersionSixteen(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM books", null);

            if (cursor.getColumnIndex(KEY_SAMPLE_AVAILABLE) < 0) {
                // Existing rows get 0, which reads as no sample available.
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_SAMPLE_AVAILABLE + " TINYINT DEFAULT 0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Upgrade the table by adding new paginate column.
     *
     * @param database The database in use.
     */
    static void updateToVersionNine(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM books", null);

            if (cursor.getColumnIndex(KEY_PAGINATE) < 0) {
                // Existing rows get 0, the same paginate value that addNew gives new objects.
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_PAGINATE + " INTEGER DEFAULT 0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Upgrade the table by changing the cover of the Standard Works.
     *
     * @param database The database in use.
     */
    static void updateToVersionEight(SQLiteDatabase database) {
        try {

            // Changes only the grid cover of the row with bookID 2934, the scriptures; with no
            // such row nothing changes.
            database.execSQL("UPDATE books SET coverGridURL = 'http://media.example/covers/2934/detail_StandardWorks_small.jpg?1386781305' WHERE bookID = 2934");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upgrade the table by adding new columns for subscriptions, and changing the covers of the
     * Standard Works.
     *
     * @param database The database in use.
     */
    static void updateToVersionSeven(SQLiteDatabase database) {

        Cursor cursor = null;
        try {

            cursor = database.rawQuery("SELECT * FROM books", null);

            if (cursor.getColumnIndex(KEY_SUBSCRIPTION) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_SUBSCRIPTION + " TINYINT DEFAULT 0");
            }

            if (cursor.getColumnIndex(KEY_SUBSCRIBABLE) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_SUBSCRIBABLE + " TINYINT DEFAULT 0");
            }

            if (cursor.getColumnIndex(KEY_PURCHASED) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_PURCHASED + " TINYINT DEFAULT 0");
            }

            if (cursor.getColumnIndex(KEY_IN_LIBRARY) < 0) {
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_IN_LIBRARY + " TINYINT DEFAULT 0");
            }

            if (cursor.getColumnIndex(KEY_SUBSCRIPTION_IDS) < 0) {
                // The default is '' rather than '[]'; getValues treats an empty string as an empty
                // list.
                database.execSQL("ALTER TABLE books ADD COLUMN " + KEY_SUBSCRIPTION_IDS + " TEXT DEFAULT ''");
            }

            // The cover updates run after the columns are added and touch only the scriptures row.
            database.execSQL("UPDATE books SET coverThumbnailURL = 'http://media.example/covers/2934/thumb_StandardWorks_small.jpg?1386781305' WHERE bookID = 2934");
            database.execSQL("UPDATE books SET coverURL = 'http://media.example/covers/2934/full_StandardWorks_small.jpg?1386781305' WHERE bookID = 2934");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Query database for books for multiple search terms, matching every search term.
     *
     * @param searchTerms Search terms.
     *
     * @return Books found for every search term.
     */
    public static List<BookSearchItem> getEBooksByMultipleWords(final String[] searchTerms) {

        List<BookSearchItem> bookSearchItems = new ArrayList<>();
        SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();
        StringBuilder sqlString = new StringBuilder("SELECT distinct ");
        List<String> sqlArguments = new ArrayList<>();
        // Builds SELECT distinct <all columns> FROM books WHERE title LIKE ? AND title LIKE ? ...,
        // with one clause and one %term% argument per term. {"gospel", "faith"} needs both words
        // in the title, in any order. searchTerms must hold at least one element, or
        // searchTerms[0] throws before the try.
        sqlString.append(allTableColumns());
        sqlString.append(" FROM ").append(TABLE_BOOKS).append(" WHERE ")
                .append(KEY_TITLE).append(" LIKE ?");
        sqlArguments.add("%" + searchTerms[0] + "%");
        for (int i = 1; i < searchTerms.length; ++i) {
            sqlString.append(" AND ").append(KEY_TITLE).append(" LIKE ?");
            sqlArguments.add("%" + searchTerms[i] + "%");
        }
        sqlString.append(";");

        Log.e("SQL",sqlString.toString());

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sqlString.toString(), sqlArguments.toArray(new String[0]));
            // A false moveToFirst means no match and leaves the list empty.
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    DBBook book = new DBBook();
                    book.getValues(cursor);

                    // Each row becomes a search item built from the book's own fields, with the
                    // two literal flags passed as true and false for every result.
                    BookSearchItem bookSearchItem = new BookSearchItem(book.getMediaId(),
                            book.getBookID(), book.getTitle(), book.getAuthor(), book.getCoverURL(),
                            true, false, book.isSubscribable(), book.isPurchased(),
                            book.isArchived(), book.isFavorite(), book.getSubscriptionIds(),
                            book.isSample());
                    bookSearchItems.add(bookSearchItem);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return bookSearchItems;
    }

    /**
     * Query database for books for multiple search terms, matching at least one search term.
     *
     * @param searchTerms Search terms.
     *
     * @return Books found for at least one search term.
     */
    public static List<BookSearchItem> getEBooksByAnyWord(final String[] searchTerms) {

        List<BookSearchItem> bookSearchItems = new ArrayList<>();
        SQLiteDatabase database = DBSQLiteHelper.getInstance().getReadableDatabase();
        StringBuilder sqlString = new StringBuilder("SELECT distinct ");
        List<String> sqlArguments = new ArrayList<>();
        sqlString.append(allTableColumns());
        sqlString.append(" FROM ").append(TABLE_BOOKS).append(" WHERE ")
                .append(KEY_TITLE).append(" LIKE ?");
        // Same query joined with OR, so a title containing any one term is returned. Each row is
        // tested once and appears at most once.
        sqlArguments.add("%" + searchTerms[0] + "%");
        for (int i = 1; i < searchTerms.length; ++i) {
            sqlString.append(" OR ").append(KEY_TITLE).append(" LIKE ?");
            sqlArguments.add("%" + searchTerms[i] + "%");
        }
        sqlString.append(";");

        Log.e("SQL",sqlString.toString());

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sqlString.toString(), sqlArguments.toArray(new String[0]));
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    DBBook book = new DBBook();
                    book.getValues(cursor);

                    BookSearchItem bookSearchItem = new BookSearchItem(book.getMediaId(),
                            book.getBookID(), book.getTitle(), book.getAuthor(), book.getCoverURL(),
                            true, false, book.isSubscribable(), book.isPurchased(),
                            book.isArchived(), book.isFavorite(), book.getSubscriptionIds(),
                            book.isSample());
                    bookSearchItems.add(bookSearchItem);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return bookSearchItems;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are saved by the next update.
     */
    public List<String> getSubscriptionIds() {
        return subscriptionIds;
    }

    /**
     * The list is kept as given; setValues serializes whatever list is here at save time.
     */
    public void setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
    }

    public boolean isSampleAvailable() {
        return isSampleAvailable;
    }

    public void setSampleAvailable(boolean sampleAvailable) {
        isSampleAvailable = sampleAvailable;
    }

    public boolean isStoreOnExternalSDCard() {
        return storeOnExternalSDCard;
    }

    public void setStoreOnExternalSDCard(boolean storeOnExternalSDCard) {
        this.storeOnExternalSDCard = storeOnExternalSDCard;
    }

    public boolean isBookSettingForSDCardHasPriorityOverGlobalSettingForSDCard() {
        return bookSettingForSDCardHasPriorityOverGlobalSettingForSDCard;
    }

    public void setBookSettingForSDCardHasPriorityOverGlobalSettingForSDCard(boolean bookSettingForSDCardHasPriorityOverGlobalSettingForSDCard) {
        this.bookSettingForSDCardHasPriorityOverGlobalSettingForSDCard = bookSettingForSDCardHasPriorityOverGlobalSettingForSDCard;
    }

    /**
     * Returns TABLE_BOOKS.
     *
     * @return TABLE_BOOKS.
     */
    public static String getTableBooks() {
        return TABLE_BOOKS;
    }

    /**
     * Returns JSON tag name for syncing.
     *
     * @return JSON tag name for syncing.
     */
    @Override
    public String getJSONTagName() {
        return SYNC_JSON_TAG;
    }
}
