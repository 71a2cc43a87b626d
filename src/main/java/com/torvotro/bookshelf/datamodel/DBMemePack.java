/*
 * Keeps meme pack records in a SQLite table and turns server JSON into those records.
 * parseFromJson fills an instance from a JSON object, choosing the price by the user's
 * subscription plan and the state from that price. update() then writes the instance as one row
 * through the shared DBSQLiteHelper database. The static query methods rebuild instances from rows
 * with getValues, and parseThemes expands the stored theme JSON into BookshelfTheme objects for
 * use after loading.
 */
package com.torvotro.bookshelf.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.share.meme.BookshelfTheme;
import com.torvotro.bookshelf.share.meme.Font;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance mirrors one row of the Meme table; its id links the object to that row once
 * stored.
 */
public class DBMemePack {
    /**
     * Values kept in the state column. getMemePackState yields only FREE or NOT_PURCHASED, and a
     * fresh instance holds -1 until one is assigned.
     */
    public static final int MEME_PACK_STATE_OWNED = 0;
    public static final int MEME_PACK_STATE_NOT_PURCHASED = 1;
    public static final int MEME_PACK_STATE_FREE = 2;
    /**
     * Tiers returned by getHighestPriceLevelForFreePurchasing; parseFromJson picks which price key
     * to read from the tier.
     */
    public static final int MEME_PACK_PRICE_FREE_FOR_ALL = 0;
    public static final int MEME_PACK_PRICE_FREE_FOR_PLUS = 1;
    public static final int MEME_PACK_PRICE_FREE_FOR_PLUS_MOUNTLY = 2;
    public static final int MEME_PACK_PRICE_FREE_FOR_VIP = 3;

    private static final String TABLE_MEME = "Meme";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PRICE = "price";
    private static final String KEY_THEME_JSON = "themeJson";
    private static final String KEY_APP_STORE_SKU = "appStoreSKU";
    private static final String KEY_COVER = "coverURL";
    private static final String KEY_STATE = "state";
    private static final String KEY_PRICE_JSON = "priceJson";

    /**
     * Projection used by every query; getValues finds columns by name, so their order here does
     * not matter.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_TITLE, KEY_PRICE, KEY_THEME_JSON,
            KEY_APP_STORE_SKU, KEY_COVER, KEY_STATE, KEY_PRICE_JSON};

    /**
     * Stays 0 until update() inserts the row; AUTOINCREMENT ids start at 1, so 0 never matches a
     * stored row.
     */
    private int id;
    private String title;
    private String themeJson;
    private String appStoreSKU;
    private String coverUrl;
    private String priceJson;
    private float price;
    private int packState;

    public static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_MEME + " (" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_TITLE + " TEXT, " +
                KEY_PRICE + " REAL, " +
                KEY_THEME_JSON + " TEXT, " +
                KEY_APP_STORE_SKU + " TEXT, " +
                KEY_COVER + " TEXT, " +
                KEY_STATE + " TINYINT, " +
                KEY_PRICE_JSON + " TEXT)";
        db.execSQL(sql);

        // The index name is the table name plus NDX1, which gives MemeNDX1; updateTable drops it
        // by the same name.
        sql = "CREATE INDEX IF NOT EXISTS " + TABLE_MEME + "NDX1 ON " + TABLE_MEME + " (" +
                KEY_ID + " ASC)";
        db.execSQL(sql);
    }

    /**
     * Discards every stored pack and rebuilds an empty table, so packs must be parsed and saved
     * again afterwards.
     */
    public static void updateTable(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_MEME;
        db.execSQL(sql);

        // Dropping the table already removes its indexes, so IF EXISTS keeps this statement from
        // failing.
        sql = "DROP INDEX IF EXISTS " + TABLE_MEME + "NDX1";
        db.execSQL(sql);

        createTable(db);
    }

    public static void deleteAllMemePacks(SQLiteDatabase db) {
        String sql = "delete from " + TABLE_MEME;
        db.execSQL(sql);
    }

    /**
     * Inserts when id is 0 and otherwise updates the row with this id, inside a non-exclusive
     * transaction. The lock is per instance only, so two objects with the same id are not
     * serialized against each other.
     */
    public synchronized void update() throws Exception {
        SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();

            ContentValues values = setValues();
            if (id == 0) {
                // Keeping the new row id makes the next call to update() take the update branch
                // instead of inserting a duplicate.
                id = (int)db.insert(TABLE_MEME, null, values);
            }
            else {
                String[] args = new String[] {String.valueOf(id)};
                db.update(TABLE_MEME, values, KEY_ID + " = ?", args);
            }

            // Without this mark, endTransaction rolls back the write.
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            e.printStackTrace();

            //Throw it again so the caller knows the update failed.
            throw e;
        }
        finally {
            // Runs on every path, committing only when the transaction was marked successful.
            db.endTransaction();
        }
    }

    /**
     * Returns an empty list, never null, when the helper has no instance, the table is empty or a
     * query error occurs. No ordering is requested, so row order is whatever SQLite returns.
     */
    public static List<DBMemePack> getAllMemePack() {
        Cursor c = null;
        List<DBMemePack> packList = new ArrayList<>();
        try {
            if (DBSQLiteHelper.getInstance() != null) {
                SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
                c = db.query(TABLE_MEME, COLUMNS, null, null, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            DBMemePack pack = new DBMemePack();
                            pack.getValues(c);
                            packList.add(pack);
                        }
                        while(c.moveToNext());
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return packList;
    }

    /**
     * One entry per stored pack, in the same order; entries can be null or empty where a pack had
     * no Android SKU.
     */
    public static List<String> getAllMemePackSkus() {
        List<DBMemePack> packs = getAllMemePack();
        if (packs != null) {
            List<String> packsSKUList = new ArrayList<>();
            for (int i = 0; i < packs.size(); i++) {
                packsSKUList.add(packs.get(i).getAppStoreSKU());
            }

            return packsSKUList;
        }
        return null;
    }

    /**
     * Returns the first row whose title matches exactly (SQLite's default comparison is
     * case-sensitive), or null when none matches, the helper is missing or the query fails.
     */
    public static DBMemePack findMemePackByTitle(String title) {
        Cursor c = null;
        DBMemePack pack = null;
        try {
            if (DBSQLiteHelper.getInstance() != null) {
                SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
                c = db.query(TABLE_MEME, COLUMNS, KEY_TITLE + " = ?",
                        new String[] {title}, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        pack = new DBMemePack();
                        pack.getValues(c);
                        // Returning from inside try still runs the finally block, so the cursor is
                        // closed on this path too.
                        return pack;
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as by title but on the SKU column: first match or null.
     */
    public static DBMemePack findMemePackBySKU(String sku) {
        Cursor c = null;
        DBMemePack pack = null;
        try {
            if (DBSQLiteHelper.getInstance() != null) {
                SQLiteDatabase db = DBSQLiteHelper.getInstance().getWritableDatabase();
                c = db.query(TABLE_MEME, COLUMNS, KEY_APP_STORE_SKU + " = ?",
                        new String[] {sku}, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        pack = new DBMemePack();
                        pack.getValues(c);
                        return pack;
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    /**
     * The id is left out, so an insert lets SQLite assign it and an update never changes the key.
     */
    private ContentValues setValues() {
        ContentValues values = new ContentValues();
        if (this.title == null) {
            values.putNull(KEY_TITLE);
        }
        else {
            values.put(KEY_TITLE, title);
        }

        values.put(KEY_PRICE, price);

        if (this.themeJson == null) {
            values.putNull(KEY_THEME_JSON);
        }
        else {
            values.put(KEY_THEME_JSON, themeJson);
        }

        if (this.appStoreSKU == null) {
            values.putNull(KEY_APP_STORE_SKU);
        }
        else {
            values.put(KEY_APP_STORE_SKU, appStoreSKU);
        }

        if (this.coverUrl == null) {
            values.putNull(KEY_COVER);
        }
        else {
            values.put(KEY_COVER, coverUrl);
        }

        values.put(KEY_STATE, packState);

        if (this.priceJson == null) {
            values.putNull(KEY_PRICE_JSON);
        }
        else {
            values.put(KEY_PRICE_JSON, priceJson);
        }

        return values;
    }

    /**
     * Fields are read in order; if one read throws, the later fields keep the values they had
     * before.
     */
    private void getValues(Cursor cursor) {
        try {
            this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));

            this.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));

            this.price = cursor.getFloat(cursor.getColumnIndex(KEY_PRICE));

            this.themeJson = cursor.getString(cursor.getColumnIndex(KEY_THEME_JSON));

            this.appStoreSKU = cursor.getString(cursor.getColumnIndex(KEY_APP_STORE_SKU));

            this.coverUrl = cursor.getString(cursor.getColumnIndex(KEY_COVER));

            this.packState = cursor.getInt(cursor.getColumnIndex(KEY_STATE));

            this.priceJson = cursor.getString(cursor.getColumnIndex(KEY_PRICE_JSON));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new instance starts unsaved (id 0) with blank strings, price 0 and state -1, which matches
     * none of the state constants.
     */
    public DBMemePack() {
        addNew();
    }

    private void addNew() {
        this.title = "";
        this.price = 0.00f;
        this.themeJson = "";
        this.appStoreSKU = "";
        this.coverUrl = "";
        this.packState = -1;
        this.priceJson = "";
    }

    //region getters/setters
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThemeJson() {
        return themeJson;
    }

    public void setThemeJson(String themeJson) {
        this.themeJson = themeJson;
    }

    public String getAppStoreSKU() {
        return appStoreSKU;
    }

    public void setAppStoreSKU(String appStoreSKU) {
        this.appStoreSKU = appStoreSKU;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getPackState() {
        return packState;
    }

    public void setPackState(int packState) {
        this.packState = packState;
    }

    public String getPriceJson() {
        return priceJson;
    }

    public void setPriceJson(String priceJson) {
        this.priceJson = priceJson;
    }
    //endregion

    public List<BookshelfTheme> parseThemes() {
        // Builds one theme per object in the stored array. A JSONException stops parsing and
        // returns the themes built so far, so malformed data yields a partial or empty list rather
        // than an error.
        List<BookshelfTheme> themes = new ArrayList<BookshelfTheme>();
        try {
            JSONArray themeArray = new JSONArray(getThemeJson());
            for (int i = 0; i < themeArray.length(); i++) {
                JSONObject jsonObject = themeArray.getJSONObject(i);
                if (jsonObject != null) {
                    JSONArray colorsArray = jsonObject.optJSONArray("background_colors");
                    List<String> colors = new ArrayList<>();
                    // The null check in the loop condition turns a missing background_colors array
                    // into an empty colour list.
                    for (int j = 0; colorsArray != null && j < colorsArray.length(); j++) {
                        // getJSONObject throws if an entry is not an object, which ends the whole
                        // parse, not just this theme.
                        String color = colorsArray.getJSONObject(j).optString("color");
                        colors.add(color);
                    }
                    JSONArray fontsArray = jsonObject.optJSONArray("fonts");
                    List<Font> fonts = new ArrayList<>();
                    for (int j = 0; fontsArray != null && j < fontsArray.length(); j++) {
                        String fontName = fontsArray.getJSONObject(j).optString("name");
                        // Font paths in the JSON are relative and are joined to the fixed base
                        // URL.
                        String fontUrl = "https://memes.example/" + fontsArray.getJSONObject(j).optString("font_url");

                        fonts.add(new Font(fontName, fontUrl));
                    }
                    String coverUrl = "https://memes.example/" + jsonObject.optString("cover_url");
                    // The file name is the last path segment of the cover URL, e.g. a cover_url of
                    // covers/red.png gives red.png.
                    String fileName = coverUrl.split("/")[coverUrl.split("/").length - 1];
                    // The pack title with spaces removed selects the folder, e.g. Cat Pack becomes
                    // CatPack. The title must be non-null; a NullPointerException here is not
                    // caught by the JSONException handler.
                    String localPath = BookshelfApp.getMemeThemePath(getTitle().replace(" ", "")) + fileName;
                    BookshelfTheme theme = new BookshelfTheme(jsonObject.optString("title"),
                            fileName, coverUrl, colors, fonts, localPath);
                    themes.add(theme);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return themes;
    }

    /**
     * Fills this instance in place and returns it for chaining. The id is untouched, so applying
     * it to a loaded pack and then calling update() overwrites that row.
     */
    public DBMemePack parseFromJson(JSONObject memeObject) {
        JSONArray themesArray = memeObject.optJSONArray("themes");
        JSONObject priceObj = memeObject.optJSONObject("price");
        JSONObject skuObj = memeObject.optJSONObject("appstore_skus");

        this.setTitle(memeObject.optString("title"));
        this.setCoverUrl("https://memes.example/" + memeObject.optString("cover_url"));
        // Null when appstore_skus is missing; an empty string when the object has no android key.
        this.setAppStoreSKU(skuObj != null ? skuObj.optString("android") : null);
        // The themes array is stored as text and re-parsed later by parseThemes.
        this.setThemeJson(themesArray != null ? themesArray.toString() : "");

        // With no price object the price keeps its current value, which is 0 on a fresh instance.
        if (priceObj != null) {
            // optInt returns 0 for a missing or non-numeric value, so a price object without a
            // usable free entry makes the pack cost 0.
            if (priceObj.optInt("free") == 0) {
                this.setPrice(0);
            }
            else {
                // The plan tier is looked up again for each comparison, reading the subscription
                // settings each time.
                if (DBMemePack.getHighestPriceLevelForFreePurchasing() == DBMemePack.MEME_PACK_PRICE_FREE_FOR_VIP) {
                    this.setPrice(priceObj.optInt("digital_vip"));
                }
                else if (DBMemePack.getHighestPriceLevelForFreePurchasing() == DBMemePack.MEME_PACK_PRICE_FREE_FOR_PLUS) {
                    this.setPrice(priceObj.optInt("tqh6"));
                }
                else if (DBMemePack.getHighestPriceLevelForFreePurchasing() == DBMemePack.MEME_PACK_PRICE_FREE_FOR_PLUS_MOUNTLY) {
                    this.setPrice(priceObj.optInt("2wb2"));
                }
                else if (DBMemePack.getHighestPriceLevelForFreePurchasing() == DBMemePack.MEME_PACK_PRICE_FREE_FOR_ALL) {
                    // This branch reads the free entry itself, which is known to be nonzero here,
                    // and uses it as the price.
                    this.setPrice(priceObj.optInt("free"));
                }
                else {
                    this.setPrice(priceObj.optInt("default"));
                }
            }
        }

        // The price is truncated to int before the state check: a price of 3 gives NOT_PURCHASED
        // and 0 gives FREE.
        this.setPackState(DBMemePack.getMemePackState((int)this.getPrice()));
        return this;
    }

    /**
     * VIP is checked first; otherwise the first matching plan id in list order decides, e.g. a
     * list of 2wb2 then tqh6 gives PLUS_MOUNTLY. An empty list or no match falls through to
     * FREE_FOR_ALL.
     */
    public static int getHighestPriceLevelForFreePurchasing() {
        if (Utils.isDigitalVIP(AppSettings.getInstance().getSubscriptionPlanIds())) {
            return DBMemePack.MEME_PACK_PRICE_FREE_FOR_VIP;
        }
        else {
            for (String planId: AppSettings.getInstance().getSubscriptionPlanIds()) {
                if (planId.equalsIgnoreCase("tqh6")) {
                    return DBMemePack.MEME_PACK_PRICE_FREE_FOR_PLUS;
                }
                else if (planId.equalsIgnoreCase("2wb2")) {
                    return DBMemePack.MEME_PACK_PRICE_FREE_FOR_PLUS_MOUNTLY;
                }
            }
        }
        return DBMemePack.MEME_PACK_PRICE_FREE_FOR_ALL;
    }

    /**
     * Only exactly 0 counts as free; every other value, negatives included, is NOT_PURCHASED.
     */
    public static int getMemePackState(int price) {
        if (price == 0) {
            return MEME_PACK_STATE_FREE;
        }
        else {
            return MEME_PACK_STATE_NOT_PURCHASED;
        }
    }

    public static String getTableName() {
        return TABLE_MEME;
    }
}
